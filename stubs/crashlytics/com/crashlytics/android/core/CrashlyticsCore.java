// Stand-in for com.crashlytics.android.core.CrashlyticsCore (Fabric Crashlytics): the core settings
// that Crashlytics.Builder takes; none are used.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private CrashlyticsCore() {
    }

    public static class Builder {
        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
