/*
 * Builds the child chapter grid of a guide chapter, including paging, preview restrictions,
 * selection and taps. The loading fields (mLoadGeneration, mLoading, mHasMoreChapters,
 * mLoadedChapterCount, mDisplayItems) belong to the UI thread. The loader thread works on values
 * copied before it starts and hands one ChapterPage back. A tap leads to the purchase screen,
 * OpenPoiAsync or the restriction dialog for a place, a server lookup for flights, or
 * newChapterIntent for any other chapter. With a selection mode from SelectionHelper, places carry
 * selection markers, and the save action returns the selection as the activity result.
 * PreviewRestrictionManager decides whether places are hidden behind upgrade items or locked.
 */
package com.garsavex.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.LocationChapterActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.PoiGridActivity;
import com.garsavex.activities.SscActivity;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.activities.ToursGridActivity;
import com.garsavex.activities.VirtualChapterGridActivity;
import com.garsavex.activities.flights.FlightBookingActivity;
import com.garsavex.activities.placedetail.poi.OpenPoiAsync;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.activities.tripplanner.PlaceId;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FactDao;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.SelectionHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Chapter;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.GetFlightBookingInfoRequest;
import com.garsavex.network.api.GetFlightBookingInfoResponse;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.sscdisplay.SscCategoryItem;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscEssentialsTextItem;
import com.garsavex.sscdisplay.SscImageItem;
import com.garsavex.sscdisplay.SscIntroductionItem;
import com.garsavex.sscdisplay.SscLoadingIndicatorItem;
import com.garsavex.sscdisplay.SscPoiItem;
import com.garsavex.sscdisplay.SscSelectablePlace;
import com.garsavex.sscdisplay.SscUpgradeItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Grid of the child chapters of a server side chapter (the parent chapter) of a guide. The
 * arguments are the extras of SscActivity.newIntent: KEY_GUIDE, KEY_PARENT_CHAPTER (optional, the
 * guide's own chapter stands in) and KEY_SSC_PATH.
 * <p>
 * Children are loaded page by page on a background thread, in this order: onLoadingStarted,
 * onLoadChildChapters, onPostProcessChildChapters, onLoadLocationFacts, onCreateDisplayItems; the
 * items are then shown on the UI thread and onChildChaptersLoadingCompleted is called. A reset load
 * replaces the grid, any other load appends the next page.
 */
public class SscFragment extends AbstractFragment implements
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener, BaseRecyclerViewAdapter.OnItemSecondaryActionListener {

    /**
     * KEY_SSC_PATH is both an argument key and a saved state key, so a saved path takes the place
     * of the argument path when the fragment is recreated.
     */
    public static final String KEY_SSC_PATH = "KEY_SSC_PATH";
    public static final String KEY_GUIDE = "KEY_GUIDE";
    public static final String KEY_PARENT_CHAPTER = "KEY_PARENT_CHAPTER";

    /**
     * Chapters asked for per page. A page that returns fewer marks the end of the children.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * The next page is loaded once the last visible item is this close to the end of the grid.
     */
    private static final int LOAD_MORE_THRESHOLD = 6;

    private Guide mGuide;
    private ServerSideChapter mParentChapter;
    /**
     * Read by the loader thread and changed from the UI thread by subclasses.
     */
    private volatile String mSscPath;
    /**
     * Built from the saved state when there is one, otherwise from the arguments, so the user's
     * selection survives recreation.
     */
    private SelectionHelper<PlaceId> mSelectionHelper;

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private ViewGroup mFixedHeaderContainer;
    private SscGridAdapter mAdapter;
    /**
     * Items of all loaded pages. The adapter gets a copy of it, with the loading indicator added
     * while a page loads.
     */
    private final List<SscDisplayItem> mDisplayItems = new ArrayList<>();
    private final SscLoadingIndicatorItem mLoadingIndicatorItem = new SscLoadingIndicatorItem();

    /**
     * Loading state, only touched on the UI thread. A result whose generation is no longer the
     * current one (a reset started meanwhile, or the view was recreated) is dropped.
     */
    private int mLoadGeneration;
    /**
     * True from the start of a load until its result is accepted. It blocks a second page load
     * while one is running.
     */
    private boolean mLoading;
    /**
     * Starts false, so a non-reset load before the first result is ignored. It becomes true only
     * after a full page.
     */
    private boolean mHasMoreChapters;
    /**
     * Counts the raw chapters loaded, before post-processing. It is the offset of the next page,
     * so chapters dropped by a subclass do not shift the paging.
     */
    private long mLoadedChapterCount;

    /**
     * Facts of the page being loaded, keyed by location id; written and read on the loader thread
     * between onLoadLocationFacts and onCreateDisplayItems.
     */
    private volatile SafeMap<Integer, List<Fact>> mLocationFacts = SafeMap.of(new HashMap<Integer, List<Fact>>());

    @Override
    protected int getContentViewResourceId() {
        return R.layout.ssc_grid_fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the map, search and save items of onCreateOptionsMenu.
        setHasOptionsMenu(true);
        parseArguments(savedInstanceState);
        // Runs after parseArguments because it needs mGuide.
        loadGuideRestrictions();
    }

    /**
     * Reads the guide, the parent chapter and the path from the arguments; a path changed with
     * setSscPath survives recreation through the saved state.
     */
    protected void parseArguments(final Bundle savedInstanceState) {
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mGuide = (Guide) args.getSerializable(KEY_GUIDE);
        mParentChapter = (ServerSideChapter) args.getSerializable(KEY_PARENT_CHAPTER);
        // Without a parent chapter the grid lists the children of the guide's own chapter.
        if (mParentChapter == null) {
            mParentChapter = mGuide.getSscEquivalent();
        }
        mSscPath = args.getString(KEY_SSC_PATH);
        // Example: argument path "/12/" and parent child view id 34 give "/12/34/". Subclasses
        // that return false from includeInPath keep the argument path.
        if (mSscPath != null && includeInPath()) {
            mSscPath += getParentChapter().getChildViewId() + "/";
        }
        // The saved path already contains the appended step, so it replaces the argument path
        // instead of getting the step twice.
        if (savedInstanceState != null && savedInstanceState.getString(KEY_SSC_PATH) != null) {
            mSscPath = savedInstanceState.getString(KEY_SSC_PATH);
        }
        if (mSscPath == null) {
            // Example: with no path at all, guide 12 gives "/12/".
            mSscPath = "/" + mGuide.getGuideId() + "/";
        }
        mSelectionHelper = SelectionHelper.<PlaceId>fromArguments(savedInstanceState != null ? savedInstanceState : args);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a path changed with setSscPath is restored by parseArguments.
        outState.putString(KEY_SSC_PATH, mSscPath);
        mSelectionHelper.saveState(outState);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is set up first because the layout manager's span lookup comes from it.
        mAdapter = new SscGridAdapter(getActivity());
        mAdapter.setOnItemPrimaryActionListener(this);
        mAdapter.setOnItemSecondaryActionListener(this);
        mAdapter.setPrimaryColor(getPrimaryColor());
        mAdapter.setGuideRestricted(isGuideRestricted());

        final int columnCount = getResources().getInteger(R.integer.guide_start_grid_column_count);
        mLayoutManager = new GridLayoutManager(getActivity(), columnCount);
        // The adapter's span lookup lets an item span more than one of the columnCount columns.
        mLayoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(columnCount));

        mRecyclerView = (RecyclerView) view.findViewById(R.id.SscGridFragment_RecyclerView);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // Every scroll checks whether the last visible item is near the end and then requests the
        // next page.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                loadMoreIfNeeded();
            }
        });

        mFixedHeaderContainer = (ViewGroup) view.findViewById(R.id.SscGridFragment_FixedHeaderContainer);

        // Shown only on the first creation, not again after rotation, and only for a guide whose
        // restrictions are loaded and restrict it.
        if (savedInstanceState == null && showPreviewInfoAdUpsellOnCreate() && isGuideRestricted()) {
            showPreviewRestrictionInfoDialog(getGuide());
        }

        // Each new view starts again from the first page, because onDestroyView cleared the items.
        startChapterLoading(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from another guide's screens, its restrictions are still loaded.
        loadGuideRestrictions();
        // Paired with the onPause call below.
        PreviewRestrictionManager.getInstance().onResume();
        final ScreenView screenView = getScreenView();
        if (screenView != null) {
            AnalyticsManager.getInstance().logScreenView(screenView, getActivity());
        }
    }

    @Override
    public void onPause() {
        PreviewRestrictionManager.getInstance().onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // A load still running for the old view is dropped when it completes.
        mLoadGeneration++;
        // The dropped load never clears mLoading, so it is cleared here.
        mLoading = false;
        // The items are rebuilt by the reset load of the next view.
        mDisplayItems.clear();
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }
        mAdapter = null;
        mRecyclerView = null;
        mLayoutManager = null;
        mFixedHeaderContainer = null;
        super.onDestroyView();
    }

    @Override
    public View getMainScrollableView() {
        return mRecyclerView;
    }

    protected RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    ///////////////
    ///  DATA   ///
    ///////////////

    public Guide getGuide() {
        return mGuide;
    }

    public ServerSideChapter getParentChapter() {
        return mParentChapter;
    }

    public String getSscPath() {
        return mSscPath;
    }

    protected void setSscPath(final String sscPath) {
        mSscPath = sscPath;
    }

    /**
     * SelectionHelper mode of the arguments; -1 when this screen does not select places.
     */
    protected int getSelectionMode() {
        return mSelectionHelper.selectionMode;
    }

    /**
     * Whether the parent chapter is the last step of this grid's path (the path handed to it ends
     * with the grid that opened it), so that the grid's places share its path.
     */
    protected boolean includeInPath() {
        return true;
    }

    /**
     * The path handed to the screens opened from this grid.
     */
    protected String getIntentSscPath() {
        return getSscPath();
    }

    /**
     * Screen reported to analytics when shown; null reports nothing.
     */
    protected ScreenView getScreenView() {
        return null;
    }

    ///////////////
    /// LOADING ///
    ///////////////

    /**
     * Starts loading child chapters: with reset the grid is emptied and filled from the first
     * page, otherwise the next page is appended (ignored while loading or when all are loaded).
     */
    protected void startChapterLoading(final boolean reset) {
        // A reset always runs while a view exists. An append needs no load running and a full last
        // page.
        if (isViewDestroyed() || (!reset && (mLoading || !mHasMoreChapters))) {
            return;
        }
        if (reset) {
            // Raising the generation makes a page still loading for the old contents be dropped
            // when it arrives.
            mLoadGeneration++;
            mDisplayItems.clear();
            mLoadedChapterCount = 0;
        }
        // These are copied on the UI thread so that the loader thread never reads the mutable
        // loading fields.
        final int generation = mLoadGeneration;
        final long offset = mLoadedChapterCount;
        // Example: with 30 items shown, the new page's positions start at 30.
        final int youngersCount = mDisplayItems.size();
        mLoading = true;
        // Shows the current items with the loading indicator at the end.
        updateAdapter();

        Asyncer.doAsync(new Callable<ChapterPage>() {
            @Override
            public ChapterPage call() {
                onLoadingStarted(reset);
                final List<ServerSideChapter> chapters = onLoadChildChapters(reset, offset, PAGE_SIZE);
                final ServerSideChapter parentChapter = getParentChapter();
                // A copy, so that a subclass that edits the list does not change the raw chapter
                // count used for paging.
                final List<ServerSideChapter> postProcessed = new ArrayList<>(chapters);
                onPostProcessChildChapters(parentChapter, postProcessed);
                // Written before onCreateDisplayItems, which reads the facts from mLocationFacts.
                mLocationFacts = onLoadLocationFacts(postProcessed, parentChapter,
                        isCachedInSameLocation(parentChapter, postProcessed));
                // The page count is the raw count, not the count of created items. Skipped
                // introductions or other dropped chapters must not end the paging early.
                return new ChapterPage(chapters.size(), onCreateDisplayItems(parentChapter, postProcessed, youngersCount));
            }
        }, new Consumer<ChapterPage>() {
            @Override
            public void consume(final ChapterPage page) {
                // A result from an earlier generation or for a destroyed view changes nothing,
                // including mLoading.
                if (generation != mLoadGeneration || isViewDestroyed()) {
                    return;
                }
                mLoading = false;
                // Example: a second page at offset 30 that returns 30 chapters makes the next
                // offset 60 and keeps paging. A page of 12 ends it.
                mLoadedChapterCount = offset + page.chapterCount;
                // A short page is the last one.
                mHasMoreChapters = page.chapterCount >= PAGE_SIZE;
                mDisplayItems.addAll(page.items);
                updateAdapter();
                onChildChaptersLoadingCompleted(reset);
                // A page that does not fill the screen cannot be scrolled to its end.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMoreIfNeeded();
                    }
                });
            }
        });
    }

    /**
     * Called on the loader thread before each load.
     */
    protected void onLoadingStarted(final boolean reset) {
    }

    /**
     * Loads one page of children of the parent chapter; called on the loader thread.
     */
    protected List<ServerSideChapter> onLoadChildChapters(final boolean reset, final long offset, final long limit) {
        // Runs on the loader thread; a subclass may load the children some other way.
        try {
            return getParentChapter().getChildChapters(offset, limit);
        } catch (final SQLException e) {
            TwLog.e(getClass(), "Could not load child chapters of " + getParentChapter(), e);
            // A failed read counts as an empty, short page, so the paging stops there.
            return Collections.emptyList();
        }
    }

    /**
     * Lets subclasses drop or reorder the loaded children (a modifiable copy) before they are
     * shown; called on the loader thread.
     */
    protected void onPostProcessChildChapters(final ServerSideChapter parentChapter, final List<ServerSideChapter> childChapters) {
    }

    /**
     * Loads the facts the display items need. When all chapters are guide chapters of the parent's
     * guide, one query loads them all; otherwise each chapter's facts are read on their own.
     */
    protected SafeMap<Integer, List<Fact>> onLoadLocationFacts(final List<ServerSideChapter> postProcessed,
                                                              final ServerSideChapter parentChapter,
                                                              final boolean parentAndAllDescendantsCachedInSameLocation) {
        // An empty list also goes the per-chapter way, which then gives an empty map.
        if (!parentAndAllDescendantsCachedInSameLocation || postProcessed.isEmpty()) {
            return loadLocationFacts(postProcessed, parentChapter);
        }
        try {
            // One query on the database of the grid's guide, with the parent's guide id and
            // language.
            return SafeMap.of(getFactDao().findFacts(postProcessed, parentChapter.getGuideId(),
                    parentChapter.getLanguage(), SscDisplayItem.SSC_DISPLAY_ITEM_FACT_TYPE_IDS));
        } catch (final SQLException e) {
            TwLog.e(getClass(), "Could not load facts of the child chapters!", e);
            // On failure the items are built without facts instead of not at all.
            return SafeMap.of(new HashMap<Integer, List<Fact>>());
        }
    }

    /**
     * Reads the facts of each chapter with the chapter's own guide, trip and language.
     */
    protected SafeMap<Integer, List<Fact>> loadLocationFacts(final List<ServerSideChapter> chapters,
                                                            final ServerSideChapter parentChapter) {
        final Map<Integer, List<Fact>> facts = new HashMap<>();
        try {
            for (final ServerSideChapter chapter : chapters) {
                // Each chapter is read from its own guide's database.
                final FactDao factDao = DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES).getFactDao();
                facts.put(chapter.getLocationId(), factDao.findFacts(chapter, chapter.getLanguage(), SscDisplayItem.SSC_DISPLAY_ITEM_FACT_TYPE_IDS));
            }
        } catch (final SQLException e) {
            // A failure ends the loop. Chapters read before it keep their facts and the rest get
            // none.
            TwLog.e(getClass(), "Could not load facts of the chapters!", e);
        }
        return SafeMap.of(facts);
    }

    /**
     * Creates the grid items of a page; positions continue after the youngersCount items already
     * shown. Called on the loader thread.
     */
    protected List<SscDisplayItem> onCreateDisplayItems(final ServerSideChapter parentChapter,
                                                        final List<ServerSideChapter> ssc, final int youngersCount) {
        final List<SscDisplayItem> items = new ArrayList<>(ssc.size());
        int position = youngersCount;
        // Worked out once per page. Restricted places are replaced only in the HIDDEN display
        // mode.
        final boolean restrictedPlacesHidden = isGuideRestricted()
                && PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.HIDDEN;
        for (final ServerSideChapter chapter : ssc) {
            // A chapter with no facts loaded gets an empty list.
            final List<Fact> facts = mLocationFacts.get(chapter.getLocationId(), Collections.<Fact>emptyList());
            final SscDisplayItem item;
            if (chapter.isIntroductionChapter()) {
                if (!showIntroduction()) {
                    // A skipped introduction does not take a position, because position is
                    // incremented only after an item is added.
                    continue;
                }
                // Introduction, place and category items take the running position.
                item = new SscIntroductionItem(chapter, position);
            } else if (chapter.isPoi() && chapter.isPreviewRestrictable() && restrictedPlacesHidden) {
                // A hidden restricted place leaves its slot to the upgrade.
                item = new SscUpgradeItem(getGuide());
            } else if (chapter.isPoi()) {
                item = new SscPoiItem(chapter, position, facts);
            } else if (chapter.isEssentialsText()) {
                item = new SscEssentialsTextItem(chapter);
            } else if (chapter.isGalleryParent() || chapter.isGalleryImage()) {
                // Image items are given position 0 no matter where they stand in the grid.
                item = new SscImageItem(chapter, 0);
            } else {
                item = new SscCategoryItem(chapter, parentChapter, null, position, true, facts);
            }
            // Markers are set up only on selectable places and only when this screen selects
            // places.
            if (item instanceof SscSelectablePlace && mSelectionHelper.selectionEnabled) {
                final SscSelectablePlace place = (SscSelectablePlace) item;
                place.setSelectionEnabled(true);
                place.setSelected(mSelectionHelper.selected.contains(place.getPlaceId()), false);
                place.setSelectionLocked(isSelectionLocked(place.getPlaceId()));
            }
            items.add(item);
            position++;
        }
        return items;
    }

    /**
     * Called on the UI thread once a page is shown.
     */
    protected void onChildChaptersLoadingCompleted(final boolean reset) {
    }

    private static boolean isCachedInSameLocation(final ServerSideChapter parentChapter, final List<ServerSideChapter> chapters) {
        // Without a parent chapter there is nothing to share a database with.
        if (parentChapter == null) {
            return false;
        }
        for (final ServerSideChapter chapter : chapters) {
            // Example: a child of another guide, or a child with trip id 3, sends the whole page
            // to per-chapter fact loading.
            if (chapter.getGuideId() != parentChapter.getGuideId() || chapter.getTripId() != 0) {
                return false;
            }
        }
        return true;
    }

    private FactDao getFactDao() throws SQLException {
        // The database of the grid's guide, used for the single query of onLoadLocationFacts.
        return DBHelperFactory.getHelper(getGuide().getGuideId(), DatabaseType.GUIDES).getFactDao();
    }

    private void loadMoreIfNeeded() {
        // The layout manager is null after onDestroyView, so late scroll or posted calls stop
        // here.
        if (mLoading || !mHasMoreChapters || mLayoutManager == null) {
            return;
        }
        // Example: with 30 items and LOAD_MORE_THRESHOLD 6, position 24 or later becomes visible
        // and starts the next page.
        if (mLayoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - LOAD_MORE_THRESHOLD) {
            startChapterLoading(false);
        }
    }

    private void updateAdapter() {
        if (mAdapter == null) {
            return;
        }
        // The adapter gets its own copy, so later changes to mDisplayItems show only through
        // another updateAdapter call.
        final List<SscDisplayItem> data = new ArrayList<>(mDisplayItems);
        if (mLoading) {
            data.add(mLoadingIndicatorItem);
        }
        mAdapter.setDataSource(data);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Callback of a RecyclerViewScrollDetector registered by a subclass; loads the next page near
     * the end of the grid.
     */
    public void onScroll(final RecyclerView recyclerView, final float dy, final float totalDy) {
        loadMoreIfNeeded();
    }

    //////////////
    ///  VIEW  ///
    //////////////

    /**
     * Whether introduction chapters are shown as the introduction header.
     */
    protected boolean showIntroduction() {
        return true;
    }

    /**
     * Whether best seller tours may be shown; this grid adds none itself.
     */
    protected boolean showBestSellerTours() {
        return true;
    }

    /**
     * Whether the accommodation booking form may be shown; this grid adds none itself.
     */
    protected boolean showAccommodationBookingForm() {
        return true;
    }

    protected boolean showMapAction() {
        // SscFragment shows no map item. Subclasses turn it on by returning true.
        return false;
    }

    /**
     * Whether the preview restriction info is shown when a restricted guide's grid first opens.
     */
    protected boolean showPreviewInfoAdUpsellOnCreate() {
        return true;
    }

    /**
     * Adds a header that stays on top of the grid; call updateFixedHeaderMargin once its size is
     * known.
     */
    protected void addFixedHeader(final View header) {
        mFixedHeaderContainer.addView(header);
    }

    /**
     * Moves the grid below the visible fixed headers.
     */
    protected void updateFixedHeaderMargin() {
        if (isViewDestroyed() || mRecyclerView == null) {
            return;
        }
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();
        // The margin equals the container's current height, which is 0 until the headers are laid
        // out.
        params.topMargin = mFixedHeaderContainer.getHeight();
        mRecyclerView.setLayoutParams(params);
    }

    /**
     * Makes the shown guide the current one and loads its restrictions, unless they are loaded.
     */
    private void loadGuideRestrictions() {
        final PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
        // The guide shown is the current one even where a download has loaded its restrictions.
        DataController.getInstance().setCurrentGuide(getGuide());
        // Loads when no restrictions are loaded or the loaded ones belong to another guide.
        if (!manager.areGuideRestrictionsLoaded() || !manager.isCurrentGuide(getGuide())) {
            manager.loadGuideRestrictions(getGuide());
        }
    }

    private boolean isGuideRestricted() {
        final PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
        // False until the manager's loaded restrictions belong to this guide.
        return manager.areGuideRestrictionsLoaded() && manager.isCurrentGuide(getGuide()) && manager.isGuideRestricted();
    }

    //////////////
    ///  MENU  ///
    //////////////

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_ssc_grid, menu);
        menu.findItem(R.id.action_map).setVisible(showMapAction());
        // The save item appears only when the arguments enable selection.
        menu.findItem(R.id.action_save).setVisible(mSelectionHelper.selectionEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_map) {
            startActivity(newMapIntent());
            return true;
        }
        if (id == R.id.action_search) {
            startActivity(TopLevelGuidePoiSearchActivity.newIntent(getGuide(), getParentChapter(), getSscPath(), getActivity()));
            return true;
        }
        if (id == R.id.action_save) {
            // With the warning, only the positive answer saves. A negative answer keeps the screen
            // open.
            if (mSelectionHelper.shouldShowNoSelectionWarning()) {
                getDialogManager().showQuestion(null, mSelectionHelper.noSelectionWarning,
                        getString(R.string.dialog_yes), getString(R.string.dialog_no))
                        .setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    finishWithSelection();
                                }
                            }
                        });
            } else {
                finishWithSelection();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Map of the places in this grid.
     */
    public Intent newMapIntent() {
        final ArrayList<Integer> locationIds = new ArrayList<>();
        // The map gets every place of the grid, locked ones included.
        for (final ServerSideChapter poi : getShownPois(false)) {
            locationIds.add(poi.getLocationId());
        }
        final Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra(MapFragment.KEY_CURRENT_GUIDE, getGuide());
        intent.putExtra(MapFragment.KEY_SERVER_SIDE_CHAPTER, getParentChapter());
        intent.putIntegerArrayListExtra(MapFragment.KEY_LOCATION_IDS, locationIds);
        return intent;
    }

    private void finishWithSelection() {
        final Activity activity = getActivity();
        // A fragment that is no longer attached has no activity to return a result to.
        if (activity == null) {
            return;
        }
        final Intent resultData = new Intent();
        // The selection goes into the result data, in whatever form SelectionHelper writes it.
        mSelectionHelper.addToIntent(resultData);
        activity.setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    ///////////////
    ///  ITEMS  ///
    ///////////////

    @Override
    public void onItemPrimaryAction(final int position) {
        final SscDisplayItem item = mAdapter.getItem(position);
        final ServerSideChapter chapter = item.getChapter();
        final Activity activity = getActivity();
        // The upgrade item opens the guide purchase screen with the GUIDE_UPGRADE source.
        if (item instanceof SscUpgradeItem && activity != null) {
            startActivity(PurchaseActivity.newPurchaseIntent(getGuide(), PurchaseSource.GUIDE_UPGRADE, activity));
            return;
        }
        // Items without a chapter do nothing on tap, and nothing starts once the fragment has no
        // activity.
        if (chapter == null || activity == null) {
            return;
        }

        if (chapter.isPoi()) {
            // A locked place of a restricted preview guide offers the upgrade instead.
            if (isLocked(chapter)) {
                showPreviewRestrictionInfoDialog(getGuide());
                return;
            }
            // The place opens in the background with the unlocked places of the grid, so paging
            // through places never reaches a locked one.
            Asyncer.doAsync(new OpenPoiAsync(getActivity(), chapter, chapter.getCurrentViewId(), getIntentSscPath(),
                    getGuide(), getParentChapter(), getShownPois(true), getPrimaryColor(), mSelectionHelper.selectionEnabled));
            return;
        }

        // Checked after places, so only stubs and unknown types that are not places show the
        // message.
        if (chapter.isStub() || chapter.getItemType() == ListItemType.UNKNOWN) {
            showUnknownItemTypeMessage();
            return;
        }

        if (chapter.isFlights()) {
            openFlights(chapter);
            return;
        }

        final Intent intent = newChapterIntent(getGuide(), chapter, getParentChapter(), getIntentSscPath(), activity);
        // A primary color of 0 is not passed on.
        if (getPrimaryColor() != 0) {
            ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), intent);
        }
        startActivity(intent);
    }

    /**
     * Asks the server where flights to the guide are booked and opens the booking screen with the
     * answer; without one an error is shown.
     */
    private void openFlights(final ServerSideChapter flights) {
        final Guide guide = getGuide();
        // The application context is captured, so the request and the booking intent do not need
        // the activity.
        final Context context = getActivity().getApplicationContext();
        Asyncer.doAsync(new Callable<GetFlightBookingInfoResponse>() {
            @Override
            public GetFlightBookingInfoResponse call() {
                return NetworkManager.getInstance().execute(new GetFlightBookingInfoRequest(guide.getGuideId(),
                        LocationManager.getInstance().getLastKnownLocation(), null, context, guide.getLanguage()));
            }
        }, new Consumer<GetFlightBookingInfoResponse>() {
            @Override
            public void consume(final GetFlightBookingInfoResponse response) {
                // An answer that arrives after the view is gone is dropped without any dialog.
                if (isViewDestroyed()) {
                    return;
                }
                // A missing answer, a failed API status or missing booking info all show the same
                // network error.
                if (response == null || !response.isApiStatusOK() || response.getFlightBookingInfo() == null) {
                    getDialogManager().showError(getString(R.string.common_network_error));
                    return;
                }
                startActivity(FlightBookingActivity.newIntent(flights, response.getFlightBookingInfo(), context));
            }
        });
    }

    /**
     * The screen that shows a chapter (not a place) of a grid: its text, location chapter, virtual
     * chapter, tours, place or chapter grid.
     */
    static Intent newChapterIntent(final Guide guide, final ServerSideChapter chapter, final ServerSideChapter parentChapter,
                                   final String sscPath, final Activity activity) {
        // The order of checks decides the screen. Essentials text comes first, then a web view
        // item that has a location chapter, a virtual chapter, a guided tours chapter, a category
        // with child places, and otherwise a nested chapter grid.
        if (chapter.isEssentialsText()) {
            final Intent intent = ActivityHelper.createEssentialsContentIntent(activity, readDescription(chapter), chapter.getTitle(), 0);
            intent.putExtra(EssentialsWebViewFragment.KEY_CHAPTER, chapter);
            return intent;
        }
        // A web view item whose location chapter cannot be read falls through to the checks below.
        final Chapter locationChapter = chapter.isWebViewItem() ? readWikiChapter(chapter) : null;
        if (locationChapter != null) {
            return new Intent(activity, LocationChapterActivity.class)
                    .putExtra(LocationChapterFragment.INTENT_KEY_LOCATION_CHAPTER, locationChapter);
        }
        if (chapter.hasFact(FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS)) {
            return VirtualChapterGridActivity.newIntent(guide, chapter, parentChapter, sscPath, activity);
        } else if (chapter.isGuidedToursChapter()) {
            return ToursGridActivity.newIntent(guide, chapter, activity, sscPath);
        } else if (chapter.isCategoryListItem() && chapter.hasChildPois()) {
            // A category without child places opens a plain chapter grid instead.
            return PoiGridActivity.newIntent(guide, chapter, sscPath, activity);
        }
        return SscActivity.newIntent(guide, chapter, sscPath, activity);
    }

    private static String readDescription(final ServerSideChapter chapter) {
        try {
            final Texts texts = chapter.getTexts(chapter.getLanguage());
            // Null when the chapter has no texts in its language or the read fails. The intent
            // then carries that null description.
            return texts != null ? texts.getDescription() : null;
        } catch (final SQLException e) {
            TwLog.e(SscFragment.class, "Could not read the text of " + chapter, e);
            return null;
        }
    }

    private static Chapter readWikiChapter(final ServerSideChapter chapter) {
        try {
            return DBHelperFactory.getHelper(chapter.getGuideId(), DatabaseType.GUIDES).getChapterDao()
                    .getWikiChapter(chapter, chapter.getLanguage());
        } catch (final SQLException e) {
            TwLog.e(SscFragment.class, "Could not read the location chapter of " + chapter, e);
            // On failure the chapter is treated as having no location chapter.
            return null;
        }
    }

    /**
     * The selection marker of a place toggles its selection.
     */
    @Override
    public void onSecondaryAction(final int position) {
        final SscDisplayItem item = mAdapter.getItem(position);
        // Taps on markers are ignored when this screen does not select places, and on items that
        // are not places.
        if (!mSelectionHelper.selectionEnabled || !(item instanceof SscSelectablePlace)) {
            return;
        }
        final PlaceId placeId = ((SscSelectablePlace) item).getPlaceId();
        // A locked preselected place keeps its selection.
        if (isSelectionLocked(placeId)) {
            return;
        }
        mSelectionHelper.toggleSelection(placeId);
        // In single mode a new selection clears the previous one, so every place is refreshed.
        for (final SscDisplayItem displayItem : mDisplayItems) {
            if (displayItem instanceof SscSelectablePlace) {
                final SscSelectablePlace place = (SscSelectablePlace) displayItem;
                place.setSelected(mSelectionHelper.selected.contains(place.getPlaceId()), true);
            }
        }
        // The whole grid is redrawn because any place's marker may have changed.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * In conservative multiple mode the preselected places cannot be deselected.
     */
    private boolean isSelectionLocked(final PlaceId placeId) {
        return mSelectionHelper.selectionMode == SelectionHelper.SELECTION_MODE_CONSERVATIVE_MULTIPLE
                && mSelectionHelper.preselected.contains(placeId);
    }

    private boolean isLocked(final ServerSideChapter chapter) {
        // Only the LOCKED display mode locks places. In the HIDDEN mode they have already been
        // replaced by upgrade items.
        return chapter.isPreviewRestrictable() && isGuideRestricted()
                && PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED;
    }

    /**
     * The places of the grid; the place pager leaves out the locked ones, which open only behind
     * the upgrade.
     */
    private List<ServerSideChapter> getShownPois(final boolean unlockedOnly) {
        final List<ServerSideChapter> pois = new ArrayList<>();
        for (final SscDisplayItem item : mDisplayItems) {
            final ServerSideChapter chapter = item.getChapter();
            // With unlockedOnly false, locked places are listed too, as newMapIntent needs.
            if (chapter != null && chapter.isPoi() && !(unlockedOnly && isLocked(chapter))) {
                pois.add(chapter);
            }
        }
        return pois;
    }

    /**
     * Result of one loader run. chapterCount is the raw chapter count used for paging, and items
     * may hold fewer entries than that.
     */
    private static final class ChapterPage {
        final int chapterCount;
        final List<SscDisplayItem> items;

        ChapterPage(final int chapterCount, final List<SscDisplayItem> items) {
            this.chapterCount = chapterCount;
            this.items = items;
        }
    }
}
