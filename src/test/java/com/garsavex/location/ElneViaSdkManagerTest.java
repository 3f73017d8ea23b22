/*
 * Tests ElneViaSdkManager end to end through its singleton. Each test first calls initialize for
 * English and waits until a reverse geocode of one fixed point gives a real address. It then
 * checks forward geocoding back to that point's square, suggestions for a partial address, or a
 * malformed address. Since every test goes through the same singleton, each one initializes it
 * again and waits the same way.
 */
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

/**
 * The SDK, loaded with the call AppState makes, for the app language en, gives the squares around the
 * sample guide Sampleton's places their words.
 */
@RunWith(RobolectricTestRunner.class)
public class ElneViaSdkManagerTest {

    /**
     * The fixed point whose three words the tests expect; it must lie inside the square that
     * forwardGeocode returns for them.
     */
    private static final double LAT = 47.0712;
    private static final double LNG = 15.4383;

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s), idling the main looper each round so work
     * posted to it can run, until reverseGeocode stops giving ElneViaAddress.EMPTY; after the
     * limit it returns EMPTY, and the caller's assertion then fails.
     */
    private static ElneViaAddress loadAndReverseGeocode() throws InterruptedException {
        ElneViaSdkManager.getInstance().initialize(RuntimeEnvironment.getApplication(), Language.en);
        ElneViaAddress address = ElneViaAddress.EMPTY;
        // The loop compares with == against the shared EMPTY instance, not with equals.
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
        assertEquals("lafozas.mazaza.gadosak", address.words);

        BoundingBox square = ElneViaSdkManager.getInstance().forwardGeocode("lafozas.mazaza.gadosak").boundingBox;
        assertTrue(square.getMinimumLatitude() <= LAT && LAT <= square.getMaximumLatitude());
        assertTrue(square.getMinimumLongitude() <= LNG && LNG <= square.getMaximumLongitude());
    }

    @Test
    public void suggestionsInsideTheBoxFindTheAddress() throws InterruptedException {
        loadAndReverseGeocode();
        List<ElneViaAddress> suggestions = ElneViaSdkManager.getInstance().autoSuggest("lafozas.mazaza.gados",
                new Location("test"), new BoundingBox(46.9, 47.2, 15.3, 15.6));
        // The suggestion list is passed as the failure message so a miss shows what came back.
        assertTrue(suggestions.toString(), suggestions.contains(
                new ElneViaAddress("lafozas.mazaza.gadosak", new BoundingBox(), "", "")));
    }

    @Test
    public void wrongFormatGivesEmpty() throws InterruptedException {
        loadAndReverseGeocode();
        // Words the SDK does not know give a value equal to EMPTY, not null and not an exception.
        assertEquals(ElneViaAddress.EMPTY, ElneViaSdkManager.getInstance().forwardGeocode("abc.def.ghi"));
    }
}
