package com.elnevia.sdk.android;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;

import com.elnevia.apiinstance.ApiInstance;
import com.elnevia.apiinstance.ResourceApiInstance;
import com.elnevia.common.LatLng;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The address engine, built for en from the app's assets as W3wAndroidSDKFactory builds it, gives
 * the bearing from an address to a place.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBearingTest {

    @Rule
    public final TemporaryFolder cache = new TemporaryFolder();

    @Test
    public void bearingFromAnAddressToAPlaceDueEastIsNinetyDegrees() throws Exception {
        // Its own cache folder: the app's start copies the same data files into the app's cache meanwhile.
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getCacheDir() {
                return cache.getRoot();
            }
        };
        ApiInstance engine = new ResourceApiInstance("en", new AssetManagerSource(context));
        assertEquals(90, engine.bearingFromWords("lafozas.mazaza.gadosak", new LatLng(47.0712, 15.4483)), 0.5);
    }
}
