package com.garsavex.migration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsavex.database.DBHelperFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MigrationManagerTest {

    @After
    public void tearDown() {
        DBHelperFactory.removeHelpers();
    }

    @Test
    public void everyMigrationSucceedsOnAFreshInstall() throws Exception {
        assertTrue(MigrationManager.hasPendingMigrations());
        MigrationManager.getInstance().migrate();

        // a migration is recorded as performed only when it did not fail
        assertFalse(MigrationManager.hasPendingMigrations());
    }
}
