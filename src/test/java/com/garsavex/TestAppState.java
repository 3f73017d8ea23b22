/*
 * The test Application, which Robolectric uses instead of the app's own class. Before handing over
 * to the app's onCreate, it sets an ANDROID_ID, restarts the bus's main-thread delivery, starts
 * tracking every screen's lifecycle, and installs a crash handler. ScreenStates keeps the screens
 * map up to date through the lifecycle callbacks. At onTerminate the map is read to take each
 * screen still open down through pause, stop and destroy. The map is the only state shared between
 * the tracking and the teardown.
 */
package com.garsavex;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own AppState, started on a host device that has the ANDROID_ID every real device has
 * (Robolectric's has none), whose screens end with the test. robolectric.properties names it for
 * every test.
 */
public class TestAppState extends AppState {
    /**
     * The screens started in this test and not yet destroyed, each with the state it is in.
     */
    private final Map<Activity, State> screens = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        // Written before super.onCreate so that the app's own start-up already sees an id; the
        // value is only fixed, not meaningful.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Done before super.onCreate, so main-thread deliveries left from an earlier test resume
        // before the app posts new events.
        resumeEventBusMainThreadDelivery();
        // Registered before any screen can start, so every screen is tracked from its creation.
        registerActivityLifecycleCallbacks(new ScreenStates());
        // Every device has a default handler, which the app's own hands on to and which ends the
        // app; this host has none. A crash on the main thread, where the test runs, fails the test
        // there with its cause; one on another thread is printed.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            // On the main thread the AssertionError surfaces in the running test; crashes on other
            // threads are printed and the thread ends.
            if (Looper.getMainLooper().isCurrentThread()) {
                throw new AssertionError("The app crashed", ex);
            }
            ex.printStackTrace();
        });
        // The app's own start-up runs last, after all of the above is in place.
        super.onCreate();
    }

    /**
     * Robolectric ends each test's app here. It leaves the screens a test started as they were, and
     * the bus and the managers outlive the test: an earlier test's screens, still registered, would
     * answer a later test's events (a start-up's end, a guide's acquisition, a task's finish) and
     * start screens and downloads in it. So they end here, last first, as the system ends them.
     */
    @Override
    public void onTerminate() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A copy is taken because each destroy callback removes the screen from the map, which
        // would break iteration over the map itself.
        List<Activity> open = new ArrayList<>(screens.keySet());
        // The map keeps the order in which screens were created, since put on an existing key
        // keeps its place, so reversing it ends the newest screen first.
        Collections.reverse(open);
        for (Activity screen : open) {
            // These are two ifs rather than if/else: pausing fires onActivityPaused, which sets
            // STARTED, so the next check then stops the screen. A RESUMED screen goes pause, stop,
            // destroy; a CREATED one is only destroyed.
            if (screens.get(screen) == State.RESUMED) {
                instrumentation.callActivityOnPause(screen);
            }
            if (screens.get(screen) == State.STARTED) {
                instrumentation.callActivityOnStop(screen);
            }
            instrumentation.callActivityOnDestroy(screen);
        }
        // The app's own teardown runs after every screen has been ended.
        super.onTerminate();
    }

    /**
     * Mirrors the lifecycle: STARTED covers started-or-paused, and CREATED covers
     * created-or-stopped.
     */
    private enum State { CREATED, STARTED, RESUMED }

    /**
     * Keeps each screen's state as it moves.
     */
    private final class ScreenStates implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // A new screen is added at the end of the map, which fixes its place in the teardown
            // order.
            screens.put(activity, State.CREATED);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            screens.put(activity, State.STARTED);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            screens.put(activity, State.RESUMED);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // A paused screen is still started, so the teardown only needs to stop it.
            screens.put(activity, State.STARTED);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // A stopped screen only needs to be destroyed.
            screens.put(activity, State.CREATED);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removing it keeps onTerminate from destroying a screen a second time.
            screens.remove(activity);
        }
    }

    /**
     * EventBus outlives each test's main looper: when an earlier test ended with a main-thread
     * delivery pending, Robolectric dropped its message and the bus would wait for it for ever (no
     * onEventMainThread is called again), so the message is sent again.
     */
    private static void resumeEventBusMainThreadDelivery() {
        try {
            // The bus's main-thread Handler is a private field, read by reflection.
            Field field = EventBus.class.getDeclaredField("mainThreadPoster");
            field.setAccessible(true);
            Handler poster = (Handler) field.get(EventBus.getDefault());
            // A plain message wakes the poster, so it drains the events it was holding.
            poster.sendMessage(poster.obtainMessage());
        } catch (ReflectiveOperationException e) {
            // If the field cannot be reached, app start-up fails at once, so the test fails
            // instead of hanging.
            throw new IllegalStateException(e);
        }
    }
}
