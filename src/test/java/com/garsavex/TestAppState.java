package com.garsavex;

import android.os.Handler;
import android.provider.Settings;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

/**
 * The app's own AppState, started on a host device that has the ANDROID_ID every real device has
 * (Robolectric's has none). robolectric.properties names it for every test.
 */
public class TestAppState extends AppState {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        resumeEventBusMainThreadDelivery();
        super.onCreate();
    }

    /**
     * EventBus outlives each test's main looper: when an earlier test ended with a main-thread
     * delivery pending, Robolectric dropped its message and the bus would wait for it for ever (no
     * onEventMainThread is called again), so the message is sent again.
     */
    private static void resumeEventBusMainThreadDelivery() {
        try {
            Field field = EventBus.class.getDeclaredField("mainThreadPoster");
            field.setAccessible(true);
            Handler poster = (Handler) field.get(EventBus.getDefault());
            poster.sendMessage(poster.obtainMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
