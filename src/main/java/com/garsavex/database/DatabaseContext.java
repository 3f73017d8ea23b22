/*
 * Context wrapper handed to database helpers that decides where each database file lives and how
 * it is opened. getDatabasePath keeps the legacy global file in the default external files
 * directory. Every other file goes to the user's preferred storage path or to internal storage, as
 * the DatabaseType given at construction allows, with internal storage as the fallback when the
 * chosen directory is unusable. Both openOrCreateDatabase overloads resolve the path through
 * getDatabasePath, open the file with fixed flags and then enable foreign keys.
 */
package com.garsavex.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;

import java.io.File;

/**
 * DatabaseContext is an implementation of the {@link android.content.ContextWrapper}.
 * Its purpose is to determine the path to a particular database file depending both on the name of it and the
 * application's settings.
 * Once the path is determined, it is used to open the SQLite database, which is passed back to the client.
 * If you're looking for a place to determine all database paths in one place, look no more!
 */
public class DatabaseContext extends ContextWrapper {
	private static final String LEGACY_DB_NAME = "guidedata.sqlite";
	
	private final DatabaseType type;

    public DatabaseContext(Context base, DatabaseType type) {
		super(base);
		this.type = type;
	}
    
    /**
     * DatabaseContext overrides the regular getDatabasePath() method, to allow storing of some databases
     * in internal storage and some in external storage.
     */
    @Override
    public File getDatabasePath(String name) {
    	StorageManager storage = StorageManager.getInstance();
    	if (LEGACY_DB_NAME.equals(name)) {
    		// The legacy global database always stays in the default external files directory
    		return new File(storage.getDefaultExternalFilesDir(), LEGACY_DB_NAME);
    	}
    	
    	// Only types with allowExternalStorage use the user's preferred path; a type with it set
    	// to false always lands in the internal files directory.
    	File parentDir = new File(type.allowExternalStorage ?
    			DataController.getInstance().getUserSharedPreferences().getUserPreferredStoragePath() :
    			storage.getInternalFilesDir().getAbsolutePath());
    	// The chosen directory is used only if it exists and is both readable and writable;
    	// otherwise the file goes to internal storage, so the same name can resolve to different
    	// files over time.
    	parentDir = (parentDir.exists() && parentDir.canWrite() && parentDir.canRead()) ? parentDir :
    			storage.getInternalFilesDir();
    	File dbFile = new File(parentDir.getPath(), name);
    	
    	TwLog.i(getClass(), "Located path for database file " + name + ": " + dbFile.getAbsolutePath());
    	return dbFile;
    }
    
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
    		SQLiteDatabase.CursorFactory factory) {
    	return openOrCreateDatabase(name, mode, factory, null);
    }

    @Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
    	// The flags are fixed regardless of the caller's mode: write-ahead logging on, localized
    	// collators skipped, and the file created if it is missing.
    	int flags = SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING | SQLiteDatabase.NO_LOCALIZED_COLLATORS
    			| SQLiteDatabase.CREATE_IF_NECESSARY;
		SQLiteDatabase database = SQLiteDatabase.openDatabase(getDatabasePath(name).getAbsolutePath(), factory, flags);
    	// Runs on every open because SQLite leaves foreign key enforcement off for each new
    	// connection; the statement text comes from string resources.
    	database.execSQL(getString(R.string.pragma_enable_foreign_keys));
    	// Lets each connection cache up to 100 compiled statements.
    	database.setMaxSqlCacheSize(100);
    	
    	TwLog.i(getClass(), "openOrCreateDatabase(" + name + ") = " + database.getPath());

    	return database;
	}
}
