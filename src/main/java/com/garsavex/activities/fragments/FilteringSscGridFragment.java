/*
 * Shows a chapter's children as a grid and can swap them for places that are filtered and sorted.
 * Default filter options come from the arguments or saved state. If they are missing, a background
 * LoadPlaceFilterOptionsTask loads them and posts an EventBus event, which
 * PlaceFilterOptionsEventProxy receives. onLoadChildChapters may wait for that result or load the
 * defaults itself, then compares the current options with the defaults. That comparison decides
 * whether it returns plain child chapters or filtered locations, and whether the "filters applied"
 * header is shown. A result from the filter screen replaces the current options and triggers a
 * full reload.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.analytics.ScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.GuideUpdateHelper;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.helpers.filtering.PlaceSortCriterion;
import com.garsavex.helpers.filtering.SortCriterionOverride;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class FilteringSscGridFragment extends SscFragment {

    /**
     * Request code for PlaceFilterActivity; onActivityResult applies a result only when the code
     * matches this value.
     */
    static final int REQUEST_CODE_PLACE_FILTER = 1;

    /**
     * These keys serve both as fragment arguments and as saved-state keys, because parseArguments
     * reads whichever bundle is present.
     */
    public static final String STATE_PLACE_FILTER_OPTIONS = "STATE_PLACE_FILTER_OPTIONS";
    public static final String STATE_DEFAULT_PLACE_FILTER_OPTIONS = "STATE_DEFAULT_PLACE_FILTER_OPTIONS";
    public static final String KEY_PLACE_FILTER_OPTIONS_WHITELIST =
        "KEY_PLACE_FILTER_OPTIONS_WHITELIST";

    /**
     * When true, the arrival of default options clears this flag and opens the filter screen. The
     * filter menu item does nothing while it is set.
     */
    private volatile boolean mWaitingForFilterOptions;
    /**
     * True while default options are being loaded. The chapter loader can wait on it, and the
     * filter menu item is ignored while it is set.
     */
    private volatile boolean mDefaultFilterOptionsLoadingInProgress;
    /**
     * Baseline options: null until restored or loaded. The current options are compared against it
     * to tell whether the user has changed any filters.
     */
    private volatile PlaceFilterOptions mDefaultFilterOptions;
    /**
     * Current options. They stay null until restored or until defaults arrive, which then become
     * the current options.
     */
    private volatile PlaceFilterOptions mPlaceFilterOptions;
    /**
     * Optional whitelist for a POI list screen.
     */
    private PlaceFilterOptions mPlaceFilterOptionsWhitelist;
    private volatile boolean mIsVirtualChapter;

    /**
     * The event is tagged with this object's id, so the task's result is applied only by the
     * instance that started it.
     */
    private EventProxy<PlaceFilterOptionsLoadedEvent> mEventProxy;

    /**
     * Null until the first load reads the parent's FORCE_POI_LIST_ORDER fact. The filter menu item
     * is visible only when the value is NONE.
     */
    private SortCriterionOverride sortCriterionOverride;
    private View mFilterOptionsAppliedHeader;

    private GuideUpdateHelper mUpdateHelper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root is passed only to supply layout params; the view is attached through
        // addFixedHeader instead.
        mFilterOptionsAppliedHeader = getLayoutInflater().inflate(R.layout.ssc_filters_applied_header,
            (ViewGroup) mContentView, false);
        mFilterOptionsAppliedHeader.findViewById(R.id.filters_applied_overlay).setOnClickListener(this);
        mFilterOptionsAppliedHeader.findViewById(R.id.filters_applied_overlay_close).setOnClickListener(this);


        addFixedHeader(mFilterOptionsAppliedHeader);
        updateFilterOptionsAppliedHeader();

        // The Callable reports the guide as outdated when it has no location path records. The
        // search and filter actions call tryUpdate first.
        mUpdateHelper = new GuideUpdateHelper(getGuide(), (AbstractFragmentActivity) getActivity(),
            new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // The guide counts as outdated when it has no location path records.
                    return !DBHelperFactory.getHelper(getGuide().getGuideId(),
                        DatabaseType.GUIDES).getLocationPathDao().hasRecords(getGuide().getGuideId());
                }
            },
            getString(R.string.outdated_guide_search_filter_warning), getString(R.string.data_mgmt_download_btn_update),
            getString(R.string.dialog_no_thanks),
            null, true);
    }

    /**
     * The header shows only when both option sets exist and differ. For example, it stays hidden
     * when current options equal the defaults, or when no defaults are loaded yet.
     */
    protected void updateFilterOptionsAppliedHeader() {
        final boolean showFilterHeader =
                mPlaceFilterOptions != null && !mPlaceFilterOptions.equals(mDefaultFilterOptions)
                        && mDefaultFilterOptions != null;
        mFilterOptionsAppliedHeader.setVisibility(showFilterHeader ? View.VISIBLE : View.GONE);
        // The margin update waits 100 ms and is skipped if the view is destroyed by then.
        mFilterOptionsAppliedHeader.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) {
                    return;
                }
                updateFixedHeaderMargin();
            }
        }, 100);
    }

    @Override
    protected void parseArguments(final Bundle savedInstanceState) {
        super.parseArguments(savedInstanceState);
        // Saved state takes precedence over the fragment arguments.
        final Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        setDefaultFilterOptions((PlaceFilterOptions) args.getSerializable(STATE_DEFAULT_PLACE_FILTER_OPTIONS));
        setPlaceFilterOptions((PlaceFilterOptions) args.getSerializable(STATE_PLACE_FILTER_OPTIONS));
        setPlaceFilterOptionsWhitelist(
                (PlaceFilterOptions) args.getSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST));

        // The proxy is registered before the task starts, so the event posted from the background
        // thread cannot arrive before anyone is listening. defaultOnly is true, so saved options
        // are not loaded.
        if (mDefaultFilterOptions == null) {
            mEventProxy = new PlaceFilterOptionsEventProxy();
            EventBus.getDefault().register(mEventProxy);
            setDefaultFilterOptionsLoadingInProgress(true);
            new LoadPlaceFilterOptionsTask(mEventProxy, getLanguage(),
                    newPlaceFilterConfig(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onClick(@NonNull final View view) {
        switch (view.getId()) {
            case R.id.filters_applied_overlay:
                showPlaceFilterActivity();
                break;
            case R.id.filters_applied_overlay_close:
                // Resets to the defaults. The header refresh and the full reload run 250 ms later,
                // and only if the fragment is still added and its view still exists.
                setPlaceFilterOptions(mDefaultFilterOptions);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewDestroyed() || !isAdded()) {
                            return;
                        }
                        updateFilterOptionsAppliedHeader();
                        startChapterLoading(true);
                    }
                }, 250);
                break;
            default:
                super.onClick(view);
        }
    }

    /**
     * Setters are synchronized and the fields are volatile because the loader thread and the main
     * thread both read and write them.
     */
    protected final synchronized void setDefaultFilterOptions(final PlaceFilterOptions options) {
        this.mDefaultFilterOptions = options;
    }

    protected final synchronized void setPlaceFilterOptions(final PlaceFilterOptions options) {
        this.mPlaceFilterOptions = options;
    }

    protected synchronized void setDefaultFilterOptionsLoadingInProgress(
            final boolean defaultFilterOptionsLoadingInProgress) {
        this.mDefaultFilterOptionsLoadingInProgress = defaultFilterOptionsLoadingInProgress;
    }

    protected final synchronized void setPlaceFilterOptionsWhitelist(
            final PlaceFilterOptions whitelist) {
        this.mPlaceFilterOptionsWhitelist = whitelist;
    }

    public PlaceFilterOptions getPlaceFilterOptionsWhitelist() {
        return mPlaceFilterOptionsWhitelist;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // All three sets are saved, so a restored fragment with known defaults skips the
        // background load.
        outState.putSerializable(STATE_PLACE_FILTER_OPTIONS, mPlaceFilterOptions);
        outState.putSerializable(STATE_DEFAULT_PLACE_FILTER_OPTIONS, mDefaultFilterOptions);
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST, mPlaceFilterOptionsWhitelist);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_poi_search, menu);
        MenuItem item = menu.findItem(R.id.action_filter);
        // Before the first load sets the override, this is null and the item stays hidden.
        // onChildChaptersLoadingCompleted invalidates the menu to re-evaluate it.
        item.setVisible(sortCriterionOverride == SortCriterionOverride.NONE);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        // If tryUpdate returns true, the click is consumed and the filter screen
                        // is not opened.
                        if (mUpdateHelper.tryUpdate()) {
                            return true;
                        }

                        if (!mWaitingForFilterOptions && !mDefaultFilterOptionsLoadingInProgress) {
                            showPlaceFilterActivity();
                        }
                        return true;
                    }
                }
        );
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id != R.id.action_search) {
            return super.onOptionsItemSelected(item);
        }

        if (mUpdateHelper.tryUpdate()) {
            return true;
        }

        // Passes the defaults, the current options and the whitelist so the search screen can
        // filter the same way.
        final Intent intent =
                TopLevelGuidePoiSearchActivity.newIntent(getGuide(), getParentChapter(), getSscPath(),
                        mDefaultFilterOptions, mPlaceFilterOptions, mPlaceFilterOptionsWhitelist, null, null, getActivity());
        startActivity(intent);
        return true;
    }

    private void showPlaceFilterActivity() {
        final ScreenView screenView = getScreenView();
        // The screen name is lowercased, or passed as null when there is no screen view.
        PlaceFilterActivity.show(newPlaceFilterConfig(), getPlaceFilterOptions(),
                getPlaceFilterOptionsWhitelist(),
                screenView == null ? null : screenView.getScreenName().toLowerCase(), getGuide().getLanguage(),
            getPrimaryColor(), this, REQUEST_CODE_PLACE_FILTER);
    }

    protected final PlaceFilterOptions getPlaceFilterOptions() {
        return mPlaceFilterOptions;
    }

    @Override
    @SuppressLint("UseSparseArrays")
    protected List<ServerSideChapter> onLoadChildChapters(final boolean reset, final long offset,
                                                          final long limit) {
        final PlaceFilterConfig config = newPlaceFilterConfig();
        try {
            final DatabaseHelper databaseHelper = DBHelperFactory.getHelper(getGuide().getGuideId(),
                    DatabaseType.GUIDES);
            ServerSideChapter parentChapter = getParentChapter();
            // The override is read once and cached. A missing fact is mapped through fromId("").
            if (sortCriterionOverride == null) {
                Fact forcePOIListOrder = databaseHelper.getFactDao().findFact(parentChapter, parentChapter.getLanguage(), FactType.FORCE_POI_LIST_ORDER);
                sortCriterionOverride = SortCriterionOverride.fromId((forcePOIListOrder != null) ? forcePOIListOrder.getValue() : "");
            }
            // Sequence ordering bypasses filtering entirely and returns the children in that
            // order.
            if (sortCriterionOverride == SortCriterionOverride.SEQ_ORDER) {
                return parentChapter.getChildChapters(offset, limit, sortCriterionOverride);
            }
            // The polling loop runs only when a subclass filters even with default options. It
            // checks every 200 ms and stops when the view is destroyed, the load finishes, or
            // defaults appear. An interrupt is logged and the loop keeps going.
            final boolean viewTreeChaptersIncludingLocationsOnSamePath = filterWithDefaultOptions();
            while (!isViewDestroyed() && mDefaultFilterOptionsLoadingInProgress &&
                    viewTreeChaptersIncludingLocationsOnSamePath && mDefaultFilterOptions == null) {
                // Wait for default options to load to decide if we should load children chapters or
                // filtered places.
                try {
                    //noinspection BusyWait
                    Thread.sleep(200);
                } catch (final InterruptedException e) {
                    TwLog.e(getClass(), "Could not wait for filter options to load!");
                }
            }
            // If defaults are still missing, for example because no subclass wait applied, they
            // are loaded synchronously on this thread. Header and filter screen work is then
            // posted to the UI thread.
            if (mDefaultFilterOptions == null) {
                setDefaultFilterOptionsLoadingInProgress(true);
                onPlaceFilterOptionsLoaded(PlaceFilterActivity.loadDefaultOptions(config, getLanguage()));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFilterOptionsAppliedHeader();
                        if (mWaitingForFilterOptions) {
                            setWaitingForFilterOptions(false);
                            showPlaceFilterActivity();
                        }
                    }
                });
            }

            // A local snapshot keeps this load consistent if another thread replaces the options
            // meanwhile.
            final PlaceFilterOptions filterOptions = mPlaceFilterOptions;
            // && binds tighter than ||. Child chapters are returned when there are no options, or
            // when the options equal the defaults and filterWithDefaultOptions is false.
            if (filterOptions == null || filterOptions.equals(mDefaultFilterOptions) &&
                    !viewTreeChaptersIncludingLocationsOnSamePath) {
                return parentChapter.getChildChapters(offset, limit);
            }

            if (filterOptions.locationTypeFilterOptions.isEmpty()) {
                // When no location types selected, the result should be empty.
                return Collections.emptyList();
            }

            // Results are ordered relative to the last known location and paged by limit and
            // offset. Each GuideLocation is wrapped as a ServerSideChapter.
            final PlaceSortCriterion sortCriterion = filterOptions.placeSortOption.criterion;
            final boolean sortAscending = filterOptions.placeSortOption.ascending;
            return CollectionUtils.map(databaseHelper.getGuideLocationDao().getFilteredAndOrderedLocations(
                    getGuide(), LocationManager.getInstance().getLastKnownLocation(), sortCriterion,
                    sortAscending, filterOptions.locationTypeFilterOptions, getSscPath(),
                        config.descendPath, getQueryText(), false, limit, offset),
                    new Mapper<GuideLocation, ServerSideChapter>() {
                        @Override
                        public ServerSideChapter apply(final GuideLocation guideLocation) {
                            return new ServerSideChapter(guideLocation);
                        }
                    });
        } catch (final SQLException e) {
            // A database failure yields an empty page rather than an error.
            return Collections.emptyList();
        }
    }

    @Override
    protected void onChildChaptersLoadingCompleted(final boolean reset) {
        super.onChildChaptersLoadingCompleted(reset);
        Activity activity = getActivity();
        if (activity != null) {
            // Re-evaluates the filter item's visibility now that this load has set
            // sortCriterionOverride.
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    protected void onLoadingStarted(final boolean reset) {
        super.onLoadingStarted(reset);
        if (reset) {
            // The virtual-chapter flag is recomputed only on a reset load, from the parent's
            // VIRTUAL_CHAPTER_LOCATION_TYPE_IDS fact.
            setIsVirtualChapter(getParentChapter().hasFact(FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS));
        }
    }

    protected PlaceFilterConfig newPlaceFilterConfig() {
        // The config does not persist changes, covers only this guide's path without descending,
        // and requests only the location-type and sorting sections.
        return new PlaceFilterConfig.Builder().setPersistChanges(false).setGuideId(getGuide().getGuideId())
                .setPath(getSscPath()).setDescendPath(false).setRequestedSections(
                        PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING).build();
    }

    @Override
    protected boolean showBestSellerTours() {
        // Promotional blocks are hidden while the current options differ from the defaults.
        return !areFilteringOptionsSelected();
    }

    @Override
    protected boolean showAccommodationBookingForm() {
        return !areFilteringOptionsSelected();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled filter screen leaves the options and the list unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_PLACE_FILTER) {
            setPlaceFilterOptions(PlaceFilterActivity.getResult(data));
            updateFilterOptionsAppliedHeader();
            startChapterLoading(true);
        }
    }

    private synchronized void setWaitingForFilterOptions(final boolean waitingForFilterOptions) {
        this.mWaitingForFilterOptions = waitingForFilterOptions;
    }

    /**
     * Stores the defaults and clears the loading flag. If there are no current options yet, it
     * adopts the defaults, so the header stays hidden.
     */
    protected synchronized void onPlaceFilterOptionsLoaded(final PlaceFilterOptions defaultOptions) {
        mDefaultFilterOptionsLoadingInProgress = false;
        setDefaultFilterOptions(defaultOptions);
        if (mPlaceFilterOptions == null) {
            setPlaceFilterOptions(mDefaultFilterOptions);
        }
    }

    protected synchronized void setIsVirtualChapter(final boolean isVirtualChapter) {
        this.mIsVirtualChapter = isVirtualChapter;
    }

    public final boolean isVirtualChapter() {
        return mIsVirtualChapter;
    }

    /**
     * Unlike the header condition, this does not require the defaults to be non-null.
     */
    protected boolean areFilteringOptionsSelected() {
        return mPlaceFilterOptions != null && !mPlaceFilterOptions.equals(mDefaultFilterOptions);
    }

    @Override
    public void onDestroy() {
        final EventBus eventBus = EventBus.getDefault();
        // A proxy exists and is registered only when parseArguments started a background load.
        if (eventBus.isRegistered(mEventProxy)) {
            eventBus.unregister(mEventProxy);
        }
        super.onDestroy();
    }

    /**
     * Hook for subclasses. Returning true makes the loader wait for the defaults and return
     * filtered locations even when they are unchanged.
     */
    protected boolean filterWithDefaultOptions() {
        return false;
    }

    /**
     * Query text passed to the location query; the base class supplies an empty one.
     */
    protected String getQueryText() {
        return "";
    }

    /**
     * A public class: EventBus calls the handler by reflection, which the JVM, unlike Android,
     * allows only on a public class (an anonymous class is never public).
     */
    public class PlaceFilterOptionsEventProxy extends EventProxy<PlaceFilterOptionsLoadedEvent> {
        @SuppressWarnings("unused")
        public void onEventMainThread(final PlaceFilterOptionsLoadedEvent event) {
            // Ignores events for other callers. It also ignores events once defaults are set, for
            // example by the synchronous load in onLoadChildChapters.
            if (!event.isFor(mEventProxy) || mDefaultFilterOptions != null) {
                return;
            }
            onPlaceFilterOptionsLoaded(event.defaultOptions);

            // The defaults are stored even after the view is gone; only the UI work is skipped.
            if (isViewDestroyed()) {
                return;
            }
            if (mWaitingForFilterOptions) {
                setWaitingForFilterOptions(false);
                showPlaceFilterActivity();
            }
            updateFilterOptionsAppliedHeader();
        }
    }

    private static abstract class EventProxy<T> {

        public abstract void onEventMainThread(T event);
    }
}
