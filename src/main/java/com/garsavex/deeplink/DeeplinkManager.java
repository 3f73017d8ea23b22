/*
 * Passes an incoming intent along an ordered chain of Deeplinkers until one of them reports that
 * it handled it. initialize builds the chain once from app resources, and each handleDeeplink call
 * creates a fresh Scheduler over that shared list. The Scheduler calls one Deeplinker at a time
 * and waits for its callback. A non-null intent list ends the chain and goes to the caller's
 * listener, while null moves on to the next Deeplinker. initialize must run before handleDeeplink,
 * because the list is only created there.
 */
package com.garsavex.deeplink;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles deeplinking through different layers.
 */
public class DeeplinkManager implements Deeplinker {
    /**
     * Holder class for the singleton.
     */
    private static final class LazyHolder {
        /**
         * The nested holder means the instance is created on the first call to get(). The instance
         * stores a Context, hence the lint suppression.
         */
        @SuppressLint("StaticFieldLeak") private static final DeeplinkManager INSTANCE = new DeeplinkManager();
    }

    /**
     * Handles scheduling Deeplinkers.
     */
    private static class Scheduler implements DeeplinkListener {
        private List<Deeplinker> mDeeplinkers;
        private int mCount;

        Scheduler(List<Deeplinker> deeplinkers) {
            mDeeplinkers = deeplinkers;
            mCount = mDeeplinkers.size();
        }

        private Intent mIntent;
        private AppCompatActivity mActivity;
        private int mNext;
        private DeeplinkListener mListener;
        /**
         * Makes a second start on the same Scheduler return at once. The manager creates a new
         * Scheduler for each intent.
         */
        private boolean mStarted;

        @Override
        public void onProcessed(List<Intent> intents) {
            if (intents != null) {
                DeeplinkListener listener = mListener;
                if (listener != null) {
                    listener.onProcessed(intents);
                }

                // mNext still points at the Deeplinker that just succeeded, because it only
                // advances when the result is null.
                TwLog.i(getClass(), "Deeplinking handled by: " + mDeeplinkers.get(mNext).getClass().getSimpleName());
                return;
            }

            // A null list means the current Deeplinker declined, so the index moves to the next
            // one.
            ++mNext;
            if (mNext >= mCount) {
                DeeplinkListener listener = mListener;
                if (listener != null) {
                    // Once every Deeplinker has declined, the caller's listener receives null as
                    // the not-handled signal.
                    listener.onProcessed(null);
                }

                TwLog.i(getClass(), "Ran out of Deeplinkers, none of them handled the intent.");
                return;
            }

            // If the activity's fragment manager is destroyed, the chain stops here and the
            // listener is not called.
            if (mActivity.getSupportFragmentManager().isDestroyed()) {
                TwLog.e(getClass(), "Activity was destroyed, aborting deeplinking!");
                return;
            }

            tryNext();
        }

        /**
         * Tries the Deeplinker for this step.
         */
        private void tryNext() {
            Deeplinker deeplinker = mDeeplinkers.get(mNext);
            TwLog.i(getClass(), "Attempting deeplinking with: " + deeplinker.getClass().getSimpleName());
            // The Scheduler passes itself as the listener, so each Deeplinker's callback comes
            // back into onProcessed.
            deeplinker.handleDeeplink(mIntent, mActivity, this);
        }

        /**
         * Begins Deeplinking.
         *
         * @param intent                 Received intent.
         * @param activity               The activity that started the deeplink handling.
         * @param deeplinkListener A listener to call when deeplinking was done, may be {@code null}.
         */
        public void start(Intent intent, AppCompatActivity activity, DeeplinkListener
                deeplinkListener) {
            if (mStarted) {
                TwLog.e(getClass(), "Handling already started once!");
                return;
            } else if (mCount == 0) {
                TwLog.e(getClass(), "Can't schedule deeplink handling, no Deeplinkers available!");
                return;
            }

            // Setup and run
            mStarted = true;
            mIntent = intent;
            mActivity = activity;
            mListener = deeplinkListener;
            mNext = 0;
            tryNext();
        }
    }

    public static DeeplinkManager get() {
        return LazyHolder.INSTANCE;
    }

    private Context mApplicationContext;

    @Override
    public void initialize(Context context) {
        // A second call is ignored with a warning and keeps the first context and list.
        if (mApplicationContext != null) {
            TwLog.w(getClass(), "Duplicate call to initialize!");
            return;
        } else if (context == null) {
            throw new IllegalArgumentException("Context must not be null!");
        }
        mApplicationContext = context;

        // Create Deeplinker objects
        Resources resources = context.getResources();

        mDeeplinkers = new ArrayList<>();

        // Both Deeplinkers are added only when this boolean resource is true; otherwise the list
        // stays empty. DefaultDeeplinker is added first, so it is tried before FirebaseDeeplinker.
        if (resources.getBoolean(R.bool.firebase_dynamic_links_enabled)) {
            mDeeplinkers.add(new DefaultDeeplinker());
            mDeeplinkers.add(new FirebaseDeeplinker());
        }

        // Initialize Deeplinker objects
        for (Deeplinker deeplinker : mDeeplinkers) {
            deeplinker.initialize(context);
        }
    }

    private List<Deeplinker> mDeeplinkers;

    @Override
    public void handleDeeplink(Intent intent, final AppCompatActivity activity, DeeplinkListener
            deeplinkListener) {
        new Scheduler(mDeeplinkers).start(intent, activity, deeplinkListener);
    }
}
