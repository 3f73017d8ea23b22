package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garsavex.R;
import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.activities.phrasebook.PhrasebookActivity;
import com.garsavex.activities.placedetail.poi.OpenPoiAsync;
import com.garsavex.activities.tripplanner.TripPlannerStartActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.sscdisplay.SscCategoryItem;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscPoiItem;
import com.garsavex.sscdisplay.SscTripPlannerItem;
import com.garsavex.view.GridSpacingItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Start page of one downloaded guide, or of a sub-guide (a destination inside it): the guide's
 * top-level chapters (or the sub-guide's child chapters) in a grid, the cover picture and quick
 * facts in the host's app bar, and entries to the map, the search, the phrasebook and the trip
 * planner. The arguments are {@link com.garsavex.activities.GuideStartActivity}'s intent extras.
 */
public class GuideStartFragment extends AbstractFragment implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener {

    private Guide mGuide;
    private ServerSideChapter mSubGuide;
    private String mSscPath;

    private RecyclerView mRecyclerView;
    private SscGridAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        mGuide = (Guide) args.getSerializable("KEY_GUIDE");
        mSubGuide = (ServerSideChapter) args.getSerializable("KEY_SUB_GUIDE");
        mSscPath = args.getString("KEY_SSC_PATH", "/" + mGuide.getGuideId() + "/");

        // A guide acquired just before opening has no content yet, so its download comes first.
        if (savedInstanceState == null && args.getBoolean("OPENED_FOR_DOWNLOAD")) {
            GuideDataModel dataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(mGuide.getGuideId());
            if (dataModel == null || !dataModel.isDownloaded()) {
                startActivity(GuideDownloadActivity.newIntent(mGuide, getActivity(), false));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        setTitle(mSubGuide != null ? mSubGuide.getTitle() : mGuide.getName());

        mAdapter = new SscGridAdapter(getActivity());
        mAdapter.setPrimaryColor(getPrimaryColor());
        mAdapter.setOnItemPrimaryActionListener(this);

        int spanCount = getResources().getInteger(R.integer.guide_start_grid_column_count);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(spanCount));
        mRecyclerView = (RecyclerView) findViewById(R.id.SscGridFragment_RecyclerView);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider), false));
        mRecyclerView.setAdapter(mAdapter);

        // The cover and the quick facts live in the host's app bar, which a sub-guide hides.
        if (mSubGuide == null) {
            ImageView cover = (ImageView) getActivity().findViewById(R.id.guide_cover);
            if (cover != null) {
                Glide.with(this).load(PhotoManager.getGuideCoverImagePath(getActivity(), mGuide.getGuideId())).into(cover);
            }
            QuickFactsFragment quickFactsFragment = (QuickFactsFragment) getFragmentManager().findFragmentByTag(QuickFactsFragment.class.getSimpleName());
            if (quickFactsFragment != null) {
                // A restored quick facts fragment has lost its guide.
                quickFactsFragment.setGuide(mGuide);
                if (quickFactsFragment.isAdded() && !quickFactsFragment.isViewDestroyed() && quickFactsFragment.shouldReloadGuideInfo()) {
                    quickFactsFragment.loadGuideInfo();
                }
            } else if (getActivity().findViewById(R.id.GuideStartFragment_QuickFactsContainer) != null) {
                // Its facts load once its view exists.
                quickFactsFragment = new QuickFactsFragment();
                quickFactsFragment.setGuide(mGuide);
                getFragmentManager().beginTransaction()
                        .replace(R.id.GuideStartFragment_QuickFactsContainer, quickFactsFragment, QuickFactsFragment.class.getSimpleName())
                        .commit();
            }
        }

        loadChapters();

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        if (mAdapter != null) {
            mAdapter.onDestroy();
            mAdapter = null;
        }
        mRecyclerView = null;
        super.onDestroyView();
    }

    /**
     * Chapters and their items are read from the guide database in the background; the items
     * themselves query it as they are built.
     */
    private void loadChapters() {
        final boolean showTripPlanner = mSubGuide == null && getResources().getBoolean(R.bool.enable_trip_planner);
        final ServerSideChapter parentChapter = getParentChapter();
        Asyncer.doAsync(new Callable<List<SscDisplayItem>>() {
            @Override
            public List<SscDisplayItem> call() {
                List<SscDisplayItem> items = new ArrayList<>();
                try {
                    List<ServerSideChapter> chapters = mSubGuide != null ? mSubGuide.getChildChapters() : mGuide.getServerSideChapters();
                    Map<Integer, List<Fact>> facts = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).getFactDao()
                            .findFacts(chapters, mGuide.getGuideId(), mGuide.getLanguage(), Collections.singletonList(FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS.id));
                    for (int i = 0; i < chapters.size(); i++) {
                        ServerSideChapter chapter = chapters.get(i);
                        List<Fact> chapterFacts = facts.containsKey(chapter.getLocationId()) ? facts.get(chapter.getLocationId()) : Collections.<Fact>emptyList();
                        items.add(chapter.isPoi()
                                ? new SscPoiItem(chapter, i, chapterFacts)
                                : new SscCategoryItem(chapter, parentChapter, null, i, true, chapterFacts));
                    }
                } catch (SQLException e) {
                    TwLog.e(getClass(), "Could not load the chapters of guide " + mGuide.getGuideId(), e);
                }
                if (showTripPlanner) {
                    items.add(new SscTripPlannerItem());
                }
                return items;
            }
        }, new Consumer<List<SscDisplayItem>>() {
            @Override
            public void consume(List<SscDisplayItem> items) {
                if (isViewDestroyed() || mAdapter == null) {
                    return;
                }
                mAdapter.setDataSource(items);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemPrimaryAction(int position) {
        SscDisplayItem item = mAdapter.getItem(position);
        if (item instanceof SscTripPlannerItem) {
            startActivity(TripPlannerStartActivity.newIntent(mGuide, getActivity()));
            return;
        }
        ServerSideChapter chapter = item.getChapter();
        if (chapter == null) {
            return;
        }
        if (chapter.isPhrasebook()) {
            startActivity(PhrasebookActivity.newIntent(mGuide.getTitle(), mGuide, null, getActivity()));
        } else if (chapter.isPoi()) {
            // OpenPoiAsync looks the place up in the database to open it as a sub-guide or detail.
            Asyncer.doAsync(new OpenPoiAsync(getActivity(), chapter, chapter.getCurrentViewId(), mSscPath + chapter.getLocationId() + "/",
                    mGuide, getParentChapter(), null, getPrimaryColor(), false));
        } else {
            startActivity(SscFragment.newChapterIntent(mGuide, chapter, getParentChapter(), mSscPath, getActivity()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_guide_start, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                Intent mapIntent = new Intent(getActivity(), MapActivity.class);
                mapIntent.putExtra(MapFragment.KEY_CURRENT_GUIDE, mGuide);
                if (mSubGuide != null) {
                    mapIntent.putExtra(MapFragment.KEY_PARENT_CHAPTER, mSubGuide);
                }
                startActivity(mapIntent);
                return true;
            case R.id.action_search:
                startActivity(TopLevelGuidePoiSearchActivity.newIntent(mGuide, getParentChapter(), mSscPath, getActivity()));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The chapter whose children this page lists: the sub-guide, or the guide itself as a chapter.
     */
    private ServerSideChapter getParentChapter() {
        return mSubGuide != null ? mSubGuide : mGuide.getSscEquivalent();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_guide_start;
    }
}
