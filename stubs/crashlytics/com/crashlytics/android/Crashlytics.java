// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics): logged exceptions are kept in
// an in-memory list that tests read with getLoggedExceptions(); nothing is sent anywhere.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final List<Throwable> sLoggedExceptions = new ArrayList<>();

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        synchronized (sLoggedExceptions) {
            sLoggedExceptions.add(throwable);
        }
    }

    /** For tests: the exceptions logged so far. */
    public static List<Throwable> getLoggedExceptions() {
        synchronized (sLoggedExceptions) {
            return new ArrayList<>(sLoggedExceptions);
        }
    }

    public static class Builder {
        /**
         * The core is ignored, whereas Fabric Crashlytics builds its kit with the given core.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
