/*
 * Shows a swipeable set of place detail pages for one guide. The toolbar title and color follow
 * the selected page, and the title can be renamed through a dialog. Callers build the intent with
 * the static factory methods, which put the guide, parent and selection into extras but hand the
 * item list over through a static field, so that field must be filled before onCreate runs;
 * parseExtras then moves it into the instance and clears the static slot. The pager's
 * onPageSelected does the per-page work: title, color, edit menu visibility, banner ads and the
 * preview restriction dialog. While resumed, purchase and restriction events refresh the
 * restriction overlay on the pages around the selection.
 */
package com.garsavex.activities.placedetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.developer.DeveloperOptionsFragment;
import com.garsavex.activities.dialogs.CustomViewDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.ads.ScrollViewFragmentPagerAdPresenter;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.tutorial.GuideIdTutorialDisplayCondition;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialBuilder;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own pager listener, as the callback target for pages reporting title and color, and
 * as the editor action listener of the title edit field.
 */
public class PlaceDetailActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener,
        PlaceDetailListener, TextView.OnEditorActionListener {

    /**
     * Keys used both for intent extras and for saved state. The primary color uses the literal key
     * "KEY_PRIMARY_COLOR", written in getIntent and onSaveInstanceState and read in parseExtras.
     */
    public static final String KEY_FRAGMENT_PLACE_DETAIL_ITEM = "FRAGMENT_PLACE_DETAIL_ITEM";
    public static final String KEY_PARENT_CHAPTER = "PARENT_CHAPTER";
    public static final String KEY_PARENT_PLACE_LIST = "PARENT_PLACE_LIST";
    public static final String KEY_SELECTED_INDEX = "SELECTED_INDEX";
    public static final String KEY_GUIDE = "GUIDE";
    public static final String KEY_LIMITED_MODE = "KEY_LIMITED_MODE";
    /**
     * getIntent fills this with the launching context's simple class name. It is read back only
     * for the restriction loading error text and is not saved in onSaveInstanceState.
     */
    private static final String KEY_CALLER = "CALLER";

    private static final String TUTORIAL_ID_ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN = "ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN";
    /**
     * 15 seconds, passed to the banner ad presenter as its rotation interval.
     */
    private static final int POI_DETAIL_AD_ROTATION_INTERVAL_MILLISECONDS = 15_000;

    private GuideInternalInterstitialAdPresenter mInterstitialAdPresenter;

    /**
     * Static hand-off slot for the item list, filled by getIntent and saveItems and emptied by
     * restoreItems and clearItems. It is shared by every instance, so a later launch overwrites
     * it.
     */
    private static ArrayList<PlaceDetailItem<?>> sItems;

    private ScrollViewFragmentPagerAdPresenter mAdPresenter;

    private PlaceDetailPagerAdapter mAdapter;

    private Toolbar mAppBar;

    private String mCaller; //From which activity we came

    /**
     * Passed to the pager adapter. Read from saved state when present, otherwise from the intent.
     */
    private boolean mLimitedMode;

    private Guide mGuide;

    /**
     * When true, mAdPresenter is never created, so each use of it is guarded by this flag.
     */
    private boolean mNativeAdsEnabled;

    private ServerSideChapter mParentChapter;

    private PlaceList mParentPlaceList;

    private ArrayList<PlaceDetailItem<?>> mItems;

    /**
     * Index into both mItems and the adapter's fragments. Updated by onPageSelected and kept
     * across recreation through saved state.
     */
    private int mSelectedIndex;

    private TextView mTitleView;

    private ViewPager mViewPager;

    /**
     * Developer preferences read once in onCreate: show a toast with the page's data, and pass POI
     * ids to guide navigation sync.
     */
    private boolean mShowChapterIdOnTap;

    private boolean mSyncGuideNavigation;

    /**
     * Null until onCreateOptionsMenu runs; setupEditActionItem returns early until then.
     */
    private MenuItem mTitleEditMenuItem;

    /**
     * Inflated on first use and reused for later edits.
     */
    private EditText mTitleEditView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_poi_detail);

        // Native ads are used only when the variant is exactly "B" and the current language key is
        // in the native_ads_enabled_languages array. For example, a "B" variant with an unlisted
        // language gives false, so banner ads are used.
        mNativeAdsEnabled = "B".equals(AbTestConfig.get().getVariant("bannerVsNativeAds2")) && Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages)).contains(getLanguage().getKey());

        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        mShowChapterIdOnTap = userSharedPreferences.shouldShowChapterIdOnTap();
        mSyncGuideNavigation = userSharedPreferences.shouldSyncGuideNavigation();

        // Must run before the adapter is built, because it fills mItems, mGuide, both parents and
        // the index, and it may throw.
        parseExtras(savedInstanceState);

        // The list lives only in a static field and is never put in a Bundle. If that field is
        // empty here, for example after the process was recreated, the screen closes instead of
        // showing nothing.
        if (mItems == null || mItems.isEmpty()) {
            TwLog.e(getClass(), "You must pass a list of PlaceDetail items to this activity!");
            finish();
            return;
        }

        int primaryColor = getPrimaryColor();

        mAppBar = findViewById(R.id.garsavex_AppBar);
        mAppBar.setBackgroundColor(primaryColor);

        setSupportActionBar(mAppBar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View navigationContainer = findViewById(R.id.PoiDetailActivity_NavigationContainer);

        mTitleView = findViewById(R.id.PoiDetailActivity_Title);
        // Placeholder until onTitleLoaded puts in the selected page's title.
        mTitleView.setText(getString(R.string.common_loading_data));

        mAdapter = new PlaceDetailPagerAdapter(getSupportFragmentManager(), mItems, mGuide, mParentChapter,
                mParentPlaceList, primaryColor, mLimitedMode);

        mViewPager = findViewById(R.id.PoiDetailActivity_FragmentPager);
        mViewPager.setPageMarginDrawable(android.R.color.transparent);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_page_divider));
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setAdapter(mAdapter);
        // For an index above 0 this makes the pager call onPageSelected. For index 0 the pager is
        // already there, so no callback fires; the delayed runnable below covers that case.
        mViewPager.setCurrentItem(mSelectedIndex);

        registerHeaderView(navigationContainer, true);

        // Only on first creation. After recreation, mViewPager.getCurrentItem() reflects the
        // restored state.
        if (savedInstanceState == null) {

            //Gotta fire the events that are missed, eg ads, analytics, title, color etc...
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity may have been torn down during the one-second delay.
                    if (getSupportFragmentManager().isDestroyed()) {
                        return;
                    }
                    if (mViewPager.getCurrentItem() == 0) {
                        //Special case, this will not happen via code
                        mAdapter.getFragment(0).setUserVisibleHint(true);
                        onPageSelected(0);
                    }
                }
            }, 1_000);
        }

        enableInitialAutoHideForFragmentViewPager(mViewPager);

        // mAdPresenter stays null when native ads are enabled; onStart, onStop and onPageSelected
        // check the same flag before using it.
        if (!mNativeAdsEnabled) {
            mAdPresenter = new ScrollViewFragmentPagerAdPresenter(this, mGuide, mParentChapter, (ViewGroup) findViewById(R.id.TwBannerAdContainer), mViewPager, true, POI_DETAIL_AD_ROTATION_INTERVAL_MILLISECONDS);
        }

        mInterstitialAdPresenter = new GuideInternalInterstitialAdPresenter(mGuide, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_place_detail_activity, menu);
        // Kept so setupEditActionItem can show or hide the edit action on each page change,
        // depending on whether the current fragment allows editing.
        mTitleEditMenuItem = menu.findItem(R.id.action_edit);
        setupEditActionItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_edit) {

            showTitleEditUi();

            return true;

        } else if (id == android.R.id.home) {

            // Up navigation drops both the static and the instance item lists, then lets the
            // superclass handle the navigation itself.
            clearItems();
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("InflateParams")
    private void showTitleEditUi() {

        if (mTitleEditView == null) {
            // Inflated without a parent. Its enclosing view group from the layout is later passed
            // to the dialog as its content.
            mTitleEditView = getLayoutInflater().inflate(R.layout.dialog_place_detail_title_edit, null, false)
                    .findViewById(R.id.DialogTitleEdit_EditText);
        }

        // Prefills the field with the current toolbar title.
        mTitleEditView.setText(mTitleView.getText());
        mTitleEditView.setOnEditorActionListener(this);
        // Posted so the selection is applied after the text is laid out. All text is selected, so
        // typing replaces the old title.
        mTitleEditView.post(new Runnable() {
            @Override
            public void run() {
                mTitleEditView.setSelection(0, mTitleEditView.getText().length());
            }
        });

        final String title = getString(R.string.common_add_name);
        final String submit = getString(R.string.action_save);
        final String cancel = getString(R.string.dialog_cancel);

        CustomViewDialogFragment dialog = getDialogManager().showPromptUser(title, null, (ViewGroup) mTitleEditView.getParent(), submit, cancel, null);
        // Keeps the soft keyboard open while the prompt is shown.
        dialog.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button saves; negative and neutral just let the dialog close.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        saveChanges();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                }
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Saves on the IME Done action, or on any key event that is a key-up or an Enter key.
        // Returning false lets the editor run its default handling too.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && (event.getAction() == KeyEvent.ACTION_UP || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            //Let the hiding of the keyboard be handled when the save operation occurs
            getDialogManager().dismissDialog();
            saveChanges();
        }
        return false;
    }

    /**
     * The keyboard is hidden even when nothing is saved.
     */
    private void saveChanges() {
        hideSoftTouchKeyboard(mTitleEditView);
        String title = mTitleEditView.getText().toString().trim();
        // Blank or whitespace-only input is ignored; for example "   " trims to "" and the title
        // stays as it was.
        if (TextUtils.isEmpty(title)) {
            return;
        }
        applyTitleEdit(title);
    }

    private void applyTitleEdit(String title) {

        // mTitleView is nulled in onDestroy, so a late save after teardown does nothing.
        if (mTitleView == null) {
            return;
        }

        // Passing the selected item makes the isCurrentPage check succeed, so the toolbar text and
        // activity title update before the fragment is told.
        onTitleLoaded(mItems.get(mSelectedIndex), title);

        AbstractFragment fragment = mAdapter.getFragment(mSelectedIndex);

        // Fragments that don't take title edits are logged instead of crashing the save.
        try {
            PlaceDetailTitleEditListener titleEditFragment = (PlaceDetailTitleEditListener) fragment;
            titleEditFragment.onTitleEditCompleted(title);
        } catch (ClassCastException ex) {
            TwLog.e(PlaceDetailActivity.class, "Fragment doesn't implement PlaceDetailTitleEditListener interface, so can't save edited title!", ex);
        }
    }

    @Override
    protected void onResume() {
        // Registers for EventBus events before the superclass resume and unregisters in onPause,
        // so events arrive only while resumed.
        followRestrictions(this, true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        followRestrictions(this, false);
        super.onPause();
    }

    /**
     * A resumed place screen receives the purchase and restriction events, and the guide's
     * restriction mode counts the time it is shown.
     */
    static void followRestrictions(Object screen, boolean resumed) {
        if (resumed) {
            EventBus.getDefault().register(screen);
            PreviewRestrictionManager.getInstance().onResume();
        } else {
            EventBus.getDefault().unregister(screen);
            PreviewRestrictionManager.getInstance().onPause();
        }
    }

    @Override
    protected void onStart() {
        // mAdPresenter exists only when native ads are disabled.
        if (!mNativeAdsEnabled) {
            mAdPresenter.onStart();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (!mNativeAdsEnabled) {
            mAdPresenter.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops references to views and presenters so they are not held after destruction.
        mInterstitialAdPresenter = null;
        mAdPresenter = null;
        mAppBar = null;
        mTitleView = null;
        mViewPager = null;
        mTitleEditView = null;
        super.onDestroy();
    }

    private void parseExtras(Bundle savedInstanceState) {

        // The intent extras are always read for the fixed values below. getIntent always puts
        // extras, so this bundle is non-null for intents it builds.
        Bundle extras = getIntent().getExtras();
        // Changeable state such as limited mode, color and index comes from saved state when
        // present, otherwise from the intent.
        Bundle args

                = savedInstanceState == null ? extras : savedInstanceState;

        // Takes the item list from the static slot in both cases. On recreation, saveItems in
        // onSaveInstanceState has put it back there.
        restoreItems();

        //These never change
        mCaller = extras.getString(KEY_CALLER);
        mGuide = (Guide) extras.getSerializable(KEY_GUIDE);
        mParentChapter = (ServerSideChapter) extras.getSerializable(KEY_PARENT_CHAPTER);
        mParentPlaceList = (PlaceList) extras.getSerializable(KEY_PARENT_PLACE_LIST);
        // Limited mode, color and index come from args, so values changed at runtime survive
        // recreation.
        mLimitedMode = args.getBoolean(KEY_LIMITED_MODE, false);
        // The appbar does not exist yet here, so setPrimaryColor only stores the color; onCreate
        // applies it to the appbar later.
        setPrimaryColor(args.getInt("KEY_PRIMARY_COLOR", 0));
        mSelectedIndex = args.getInt(KEY_SELECTED_INDEX, 0);

        // Checked before restrictions load, because loading uses the guide.
        if (mGuide == null) {
            throw new IllegalArgumentException("You must pass a guide as an intent extra to this activity!");
        }

        PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();

        // Restrictions reload only when none are loaded or they belong to a different guide.
        // Making this guide current first lets the restriction manager see it as the current
        // guide.
        if (!previewRestrictionManager.areGuideRestrictionsLoaded() || !previewRestrictionManager.isCurrentGuide(mGuide)) {

            //Assure guide is synced to preferences so subclasses and restriction manager use the right guide
            DataController.getInstance().setCurrentGuide(mGuide);

            loadGuideRestrictionsOrThrow();
        }

        // getIntent adds each parent extra only when it is non-null, so a caller must supply
        // exactly one parent for these two checks to pass.
        if (mParentChapter == null && mParentPlaceList == null) {
            throw new IllegalArgumentException("You must pass the parent chapter or place list as an intent extra to this activity!");
        }

        if (mParentChapter != null && mParentPlaceList != null) {
            throw new IllegalArgumentException("You must pass the parent chapter or place list (NOT THE BOTH OF THEM) as an intent extra to this activity!");
        }
    }

    /**
     * Any loading failure is rethrown as a RuntimeException whose message gathers the caller,
     * language, guide and parent chapter, with the original exception kept as its cause.
     */
    private void loadGuideRestrictionsOrThrow() {
        try {
            PreviewRestrictionManager.getInstance().loadGuideRestrictions(mGuide);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();

            sb.append("Failed loading guide restrictions!");
            sb.append("\nPOI Detail called from: ").append(TextUtils.isEmpty(mCaller) ? "N/A" : mCaller);
            sb.append("\nLanguage: ").append(getLanguage());
            sb.append("\nGuide: ");

            if (mGuide == null) {
                // With no guide, only the parent chapter's guide id, if any, is reported.
                sb.append(mParentChapter != null ? mParentChapter.getGuideId() : "N/A");
            } else {
                sb.append(mGuide.getName()).append("|").append(mGuide.getGuideId()).append("|").append(mGuide.getLanguage());
            }

            sb.append("\nParent chapter: ");

            if (mParentChapter == null) {
                sb.append("N/A");
            } else {
                sb.append(mParentChapter.getTitle()).append("|").append(mParentChapter.getLocationId()).append("|").append(mParentChapter.getLanguage());
            }

            sb.append("\n");

            throw new RuntimeException(sb.toString(), ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Items go back into the static slot rather than into the Bundle; restoreItems takes them
        // out again when the activity is recreated.
        saveItems();

        outState.putSerializable(KEY_GUIDE, mGuide);
        outState.putSerializable(KEY_PARENT_CHAPTER, mParentChapter);
        outState.putSerializable(KEY_PARENT_PLACE_LIST, mParentPlaceList);
        outState.putInt(KEY_SELECTED_INDEX, mSelectedIndex);
        outState.putBoolean(KEY_LIMITED_MODE, mLimitedMode);
        // Saves the current color, which may differ from the launch color once pages report their
        // own.
        outState.putInt("KEY_PRIMARY_COLOR", getPrimaryColor());
    }

    @Override
    public void setPrimaryColor(int primaryColor) {
        super.setPrimaryColor(primaryColor);

        if (mAppBar == null) {
            return;
        }

        mAppBar.setBackgroundColor(primaryColor);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {

        // Headers are shown on every page change; the auto-hide for the new page is set up at the
        // end of this method.
        showHeaders(true);

        // Updated before the early return, so the index always follows the pager even when the
        // fragment is not created yet.
        mSelectedIndex = position;

        final AbstractFragment fragment = mAdapter.getFragment(position);

        if (fragment == null || mItems == null || mItems.isEmpty()) {
            return;
        }

        PreviewRestrictionManager preview = PreviewRestrictionManager.getInstance();

        // The restriction dialog appears only for a guide that is not bought, not locked, not just
        // recreated, and has restrictions loaded for it, and only on certain action counts. For
        // example, with a trigger of 5, counts 0, 15 and 30 pass, because each divides by 5 and
        // the quotient 0, 3 or 6 divides by 3, while 5 and 10 fail.
        if (mInterstitialAdPresenter != null
                && mInterstitialAdPresenter.showAd()
                && !isRecreatedAfterConfigChange()
                && preview.areGuideRestrictionsLoaded()
                && preview.isCurrentGuide(mGuide)
                && !GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())
                && preview.getRestrictedPoiDisplayMode() != RestrictedPoiDisplayMode.LOCKED
                && (GuideInternalInterstitialAdPresenter.getActionCount() % GuideInternalInterstitialAdPresenter.getActionCountTrigger()) == 0
                && ((GuideInternalInterstitialAdPresenter.getActionCount() / GuideInternalInterstitialAdPresenter.getActionCountTrigger()) % 3) == 0) {
            fragment.showPreviewRestrictionInfoDialog(mGuide);
        }

        setupEditActionItem();

        //Gotta show the title, setting the color if needed, then fetch the title
        final PlaceDetailItem item = mItems.get(mSelectedIndex);
        // The item's data is shown in the developer toast and, for POI pages, is used as the
        // navigation id.
        Serializable data = item.getData();
        if (mShowChapterIdOnTap) {
            Toast.makeText(getActivity(), ("Opened place with ID: " + data), Toast.LENGTH_LONG).show();
        }
        // Only POI detail pages count as viewed for the restriction manager.
        if (item.getPageClass().equals(PoiDetailFragmentB.class)) {
            preview.onPoiDetailViewed();
        }
        if (mSyncGuideNavigation && item.getPageClass().equals(PoiDetailFragmentB.class)) {
            // The cast assumes POI detail items carry an Integer as their data.
            DeveloperOptionsFragment.syncGuideNavigation(getActivity(), (Integer) data);
        }
        // The selected item passes the isCurrentPage check, so the fragment's title and color
        // apply at once. Pages that load them later call onTitleLoaded and onColorLoaded.
        onTitleLoaded(item, fragment.getTitle(getResources()));
        setPrimaryColor(fragment.getPrimaryColor());

        // The cast fails if a fragment's main scrollable view is not a ScrollView.
        final ScrollView scrollView = (ScrollView) fragment.getMainScrollableView();

        //onPageScrolled doesn't get called when you change the page from code
        //(or maybe the current item is set after this method is called)
        fragment.setUserVisibleHint(true);

        // Without a scroll view, the ad page hook, navigation auto-hide and keyboard hiding are
        // all skipped.
        if (scrollView == null) {
            return;
        }

        if (!mNativeAdsEnabled) {
            mAdPresenter.onPageSelected(scrollView);
        }

        // Pages that opt out of auto-hide keep the headers showing.
        if (fragment.shouldAutoHideNavigationBar()) {
            enableNavigationAutoHide(scrollView);
        } else {
            showHeaders(true);
        }

        hideSoftTouchKeyboard(null);
    }

    private void setupEditActionItem() {
        if (mTitleEditMenuItem == null || mAdapter == null) {
            return;
        }

        // A negative index throws with the screen's launch state in the message, to help diagnose
        // how it was reached.
        if (mSelectedIndex < 0) {
            throw new IllegalStateException("Selected page index is " + mSelectedIndex
                    + ". Opened from " + getLaunchedFromActivityName()
                    + ", paren chapter = " + mParentChapter
                    + ", parent placelist = " + mParentPlaceList
                    + ", guide = " + mGuide
                    + ", limited mode = " + mLimitedMode
                    + ", items = " + mItems);
        }

        AbstractFragment fragment = mAdapter.getFragment(mSelectedIndex);
        // Stays false for fragments without the edit interface, so the edit action is hidden for
        // them.
        boolean showEditMenuItem = false;
        try {
            showEditMenuItem = ((PlaceDetailTitleEditListener) fragment).canEditTitle();
        } catch (ClassCastException ex) {
            TwLog.w(PlaceDetailActivity.class, "Fragment " + fragment + " doesn't implement PlaceDetailTitleEditListener interface, hiding title edit UI");
        }

        mTitleEditMenuItem.setVisible(showEditMenuItem);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onColorLoaded(final PlaceDetailItem caller, final int color) {

        // Late color reports from pages that are no longer selected are ignored.
        if (!isCurrentPage(caller)) {
            return;
        }

        setPrimaryColor(color);
    }

    @Override
    public void onTitleLoaded(final PlaceDetailItem caller, final String title) {

        if (!isCurrentPage(caller)) {
            return;
        }

        // Refreshes the edit action together with the title, because a fragment can allow editing
        // only after its data loads.
        setupEditActionItem();

        mTitleView.setText(title);

        setTitle(title);
    }

    private boolean isCurrentPage(PlaceDetailItem caller) {
        // indexOf uses equals and returns -1 for an unknown item, which never matches a valid
        // index. With equal items listed twice, only the first position counts.
        return !(mItems == null || mSelectedIndex != mItems.indexOf(caller));
    }

    public static Intent newPlaceDetailIntent(@NonNull Context context, @NonNull Guide guide, @NonNull ServerSideChapter parentChapter, @Nullable PlaceList parentPlaceList,
                                              @NonNull List<PlaceDetailItem<?>> items, int selectedIndex, @ColorInt int primaryColor, boolean limitedMode) {
        // getIntent takes the place list before the chapter. A non-null place list here is added
        // to the intent together with the chapter.
        return getIntent(context, guide, parentPlaceList, parentChapter, items, selectedIndex, primaryColor, limitedMode);
    }

    public static Intent newPlaceDetailIntent(@NonNull Context context, @NonNull Guide guide, @NonNull PlaceList parent, @NonNull List<PlaceDetailItem<?>> items,
                                              int selectedIndex, @ColorInt int fabPrimaryColor, boolean limitedMode) {
        return getIntent(context, guide, parent, null, items, selectedIndex, fabPrimaryColor, limitedMode);
    }

    public static Intent newToursDetailIntent(@NonNull Context context, @NonNull Guide guide, @NonNull List<PlaceDetailItem<?>> items,
                                              int selectedIndex) {
        // Tours get a fixed green color, no parent extras and limited mode off.
        return getIntent(context, guide, null, null, items, selectedIndex, ContextCompat.getColor(context, R.color.garsavex_grass_green), false);
    }

    public static Intent newPlaceDetailIntent(@NonNull Context context, @NonNull Guide guide, @NonNull PlaceList parent, @NonNull List<PlaceDetailItem<?>> items, int selectedIndex, @ColorInt int fabPrimaryColor) {
        return getIntent(context, guide, parent, null, items, selectedIndex, fabPrimaryColor, false);
    }

    private static Intent getIntent(Context context, Guide guide, PlaceList placeList, ServerSideChapter serverSideChapter, List<PlaceDetailItem<?>> items, int selectedIndex, @ColorInt int fabPrimaryColor, boolean limitedMode) {

        // A resource flag chooses between this activity and PlaceDetailActivityB. The item list
        // goes into the static slot of whichever class is chosen.
        boolean newPlaceDetailActivityEnabled = context.getResources().getBoolean(R.bool.new_poi_detail_screen_enabled);

        Class<?> activityClass = newPlaceDetailActivityEnabled ? PlaceDetailActivityB.class : PlaceDetailActivity.class;
        Intent intent = new Intent(context, activityClass);

        // The launching context's class name becomes KEY_CALLER, which wasLaunchedFromPoiDetail
        // can compare against.
        intent.putExtra(KEY_CALLER, context.getClass().getSimpleName());
        intent.putExtra(KEY_GUIDE, guide);
        if (placeList != null) {
            intent.putExtra(KEY_PARENT_PLACE_LIST, placeList);
        }
        if (serverSideChapter != null) {
            intent.putExtra(KEY_PARENT_CHAPTER, serverSideChapter);
        }

        if (newPlaceDetailActivityEnabled) {
            // Both branches copy the caller's list into a new ArrayList, so later additions or
            // removals by the caller don't change the pages.
            PlaceDetailActivityB.itemCache = new ArrayList<>(items);
        } else {
            sItems = new ArrayList<PlaceDetailItem<?>>(items);
        }

        intent.putExtra(KEY_SELECTED_INDEX, selectedIndex);
        intent.putExtra("KEY_PRIMARY_COLOR", fabPrimaryColor);
        intent.putExtra(KEY_LIMITED_MODE, limitedMode);

        return intent;
    }

    public static Tutorial newAddToTripOnPlaceDetailOpenTutorial(Guide currentGuide) {

        // The tutorial is shown at most twice in total, dismissed by a tap anywhere, and limited
        // by a condition built from this guide's id and 1.
        return TutorialBuilder
                .with(TUTORIAL_ID_ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN)
                .setMessageResId(R.string.tutorial_message_add_to_trip)
                .setDismissButtonLabelResId(R.string.dialog_ok)
                .setDismissOnTapAnywhere(true)
                .setTotalMaxDisplayCount(2)
                .addDisplayCondition(new GuideIdTutorialDisplayCondition(currentGuide.getGuideId(), 1))
                .build();
    }

    /**
     * Updates the overlay on the selected page and the pages beside it. The loop bound max is the
     * selected index + 1, which is included, so the page after is covered too. For example, with
     * index 3 it updates pages 2, 3 and 4. Indexes outside the list are skipped.
     */
    private void updatePageRestrictionOverlay(boolean use) {
        updatePageRestrictionOverlay(mAdapter, mItems, mSelectedIndex, mGuide, use);
    }

    /**
     * Static form taking its state as arguments; the instance wrapper passes this screen's
     * adapter, items, index and guide.
     */
    static void updatePageRestrictionOverlay(PlaceDetailPagerAdapter adapter, List<?> items, int selectedIndex, Guide guide, boolean use) {

        if (items == null || items.isEmpty()) {
            return;
        }

        int max = selectedIndex + 1;
        int size = items.size();

        for (int i = selectedIndex - 1; i <= max; i++) {
            if (i >= size || i < 0) {
                continue;
            }
            AbstractFragment fragment = adapter.getFragment(i);
            if (fragment != null) {
                fragment.updatePreviewRestrictionOverlayVisibility(use);
            }
        }

        // The info dialog appears only when restrictions are being applied and the selected
        // fragment exists and is added.
        AbstractFragment fragment = adapter.getFragment(selectedIndex);
        if (use && fragment != null && fragment.isAdded()) {
            fragment.showPreviewRestrictionInfoDialog(guide);
        }
    }

    public static boolean wasLaunchedFromPoiDetail(String caller) {
        // Matches launches from either detail screen, comparing the simple class names that
        // getIntent stores as the caller.
        return PlaceDetailActivity.class.getSimpleName().equals(caller) || PlaceDetailActivityB.class.getSimpleName().equals(caller);
    }

    public void onEventMainThread(ItemPurchasedEvent event) {
        // A purchase hides the restriction overlay on the nearby pages.
        updatePageRestrictionOverlay(false);
    }

    public void onEventMainThread(GuideRestrictedEvent event) {
        // Restriction events for other guides are ignored.
        if (event.getGuideId() != mGuide.getGuideId()) {
            return;
        }
        updatePageRestrictionOverlay(true);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // The superclass may not finish, for example when it only pops a fragment. The items are
        // dropped only when the screen is actually closing.
        if (isFinishing()) {
            clearItems();
        }
    }

    private void restoreItems() {
        // Moves the list out of the shared static slot, so the slot does not keep it and a later
        // launch cannot pick it up by mistake.
        mItems = sItems;

        sItems = null;
    }

    private void saveItems() {
        // Shares the same list with the static slot; a recreated instance takes it back in
        // restoreItems.
        sItems = mItems;
    }

    private void clearItems() {
        // Leaves nothing to restore; a new launch must go through getIntent again.
        sItems = null;
        mItems = null;
    }
}
