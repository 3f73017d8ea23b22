// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.util;

public final class SKLogging {
    private static volatile boolean enabled;

    private SKLogging() {
    }

    public static void enableLogs(boolean enable) {
        enabled = enable;
    }
}
