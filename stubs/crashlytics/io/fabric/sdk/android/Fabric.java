// Stand-in for io.fabric.sdk.android.Fabric (Fabric): with() marks Fabric initialized; the kits need
// no starting, as nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile boolean sInitialized;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        sInitialized = true;
        return new Fabric();
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
