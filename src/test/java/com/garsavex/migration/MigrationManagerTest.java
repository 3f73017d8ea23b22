/*
 * Runs the app's database migrations on a fresh Robolectric install. The first test runs all of
 * them through MigrationManager. The second runs only the guide split, with two guides in the
 * combined guides database. DBHelperFactory keeps its helpers across tests, so tearDown drops
 * them.
 */
package com.garsavex.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigrationManagerTest {

    @After
    public void tearDown() {
        DBHelperFactory.removeHelpers();
    }

    @Test
    public void everyMigrationSucceedsOnAFreshInstall() throws Exception {
        // On a fresh install at least one migration is not yet recorded, so the later check shows
        // that migrate changed something.
        assertTrue(MigrationManager.hasPendingMigrations());
        MigrationManager.getInstance().migrate();

        // a migration is recorded as performed only when it did not fail
        assertFalse(MigrationManager.hasPendingMigrations());
    }

    @Test
    public void splittingTwoGuidesGivesEachGuideOnlyItsOwnPlaces() throws Exception {
        // Without a guide id the factory gives the combined guides database, the one the split
        // reads from.
        SQLiteDatabase combined = DBHelperFactory.getHelper(DatabaseType.GUIDES).getWritableDatabase();
        for (int guideId : new int[] {1, 2}) {
            ContentValues guide = new ContentValues();
            guide.put("guideId", guideId);
            guide.put("language", "en");
            guide.put("name", "Guide " + guideId);
            guide.put("productType", 1);
            combined.insertOrThrow("GuideLanguage", null, guide);
            ContentValues place = new ContentValues();
            // Each guide gets one place, with id guideId * 100 (100 and 200) and path /guideId/.
            place.put("locationId", guideId * 100);
            place.put("tripId", 0);
            place.put("guideId", guideId);
            place.put("path", "/" + guideId + "/");
            combined.insertOrThrow("Location", null, place);
        }

        // Called directly on the test thread with a main-looper Handler; the query below expects
        // the split to be finished when migrate returns.
        new GuideDbSplitMigrationHandler().migrate(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()));

        // Guide 1's own database must hold one Location row, with guideId 1; a count of 2 would
        // mean guide 2's place was copied in too.
        try (Cursor places = DBHelperFactory.getHelper(1, DatabaseType.GUIDES).getReadableDatabase()
                .rawQuery("SELECT guideId FROM Location", null)) {
            assertEquals(1, places.getCount());
            places.moveToFirst();
            assertEquals(1, places.getInt(0));
        }
    }
}
