/*
 * Builds the start page on SscFragment's chapter grid, in one of two modes chosen by whether the
 * arguments carry a sub-guide. For the main guide it loads every top-level chapter in one page and
 * appends a trip planner tile when enabled. It also counts the opening for preview limits and
 * fills the host's cover image and quick facts. For a sub-guide it leaves paging and the parent
 * chapter to the sub-guide, with no trip planner and no app bar content. Taps on the trip planner
 * or a phrasebook chapter open their own screens, and the map intent passes the guide onward.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garsavex.R;
import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.phrasebook.PhrasebookActivity;
import com.garsavex.activities.tripplanner.TripPlannerStartActivity;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscTripPlannerItem;
import com.garsavex.view.GridSpacingItemDecoration;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Start page of one downloaded guide, or of a sub-guide (a destination inside it): the guide's
 * top-level chapters (or the sub-guide's child chapters) in {@link SscFragment}'s grid, the cover
 * picture and quick facts in the host's app bar, and entries to the phrasebook and the trip
 * planner. The arguments are {@link com.garsavex.activities.GuideStartActivity}'s intent extras.
 */
public class GuideStartFragment extends SscFragment {

    /**
     * Null for the main guide; most overrides here branch on it.
     */
    private ServerSideChapter mSubGuide;
    private boolean mShowTripPlanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Set before super.onCreate, so any overridden method the base class calls during creation
        // already sees the sub-guide.
        mSubGuide = (ServerSideChapter) args.getSerializable("KEY_SUB_GUIDE");
        super.onCreate(savedInstanceState);
        // Needs both the main guide and the trip planner resource flag.
        mShowTripPlanner = mSubGuide == null && getResources().getBoolean(R.bool.enable_trip_planner);

        // Counted only on a first creation, so a recreation doesn't count the guide again, and
        // never for a sub-guide.
        if (savedInstanceState == null && mSubGuide == null) {
            PreviewRestrictionManager.getInstance().onGuideOpened();
        }
        // A guide acquired just before opening has no content yet, so its download comes first.
        if (savedInstanceState == null && args.getBoolean("OPENED_FOR_DOWNLOAD")) {
            // The guide is looked up by id in the current guide list, and a guide missing from
            // that list is treated as not downloaded.
            GuideDataModel dataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(getGuide().getGuideId());
            if (dataModel == null || !dataModel.isDownloaded()) {
                startActivity(GuideDownloadActivity.newIntent(getGuide(), getActivity(), false));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(mSubGuide != null ? mSubGuide.getTitle() : getGuide().getName());

        int spanCount = getResources().getInteger(R.integer.guide_start_grid_column_count);
        getRecyclerView().addItemDecoration(new GridSpacingItemDecoration(spanCount, getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider), false));

        // The cover and the quick facts live in the host's app bar, which a sub-guide hides.
        if (mSubGuide == null) {
            // A host layout without the cover view simply skips the image.
            ImageView cover = (ImageView) getActivity().findViewById(R.id.guide_cover);
            if (cover != null) {
                Glide.with(this).load(PhotoManager.getGuideCoverImagePath(getActivity(), getGuide().getGuideId())).into(cover);
            }
            QuickFactsFragment quickFactsFragment = (QuickFactsFragment) getFragmentManager().findFragmentByTag(QuickFactsFragment.class.getSimpleName());
            if (quickFactsFragment != null) {
                // A restored quick facts fragment has lost its guide.
                quickFactsFragment.setGuide(getGuide());
                // Reloads only a fragment that is attached, still has its view and reports that
                // its info needs reloading.
                if (quickFactsFragment.isAdded() && !quickFactsFragment.isViewDestroyed() && quickFactsFragment.shouldReloadGuideInfo()) {
                    quickFactsFragment.loadGuideInfo();
                }
            } else if (getActivity().findViewById(R.id.GuideStartFragment_QuickFactsContainer) != null) {
                // Its facts load once its view exists.
                quickFactsFragment = new QuickFactsFragment();
                quickFactsFragment.setGuide(getGuide());
                // Adding it under its class name tag is what lets the findFragmentByTag above find
                // it after a recreation.
                getFragmentManager().beginTransaction()
                        .replace(R.id.GuideStartFragment_QuickFactsContainer, quickFactsFragment, QuickFactsFragment.class.getSimpleName())
                        .commit();
            }
        }
    }

    /**
     * The guide's own chapters come in one page; a sub-guide's children page as in any grid.
     */
    @Override
    protected List<ServerSideChapter> onLoadChildChapters(boolean reset, long offset, long limit) {
        // A sub-guide uses the base paging with the given offset and limit.
        if (mSubGuide != null) {
            return super.onLoadChildChapters(reset, offset, limit);
        }
        try {
            // The main guide returns all its chapters at offset 0 and an empty list for any later
            // offset, for example 20, so later page requests add nothing.
            return offset == 0 ? getGuide().getServerSideChapters() : Collections.<ServerSideChapter>emptyList();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not load the chapters of guide " + getGuide().getGuideId(), e);
            // A database error yields an empty list, so the grid shows no chapters instead of
            // failing.
            return Collections.emptyList();
        }
    }

    /**
     * The trip planner follows the guide's chapters.
     */
    @Override
    protected List<SscDisplayItem> onCreateDisplayItems(ServerSideChapter parentChapter, List<ServerSideChapter> ssc, int youngersCount) {
        List<SscDisplayItem> items = super.onCreateDisplayItems(parentChapter, ssc, youngersCount);
        // The tile goes after the chapter items, and only when youngersCount is 0.
        if (mShowTripPlanner && youngersCount == 0) {
            items.add(new SscTripPlannerItem());
        }
        return items;
    }

    @Override
    public void onItemPrimaryAction(int position) {
        // The position indexes the adapter's display items, which include the trip planner tile,
        // so it is looked up there and not in the chapter list.
        SscDisplayItem item = ((SscGridAdapter) getRecyclerView().getAdapter()).getItem(position);
        if (item instanceof SscTripPlannerItem) {
            startActivity(TripPlannerStartActivity.newIntent(getGuide(), getActivity()));
        } else if (item.getChapter() != null && item.getChapter().isPhrasebook()) {
            startActivity(PhrasebookActivity.newIntent(getGuide().getTitle(), getGuide(), null, getActivity()));
        } else {
            super.onItemPrimaryAction(position);
        }
    }

    @Override
    protected boolean showMapAction() {
        return true;
    }

    @Override
    public Intent newMapIntent() {
        Intent mapIntent = new Intent(getActivity(), MapActivity.class);
        // The guide always goes to the map, and a sub-guide is also passed under the parent
        // chapter key.
        mapIntent.putExtra(MapFragment.KEY_CURRENT_GUIDE, getGuide());
        if (mSubGuide != null) {
            mapIntent.putExtra(MapFragment.KEY_PARENT_CHAPTER, mSubGuide);
        }
        return mapIntent;
    }

    /**
     * The chapter whose children this page lists: the sub-guide, or the guide itself as a chapter.
     */
    @Override
    public ServerSideChapter getParentChapter() {
        // Falls back to the base class's chapter for the main guide.
        return mSubGuide != null ? mSubGuide : super.getParentChapter();
    }

    /**
     * The screens opened from here continue the guide's path.
     */
    @Override
    protected boolean includeInPath() {
        return false;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_guide_start;
    }
}
