/*
 * The home screen builds its page list once in onCreate from a resource array, drops special
 * offers when package deals are off, and feeds the list to a ViewPager with tabs. Page selection
 * and background images arrive as EventBus events. The launch intent passed along by
 * DeeplinkHandlerActivity is handled on first creation and again in onNewIntent. Changing pages or
 * scrolling the main view updates auto-hide and whether the app bar is see-through, finding the
 * page's fragment by its pager tag.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.tabs.TabLayout;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.MapUpgradeFragment;
import com.garsavex.activities.fragments.WelcomeFragment;
import com.garsavex.activities.guide.AllGuidesGridFragment;
import com.garsavex.activities.guide.PackageGridFragment;
import com.garsavex.activities.welcome.WelcomeAccountFragment;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.CrmNotificationType;
import com.garsavex.notification.PushNotificationHandler;
import com.garsavex.notification.TwNotificationManager;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The home screen: the start pages that R.array.start_screen_pages names, in tabs below the app
 * bar, with the navigation drawer. A page is selected by posting a {@link StartScreenPageSelectedEvent}
 * (sticky when the screen is about to be started).
 */
public class MainActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener {

    /**
     * The launching intent that {@link DeeplinkHandlerActivity} hands over, for the notification
     * handlers that need the home screen to show their dialogs and pages.
     */
    static final String KEY_LAUNCH_INTENT = "KEY_LAUNCH_INTENT";

    public enum StartScreenPage {
        /**
         * The welcome page: the account overview, or the guide welcome on tablets and when the
         * account screen is off.
         */
        HUB,
        GUIDES,
        SPECIAL_OFFERS
    }

    public static class StartScreenPageSelectedEvent {
        /**
         * A shared instance for asking for the HUB page.
         */
        public static final StartScreenPageSelectedEvent HUB_PAGE_INSTANCE = new StartScreenPageSelectedEvent(StartScreenPage.HUB);

        private final StartScreenPage mPage;

        public StartScreenPageSelectedEvent(StartScreenPage page) {
            mPage = page;
        }

        public StartScreenPage getPage() {
            return mPage;
        }
    }

    /**
     * Asks for an image (a file path or URL) behind the pages and the see-through app bar.
     */
    public static class StartScreenBackgroundSelectedEvent {
        private final String mImagePath;
        private final boolean mAnimate;

        public StartScreenBackgroundSelectedEvent(String imagePath, boolean animate) {
            mImagePath = imagePath;
            mAnimate = animate;
        }

        public String getImagePath() {
            return mImagePath;
        }

        public boolean isAnimate() {
            return mAnimate;
        }
    }

    /**
     * A start page whose cover shows through the app bar while it is scrolled to the top.
     */
    public interface StartScreenNavigationTransparencyUser {
        boolean requiresNavigationTransparency(Context context);
    }

    /**
     * Its order is both the tab order and the adapter positions, so an index into it equals a
     * ViewPager item.
     */
    private final List<StartScreenPage> mPages = new ArrayList<>();
    private ViewPager mViewPager;
    private View mNavigationContainer;
    private ImageView mBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);

        Toolbar toolbar = findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(toolbar);
        setTitle(R.string.app_name);

        mNavigationContainer = findViewById(R.id.MainActivity_NavigationContainer);
        mBackground = findViewById(R.id.MainActivity_Background);
        registerHeaderView(mNavigationContainer, true);

        boolean packageDealsEnabled = getResources().getBoolean(R.bool.enable_package_deals);
        for (String pageName : getResources().getStringArray(R.array.start_screen_pages)) {
            // Names in the array must match the constants exactly; valueOf throws
            // IllegalArgumentException on any other name.
            StartScreenPage page = StartScreenPage.valueOf(pageName);
            // For example, [HUB, GUIDES, SPECIAL_OFFERS] with package deals off gives two pages,
            // and the tabs stay visible.
            if (page != StartScreenPage.SPECIAL_OFFERS || packageDealsEnabled) {
                mPages.add(page);
            }
        }

        mViewPager = findViewById(R.id.pager);
        // Keeps every page in memory: three pages give a limit of 2. Math.max stops an empty list
        // giving -1.
        mViewPager.setOffscreenPageLimit(Math.max(1, mPages.size() - 1));
        mViewPager.setAdapter(new StartScreenPagerAdapter());
        mViewPager.addOnPageChangeListener(this);

        TabLayout tabs = findViewById(R.id.MainActivity_Tabs);
        tabs.setupWithViewPager(mViewPager);
        // A single page needs no tabs.
        tabs.setVisibility(mPages.size() > 1 ? View.VISIBLE : View.GONE);

        // After recreation from saved state the server refresh, the upgrade check and launch
        // handling are not repeated.
        if (savedInstanceState == null) {
            ServerConfig.refresh();
            MapUpgradeFragment.checkForMapsUpgrade(this);
            handleLaunchIntent(getIntent());
        }

        // Sticky: a page chosen just before this screen was started is selected now.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest launch, which handleLaunchIntent
        // then strips of the handed-over extra.
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerSticky in onCreate.
        EventBus.getDefault().unregister(this);
        mViewPager.removeOnPageChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return true;
    }

    /**
     * A clicked CRM reminder and a push message with details are handled here, over the home
     * screen, as their handlers show dialogs and select start pages.
     */
    private void handleLaunchIntent(Intent intent) {
        Intent launchIntent = intent.getParcelableExtra(KEY_LAUNCH_INTENT);
        if (launchIntent == null) {
            return;
        }
        // Removing the extra means each handed-over launch is handled only once, even if the same
        // intent is read again later.
        intent.removeExtra(KEY_LAUNCH_INTENT);

        if (CrmNotificationType.nullableValueOf(launchIntent.getAction()) != null) {
            TwNotificationManager.onNotificationClicked(this, launchIntent);
        } else if (launchIntent.getBooleanExtra("PUSH_NOTIFICATION_HAS_DETAILS", false)) {
            // The id falls back to -1 when the push message carries none.
            new PushNotificationHandler(this, getLanguage(), launchIntent.getIntExtra("PUSH_NOTIFICATION_ID", -1)).handle();
        }
    }

    public StartScreenPage getCurrentPage() {
        // Null when no page is configured; otherwise the pager's current item maps straight into
        // mPages.
        return mPages.isEmpty() ? null : mPages.get(mViewPager.getCurrentItem());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(StartScreenPageSelectedEvent event) {
        // Removing the sticky event stops a home screen created later from jumping to this page
        // again.
        EventBus.getDefault().removeStickyEvent(event);
        int index = mPages.indexOf(event.getPage());
        // A page that was filtered out, such as SPECIAL_OFFERS with deals off, gives -1 and is
        // ignored; false selects the page without the scroll animation.
        if (index >= 0) {
            mViewPager.setCurrentItem(index, false);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(StartScreenBackgroundSelectedEvent event) {
        // Glide loads the image asynchronously into mBackground and cross-fades only when the
        // event asks for it.
        RequestBuilder<android.graphics.drawable.Drawable> request = Glide.with(this).load(event.getImagePath());
        if (event.isAnimate()) {
            request = request.transition(DrawableTransitionOptions.withCrossFade());
        }
        request.into(mBackground);
    }

    @Override
    public void onMainScrollableViewScrolled(float delta) {
        super.onMainScrollableViewScrolled(delta);
        updateNavigationTransparency();
    }

    private void updateNavigationTransparency() {
        // Null until the pager has added the fragment, and that leaves the app bar opaque.
        Fragment page = getPageFragment(mViewPager.getCurrentItem());
        boolean transparent = page instanceof StartScreenNavigationTransparencyUser
                && ((StartScreenNavigationTransparencyUser) page).requiresNavigationTransparency(this);
        // The bar is transparent only when the page implements the interface and also says it
        // needs transparency now.
        mNavigationContainer.setBackgroundColor(transparent ? Color.TRANSPARENT : getPrimaryColor());
    }

    /**
     * @return the page's fragment once the pager has added it, else null
     */
    private Fragment getPageFragment(int position) {
        // FragmentPagerAdapter's tag for the fragment at a position of this pager
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Headers are shown again on every page change, before auto-hide is set up for the new
        // page.
        showHeaders(true);
        Fragment page = getPageFragment(position);
        // Auto-hide follows the new page's own scrollable view when the page asks for it;
        // otherwise it is turned off, so the previous page's setting does not carry over.
        if (page instanceof AbstractFragment && ((AbstractFragment) page).shouldAutoHideNavigationBar()) {
            enableNavigationAutoHide(((AbstractFragment) page).getMainScrollableView());
        } else {
            disableNavigationAutoHide();
        }
        updateNavigationTransparency();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class StartScreenPagerAdapter extends FragmentPagerAdapter {

        StartScreenPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return newPageFragment(mPages.get(position));
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Builds a throwaway fragment just to read its title; the fragment the pager shows
            // comes from getItem.
            return newPageFragment(mPages.get(position)).getTitle(getResources());
        }
    }

    private static AbstractFragment newPageFragment(StartScreenPage page) {
        switch (page) {
            case GUIDES:
                return new AllGuidesGridFragment();
            case SPECIAL_OFFERS:
                return new PackageGridFragment();
            default:
                // HUB, and any page with no case of its own, falls through to the welcome page.
                return WelcomeAccountFragment.USE_WELCOME_ACCOUNT_SCREEN ? new WelcomeAccountFragment() : new WelcomeFragment();
        }
    }
}
