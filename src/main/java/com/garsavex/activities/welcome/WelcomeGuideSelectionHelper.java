/*
 * Picks a welcome guide by running a ranked list of selection strategies one after another on the
 * main looper, each started a fixed delay after the one before. getInstanceForState restores or
 * creates the helper and rebuilds its transient state. startSelectionProcess schedules the start
 * strategies unless a guide is already chosen, and setUserVisibleHint reschedules the post-start
 * list. Each posted runnable starts an asynchronous selector and records its Future.
 * onWelcomeGuideSelected then accepts a result only if its strategy ranks at least as high as the
 * current one, where a strategy's rank is its position in the applicable list.
 */
package com.garsavex.activities.welcome;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

public class WelcomeGuideSelectionHelper implements Serializable {

    private static final long serialVersionUID = -3481303776629973521L;
    private static final String LOG_TAG = "WELCOME_GUIDE_SELECTION";
    private static final String STATE_WELCOME_GUIDE_SELECTION_HELPER = "STATE_WELCOME_GUIDE_SELECTION_HELPER";

    /**
     * Transient fields are null after deserialization until initializeTransientData rebuilds them.
     */
    private transient Context mApplicationContext;

    /**
     * Order in the resource array is priority order: a lower index wins in comparePriority.
     */
    private transient List<WelcomeGuideSelectionStrategy> mStartSelectionStrategies;
    private transient List<WelcomeGuideSelectionStrategy> mPostStartSelectionStrategies;
    /**
     * Runnables posted to the handler, kept so they can be removed on cancel; each removes itself
     * once it has run.
     */
    private transient List<WelcomeGuideSelectionRunnable> mQueuedSelectionRunnables;

    /**
     * Futures of running selections keyed by strategy; an entry is removed when its result
     * arrives.
     */
    private transient LinkedHashMap<WelcomeGuideSelectionStrategy, Future<Void>> mStrategyFutureMap;
    private transient volatile Handler mSelectionFutureHandler;

    /**
     * Not transient, so the current guide and strategy survive the saved-state bundle.
     */
    private volatile Guide mCurrentGuide;
    private volatile WelcomeGuideSelectionStrategy mCurrentStrategy;
    /**
     * The list whose indices define priority for comparePriority.
     */
    private transient volatile List<WelcomeGuideSelectionStrategy> mApplicableStrategies;

    /**
     * True after a restore from a bundle; makes the next visible hint skip rescheduling.
     */
    private transient boolean mRestoredFromConfigChange;
    /**
     * Milliseconds between consecutive strategies: with 500, the strategies start at 0, 500 and
     * 1000 ms.
     */
    private transient long mWelcomeGuideFallbackDelayIncrement;
    private transient Language mLanguage;

    /**
     * Private, so instances come only from getInstanceForState or deserialization.
     */
    private WelcomeGuideSelectionHelper() {
    }

    /**
     * Must run after both construction and deserialization. An empty post-start list falls back to
     * the very same list object as the start list.
     */
    private void initializeTransientData(Context applicationContext, Language language, boolean isRestore) {
        mApplicationContext = applicationContext.getApplicationContext();
        mLanguage = language;
        setRestoredFromConfigChange(isRestore);
        mSelectionFutureHandler = new Handler(Looper.getMainLooper());
        mStrategyFutureMap = new LinkedHashMap<>();
        mQueuedSelectionRunnables = new ArrayList<>();
        mWelcomeGuideFallbackDelayIncrement = mApplicationContext.getResources().getInteger(R.integer.welcome_guide_fallback_delay_increment);

        mStartSelectionStrategies = loadSelectionStrategies(R.array.welcome_guide_selection_strategies_start);
        mPostStartSelectionStrategies = loadSelectionStrategies(R.array.welcome_guide_selection_strategies_post_start);

        if (mPostStartSelectionStrategies.isEmpty()) {
            mPostStartSelectionStrategies = mStartSelectionStrategies;
        }
    }

    /**
     * isRestore is true whenever a bundle is passed, even one holding no helper.
     */
    public static WelcomeGuideSelectionHelper getInstanceForState(Context applicationContext, Language language, Bundle savedInstanceState) {
        WelcomeGuideSelectionHelper helper = savedInstanceState != null ? (WelcomeGuideSelectionHelper) savedInstanceState.getSerializable(STATE_WELCOME_GUIDE_SELECTION_HELPER) : null;

        if (helper == null) {
            helper = new WelcomeGuideSelectionHelper();
        }

        helper.initializeTransientData(applicationContext, language, savedInstanceState != null);

        return helper;
    }

    /**
     * Always throws: super.clone() throws because Cloneable is not implemented, and the explicit
     * throw covers a subclass that implements it.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        super.clone();
        throw new CloneNotSupportedException();
    }

    /**
     * Each name must match an enum constant exactly, or valueOf throws IllegalArgumentException.
     * NEAREST is dropped unless location permission and services are both available. Only the
     * start list is required to be non-empty.
     */
    private List<WelcomeGuideSelectionStrategy> loadSelectionStrategies(int resId) {
        List<WelcomeGuideSelectionStrategy> selectionStrategies = new ArrayList<>();
        String[] strategyNames = getApplicationContext().getResources().getStringArray(resId);

        LocationManager locationProvider = LocationManager.getInstance();

        for (String strategyName : strategyNames) {
            WelcomeGuideSelectionStrategy strategy = WelcomeGuideSelectionStrategy.valueOf(strategyName);

            if (strategy == WelcomeGuideSelectionStrategy.NEAREST && !(locationProvider.hasLocationPermission() && locationProvider.areLocationServicesEnabled())) {
                continue;
            }

            selectionStrategies.add(strategy);
        }

        if (resId == R.array.welcome_guide_selection_strategies_start && selectionStrategies.isEmpty()) {
            throw new IllegalStateException("You must specify at least one WelcomeGuideSelectionStrategy in the resource string array called"
                                            + "welcome_guide_selection_strategies_start!");
        }

        return selectionStrategies;
    }

    public void startSelectionProcess() {
        TwLog.i(getClass(), "OnCreateView with:"
                                + "\nStart selection strategies = " + mStartSelectionStrategies.toString()
                                + "\nPost start selection strategies = " + mPostStartSelectionStrategies.toString()
                                + "\nCurrent guide = "
                                + (mCurrentGuide != null ? mCurrentGuide.getTitle() : null)
                                + "\nCurrent selection strategy = " + mCurrentStrategy);

        // A guide restored from saved state stops a new round from starting.
        if (mCurrentGuide != null) {
            return;
        }

        scheduleWelcomeGuideSelections(mStartSelectionStrategies);
    }

    /**
     * Cancels earlier work first so two rounds never overlap, then posts the strategy at index i
     * after i times the increment.
     */
    private void scheduleWelcomeGuideSelections(List<WelcomeGuideSelectionStrategy> applicableStrategies) {
        cancelAllWelcomeGuideSelections();

        setApplicableStrategies(applicableStrategies);

        TwLog.i(getClass(), "Beginning scheduling for:"
                + "\nApplicable strategies = " + mApplicableStrategies.toString()
                + "\nCurrent strategy = " + mCurrentStrategy);

        int strategyCount = applicableStrategies.size();
        List<WelcomeGuideSelectionRunnable> selectionRunnables = new ArrayList<>(strategyCount);
        setStrategyFutureMap(new LinkedHashMap<>(strategyCount));
        long scheduleDelay = mWelcomeGuideFallbackDelayIncrement;

        for (int index = 0; index < strategyCount; ++index) {
            WelcomeGuideSelectionStrategy strat = applicableStrategies.get(index);

            // If the first strategy is already current and does not refresh, the loop ends at once
            // and nothing is scheduled for this round, not even lower strategies. For example,
            // GUIDE_ID first and current schedules nothing.
            if (mCurrentStrategy == strat && index == 0 && !mCurrentStrategy.shouldRefresh()) {
                break;
            }

            TwLog.i(getClass(), "Scheduling selection for:"
                    + "\nStrategy = " + strat
                    + "\nDelay = " + (index * scheduleDelay) + " milliseconds");

            WelcomeGuideSelectionRunnable runnable = new WelcomeGuideSelectionRunnable(strat);
            selectionRunnables.add(runnable);
            mSelectionFutureHandler.postDelayed(runnable, index * scheduleDelay);
        }

        TwLog.i(LOG_TAG, "No selections scheduled.");

        setQueuedSelectionRunnables(selectionRunnables);
    }

    /**
     * Cancels running futures with interruption, then removes still-pending runnables, holding the
     * same lock as the synchronized setters.
     */
    private void cancelAllWelcomeGuideSelections() {
        synchronized (this) {
            Set<WelcomeGuideSelectionStrategy> keys = mStrategyFutureMap != null ? mStrategyFutureMap.keySet() : Collections.emptySet();

            for (WelcomeGuideSelectionStrategy strategy : keys) {
                Future<Void> future = mStrategyFutureMap.get(strategy);

                // cancel returns false for futures that have already finished; those are dropped
                // without logging.
                if (future.cancel(true)) {
                    TwLog.i(getClass(), "Cancelling selection for strategy: " + strategy);
                }
            }

            setStrategyFutureMap(null);

            if (mQueuedSelectionRunnables != null && !mQueuedSelectionRunnables.isEmpty()) {
                TwLog.i(getClass(), "Unscheduling all pending selections.");

                for (Runnable queuedSelectionRunnable : mQueuedSelectionRunnables) {
                    mSelectionFutureHandler.removeCallbacks(queuedSelectionRunnable);
                }

                setQueuedSelectionRunnables(null);
            }
        }
    }

    /**
     * A negative result means the left strategy ranks higher. Unlisted strategies, including a
     * null current one, count as Integer.MAX_VALUE, so the difference cannot overflow. With
     * [NEAREST, LAST_OPENED], comparing LAST_OPENED to null gives 1 - MAX_VALUE, so any listed
     * strategy beats having none.
     */
    private int comparePriority(WelcomeGuideSelectionStrategy newLeft, WelcomeGuideSelectionStrategy newRight) {
        int leftIndex = mApplicableStrategies.indexOf(newLeft);
        leftIndex = leftIndex == -1 ? Integer.MAX_VALUE : leftIndex;

        int rightIndex = mApplicableStrategies.indexOf(newRight);
        rightIndex = rightIndex == -1 ? Integer.MAX_VALUE : rightIndex;

        return leftIndex - rightIndex;
    }

    /**
     * Only the non-transient current guide and strategy are serialized.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_WELCOME_GUIDE_SELECTION_HELPER, this);
    }

    public void cancelSelectionProcess() {
        cancelAllWelcomeGuideSelections();
    }

    /**
     * Returns true only when the current guide changes. The strategy can be updated even when the
     * method returns false.
     */
    public synchronized boolean onWelcomeGuideSelected(WelcomeGuideSelectedEvent event) {
        WelcomeGuideSelectionStrategy selectionStrategy = event.getStrategy();
        Guide selectedGuide = event.getGuide();
        mStrategyFutureMap.remove(selectionStrategy);
        TwLog.i(getClass(), "Received selection:" + "\nStrategy = " + selectionStrategy + "\nGuide = " + selectedGuide.getTitle());

        // With [NEAREST, LAST_OPENED] and LAST_OPENED current, a NEAREST result gives 0 - 1 = -1
        // and is accepted.
        int currentPriority = comparePriority(selectionStrategy, mCurrentStrategy);

        // Discard the selection unless its priority is higher, or equal with a different guide.
        if (currentPriority > 0 || (currentPriority == 0 && !(selectedGuide != mCurrentGuide && (mCurrentGuide == null || mCurrentGuide.getGuideId() != selectedGuide.getGuideId())))) {
            TwLog.i(getClass(), "Selection discarded, priority not higher than current:" + "\nCurrent strategy = " + mCurrentStrategy + "\nCurrent guide = " + mCurrentGuide.getTitle());
            return false;
        }

        // Reached by a higher-priority result, or by an equal-priority one with a different guide.
        setCurrentStrategy(selectionStrategy);

        // An equal guide keeps the new strategy but reports no change.
        if (mCurrentGuide != null && mCurrentGuide.equals(selectedGuide)) {
            return false;
        }

        setCurrentGuide(selectedGuide);

        return true;
    }

    /**
     * The first visible hint after a restore is consumed without rescheduling, so the restored
     * guide and strategy stay in place.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (!isVisibleToUser) {
            return;
        }

        if (mRestoredFromConfigChange) {
            setRestoredFromConfigChange(false);
            return;
        }

        TwLog.i(getClass(), "Scheduling selections after visibility change.");

        scheduleWelcomeGuideSelections(mPostStartSelectionStrategies);
    }

    protected final synchronized void setCurrentStrategy(WelcomeGuideSelectionStrategy currentStrategy) {
        mCurrentStrategy = currentStrategy;
        TwLog.i(getClass(), "Setting current strategy: " + currentStrategy);
    }

    public final WelcomeGuideSelectionStrategy getCurrentStrategy() {
        return mCurrentStrategy;
    }

    private synchronized void setCurrentGuide(Guide currentGuide) {
        mCurrentGuide = currentGuide;
        TwLog.i(getClass(), "Setting current guide: " + currentGuide.getTitle());
    }

    public final Guide getCurrentGuide() {
        return mCurrentGuide;
    }

    private synchronized void setApplicableStrategies(List<WelcomeGuideSelectionStrategy> applicableStrategies) {
        mApplicableStrategies = applicableStrategies;
    }

    public final List<WelcomeGuideSelectionStrategy> getApplicableStrategies() {
        return Collections.unmodifiableList(mApplicableStrategies);
    }

    /**
     * A LinkedHashMap or null is stored as given, with no copy; any other map is copied into a
     * LinkedHashMap so insertion order is kept.
     */
    private synchronized void setStrategyFutureMap(Map<WelcomeGuideSelectionStrategy, Future<Void>> newStrategyFutureMap) {
        if (newStrategyFutureMap == null || newStrategyFutureMap instanceof LinkedHashMap<?, ?>) {
            mStrategyFutureMap = (LinkedHashMap<WelcomeGuideSelectionStrategy, Future<Void>>) newStrategyFutureMap;
        }
        else {
            mStrategyFutureMap = new LinkedHashMap<>(newStrategyFutureMap);
        }
    }

    public final Map<WelcomeGuideSelectionStrategy, Future<Void>> getStrategyFutureMap() {
        return Collections.unmodifiableMap(mStrategyFutureMap);
    }

    private synchronized void setQueuedSelectionRunnables(List<WelcomeGuideSelectionRunnable> queuedSelectionRunnables) {
        mQueuedSelectionRunnables = queuedSelectionRunnables;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<WelcomeGuideSelectionRunnable> getQueuedSelectionRunnables() {
        return mQueuedSelectionRunnables;
    }

    private void setRestoredFromConfigChange(boolean restoredFromConfigChange) {
        mRestoredFromConfigChange = restoredFromConfigChange;
    }

    protected final Context getApplicationContext() {
        return mApplicationContext;
    }

    protected final Language getLanguage() {
        return mLanguage;
    }

    /**
     * Posted with a delay by scheduleWelcomeGuideSelections; it checks again when it runs, because
     * a result may have arrived during the delay.
     */
    private final class WelcomeGuideSelectionRunnable implements Runnable {
        private WelcomeGuideSelectionStrategy mStrategy;

        public WelcomeGuideSelectionRunnable(WelcomeGuideSelectionStrategy strategy) {
            mStrategy = strategy;
        }

        @Override
        public void run() {
            boolean skipSelection = false;

            if (mCurrentStrategy != null) {
                // && binds tighter than ||. The runnable skips when its strategy is already
                // current and does not refresh, or when the current one ranks higher. With
                // [NEAREST, LAST_OPENED] and NEAREST current, a LAST_OPENED runnable gets -1 and
                // skips.
                if (mCurrentStrategy == mStrategy && !mStrategy.shouldRefresh() || comparePriority(mCurrentStrategy, mStrategy) < 0) {
                    TwLog.i(getClass(), "Unscheduling selection for strategy: " + mStrategy);
                    skipSelection = true;
                }
            }

            if (!skipSelection) {
                // NONE has no selector class, so newSelector would fail for it.
                if (mStrategy != WelcomeGuideSelectionStrategy.NONE) {
                    TwLog.i(getClass(), "Starting selection for strategy: " + mStrategy);

                    // The Future is recorded so cancelAllWelcomeGuideSelections can cancel it; the
                    // result comes back through onWelcomeGuideSelected.
                    mStrategyFutureMap.put(mStrategy, mStrategy.newSelector().selectGuideAsync(getApplicationContext(), getLanguage()));
                }
                else {
                    TwLog.i(getClass(), "Selection strategy NONE chosen, skipping selection.");
                }
            }

            // The list is null once cancellation has cleared it.
            if (mQueuedSelectionRunnables != null) {
                mQueuedSelectionRunnables.remove(this);
            }
        }
    }
}
