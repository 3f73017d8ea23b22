// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.versioning;

/** Holds the local map version: the version requested at initialization, or the last one the app updated to. */
public class SKVersioningManager {
    private static SKVersioningManager instance;

    private int localMapVersion;

    public static synchronized SKVersioningManager getInstance() {
        if (instance == null) {
            instance = new SKVersioningManager();
        }
        return instance;
    }

    public synchronized int getLocalMapVersion() {
        return localMapVersion;
    }

    public synchronized boolean updateMapsVersion(int version) {
        localMapVersion = version;
        return true;
    }
}
