/*
 * Opens the core database through DBHelperFactory. It checks that core.sqlite lies in the internal
 * files directory and that its cloud guide language and place list tables can be read and are
 * empty.
 */
package com.garsavex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsavex.helpers.StorageManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelperFactoryTest {

    @After
    public void tearDown() {
        // Dropping the helpers again keeps the core helper opened here from being reused by
        // another test.
        DBHelperFactory.removeHelpers();
    }

    @Test
    public void coreDatabaseIsCopiedFromTheAssetAndOpens() throws Exception {
        // Helpers opened by an earlier test's application are dropped, as Main's start-up does.
        DBHelperFactory.removeHelpers();
        DatabaseHelper core = DBHelperFactory.getHelper(DatabaseType.CORE);

        File file = new File(StorageManager.getInstance().getInternalFilesDir(), "core.sqlite");
        assertTrue(file.exists());
        // countOf 0 and an empty queryForAll show that both tables exist but hold no rows.
        assertEquals(0, core.getCloudGuideLanguageDao().countOf());
        assertTrue(core.getPlaceListDao().queryForAll().isEmpty());
    }
}
