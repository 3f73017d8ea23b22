/*
 * Hosts a ViewPager of place detail pages and lets only the selected page drive the shared title,
 * header, bottom sheet and action button. The items arrive through the static cache on first start
 * and through the saved bundle after recreation. The guide and parent context always come from the
 * intent. Page selection and menu invalidation both call showPage for the current page. The
 * container callbacks ignore any page that is not selected, so an off-screen page that finishes
 * loading cannot replace what is visible. Purchase and restriction events redraw the restriction
 * overlay of the selected page.
 */
package com.garsavex.activities.placedetail;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.PreviewRestrictionManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * The place detail screen whose pages are {@link PlaceDetailPage}s: each page gives the screen
 * its title, a header view over the pager, a bottom sheet and the icon of the action button.
 * Opened through {@link PlaceDetailActivity}'s intents when new_poi_detail_screen_enabled is set;
 * the items travel in {@link #itemCache} as they do in PlaceDetailActivity's static list.
 */
public class PlaceDetailActivityB extends AbstractFragmentActivity implements PlaceDetailPageContainer, ViewPager.OnPageChangeListener {

    /** Filled by PlaceDetailActivity's intents, taken (and cleared) by onCreate. */
    public static ArrayList<PlaceDetailItem<?>> itemCache;

    /**
     * Key of the saved item list. The static cache is cleared on first read, so recreation depends
     * on this copy.
     */
    private static final String KEY_ITEMS = "ITEMS";

    private ArrayList<PlaceDetailItem<?>> mItems;
    private PlaceDetailPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private FrameLayout mHeaderContainer;
    private FrameLayout mBottomSheetContainer;
    private FloatingActionButton mFab;
    /**
     * Index of the page whose chrome is shown. getCurrentPage and isCurrent both resolve the page
     * through it.
     */
    private int mSelectedIndex;
    private Guide mGuide;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_detail_b);

        Bundle extras = getIntent().getExtras();
        // After recreation the saved state supplies the colour and the selected index. The guide,
        // chapter, place list and limited mode are always read from the intent extras.
        Bundle args = savedInstanceState == null ? extras : savedInstanceState;
        mItems = savedInstanceState != null ? (ArrayList<PlaceDetailItem<?>>) savedInstanceState.getSerializable(KEY_ITEMS) : itemCache;
        // The static field is cleared at once, so a later launch that comes without a fresh list
        // finishes instead of reusing this one.
        itemCache = null;
        // A missing list finishes the screen quietly, while a missing guide below throws.
        if (extras == null || mItems == null || mItems.isEmpty()) {
            TwLog.e(getClass(), "You must pass a list of PlaceDetail items to this activity!");
            finish();
            return;
        }
        Guide guide = (Guide) extras.getSerializable(PlaceDetailActivity.KEY_GUIDE);
        if (guide == null) {
            throw new IllegalArgumentException("You must pass a guide as an intent extra to this activity!");
        }
        mGuide = guide;
        PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
        // Restrictions are reloaded when none are loaded yet or when they belong to another guide.
        if (!previewRestrictionManager.areGuideRestrictionsLoaded() || !previewRestrictionManager.isCurrentGuide(guide)) {
            DataController.getInstance().setCurrentGuide(guide);
            previewRestrictionManager.loadGuideRestrictions(guide);
        }
        ServerSideChapter parentChapter = (ServerSideChapter) extras.getSerializable(PlaceDetailActivity.KEY_PARENT_CHAPTER);
        PlaceList parentPlaceList = (PlaceList) extras.getSerializable(PlaceDetailActivity.KEY_PARENT_PLACE_LIST);
        boolean limitedMode = extras.getBoolean(PlaceDetailActivity.KEY_LIMITED_MODE, false);
        // The colour key is a literal here and in onSaveInstanceState, so both spellings must stay
        // the same.
        int primaryColor = args.getInt("KEY_PRIMARY_COLOR", 0);
        mSelectedIndex = args.getInt(PlaceDetailActivity.KEY_SELECTED_INDEX, 0);

        Toolbar appBar = findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(appBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setPrimaryColor(primaryColor);
        // This placeholder title stays until showPage sees that the selected page has loaded its
        // data.
        setTitle(getString(R.string.common_loading_data));

        mHeaderContainer = findViewById(R.id.header_container);
        mBottomSheetContainer = findViewById(R.id.bottom_sheet_container);
        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button always acts for the selected page. A click before that page's
                // fragment exists does nothing.
                PlaceDetailPage page = getCurrentPage();
                if (page != null) {
                    page.onFabClick();
                }
            }
        });

        mAdapter = new PlaceDetailPagerAdapter(getSupportFragmentManager(), mItems, guide, parentChapter, parentPlaceList, primaryColor, limitedMode);
        // Pages get this screen as their container, so they can push header, sheet and button
        // updates to it.
        mAdapter.setPageContainer(this);
        mViewPager = findViewById(R.id.pager);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mSelectedIndex);
        // Setting the first item fires no page change, so the first page is shown by hand once the
        // pager has made it.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                // Skips the manual call when the user has already swiped elsewhere or the screen
                // is closing, so onPageSelected never runs for a stale index.
                if (!isFinishing() && mViewPager.getCurrentItem() == mSelectedIndex) {
                    onPageSelected(mSelectedIndex);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Restriction following is turned on before resuming and off before pausing, so it is
        // active only between these two calls.
        PlaceDetailActivity.followRestrictions(this, true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        PlaceDetailActivity.followRestrictions(this, false);
        super.onPause();
    }

    public void onEventMainThread(ItemPurchasedEvent event) {
        // A purchase may change what is restricted, so the selected page's overlay is recomputed.
        // The final flag differs from the one the restriction handler passes.
        PlaceDetailActivity.updatePageRestrictionOverlay(mAdapter, mItems, mSelectedIndex, mGuide, false);
    }

    public void onEventMainThread(GuideRestrictedEvent event) {
        // Restriction events for other guides are ignored.
        if (event.getGuideId() != mGuide.getGuideId()) {
            return;
        }
        PlaceDetailActivity.updatePageRestrictionOverlay(mAdapter, mItems, mSelectedIndex, mGuide, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole item list is saved, so recreation does not depend on itemCache.
        outState.putSerializable(KEY_ITEMS, mItems);
        outState.putInt(PlaceDetailActivity.KEY_SELECTED_INDEX, mSelectedIndex);
        outState.putInt("KEY_PRIMARY_COLOR", getPrimaryColor());
    }

    /**
     * Pages invalidate the menu once their data is in, which is when the screen takes their title,
     * header and button. The sheet stays: pages also invalidate the menu for their trip badge while
     * a sheet they opened (the trip panel) is shown, and they show their own sheet when it comes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        showPage(getCurrentPage(), false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the screen rather than navigating to a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private PlaceDetailPage getCurrentPage() {
        if (mAdapter == null) {
            return null;
        }
        // The adapter may not have a fragment at this index yet, and a fragment that is not a
        // PlaceDetailPage gives null. Every caller treats null as no page.
        AbstractFragment fragment = mAdapter.getFragment(mSelectedIndex);
        return fragment instanceof PlaceDetailPage ? (PlaceDetailPage) fragment : null;
    }

    private void showPage(PlaceDetailPage page, boolean withSheet) {
        if (page == null) {
            return;
        }
        // The title is taken only once the page has loaded; until then the loading text stays.
        if (page.isDataLoaded()) {
            setTitle(page.getTitle());
        }
        // A null header leaves the previous header in place rather than clearing it.
        View header = page.getHeaderView();
        if (header != null) {
            showHeaderView(header, page);
        }
        // withSheet is true only when called from onPageSelected, so a menu invalidation never
        // swaps the sheet.
        if (withSheet) {
            showBottomSheet(page.getBottomSheet(), page);
        }
        Integer fabIcon = page.getFabIconResId();
        if (fabIcon != null) {
            showFab(fabIcon, page);
        } else {
            mFab.hide();
        }
    }

    private boolean isCurrent(PlaceDetailPage page) {
        // Identity check against the selected fragment. Calls from pages that are not selected are
        // dropped.
        return page != null && page == getCurrentPage();
    }

    @Override
    public void showFab(int iconResId, PlaceDetailPage page) {
        if (!isCurrent(page)) {
            return;
        }
        mFab.setImageResource(iconResId);
        mFab.show();
    }

    @Override
    public void showHeaderView(View view, PlaceDetailPage page) {
        if (!isCurrent(page)) {
            return;
        }
        setChild(mHeaderContainer, view);
    }

    @Override
    public void showBottomSheet(PlaceDetailBottomSheetSpec sheet, PlaceDetailPage page) {
        if (!isCurrent(page)) {
            return;
        }
        setChild(mBottomSheetContainer, sheet == null ? null : sheet.getView());
    }

    private static void setChild(ViewGroup container, View child) {
        // Setting the view that is already shown does nothing, so repeated showPage calls do not
        // detach and re-add it.
        if (child != null && child.getParent() == container) {
            return;
        }
        // Any other child is cleared first. A null child then hides the container; for example, a
        // page with no booking sheet hides the sheet area.
        container.removeAllViews();
        if (child == null) {
            container.setVisibility(View.GONE);
            return;
        }
        // A view can have only one parent, so it is detached from its current parent before it is
        // added here.
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        container.addView(child);
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The index is stored first, so getCurrentPage and isCurrent already refer to the new
        // page.
        mSelectedIndex = position;
        AbstractFragment fragment = mAdapter.getFragment(position);
        if (fragment == null) {
            return;
        }
        // Marks the new page as visible, so it can start work meant only for the visible page,
        // such as the POI page's ad rotation and screen-view log.
        fragment.setUserVisibleHint(true);
        // Only POI detail pages are reported to the preview restriction manager.
        if (mItems.get(position).getPageClass().equals(PoiDetailFragmentB.class)) {
            PreviewRestrictionManager.getInstance().onPoiDetailViewed();
        }
        // Resets the title so the previous page's title does not linger until the new page's data
        // is in.
        setTitle(getString(R.string.common_loading_data));
        showPage(getCurrentPage(), true);
        // Rebuilds the page menus and, through onPrepareOptionsMenu, runs showPage again without
        // the sheet.
        invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
