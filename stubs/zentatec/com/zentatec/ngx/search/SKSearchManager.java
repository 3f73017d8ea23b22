// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.search;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The stand-in holds no map data to search (installed packages are opaque to it) and no geocoder, so
 * every search answers, on the main thread, with no results: once, or twice in HYBRID mode
 * (offline pass, then online pass).
 */
public class SKSearchManager {
    public enum SKSearchMode { HYBRID, OFFLINE, ONLINE }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SKSearchListener listener;

    public SKSearchManager(SKSearchListener listener) {
        this.listener = listener;
    }

    public void setSearchListener(SKSearchListener listener) {
        this.listener = listener;
    }

    public SKSearchStatus onelineSearch(SKOnelineSearchSettings settings) {
        SKSearchListener target = listener;
        int answers = settings.searchMode == SKSearchMode.HYBRID ? 2 : 1;
        mainHandler.post(() -> {
            for (int i = 0; i < answers; i++) {
                target.onReceivedSearchResults(new ArrayList<>(), false);
            }
        });
        return SKSearchStatus.SK_SEARCH_NO_ERROR;
    }
}
