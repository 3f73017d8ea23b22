/*
 * Runs a place search over a whole guide by reusing the POI grid's chapter loading and driving it
 * from the activity's toolbar SearchView. Each query change is normalized and debounced, and a
 * reload starts only if the normalized text still equals getQueryText when the delayed task runs.
 * When the path differs from the guide root or a virtual chapter is active, onLoadChildChapters
 * calls loadContextNames once. That method reads two location names from the guide database,
 * stores them in mSearchContextNames and posts an update that shows a fixed "limited results"
 * header. The header's close button resets path and filters to the root and reloads, and scrolling
 * far enough while the search field has focus hides the keyboard.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.helpers.DeveloperOptionsTriggerHelper;
import com.garsavex.helpers.HandlerDebouncer;
import com.garsavex.helpers.LocationPath;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.TwPair;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.models.Fact;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.view.RecyclerViewScrollDetector;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TopLevelGuidePoiSearchFragment extends PoiGridFragment implements SearchView.OnQueryTextListener, RecyclerViewScrollDetector.RecyclerViewScrollListener {

    /**
     * Trimmed queries of one or two characters are ignored; an empty query reloads the full list,
     * and "abc" or longer searches.
     */
    private static final int MIN_QUERY_LENGTH = 3;

    /**
     * Created with a one-second window; each text change hands it a reload task, which re-checks
     * the query text before loading.
     */
    private HandlerDebouncer mHandlerDebouncer;
    private DeveloperOptionsTriggerHelper mDevoptsTriggerHelper;
    /**
     * Unrestricted search path, for example "/42/" for guide 42; onLoadChildChapters compares
     * against it and the close button restores it.
     */
    private String mRootPath;
    private SearchView mSearchView;
    /**
     * Signed sum of scroll deltas in the current direction; cleared on a direction change or once
     * the keyboard is hidden.
     */
    private float mAccumulatedScrollY;
    /**
     * Scroll distance in pixels, taken from app_bar_height_double, after which the keyboard is
     * hidden.
     */
    private int mKeyboardHideThreshold;
    private View mLimitedSearchResultsHeader;
    /**
     * Parent chapter location name and context location name; non-null means the search is limited
     * and the header is shown. It is written through the synchronized setter by loadContextNames,
     * which then posts the header update to the UI thread.
     */
    private volatile TwPair<String,String> mSearchContextNames;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandlerDebouncer = new HandlerDebouncer(1L, TimeUnit.SECONDS);
        if (getActivity() != null) {
            mDevoptsTriggerHelper = new DeveloperOptionsTriggerHelper(getActivity());
        }
        mSearchContextNames = null;
        mRootPath = "/" + getGuide().getGuideId() + "/";
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mKeyboardHideThreshold = getResources().getDimensionPixelSize(R.dimen.app_bar_height_double);

        // Clear toolbar title to make room for search field
        setTitle("");

        // Inflate limited search results overlay header...
        mLimitedSearchResultsHeader = getLayoutInflater().inflate(R.layout.ssc_search_results_limited_header, (ViewGroup) mContentView, false);

        // ...and prevent touch events from passing through it (eat it)
        mLimitedSearchResultsHeader.setOnTouchListener(ViewHelper.newBlockingTouchListener());

        // ..and register click listener on its "X"
        mLimitedSearchResultsHeader.findViewById(R.id.search_results_limited_overlay_close).setOnClickListener(this);

        // add limited search header to list
        addFixedHeader(mLimitedSearchResultsHeader);
        // Names are still null on a fresh creation, so this initially hides the header.
        updateLimitedSearchResultsHeader();

        // Register scroll detector so keyboard can be automatically hidden on a reasonable amount of scroll
        getRecyclerView().addOnScrollListener(new RecyclerViewScrollDetector(this));
    }

    /**
     * Sets the header text and visibility from mSearchContextNames, then recalculates the fixed
     * header margin after 100 ms. Returns early once onDestroyView has cleared the header or the
     * fragment is detached.
     */
    private void updateLimitedSearchResultsHeader() {
        if (isViewDestroyed() || !isAdded() || mLimitedSearchResultsHeader == null) return;

        // The first name fills the first placeholder of place_search_results_limited and the
        // second name fills the next.
        final boolean isVisible = mSearchContextNames != null;

        if (isVisible) {
            ((TextView) mLimitedSearchResultsHeader.findViewById(R.id.search_results_limited_overlay_text)).setText(
                    getString(R.string.place_search_results_limited, mSearchContextNames.first, mSearchContextNames.second));
        }

        mLimitedSearchResultsHeader.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        // update the fixed header margin once the layout has been updated
        mLimitedSearchResultsHeader.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) return;
                updateFixedHeaderMargin();
            }
        }, 100L);
    }

    @Override
    public void onDestroyView() {
        // Cleared so that later callbacks see null: getQueryText then returns "", and onScroll and
        // updateLimitedSearchResultsHeader return early.
        mSearchView = null;
        mLimitedSearchResultsHeader = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_map).setVisible(true);
        // The search menu item is removed because the query field is the activity's
        // R.id.search_view.
        menu.removeItem(R.id.action_search);
    }

    @Override
    protected boolean showMapAction() {
        return getSelectionMode() == -1; // Map action is only shown when not in selection mode
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (getActivity() != null) {
            // Looked up again on every menu preparation and kept expanded. IME_FLAG_NO_EXTRACT_UI
            // stops the IME from using its full-screen extract editor.
            mSearchView = (SearchView) getActivity().findViewById(R.id.search_view);
            mSearchView.setIconifiedByDefault(false);
            mSearchView.setIconified(false);
            mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            mSearchView.setOnQueryTextListener(this);
        }
    }


    @Override
    protected PlaceFilterConfig newPlaceFilterConfig() {
        // Filters are not persisted, cover the current path and its descendants, and offer only
        // location types and sorting.
        return new PlaceFilterConfig.Builder()
                .setPersistChanges(false)
                .setGuideId(getGuide().getGuideId())
                .setPath(getSscPath())
                .setDescendPath(true)
                .setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING)
                .build();
    }

    @Override
    protected boolean includeInPath() {
        return false;
    }

    ///////////////
    ///  QUERY  ///
    ///////////////

    @Override
    protected boolean filterWithDefaultOptions() {
        return true;
    }

    @Override
    protected boolean showPreviewInfoAdUpsellOnCreate() {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Searching is driven by text changes alone; returning false leaves submit to the
        // SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // Normalized with the guide language's locale in the same way as getQueryText, so the
        // equality check in the delayed task compares like with like.
        final String normalized = query.trim().toLowerCase(getLanguage().getLocale());
        if (normalized.isEmpty() || normalized.length() >= MIN_QUERY_LENGTH) {
            // Each accepted query is also passed to the developer-options keyword check.
            mDevoptsTriggerHelper.enableOptionsIfKeywordValid(normalized);
            mHandlerDebouncer.debounce(new Runnable() {
                @Override
                public void run() {
                    if (isViewDestroyed() || !isAdded()) return;
                    // Drops stale tasks. Suppose the field reads "rome" when the task scheduled
                    // for "rom" runs: the texts differ, so only the "rome" task reloads.
                    if (getQueryText().equals(normalized)) {
                        startChapterLoading(true);
                    }
                }
            });
            return true;
        }
        return true;
    }

    //////////////
    ///  VIEW  ///
    //////////////

    @Override
    protected boolean showBestSellerTours() {
        return false;
    }

    @Override
    protected boolean showIntroduction() {
        return false;
    }

    @Override
    protected boolean showAccommodationBookingForm() {
        return true;
    }

    @Override
    public void onClick(@NonNull View v) {
        // Clears every restriction: root path, default, active and whitelist filter options,
        // context names and the virtual flag. After 250 ms it hides the header and force-reloads;
        // with the names null and the path at root, onLoadChildChapters does not fetch names
        // again.
        if (v.getId() == R.id.search_results_limited_overlay_close) {
            setSscPath(mRootPath);
            setDefaultFilterOptions(null);
            setPlaceFilterOptions(null);
            setPlaceFilterOptionsWhitelist(null);
            setSearchContextNames(null);
            setIsVirtualChapter(false);
            mLimitedSearchResultsHeader.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isViewDestroyed() || !isAdded()) return;
                    updateLimitedSearchResultsHeader();
                    startChapterLoading(true);
                }
            }, 250L);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected List<ServerSideChapter> onLoadChildChapters(boolean forceRefresh, long delay, long minLoadingTime) {
        // Names are fetched only while the search is restricted and not yet named. If the fetch
        // fails they stay null, so the next load tries again.
        if ((!getSscPath().equals(mRootPath) || isVirtualChapter()) && mSearchContextNames == null) {
            loadContextNames(); // search context names are fetched once when the search is limited to a sub path or virtual chapter
        }
        return super.onLoadChildChapters(forceRefresh, delay, minLoadingTime);
    }

    /**
     * Creates the display items without a parent chapter.
     */
    @Override
    protected List<SscDisplayItem> onCreateDisplayItems(ServerSideChapter parentChapter, List<ServerSideChapter> ssc, int youngersCount) {
        // Passes null instead of the parent chapter.
        return super.onCreateDisplayItems(null, ssc, youngersCount);
    }

    @Override
    protected SafeMap<Integer, List<Fact>> onLoadLocationFacts(List<ServerSideChapter> postProcessed, ServerSideChapter parentChapter, boolean parentAndAllDescendantsCachedInSameLocation) {
        // Ignores the same-location cache flag and always goes through loadLocationFacts.
        return loadLocationFacts(postProcessed, parentChapter);
    }

    @Override
    protected String getIntentSscPath() {
        return "";
    }

    @Override
    public void onScroll(RecyclerView recycler, float delta, float otherDelta) {
        super.onScroll(recycler, delta, otherDelta);
        // Scroll tracking applies only while the search field has focus.
        if (mSearchView == null || !mSearchView.hasFocus()) { // only relevant while the search field has focus
            return;
        }

        // Hide the keyboard once the component has been scrolled far enough
        if (delta != 0 && Math.signum(mAccumulatedScrollY) != Math.signum(delta)) {
            mAccumulatedScrollY = 0; // reset whenever direction changed
        }

        mAccumulatedScrollY += delta;
        if (Math.abs(mAccumulatedScrollY) > mKeyboardHideThreshold) {
            mAccumulatedScrollY = 0;
            hideSoftTouchKeyboard(null);
        }
    }

    ////////////
    /// HELP ///
    ////////////

    /**
     * Loads the corresponding location name for the current virtual chapter or the corresponding parent if on category level to
     * be used in informing the user when past the limited search results
     */
    private void loadContextNames() {
        // The context location is the last destination element of the path, or the guide id when
        // there are none. If that equals the parent chapter's location and there are at least two
        // elements, the one before it is used. With elements [10, 20] and parent location 20 the
        // context is 10; with parent location 30 it is 20. On SQLException the error is only
        // logged.
        try {
            Integer parentChapterLocationId = getParentChapter().getLocationId();
            LocationPath sscPath = LocationPath.ofSingle(getSscPath());
            int guideId = getGuide().getGuideId();
            Language language = getLanguage();
            List<Integer> destinationElements = sscPath.getDestinationElements();
            int contextLocationId = destinationElements.size() > 0 ? destinationElements.get(destinationElements.size() - 1) : guideId;
            // switch location id if current location id is equal to parent locationId AND the path has at least two elements
            if (contextLocationId == parentChapterLocationId && destinationElements.size() >= 2) {
                contextLocationId = destinationElements.get(destinationElements.size() - 2);
            }
            TextsDao textsDao = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getTextsDao();
            setSearchContextNames(TwPair.of(textsDao.getName(parentChapterLocationId, guideId, 0, language), textsDao.getName(contextLocationId, guideId, 0, language)));
            // The header is a view, so its update is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateLimitedSearchResultsHeader();
                }
            });
        } catch (SQLException e) {
            TwLog.e(getClass(), "Error while attempting to retrieve search context names!", e);
        }
    }

    /**
     * Actual text that we want to search for
     */
    @Override
    protected String getQueryText() {
        // Uses the same trim and locale lowercasing as onQueryTextChange; returns "" when there is
        // no SearchView.
        return mSearchView != null ? mSearchView.getQuery().toString().trim().toLowerCase(getLanguage().getLocale()) : "";
    }

    /**
     * Synchronized setter for the search context names
     */
    private synchronized void setSearchContextNames(TwPair<String,String> searchContextNames) {
        this.mSearchContextNames = searchContextNames;
    }

    @Override
    protected ScreenView getScreenView() {
        // A selection mode of -1 means no selection is in progress, as in showMapAction.
        return getSelectionMode() != -1 ? StaticScreenView.SELECT_FROM_SEARCH : StaticScreenView.PLACE_SEARCH;
    }

}
