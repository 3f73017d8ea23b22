// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config 19.x and
// earlier). There is no Firebase server: fetch() completes at once with the values that tests have put
// on the stand-in "server" with setServerValue (none unless a test sets one), activateFetched() makes
// them current, and getString returns the current value or "".
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;
    private static final Map<String, String> sServerValues = new HashMap<>();

    private Map<String, String> mFetched;
    private final Map<String, String> mActive = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    /**
     * Needs no FirebaseApp here; the library's getInstance throws IllegalStateException when the
     * default FirebaseApp has not been initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /** For tests only: the value that later fetches receive for key (null removes it). */
    public static void setServerValue(String key, String value) {
        synchronized (sServerValues) {
            if (value == null) {
                sServerValues.remove(key);
            } else {
                sServerValues.put(key, value);
            }
        }
    }

    /** There is no server, so no setting changes anything. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        synchronized (sServerValues) {
            // cacheExpirationSeconds is ignored and every fetch copies the current server values;
            // the library instead returns its cached values until they are older than that.
            Map<String, String> fetched = new HashMap<>(sServerValues);
            synchronized (this) {
                mFetched = fetched;
            }
        }
        return Tasks.forResult(null);
    }

    /** @return true if fetched values were made current */
    public synchronized boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mActive.clear();
        mActive.putAll(mFetched);
        mFetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = mActive.get(key);
        return value == null ? "" : value;
    }
}
