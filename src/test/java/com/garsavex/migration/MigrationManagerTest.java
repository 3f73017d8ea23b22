package com.garsavex.migration;

import static org.junit.Assert.assertTrue;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.UserSharedPreferences;

import java.lang.reflect.Field;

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
        MigrationManager.getInstance().migrate();

        // a migration is recorded as performed only when it did not fail
        for (Object migration : Class.forName(MigrationManager.class.getName() + "$Migration").getEnumConstants()) {
            Field id = migration.getClass().getDeclaredField("id");
            id.setAccessible(true);
            assertTrue(migration.toString(), UserSharedPreferences.get().isMigrationPerformed((String) id.get(migration)));
        }
    }
}
