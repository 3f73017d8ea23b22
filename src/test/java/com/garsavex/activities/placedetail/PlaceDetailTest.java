/*
 * Builds a guide database by hand: a guide row, its name metadata, and two locations, the guide
 * itself and a place under it. The guide is read back through its DAO, and PlaceDetailActivityB is
 * opened with the intent PlaceDetailActivity.newPlaceDetailIntent builds for that one place. The
 * test then polls the main looper until the activity's title becomes the place's name. tearDown
 * drops the cached database helpers so the next test opens fresh ones.
 */
package com.garsavex.activities.placedetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Opening the place detail screen for a place of a guide shows the place's name as the title.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceDetailTest {

    /**
     * Guide id, also used as the root location's id and as the parent and path of the place.
     */
    private static final int GUIDE = 4711;
    /**
     * The only item passed to the detail screen.
     */
    private static final int PLACE = 5001;

    @After
    public void tearDown() {
        DBHelperFactory.removeHelpers();
    }

    @Test
    public void openingAGuidePlaceShowsItsTitle() throws Exception {
        DatabaseHelper helper = DBHelperFactory.getHelper(GUIDE, DatabaseType.GUIDES);
        SQLiteDatabase db = helper.getWritableDatabase();
        insert(db, "GuideLanguage", "guideId", GUIDE, "language", "en", "name", "Testcity", "productType", 1,
                "lastDownloadedGuide", 1700000000);
        // A downloaded guide carries its name as metadata; the guide is looked up through it.
        insert(db, "GuideMetaData", "guideId", GUIDE, "tripId", 0, "language", "en", "key", "guide_name",
                "value", "Testcity");
        // The guide's own location has parent 0 and the place's parent is the guide, forming a
        // two-level tree.
        location(db, GUIDE, 0, "Testcity");
        location(db, PLACE, GUIDE, "Cathedral");
        // Read after all inserts so the Guide is built from the rows just written.
        Guide guide = helper.getGuideDao().getGuide(GUIDE, 0, Language.en);
        Context context = RuntimeEnvironment.getApplication();
        // The item list holds only PLACE; the remaining arguments are left at null, 0 and false.
        Intent intent = PlaceDetailActivity.newPlaceDetailIntent(context, guide, new ServerSideChapter(), null,
                Collections.<PlaceDetailItem<?>>singletonList(PlaceDetailItem.newItem(PLACE)), 0, 0, false);
        // setup() takes the activity through create, start and resume, so its loading starts here.
        ActivityController<PlaceDetailActivityB> controller =
                Robolectric.buildActivity(PlaceDetailActivityB.class, intent).setup();

        // The page loads the place on a background thread, then shows it on the main thread.
        for (int i = 0; i < 50 && !"Cathedral".contentEquals(controller.get().getTitle()); i++) {
            // Up to 50 rounds of 100 ms, about 5 seconds in all. Each round idles the main looper
            // to run what the background thread posted, and the loop stops early once the title
            // matches.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reached either on a match or after the last round; toString is needed because getTitle
        // returns a CharSequence.
        assertEquals("Cathedral", controller.get().getTitle().toString());
    }

    /**
     * Writes a Location row and its English LocationLanguage row. Every location gets score 0 and
     * path "/4711/", and the teaser is "About " plus the name.
     */
    private static void location(SQLiteDatabase db, int id, int parent, String name) {
        insert(db, "Location", "locationId", id, "tripId", 0, "guideId", GUIDE, "parentId", parent, "score", 0,
                "path", "/" + GUIDE + "/");
        insert(db, "LocationLanguage", "locationId", id, "guideId", GUIDE, "tripId", 0, "language", "en",
                "name", name, "teaser", "About " + name);
    }

    /**
     * Takes alternating column names and values, for example ("name", "Cathedral", "score", 0),
     * and stores every value as its string form. An odd count throws
     * ArrayIndexOutOfBoundsException; insertOrThrow raises SQLException on a failed insert instead
     * of returning -1.
     */
    private static void insert(SQLiteDatabase db, String table, Object... columnValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnValues.length; i += 2) {
            values.put((String) columnValues[i], String.valueOf(columnValues[i + 1]));
        }
        db.insertOrThrow(table, null, values);
    }
}
