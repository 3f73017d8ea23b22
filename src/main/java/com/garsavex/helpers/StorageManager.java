/*
 * StorageManager resolves where the app keeps its files, databases, caches and phrasebook data. A
 * single lazily created instance is shared app-wide, and initialize(Context) must run before the
 * directory getters. It stores the application context and the user preferences, then derives the
 * app folder from the internal files dir and creates its "files" and "databases" subfolders.
 * Getters that call checkInitializedAndThrow fail with IllegalStateException before that point.
 * Other getters choose among internal storage, the per-volume external dirs and a user-preferred
 * path read from preferences, and most fall back to internal storage.
 */
package com.garsavex.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageManager {

    private File mInternalFilesDir;
    private File mInternalDatabaseDir;
    private Context mApplicationContext;
    private UserSharedPreferences mPreferences;

    private StorageManager() {
        // Use initialize(Context) before using this manager
    }

    /**
     * The holder class is initialized on the first getInstance call, and the JVM runs class
     * initialization once and thread-safely, so no locking is needed here.
     */
    private static final class LazyHolder {
        /**
         * Lint is suppressed because the singleton keeps a Context, which initialize sets to the
         * application context rather than an activity.
         */
        @SuppressLint("StaticFieldLeak")
        private static final StorageManager INSTANCE = new StorageManager();
    }

    public static StorageManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void initialize(Context context) {
        mApplicationContext = context.getApplicationContext();
        mPreferences = UserSharedPreferences.get();

        // Internal storage get base folder, then prepend path to be able to get parent
        mInternalFilesDir = context.getFilesDir();
        // The app folder is the parent of getFilesDir(), e.g. ".../com.garsavex/files" gives
        // ".../com.garsavex"; a fixed path is used only when getFilesDir() returns null.
        File appFolder = mInternalFilesDir != null ? mInternalFilesDir.getParentFile() : new File("/data/data/com.garsavex/");
        if (!appFolder.exists()) {
            if (!appFolder.mkdirs()) {
                throw new IllegalStateException("Cannot access internal storage! Tried to access path at: " + appFolder.getAbsolutePath());
            }
        }

        // Check and prepare files folder
        mInternalFilesDir = new File(appFolder, "files");
        if (!mInternalFilesDir.exists()) {
            if (!mInternalFilesDir.mkdir()) {
                throw new IllegalStateException("Cannot access internal storage! Tried to access path at: " + mInternalFilesDir.getAbsolutePath());
            }
        }

        // This local shadows the field, which is assigned at the end only after the directory
        // exists; the context and preferences are already set even if one of these mkdir calls
        // throws.
        File mInternalDatabaseDir = new File(appFolder, "databases");
        if (!mInternalDatabaseDir.exists()) {
            if (!mInternalDatabaseDir.mkdir()) {
                throw new IllegalStateException("Cannot access internal storage! Tried to access path at: " + mInternalDatabaseDir.getAbsolutePath());
            }
        }

        this.mInternalDatabaseDir = mInternalDatabaseDir;
    }

    public File getInternalFilesDir() {
        checkInitializedAndThrow();
        return mInternalFilesDir;
    }

    private File getInternalDatabaseDir() {
        checkInitializedAndThrow();
        return mInternalDatabaseDir;
    }

    /**
     * ContextCompat.getExternalFilesDirs yields one entry per storage volume, and entries can be
     * null for unavailable volumes; the identity Mapper passes each one through
     * CollectionUtils.mapNotNull.
     */
    @TargetApi(19)
    public List<File> getExternalFilesDirs() {
        checkInitializedAndThrow();

        List<File> files = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            files.addAll(CollectionUtils.mapNotNull(
                    Arrays.asList(ContextCompat.getExternalFilesDirs(mApplicationContext, null)),
                    new Mapper<File, File>() {
                        @Override
                        public File apply(File input) {
                            return input;
                        }
                    }));
        } else {
            // Default to using single directory
            files.add(getDefaultExternalFilesDir());
        }

        return files;
    }

    /**
     * Returns null when WRITE_EXTERNAL_STORAGE is not granted, so callers must handle null; no
     * initialization check is made here.
     */
    public File getPublicPicturesDir() {
        if (ContextCompat.checkSelfPermission(mApplicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            TwLog.w(getClass(), "Could not return public pictures directory, WRITE_EXTERNAL_STORAGE permission not granted.");
            return null;
        } else {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
    }

    public File getPhrasebookFilesDir() {
        // Try to continue with user preferred storage location, if expected state is given. Default to internal storage
        File storageBasePath = getUserPreferredFilesDir();
        // A preferred path that is missing, unreadable or unwritable, such as one on a removed
        // card, falls back to internal storage. The returned directory itself is not created.
        if (!storageBasePath.exists() || !storageBasePath.canRead() || !storageBasePath.canWrite())
            storageBasePath = getInternalFilesDir();
        // Append final path-part
        return new File(storageBasePath, StorageHelper.PHRASEBOOK_FILES);
    }

    /**
     * Reads the field directly without the initialization check.
     */
    public File getTicketsDir() {
        // Tickets are stored on internal storage
        return new File(mInternalFilesDir, "tickets");
    }

    /**
     * Picks the cache dir that shares a parent with containingDir. For example, ".../pkg/files"
     * has parent ".../pkg", so an external cache ".../pkg/cache" on that volume is returned. The
     * internal cache dir is checked last, and null is returned below KitKat or when nothing
     * matches.
     */
    public File getCacheDir(File containingDir) {
        checkInitializedAndThrow();

        // Default to calling strategy (app-wide storage)
        if (containingDir == null) return null;

        // Look for an available cache directory at the same storage level (same parent dir)
        File parentDir = containingDir.getParentFile();
        ArrayList<File> cacheDirs = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            cacheDirs.addAll(CollectionUtils.mapNotNull(
                    Arrays.asList(mApplicationContext.getExternalCacheDirs()),
                    new Mapper<File, File>() {
                        @Override
                        public File apply(File input) {
                            return input;
                        }
                    }));
            cacheDirs.add(getInternalCacheDir());
            for (File dir: cacheDirs) {
                if (parentDir.equals(dir.getParentFile())) {
                    return dir;
                }
            }
        }

        // Default to calling strategy (app-wide storage)
        return null;
    }

    public File getDefaultExternalFilesDir() {
        checkInitializedAndThrow();
        // A null type returns the root of the app's external files directory
        return mApplicationContext.getExternalFilesDir(null);
    }

    private File getDefaultExternalCacheDir() {
        checkInitializedAndThrow();
        return mApplicationContext.getExternalCacheDir();
    }

    public File getInternalCacheDir() {
        return mApplicationContext.getCacheDir();
    }

    private File getExternalDatabaseDir() {
        checkInitializedAndThrow();
        return getDefaultExternalFilesDir();
    }

    /**
     * Returns SharedPreference setting if not empty, else default to current default internal files dir.
     * @return the directory, internally or externally
     */
    public File getUserPreferredFilesDir() {
        // An empty preference string means no choice was made, so internal storage is used.
        String userSetting = mPreferences.getUserPreferredStoragePath();

        // Will refer to internal storage if no user preference exists
        return (!userSetting.isEmpty()) ? new File(userSetting) : getInternalFilesDir();
    }

    public List<File> getAllFilesDirs() {
        checkInitializedAndThrow();
        List<File> dirs = new ArrayList<>();
        dirs.add(getInternalFilesDir());
        dirs.addAll(getExternalFilesDirs());

        return dirs;
    }

    //-------------------------------------------------------------------------------------
    // Manage setting
    //-------------------------------------------------------------------------------------
    private synchronized boolean fellBackToInternalStorage() {
        return mPreferences.fellBackToInternalStorage();
    }

    private synchronized void setFellBackToInternalStorage(boolean value) {
        mPreferences.setFellBackToInternalStorage(value);
    }

    private void checkInitializedAndThrow() {
        // The application context is the first field set by initialize, so it serves as the
        // initialized marker.
        if (mApplicationContext == null) {
            throw new IllegalStateException("Not initialized! Call initialize(Context) before calling any other methods");
        }
    }
}
