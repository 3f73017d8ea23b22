/*
 * Starts the guide map screen against a guide database seeded by hand and checks that the map
 * comes up, and separately checks the overlap of two disjoint map areas. The first test writes
 * rows for guide 4712 (language, location, metadata and map boundaries) and loads the Guide
 * through its DAO. It then starts MapActivity with that Guide as an extra. Next it idles the main
 * looper until the map provider is initialized and the background view is gone, and finally walks
 * the activity to destroy. tearDown destroys the provider if it was initialized and removes the
 * database helpers.
 */
package com.garsavex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.fragments.MapFragment;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The guide's map screen, started by intent as the guide start page starts it, comes up and shows
 * the map in its container.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * One number serves as the guide id, the location id and the location path "/4712/".
     */
    private static final int GUIDE = 4712;

    @After
    public void tearDown() {
        // The provider is destroyed only if it was initialized, so the overlap test, which never
        // starts a map, skips the destroy step.
        MapProvider provider = MapProviderFactory.getMapProvider(AppState.getInstance().getLocalizedAppContext());
        if (provider.isInitialized()) {
            provider.destroy();
        }
        DBHelperFactory.removeHelpers();
    }

    @Test
    public void mapScreenForAGuideResumesAndShowsTheMap() throws Exception {
        // The database helper is keyed by the guide number under the GUIDES type, and all seed
        // rows below go into this one database.
        DatabaseHelper helper = DBHelperFactory.getHelper(GUIDE, DatabaseType.GUIDES);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Every row goes in with insertOrThrow, so a column name that does not match the schema
        // fails the test here rather than later.
        insert(db, "GuideLanguage", "guideId", GUIDE, "language", "en", "name", "Testcity", "productType", 1,
                "lastDownloadedGuide", 1700000000);
        insert(db, "Location", "locationId", GUIDE, "tripId", 0, "guideId", GUIDE, "parentId", 0, "score", 0,
                "latitude", 48.2082, "longitude", 16.3738, "path", "/" + GUIDE + "/");
        insert(db, "LocationLanguage", "locationId", GUIDE, "guideId", GUIDE, "tripId", 0, "language", "en",
                "name", "Testcity", "teaser", "About Testcity");
        insert(db, "GuideMetaData", "guideId", GUIDE, "tripId", 0, "language", "en", "key", "guide_name",
                "value", "Testcity");
        // The boundary box runs from 48.32/16.18 at the upper left to 48.12/16.58 at the bottom
        // right, and it encloses the location at 48.2082/16.3738.
        insert(db, "MapBoundaries", "GuideId", GUIDE, "UpperLeftLatitude", 48.32, "UpperLeftLongitude", 16.18,
                "BottomRightLatitude", 48.12, "BottomRightLongitude", 16.58, "MaxZoomLevel", 17, "MapFileSize", 0);
        // The trip id 0 and the language en passed here match the values written in the seed rows.
        Guide guide = helper.getGuideDao().getGuide(GUIDE, 0, Language.en);
        assertNotNull(guide);

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra(MapFragment.KEY_CURRENT_GUIDE, guide);
        // Robolectric's setup() drives the activity through create, start and resume and makes it
        // visible.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        MapActivity activity = controller.get();

        // Polls at most 250 rounds of 20 ms, about 5 s in total. Each round idles the main looper
        // so that tasks posted to it can run before the provider is checked again.
        for (int i = 0; i < 250 && !MapProviderFactory.getMapProvider(context).isInitialized(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the final polling round posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MapProviderFactory.getMapProvider(context).isInitialized());

        assertTrue(activity.getChildFragment().isResumed());
        ViewGroup mapContainer = activity.findViewById(R.id.MapActivity_MapWidgetContainer);
        assertNotNull(mapContainer.findViewById(R.id.MapActivity_ZentatecMapView));
        // The map view reported itself created: the provider hid the plain background over it.
        for (int i = 0; i < 250 && mapContainer.findViewById(R.id.MapActivity_ZentatecMapBackground).getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // This assertion fails if the 5 s polling loop above ran out before the background view
        // was hidden.
        assertEquals(View.GONE, mapContainer.findViewById(R.id.MapActivity_ZentatecMapBackground).getVisibility());
        // Taking the activity down to destroy stops it from outliving the test before tearDown
        // releases the provider.
        controller.pause().stop().destroy();
    }

    @Test
    public void aPanToAnAreaApartFromTheLastLoadedOneDoesNotCountAsOverlapping() {
        // The map moved on by two screens, diagonally: nothing of the last loaded area is in view,
        // so the overlap stays below the 0.95 at which the map screen skips loading its data.
        BoundingBox lastLoaded = new BoundingBox(48.20, 48.21, 16.37, 16.38);
        // The second box starts 0.01 past the first one's far edge on both axes, so the two boxes
        // share no area and the ratio must be exactly 0, given the zero delta.
        assertEquals(0, lastLoaded.overlapRatio(new BoundingBox(48.22, 48.23, 16.39, 16.40)), 0);
    }

    /**
     * Arguments alternate between column name and value. Each value is stored as its
     * String.valueOf text and left to SQLite's column affinity, and an odd count throws when it
     * reaches columnValues[i + 1].
     */
    private static void insert(SQLiteDatabase db, String table, Object... columnValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnValues.length; i += 2) {
            values.put((String) columnValues[i], String.valueOf(columnValues[i + 1]));
        }
        // insertOrThrow raises an SQLException on a failed insert instead of returning -1.
        db.insertOrThrow(table, null, values);
    }
}
