// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.positioner;

/** Keeps the last GPS position reported by the app. */
public class SKPositionerManager {
    private static SKPositionerManager instance;

    private SKPosition lastPosition;

    public static synchronized SKPositionerManager getInstance() {
        if (instance == null) {
            instance = new SKPositionerManager();
        }
        return instance;
    }

    public synchronized void reportNewGPSPosition(SKPosition position) {
        lastPosition = position;
    }
}
