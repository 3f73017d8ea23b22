/*
 * Keeps one DatabaseHelper per database file name in a process-wide synchronized map, so callers
 * asking for the same guide or global database share a helper. Both public getHelper overloads
 * build the file name from the type's pattern and pass it to the private getHelper, which creates,
 * registers and first opens a helper on a cache miss. removeHelper, removeHelpers and getHelpers
 * work on the same map. Removal only drops the map entry, so a helper already handed out stays
 * with its holders and a later lookup creates a fresh one.
 */
package com.garsavex.database;

import android.database.sqlite.SQLiteException;

import com.garsavex.AppState;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DB-helper Factory that helps us to cache database helpers so that as long as
 * we are using the same database file, instead of creating new helper but
 * reusing same helper from the cache.
 */
public class DBHelperFactory {

    // Map to store all the helpers
    private static Map<String, DatabaseHelper> dbNameToHelperMap = Collections.synchronizedMap(new HashMap<String, DatabaseHelper>());

    /**
     * This function helps us to get database helper based on database type
     * and guide ID. Here it checks if db-helper is stored in the map/cache so
     * just reuse it, else create new one and store it in the cache/map.
     * @param guideId - guide ID to construct db filename
     * @param type one of supported DatabaseType enum values.
     * @return already existing helper OR brand-new one, as necessary.
     */
    public static DatabaseHelper getHelper(int guideId, DatabaseType type) {
        // The guide id goes in with a leading underscore; for a pattern like "guide%s.db" and
        // guideId 12 the name is "guide_12.db", while the global overload below inserts an empty
        // string and gives "guide.db".
        return getHelper(type, String.format(type.getFileNamePattern(), "_" + guideId));
    }

    /**
     * This function helps us to get database helper based on only database
     * type. Here it checks if db-helper is stored in the map/cache so just
     * reuse it, else create new one and store it in the cache/map. We use this
     * helper in the cases like global database.
     * @param type one of supported DatabaseType enum values.
     * @return already existing helper OR brand-new one, as necessary.
     */
    public static DatabaseHelper getHelper(DatabaseType type) {
        return getHelper(type, String.format(type.getFileNamePattern(), ""));
    }

    /**
     * Only the lookup and the registration of a new helper hold the lock; the new helper's database
     * is opened after it, since opening may wait for the file while the thread that holds the file
     * asks for a helper itself.
     */
    private static DatabaseHelper getHelper(DatabaseType type, String dbName) {
        DatabaseHelper helper;
        boolean created = false;
        // Locking the synchronized map itself makes the get and the put one atomic step, so two
        // threads that miss at the same time cannot each register a different helper for one name.
        synchronized (dbNameToHelperMap) {
            helper = dbNameToHelperMap.get(dbName);
            if (helper == null) {
                helper = new DatabaseHelper(AppState.getInstance().getLocalizedAppContext(), type, dbName);
                dbNameToHelperMap.put(dbName, helper);
                created = true;
            }
        }
        // Only the thread that created the helper opens it; other threads can receive the same
        // helper before that open has finished.
        if (created) {
            try {
                // Forces the database file to be opened or created now; on SQLiteException the
                // error is only logged, and the helper stays cached and is still returned.
                helper.getWritableDatabase();
            } catch (SQLiteException e) {
                TwLog.e(DBHelperFactory.class, "Could not initialize helper " + helper + " for database: " + dbName);
            }
        }
        TwLog.i(DBHelperFactory.class, "Returning helper " + helper + " for database " + dbName);
        return helper;
    }

    /**
     * This method helps us to remove particular db-helper from map/cache
     * based on its name.
     * @param helper DB Helper object which needs to be removed
     */
    public static void removeHelper(DatabaseHelper helper) {
        // Keyed by getDatabaseName(), so the entry is removed only if that name equals the dbName
        // the helper was cached under.
        dbNameToHelperMap.remove(helper.getDatabaseName());
    }

    /**
     * This method will help us to remove all helpers from cache.
     */
    public static void removeHelpers() {
        dbNameToHelperMap.clear();
    }

    /**
     * This method helps us to get list of helpers.
     * @return List of DatabaseHelper objects.
     */
    public static List<DatabaseHelper> getHelpers() {
        // Returns a copy, so later additions to or removals from the cache do not change the
        // returned list.
        return new ArrayList<DatabaseHelper>(dbNameToHelperMap.values());
    }
}
