package com.garsavex;

import android.provider.Settings;

/**
 * The app's own AppState, started on a host device that has the ANDROID_ID every real device has
 * (Robolectric's has none). robolectric.properties names it for every test.
 */
public class TestAppState extends AppState {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}
