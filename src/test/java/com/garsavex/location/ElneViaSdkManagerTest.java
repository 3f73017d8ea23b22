package com.garsavex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.garsavex.models.BoundingBox;
import com.garsavex.models.Language;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// AppState is not in the build yet: the SDK is initialized with the call AppState makes, for the app language en.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ElneViaSdkManagerTest {

    private static final double LAT = 48.2082;
    private static final double LNG = 16.3738;

    private static ElneViaAddress loadAndReverseGeocode() throws InterruptedException {
        ElneViaSdkManager.getInstance().initialize(RuntimeEnvironment.getApplication(), Language.en);
        ElneViaAddress address = ElneViaAddress.EMPTY;
        for (int i = 0; i < 300 && address == ElneViaAddress.EMPTY; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            address = ElneViaSdkManager.getInstance().reverseGeocode(LAT, LNG);
        }
        return address;
    }

    @Test
    public void wordsOfAPlaceLeadBackToItsSquare() throws InterruptedException {
        ElneViaAddress address = loadAndReverseGeocode();
        assertEquals("polonil.vefan.sidi", address.words);

        BoundingBox square = ElneViaSdkManager.getInstance().forwardGeocode("polonil.vefan.sidi").boundingBox;
        assertTrue(square.getMinimumLatitude() <= LAT && LAT <= square.getMaximumLatitude());
        assertTrue(square.getMinimumLongitude() <= LNG && LNG <= square.getMaximumLongitude());
    }

    @Test
    public void suggestionsInsideTheBoxFindTheAddress() throws InterruptedException {
        loadAndReverseGeocode();
        List<ElneViaAddress> suggestions = ElneViaSdkManager.getInstance().autoSuggest("polonil.vefan.si",
                new Location("test"), new BoundingBox(48.0, 48.5, 16.0, 16.7));
        assertTrue(suggestions.toString(), suggestions.contains(
                new ElneViaAddress("polonil.vefan.sidi", new BoundingBox(), "", "")));
    }

    @Test
    public void wrongFormatGivesEmpty() throws InterruptedException {
        loadAndReverseGeocode();
        assertEquals(ElneViaAddress.EMPTY, ElneViaSdkManager.getInstance().forwardGeocode("abc.def.ghi"));
    }
}
