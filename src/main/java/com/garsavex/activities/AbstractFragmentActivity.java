/*
 * Shared base for the app's screens, adding behaviour to AppCompatActivity through lifecycle
 * overrides and setContentView. Setting the content may wrap the layout in a DrawerLayout with a
 * NavigationDrawerFragment, and it always looks up the app bar's AppBarLayout and
 * CollapsingToolbarLayout; setSupportActionBar must come after it for the drawer toggle to appear.
 * Network status changes arrive only while the activity is resumed and are passed on the UI thread
 * to every added AbstractFragment, as are colour sets. Registered header views slide with one
 * scrollable view, hooked directly or through the current ViewPager page. Back first closes the
 * drawer, then the tutorial overlays, and every activity start writes the launching class name
 * into the intent.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogManager;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.navigation.NavigationDrawerFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialOverlay;
import com.garsavex.tutorial.TutorialOverlayListener;
import com.garsavex.tutorial.TutorialOverlayProvider;
import com.garsavex.tutorial.TutorialOverlayProviderFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the app's activities: dialog manager, app language, network status, the screen colours,
 * the header views that hide while the main content scrolls, tutorial overlays and, for screens
 * that show it, the navigation drawer.
 */
public abstract class AbstractFragmentActivity extends AppCompatActivity implements IActivity {

    /**
     * Intent extra with the launching activity's class name; appendLaunchedFromExtra writes it on
     * every start and getLaunchedFromActivityName reads it.
     */
    private static final String KEY_LAUNCHED_FROM = "LAUNCHED_FROM_ACTIVITY";

    /**
     * The app bar layout and collapsing toolbar around the app bar (R.id.garsavex_AppBar), when the
     * content view has them; null otherwise.
     */
    protected AppBarLayout appBarLayout;
    protected CollapsingToolbarLayout collapsingToolbarLayout;

    private IDialogManager mDialogManager;
    private ProgressDialogFragment mWaitingDialog;
    private boolean mRecreatedAfterConfigChange;

    /**
     * The current colour set. It starts from R.color.color_primary in onCreate and changes only
     * through setPrimaryColor.
     */
    private int mPrimaryColor;
    private int mPrimaryDarkColor;
    private int mAccentColor;

    /**
     * The last status seen. onResume and the listener set it, always on the UI thread.
     */
    private NetworkManagerInterface.Status mNetworkStatus;
    /**
     * NetworkManager may call this from any thread, so the update and the callback move to the UI
     * thread. The old value is captured before it is overwritten, so onNetworkStatusChanged
     * receives both.
     */
    private final NetworkStatusListener mNetworkStatusListener = new NetworkStatusListener() {
        @Override
        public void onStatusChanged(final NetworkManagerInterface.Status status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NetworkManagerInterface.Status oldStatus = mNetworkStatus;
                    mNetworkStatus = status;
                    onNetworkStatusChanged(oldStatus, status);
                }
            });
        }
    };

    /**
     * Set only when this activity wrapped the content in its own drawer. A layout that brings its
     * own drawer leaves it null, and every drawer check below then does nothing.
     */
    private DrawerLayout mDrawerLayout;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Every registered view moves, but only the views in mHeightHeaderViews add to the distance
     * they move.
     */
    private final List<View> mHeaderViews = new ArrayList<>();
    private final List<View> mHeightHeaderViews = new ArrayList<>();
    /**
     * The view whose scrolling drives the headers and the listener added to it, kept so
     * disableNavigationAutoHide can remove exactly that listener from that view.
     */
    private View mAutoHideView;
    private RecyclerView.OnScrollListener mAutoHideRecyclerListener;
    private ViewTreeObserver.OnScrollChangedListener mAutoHideScrollListener;

    /**
     * Overlays that this activity showed, kept until removeTutorialOverlays whether or not they
     * are still showing.
     */
    private final List<TutorialOverlay> mTutorialOverlays = new ArrayList<>();
    private TutorialOverlayProvider mTutorialOverlayProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the language the intent forces is set before the base
        // class creates anything.
        LanguageManager.getInstance().setIntentForcedLanguage(getIntent());
        super.onCreate(savedInstanceState);
        mRecreatedAfterConfigChange = savedInstanceState != null;
        mDialogManager = DialogManager.newInstance(getSupportFragmentManager(), this);

        // Derives the primary, dark and accent colours from one base colour, the same way
        // setPrimaryColor does later.
        ColorManager.ColorSet colorSet = ColorManager.getColorSet(ContextCompat.getColor(this, R.color.color_primary));
        mPrimaryColor = colorSet.getPrimary();
        mPrimaryDarkColor = colorSet.getPrimaryDark();
        mAccentColor = colorSet.getAccent();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon once the saved drawer state is restored; without a drawer and an
        // action bar there is no toggle.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks this screen's item each time the screen starts, also when the user returns to it.
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.setSelectedItem(getNavigationItem());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkManager networkManager = getNetworkManager();
        // The status is read afresh, since no change is delivered while paused; a change made in
        // that time triggers no onNetworkStatusChanged.
        mNetworkStatus = networkManager.getStatus();
        networkManager.addStatusListener(mNetworkStatusListener);
    }

    @Override
    protected void onPause() {
        // The listener is removed before super.onPause, so no status change reaches a paused
        // activity.
        getNetworkManager().removeStatusListener(mNetworkStatusListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Passing true also destroys the dismissed overlays; then the scroll listener is removed
        // from the view it was added to.
        removeTutorialOverlays(true);
        disableNavigationAutoHide();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    // Content, app bar and navigation drawer
    // ==========================================================================================

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so layout resources also pass through setContentView(View) and
        // can be wrapped in the drawer; without a parent, the root's layout_ attributes are not
        // applied.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // A layout with its own drawer (base_navigation_activity) is not wrapped in a second one.
        if (shouldShowNavigationDrawer() && view.findViewById(R.id.BaseNavigationActivity_DrawerLayout) == null) {
            view = wrapInNavigationDrawer(view);
        }
        super.setContentView(view);
        // Looked up after every content change, so both fields always match the current views.
        findAppBarLayouts();
    }

    private View wrapInNavigationDrawer(View content) {
        mDrawerLayout = new DrawerLayout(this);
        mDrawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout drawerContainer = new FrameLayout(this);
        drawerContainer.setId(R.id.NavigationDrawer);
        drawerContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.material_background_light));
        float density = getResources().getDisplayMetrics().density;
        // The drawer leaves an app bar's height of the screen uncovered, and is at most 320dp wide.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - (int) (56 * density), (int) (320 * density));
        // Example: a 360 dp phone at density 3 is 1080 px wide; 1080 - 168 = 912 is below 960, so
        // the drawer is 912 px. An 800 dp tablet at density 2 gets min(1488, 640) = 640 px.
        mDrawerLayout.addView(drawerContainer, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

        // After a recreation, the fragment manager has already restored the drawer fragment into
        // this id, and reusing it avoids a second copy.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.NavigationDrawer);
        if (!(fragment instanceof NavigationDrawerFragment)) {
            fragment = new NavigationDrawerFragment();
            // commit only schedules the transaction, so the fragment's view appears after this
            // method has returned.
            getSupportFragmentManager().beginTransaction().replace(R.id.NavigationDrawer, fragment).commit();
        }
        mNavigationDrawerFragment = (NavigationDrawerFragment) fragment;
        mNavigationDrawerFragment.setOnItemClickListener(new NavigationDrawerFragment.OnNavigationItemClickListener() {
            @Override
            public void onItemClick(NavigationItem navigationItem) {
                // Any item click closes the drawer; nothing else happens here.
                mDrawerLayout.closeDrawers();
            }
        });
        // The drawer fragment also listens to the drawer opening and closing.
        mDrawerLayout.addDrawerListener(mNavigationDrawerFragment);
        return mDrawerLayout;
    }

    /**
     * Walks up from the app bar view, keeping the nearest CollapsingToolbarLayout and stopping at
     * the first AppBarLayout, so a collapsing layout above that AppBarLayout is not found. Both
     * fields are reset first, so content without them leaves both null.
     */
    private void findAppBarLayouts() {
        appBarLayout = null;
        collapsingToolbarLayout = null;
        View appBar = findViewById(R.id.garsavex_AppBar);
        for (ViewParent parent = appBar != null ? appBar.getParent() : null; parent != null; parent = parent.getParent()) {
            if (parent instanceof CollapsingToolbarLayout && collapsingToolbarLayout == null) {
                collapsingToolbarLayout = (CollapsingToolbarLayout) parent;
            } else if (parent instanceof AppBarLayout) {
                appBarLayout = (AppBarLayout) parent;
                break;
            }
        }
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Needs mDrawerLayout, which exists only after setContentView has wrapped the content; a
        // call made earlier gets no toggle.
        if (mDrawerLayout != null && toolbar != null && shouldShowDrawerToggle()) {
            if (mDrawerToggle != null) {
                // The old toggle of a replaced toolbar stops listening, so only one toggle follows
                // the drawer.
                mDrawerLayout.removeDrawerListener(mDrawerToggle);
            }
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawerLayout.addDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        }
    }

    /**
     * @return the drawer item of this screen, highlighted in the drawer; null for none.
     */
    protected NavigationItem getNavigationItem() {
        return null;
    }

    /**
     * By default a screen that names a navigation item shows the navigation drawer.
     */
    protected boolean shouldShowNavigationDrawer() {
        return getNavigationItem() != null;
    }

    /**
     * With a drawer, the app bar's home button opens it instead of going up.
     */
    protected boolean shouldShowDrawerToggle() {
        return true;
    }

    protected boolean shouldApplyPrimaryColorToAppBar() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle is asked first, so with a drawer the home button opens it; without one, home
        // acts as back.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is used up, in order, by an open drawer and then by removing tutorial overlays,
        // before the normal back handling runs.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        if (removeTutorialOverlays(false)) {
            return;
        }
        super.onBackPressed();
    }

    // Colours
    // ==========================================================================================

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    /**
     * Colours the app bar (unless the screen opts out), the status bar with the dark variant, and
     * hands the colour set to the fragments.
     */
    public void setPrimaryColor(int primaryColor) {
        // getPrimaryColor then returns the set's primary, which ColorManager derives from the
        // given value.
        ColorManager.ColorSet colorSet = ColorManager.getColorSet(primaryColor);
        mPrimaryColor = colorSet.getPrimary();
        mPrimaryDarkColor = colorSet.getPrimaryDark();
        mAccentColor = colorSet.getAccent();

        if (shouldApplyPrimaryColorToAppBar()) {
            // Looked up on every call, but collapsingToolbarLayout comes from the last
            // setContentView.
            View appBar = findViewById(R.id.garsavex_AppBar);
            if (appBar != null) {
                appBar.setBackgroundColor(mPrimaryColor);
            }
            if (collapsingToolbarLayout != null) {
                collapsingToolbarLayout.setContentScrimColor(mPrimaryColor);
            }
        }
        setStatusBarColor(mPrimaryDarkColor);

        // Only fragments added at this moment get the colours; fragments added later do not
        // receive this call.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AbstractFragment && fragment.isAdded()) {
                ((AbstractFragment) fragment).applyColorSet(colorSet);
            }
        }
    }

    public int getPrimaryDarkColor() {
        return mPrimaryDarkColor;
    }

    public int getAccentColor() {
        return mAccentColor;
    }

    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    public void setSubtitle(String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    public void setSubtitle(int subtitleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitleRes);
        }
    }

    // Header views that hide while the main content scrolls
    // ==========================================================================================

    /**
     * @param countsToHeight whether the view's height is part of {@link #getHeaderViewsHeight()}
     *                       (a shadow below the bar moves with it but adds nothing)
     */
    public void registerHeaderView(View headerView, boolean countsToHeight) {
        // Null and repeated registrations are ignored, so whether a view counts toward the height
        // is fixed at its first registration.
        if (headerView == null || mHeaderViews.contains(headerView)) {
            return;
        }
        mHeaderViews.add(headerView);
        if (countsToHeight) {
            mHeightHeaderViews.add(headerView);
        }
    }

    /**
     * Sums the current heights, so it is 0 before layout and the headers cannot hide until then.
     */
    public int getHeaderViewsHeight() {
        int height = 0;
        for (View view : mHeightHeaderViews) {
            height += view.getHeight();
        }
        return height;
    }

    public void showHeaders(boolean animate) {
        for (View view : mHeaderViews) {
            if (animate) {
                // Animates back over 200 ms; without animation, any running animation is cancelled
                // first so it cannot move the view afterwards.
                view.animate().translationY(0).setDuration(200).start();
            } else {
                view.animate().cancel();
                view.setTranslationY(0);
            }
        }
    }

    /**
     * Called by pages that track their own scrolling; a negative delta means the content moved up
     * and the headers follow it out of sight, a positive one brings them back.
     */
    public void onMainScrollableViewScrolled(float delta) {
        // Example: with headers 168 px high and one at -100, a delta of -100 gives -200, clamped
        // to -168, while +150 from -100 gives 50, clamped to 0. Each view keeps its own
        // translation between -height and 0.
        int height = getHeaderViewsHeight();
        for (View view : mHeaderViews) {
            view.animate().cancel();
            view.setTranslationY(Math.max(-height, Math.min(0, view.getTranslationY() + delta)));
        }
    }

    public void enableNavigationAutoHide(View scrollableView) {
        // Only one scrollable view drives the headers at a time; a null view just turns auto-hide
        // off.
        disableNavigationAutoHide();
        if (scrollableView == null) {
            return;
        }
        mAutoHideView = scrollableView;
        if (scrollableView instanceof RecyclerView) {
            mAutoHideRecyclerListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // RecyclerView reports dy > 0 when its content moves up, so the sign is
                    // flipped to suit onMainScrollableViewScrolled.
                    onMainScrollableViewScrolled(-dy);
                }
            };
            ((RecyclerView) scrollableView).addOnScrollListener(mAutoHideRecyclerListener);
        } else {
            final View view = scrollableView;
            // OnScrollChangedListener fires for a scroll anywhere in the view tree and gives no
            // delta, so the change is taken from this view's scrollY. A move from 0 to 30 passes
            // -30, and a scroll elsewhere passes 0.
            mAutoHideScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                private int mLastScrollY = view.getScrollY();

                @Override
                public void onScrollChanged() {
                    int scrollY = view.getScrollY();
                    onMainScrollableViewScrolled(mLastScrollY - scrollY);
                    mLastScrollY = scrollY;
                }
            };
            scrollableView.getViewTreeObserver().addOnScrollChangedListener(mAutoHideScrollListener);
        }
    }

    public void disableNavigationAutoHide() {
        // Each listener is removed from the view it was added to; both may be null, so this also
        // runs when nothing is hooked.
        if (mAutoHideView instanceof RecyclerView && mAutoHideRecyclerListener != null) {
            ((RecyclerView) mAutoHideView).removeOnScrollListener(mAutoHideRecyclerListener);
        }
        if (mAutoHideView != null && mAutoHideScrollListener != null) {
            mAutoHideView.getViewTreeObserver().removeOnScrollChangedListener(mAutoHideScrollListener);
        }
        mAutoHideView = null;
        mAutoHideRecyclerListener = null;
        mAutoHideScrollListener = null;
    }

    /**
     * Once the pager has laid out its pages, auto-hide follows the main scrollable view of the page
     * on screen.
     */
    public void enableInitialAutoHideForFragmentViewPager(final ViewPager viewPager) {
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // Skipped when the activity is already finishing by the time the posted task runs.
                if (isFinishing()) {
                    return;
                }
                // The page is the first added AbstractFragment with a visible hint whose view sits
                // inside this pager. The search stops there even when that page does not want
                // auto-hide.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof AbstractFragment && fragment.isAdded() && fragment.getUserVisibleHint()
                            && fragment.getView() != null && isDescendant(fragment.getView(), viewPager)) {
                        AbstractFragment page = (AbstractFragment) fragment;
                        if (page.shouldAutoHideNavigationBar()) {
                            enableNavigationAutoHide(page.getMainScrollableView());
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * Counts only real ancestors, so a view is not its own descendant.
     */
    private static boolean isDescendant(View view, View ancestor) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    // Keyboard
    // ==========================================================================================

    public void hideSoftTouchKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Falls back to the focused view and then to the decor view, so a window token is found
        // even when nothing has focus.
        View focused = view != null ? view : getCurrentFocus();
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    focused != null ? focused.getWindowToken() : getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public void showSoftTouchKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && inputMethodManager != null) {
            // Focus is requested first, since the input method works with the focused view.
            view.requestFocus();
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // Dialogs
    // ==========================================================================================

    @Override
    public IDialogManager getDialogManager() {
        return mDialogManager;
    }

    public void showWaitingDialog(boolean isCancelable, String title) {
        // A waiting dialog that is already the current one is left as it is, so repeated calls do
        // not stack dialogs; a reference to one that is no longer current is replaced.
        if (mWaitingDialog != null && mDialogManager.isCurrentDialog(mWaitingDialog)) {
            return;
        }
        mWaitingDialog = mDialogManager.showProgress(title != null ? title : getString(R.string.dialog_wait_title),
                getString(R.string.dialog_wait_text), IDialogManager.PROGRESS_INDETERMINATE, null, isCancelable);
    }

    public void dismissWaitingDialog() {
        // Dismisses only when the waiting dialog is the current one, so another dialog shown on
        // top stays open; the reference is dropped either way.
        if (mWaitingDialog != null && mDialogManager.isCurrentDialog(mWaitingDialog)) {
            mDialogManager.dismissDialog();
        }
        mWaitingDialog = null;
    }

    public void showGenericErrorToast() {
        Toast.makeText(getApplicationContext(), R.string.common_general_error, Toast.LENGTH_LONG).show();
    }

    // Tutorial overlays
    // ==========================================================================================

    private TutorialOverlayProvider getTutorialOverlayProvider() {
        // The provider is created on first use and then reused for every overlay and display
        // count.
        if (mTutorialOverlayProvider == null) {
            mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
        }
        return mTutorialOverlayProvider;
    }

    /**
     * One overlay at a time; a request while one is showing is dropped.
     */
    public void showTutorialOverlay(Tutorial tutorial, View target, int highlightRadius, TutorialOverlayListener listener) {
        if (isShowingTutorialOverlay()) {
            return;
        }
        float[] hsv = new float[3];
        Color.colorToHSV(mPrimaryColor, hsv);
        // Black, full-brightness or grey primary colours have no usable dark variant.
        boolean primaryColorLightOrGray = hsv[2] == 0f || hsv[2] == 1f || hsv[1] == 0f;
        // Example: a pure white primary has value 1 and saturation 0, so the overlay starts from
        // R.color.color_primary instead of the dark variant.
        int startColor = primaryColorLightOrGray ? ContextCompat.getColor(this, R.color.color_primary) : mPrimaryDarkColor;
        // Kept in the list, so back presses and onDestroy can remove the overlay.
        mTutorialOverlays.add(getTutorialOverlayProvider().showTutorialOverlay(
                tutorial, target, this, startColor, -1, -1, highlightRadius, listener));
    }

    /**
     * @return whether an overlay was removed (so a back press is used up)
     */
    public boolean removeTutorialOverlays(boolean destroy) {
        // Every overlay is dismissed and taken off the list, and destroy is called only on those
        // whose dismiss returned true. removed is overwritten on each pass, so the result reports
        // only the last overlay in the list.
        TutorialOverlay removed = null;
        Iterator<TutorialOverlay> iterator = mTutorialOverlays.iterator();
        while (iterator.hasNext()) {
            TutorialOverlay overlay = iterator.next();
            removed = overlay.dismiss() && (!destroy || overlay.destroy()) ? overlay : null;
            iterator.remove();
        }
        return removed != null;
    }

    public boolean isShowingTutorialOverlay() {
        // Overlays stay in the list after they stop showing, so each one is asked.
        for (TutorialOverlay overlay : mTutorialOverlays) {
            if (overlay.isShowing()) {
                return true;
            }
        }
        return false;
    }

    public boolean wasTutorialDisplayed(Tutorial tutorial) {
        return getTutorialOverlayProvider().getTutorialDisplayCountTracker().wasDisplayed(tutorial);
    }

    public boolean shouldDisplayTutorial(Tutorial tutorial) {
        return getTutorialOverlayProvider().getTutorialDisplayCountTracker().shouldDisplay(tutorial);
    }

    // IActivity
    // ==========================================================================================

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Language getLanguage() {
        // Always the app-wide language; no language is kept per activity.
        return LanguageManager.getInstance().getAppLanguage();
    }

    public NetworkManager getNetworkManager() {
        return NetworkManager.getInstance();
    }

    /**
     * @return true when the activity was created again from a saved state (e.g. after a rotation)
     */
    public boolean isRecreatedAfterConfigChange() {
        return mRecreatedAfterConfigChange;
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
        // Reaches only fragments added at this moment, and only while resumed, since the listener
        // is registered in onResume.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AbstractFragment && fragment.isAdded()) {
                ((AbstractFragment) fragment).onNetworkStatusChanged(oldStatus, newStatus);
            }
        }
    }

    @Override
    public String getLaunchedFromActivityName() {
        String launchedFrom = getIntent().getStringExtra(KEY_LAUNCHED_FROM);
        // An empty string, not null, when the intent has no such extra, e.g. when the starter did
        // not add it.
        return launchedFrom != null ? launchedFrom : "";
    }

    @Override
    public void appendLaunchedFromExtra(Intent intent) {
        // Overwrites any earlier value, so the extra names the activity that started this intent
        // last.
        intent.putExtra(KEY_LAUNCHED_FROM, getClass().getName());
    }

    @Override
    public boolean isLaunchedFrom(Class<? extends Activity> parentClass) {
        // Compares full class names, so a subclass of parentClass does not match.
        return parentClass.getName().equals(getLaunchedFromActivityName());
    }

    @Override
    public void startActivity(Intent intent) {
        // The intent is changed in place before it is passed on.
        appendLaunchedFromExtra(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        appendLaunchedFromExtra(intent);
        super.startActivityForResult(intent, requestCode);
    }
}
