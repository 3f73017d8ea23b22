// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx;

import android.app.Application;

import com.zentatec.ngx.versioning.SKVersioningManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Library state: initialization, the registered storage paths and the maps path in use. */
public class SKMaps {
    public enum SKDistanceUnitType { DISTANCE_UNIT_KILOMETER_METERS, DISTANCE_UNIT_MILES_FEET }

    public enum SKLanguage { LANGUAGE_DE, LANGUAGE_EN, LANGUAGE_ES, LANGUAGE_FR, LANGUAGE_IT }

    private static SKMaps instance;

    final List<String> storagePaths = new ArrayList<>();
    private String mapsPath;
    private String apiKey;
    private byte connectivityMode;
    private boolean initialized;

    public static synchronized SKMaps getInstance() {
        if (instance == null) {
            instance = new SKMaps();
        }
        return instance;
    }

    public synchronized boolean isSKMapsInitialized() {
        return initialized;
    }

    public synchronized void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Initializes on the calling thread and reports to the listener before returning. */
    public void initializeSKMaps(Application application, SKMapsInitializationListener listener, SKMapsInitSettings settings) {
        boolean success;
        synchronized (this) {
            success = settings.mapsPath != null && (new File(settings.mapsPath).isDirectory() || new File(settings.mapsPath).mkdirs());
            if (success) {
                mapsPath = settings.mapsPath;
                initialized = true;
            }
        }
        SKVersioningManager versioning = SKVersioningManager.getInstance();
        if (success && settings.requestedMapVersion > versioning.getLocalMapVersion()) {
            versioning.updateMapsVersion(settings.requestedMapVersion);
        }
        listener.onLibraryInitialized(success);
    }

    public synchronized void destroySKMaps() {
        initialized = false;
    }

    public synchronized void finalizeLibrary() {
        initialized = false;
        storagePaths.clear();
    }

    public synchronized void setConnectivityMode(byte mode) {
        connectivityMode = mode;
    }

    /** Folder that holds the installed offline packages (not part of the app's calls; used by the package manager). */
    public synchronized String getMapsPath() {
        return mapsPath;
    }

    synchronized void setMapsPath(String path) {
        mapsPath = path;
    }
}
