/*
 * Drives a start-screen page built around one welcome guide picked by WelcomeGuideSelectionHelper:
 * its cover image, title and open/download button, a quick-facts panel, a grid of the guide's top
 * destinations, an auto-rotating RSS news pager and a gift-package banner. Layout runs in one of
 * two modes keyed on mParallaxHeight: zero uses fixed header views, while a non-zero value puts
 * the cover and header into the RecyclerView as adapter items and lets onScroll drive a parallax
 * effect. A guide reaches the screen through showWelcomeGuide, which refreshes purchase state and
 * asks the child QuickFactsFragment for guide info; GuideInfoCollectionListener then fills the
 * grid. EventBus registration in onCreateView and unregistration in onDestroyView bound when the
 * onEventMainThread handlers run.
 */
package com.garsavex.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.prof.rssparser.Article;
import com.prof.rssparser.Parser;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.guide.AbstractGuideGridFragment;
import com.garsavex.activities.guide.AllGuidesGridFragment;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.activities.purchase.PurchasePresenter;
import com.garsavex.activities.welcome.WelcomeGuideSelectedEvent;
import com.garsavex.activities.welcome.WelcomeGuideSelectionHelper;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.adapters.ViewPagerListAdapter;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.background.tasks.DeleteGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.AcquireGuideFailedEvent;
import com.garsavex.guide.AcquireGuideSuccessfulEvent;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageList;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.Fact;
import com.garsavex.models.Guide;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.GetImageInfoRequest;
import com.garsavex.network.api.GetImageInfoResponse;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.singleguideapp.SingleGuideAppGuideUpdatedEvent;
import com.garsavex.singleguideapp.SingleGuideAppUtils;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscGuideCoverParallaxItem;
import com.garsavex.sscdisplay.SscPoiItem;
import com.garsavex.sscdisplay.SscWelcomeHeaderItem;
import com.garsavex.view.GridSpacingItemDecoration;
import com.garsavex.view.RecyclerViewScrollDetector;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class WelcomeFragment extends AbstractFragment implements RecyclerViewScrollDetector.RecyclerViewScrollListener, MainActivity.StartScreenNavigationTransparencyUser, EventBasedDiscountBannerFragment.EventBasedDiscountBannerListener, BaseRecyclerViewAdapter.OnItemPopupMenuListener, BaseRecyclerViewAdapter.OnItemPrimaryActionListener {
    /**
     * Fraction of the parallax height used as the header-top threshold in
     * requiresNavigationTransparency.
     */
    private static final float COVER_VISIBILITY_FOR_NAVIGATION_TRANSPARENCY = 0.4f;
    private TextView mActionButton;
    private SscGridAdapter mAdapter;
    private Rect mContentViewRect;
    private View mCopyrightInfo;
    private Rect mCopyrightRect;
    private String mCoverAuthor;
    private View mCoverScrim;
    private View mCoverTapDetector;
    /**
     * Parallax height times COVER_VISIBILITY_FOR_NAVIGATION_TRANSPARENCY, in pixels; zero whenever
     * parallax is off or the view was destroyed.
     */
    private float mCoverVisibilityForTransparencyThreshold;
    private View mGiftUnlimitedPackageBanner;
    private View mGridViewContainer;
    private ImageView mGuideCover;
    private Rect mHeaderRect;
    /**
     * Set by updatePurchaseState; true when the signed-in user may use the guide or it is the
     * single-guide app's own guide. Picks the button label and, with mIsDownloaded, whether taps
     * open the guide or start purchase.
     */
    private boolean mIsAccessible;
    /**
     * Also decides whether GuideInfoCollectionListener reads facts from the guide's local
     * database.
     */
    private boolean mIsDownloaded;
    private View mMainLoadingIndicator;
    private NewsPagerAdapter mNewsAdapter;
    private ViewPager mNewsContainer;
    /**
     * Advances the news pager by one page and re-posts itself after mNewsSwitchInterval ms, so a
     * single post keeps the rotation going until the container is cleared or the interval is not
     * positive. With three pages, index 0 goes to 1, 1 goes to 2, and 2 wraps back to 0.
     */
    private Runnable mNewsSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            if (WelcomeFragment.this.mNewsContainer != null && WelcomeFragment.this.mNewsSwitchInterval > 0) {
                int nextViewPagerIndex;
                int currentIndex = WelcomeFragment.this.mNewsContainer.getCurrentItem();
                // Falls back to the pager's child count when no adapter is set.
                int pageCount = WelcomeFragment.this.mNewsContainer.getAdapter() != null ? WelcomeFragment.this.mNewsContainer.getAdapter().getCount() : WelcomeFragment.this.mNewsContainer.getChildCount();
                if (currentIndex < pageCount - 1) {
                    nextViewPagerIndex = currentIndex + 1;
                } else {
                    nextViewPagerIndex = 0;
                }
                WelcomeFragment.this.mNewsContainer.setCurrentItem(nextViewPagerIndex, true);
                WelcomeFragment.this.mNewsContainer.postDelayed(WelcomeFragment.this.mNewsSwitchRunnable, (long) WelcomeFragment.this.mNewsSwitchInterval);
            }
        }
    };
    private int mNewsSwitchInterval;
    /**
     * Pixel height of the cover area; zero selects the non-parallax layout throughout the class.
     */
    private int mParallaxHeight;
    private Rect mParallaxTopViewRect;
    private PurchasePresenter mPurchasePresenter;
    private View mQuickFactsContainer;
    private QuickFactsFragment mQuickFactsFragment;
    private Rect mQuickFactsRect;
    private RecyclerView mRecyclerView;
    private View mSecondaryLoadingIndicator;
    private int mShadowHeight;
    /**
     * Top-destination chapters last shown in the grid; onItemPrimaryAction builds the place-detail
     * list from them and looks up the tapped chapter's index in them.
     */
    private List<ServerSideChapter> mTopLocationsChapters;
    private WelcomeGuideSelectionHelper mWelcomeGuideSelectionHelper;
    private View mWelcomeHeader;
    private View mWelcomeShadowBottom;
    private TextView mWelcomeText;
    private TextView mWelcomeTitle;

    /**
     * Marker event: posting it on the default EventBus while this fragment is registered restarts
     * the welcome-guide selection.
     */
    public static final class StartWelcomeGuideSelectionEvent {
    }

    /**
     * Builds one page per RSS article with title and description lines; whether a page reacts to
     * taps, and how, comes from boolean resources.
     */
    private class NewsPagerAdapter extends ViewPagerListAdapter<Article> {
        private NewsPagerAdapter() {
        }

        @Override
        public View getView(int position, final Article data, ViewPager pager) {
            Context context = pager.getContext();
            View newsItemView = WelcomeFragment.this.getActivity().getLayoutInflater().inflate(R.layout.rss_news_item_welcome_screen, pager, false);
            TextView firstLine = (TextView) newsItemView.findViewById(R.id.rss_news_item_first_line);
            TextView secondLine = (TextView) newsItemView.findViewById(R.id.rss_news_item_second_line);
            firstLine.setText(data.getTitle());
            secondLine.setText(data.getDescription());
            if (context.getResources().getBoolean(R.bool.welcome_screen_rss_banner_clickable)) {
                newsItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With the browser flag set, a link opens through an ACTION_VIEW intent
                        // and the dialog is skipped; an article without a link then does nothing
                        // on tap.
                        if (WelcomeFragment.this.getResources().getBoolean(R.bool.open_rss_item_in_browser)) {
                            if (data.getLink() != null) {
                                Intent browserIntent = new Intent("android.intent.action.VIEW");
                                browserIntent.setData(Uri.parse(data.getLink()));
                                WelcomeFragment.this.startActivity(browserIntent);
                            }
                            return;
                        }
                        // Without the browser flag the article's title and description are shown
                        // in an info dialog.
                        WelcomeFragment.this.getDialogManager().showInfo(data.getTitle(), data.getDescription());
                    }
                });
            }
            return newsItemView;
        }
    }

    /**
     * Receives the guide-info result handed to QuickFactsFragment and turns it into the
     * top-destinations grid. The database lookup runs inside consume; all view work is posted
     * through runOnUiThread.
     */
    private class GuideInfoCollectionListener implements Consumer<GuideInfoResponse> {
        private GuideInfoCollectionListener() {
        }

        @Override
        public void consume(final GuideInfoResponse infoResponse) {
            // Ignores results that arrive after the view is gone, null responses and responses
            // whose API status is not OK.
            if (!WelcomeFragment.this.isViewDestroyed() && infoResponse != null && infoResponse.isApiStatusOK()) {
                SafeMap<Integer, List<Fact>> destinationFacts;
                final List<ServerSideChapter> topLocations = infoResponse.getTopLocations();
                // Facts come from the guide's own database, so they are loaded only when the guide
                // is downloaded; otherwise an empty map gives every destination an empty fact
                // list.
                if (WelcomeFragment.this.mIsDownloaded) {
                    try {
                        destinationFacts = SafeMap.of(DBHelperFactory.getHelper(WelcomeFragment.this.mWelcomeGuideSelectionHelper.getCurrentGuide().getGuideId(), DatabaseType.GUIDES).getFactDao().findFacts(topLocations, infoResponse.getGuideId(), infoResponse.getLanguage(), SscDisplayItem.SSC_DISPLAY_ITEM_FACT_TYPE_IDS));
                    } catch (SQLException e) {
                        TwLog.e(getClass(), "Failed to load fact types for top locations!", e);
                        // A database failure degrades to no facts instead of dropping the whole
                        // grid.
                        destinationFacts = SafeMap.of(Collections.emptyMap());
                    }
                } else {
                    destinationFacts = SafeMap.of(Collections.emptyMap());
                }
                final SafeMap<Integer, List<Fact>> finalDestinationFacts = destinationFacts;
                WelcomeFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view can be destroyed between posting and
                        // running this runnable.
                        if (!WelcomeFragment.this.isViewDestroyed()) {
                            WelcomeFragment.this.updateImageCopyrightInfo(infoResponse.getCoverMediaAuthor());
                            WelcomeFragment.this.updateQuickFacts();
                            if (WelcomeFragment.this.getResources().getBoolean(R.bool.enable_welcome_guide_highlights)) {
                                WelcomeFragment.this.showWelcomeGuideTopDestinations(topLocations, finalDestinationFacts);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the state that outlives the view: grid and news adapters, the selection helper
     * restored from savedInstanceState, the news rotation interval and a PurchasePresenter with
     * its interstitial loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mAdapter = new SscGridAdapter(getActivity());
        this.mAdapter.setOnItemPopupMenuListener(this);
        this.mNewsAdapter = new NewsPagerAdapter();
        this.mWelcomeGuideSelectionHelper = WelcomeGuideSelectionHelper.getInstanceForState(getApplicationContext(), getLanguage(), savedInstanceState);
        this.mNewsSwitchInterval = getResources().getInteger(R.integer.welcome_screen_rss_banner_switch_interval);
        this.mPurchasePresenter = new PurchasePresenter((AbstractFragmentActivity) getActivity());
        this.mPurchasePresenter.loadInterstitial();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Computed on attach so requiresNavigationTransparency has values even before onCreateView
        // runs.
        this.mShadowHeight = getResources().getDimensionPixelSize(R.dimen.view_edge_drop_shadow);
        determineParallaxDimensions(context);
    }

    /**
     * Parallax height is the content area height times a float resource; for example 1600 px times
     * 0.5 gives 800 px and a threshold of 800 × 0.4 = 320 px. A multiplier of 0 yields height 0
     * and so the non-parallax layout.
     */
    private void determineParallaxDimensions(Context context) {
        this.mParallaxHeight = (int) (ViewHelper.getContentAreaHeight(context.getResources()) * ActivityHelper.getFloatResource(R.dimen.full_screen_parallax_content_area_multiplier, context));
        this.mCoverVisibilityForTransparencyThreshold = ((float) this.mParallaxHeight) * COVER_VISIBILITY_FOR_NAVIGATION_TRANSPARENCY;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saving the helper's state lets onCreate restore the same guide after recreation.
        this.mWelcomeGuideSelectionHelper.onSaveInstanceState(out);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        // onDestroyView sets both adapters to null, so a view rebuilt on the same fragment
        // instance needs new ones here.
        if (this.mAdapter == null) {
            this.mAdapter = new SscGridAdapter(getActivity());
            this.mAdapter.setOnItemPopupMenuListener(this);
        }
        if (this.mNewsAdapter == null) {
            this.mNewsAdapter = new NewsPagerAdapter();
        }
        // Recomputed because onDestroyView resets the parallax fields to zero.
        determineParallaxDimensions(getActivity());
        // Paired with the unregister in onDestroyView; event handlers touch views, so they must
        // only run while a view exists.
        EventBus.getDefault().register(this);
        this.mQuickFactsContainer = findViewById(R.id.WelcomeFragment_QuickFactsContainer);
        this.mQuickFactsFragment = initializeQuickFactsFragment();
        initializeEventBasedDiscountBannerFragment();
        this.mGiftUnlimitedPackageBanner = findViewById(R.id.gift_unlimited_package_banner);
        // The banner starts invisible, is moved down by its own measured height once laid out, and
        // only then made visible; updateGiftUnlimitedPackageBanner later animates translationY to
        // 0 to slide it in.
        if (this.mGiftUnlimitedPackageBanner != null) {
            this.mGiftUnlimitedPackageBanner.setVisibility(View.INVISIBLE);
            this.mGiftUnlimitedPackageBanner.findViewById(R.id.gift_unlimited_package_banner_selector).setOnClickListener(this);
            this.mGiftUnlimitedPackageBanner.post(new Runnable() {
                @Override
                public void run() {
                    if (!WelcomeFragment.this.isViewDestroyed()) {
                        WelcomeFragment.this.mGiftUnlimitedPackageBanner.setTranslationY((float) WelcomeFragment.this.mGiftUnlimitedPackageBanner.getMeasuredHeight());
                        WelcomeFragment.this.mGiftUnlimitedPackageBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        this.mMainLoadingIndicator = findViewById(R.id.WelcomeFragment_MainLoadingIndicator);
        this.mSecondaryLoadingIndicator = findViewById(R.id.WelcomeFragment_SecondaryLoadingIndicator);
        this.mGuideCover = (ImageView) findViewById(R.id.WelcomeFragment_GuideCover);
        this.mCoverScrim = findViewById(R.id.WelcomeFragment_CoverScrim);
        this.mRecyclerView = (RecyclerView) findViewById(R.id.WelcomeFragment_GridView);
        // The span lookup comes from the adapter so some items can be given more than one column
        // of the spanCount grid.
        this.mRecyclerView.setHasFixedSize(true);
        int spanCount = getResources().getInteger(R.integer.guide_start_grid_column_count);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setSpanSizeLookup(this.mAdapter.newSpanSizeLookup(spanCount));
        this.mRecyclerView.setLayoutManager(layoutManager);
        this.mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        this.mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider), false));
        this.mGridViewContainer = findViewById(R.id.WelcomeFragment_GridViewContainer);
        this.mCopyrightInfo = findViewById(R.id.copyright_info);
        this.mCopyrightInfo.setOnClickListener(this);
        updateImageCopyrightInfo(null);
        this.mCoverTapDetector = findViewById(R.id.WelcomeFragment_CoverTapDetector);
        // Null in parallax mode, where the header is an adapter item instead of a fixed view.
        this.mWelcomeHeader = initializeWelcomeHeader();
        this.mAdapter.setOnItemPrimaryActionListener(this);
        // Grid and quick facts start transparent and fade in later: the grid in showWelcomeGuide
        // and showWelcomeGuideTopDestinations, quick facts in updateQuickFacts.
        this.mRecyclerView.setAlpha(0.0f);
        this.mQuickFactsContainer.setAlpha(0.0f);
        this.mRecyclerView.setAdapter(this.mAdapter);
        // A restored guide is shown at once; offline, selection starts now; online with no guide,
        // selection waits for a GuidesLoadedEvent or StartWelcomeGuideSelectionEvent.
        if (this.mWelcomeGuideSelectionHelper.getCurrentGuide() != null) {
            showWelcomeGuide();
        } else if (!isInternetConnectionAvailable(null)) {
            this.mWelcomeGuideSelectionHelper.startSelectionProcess();
        }
        this.mNewsContainer = (ViewPager) findViewById(R.id.WelcomeFragment_NewsContainer);
        this.mNewsContainer.setAdapter(this.mNewsAdapter);
        // Must run after mGridViewContainer, mRecyclerView, mCoverScrim and mGuideCover are looked
        // up, since it configures them.
        prepareParallaxDependentViews();
        return this.mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The interstitial is requested on every start as well as in onCreate.
        this.mPurchasePresenter.loadInterstitial();
    }

    /**
     * In parallax mode returns null and leaves the header fields unset; otherwise finds the fixed
     * header, caches its title, text, button and shadow views, hides the text and makes the header
     * transparent for the later fade-in.
     */
    private View initializeWelcomeHeader() {
        if (this.mParallaxHeight != 0) {
            return null;
        }
        View welcomeHeader = findViewById(R.id.WelcomeHeader);
        this.mActionButton = (TextView) welcomeHeader.findViewById(R.id.WelcomeHeader_ActionButton);
        this.mWelcomeTitle = (TextView) welcomeHeader.findViewById(R.id.WelcomeHeader_Title);
        this.mWelcomeText = (TextView) welcomeHeader.findViewById(R.id.WelcomeHeader_Text);
        // Stays hidden until showWelcomeGuideTopDestinations knows whether there are destinations.
        this.mWelcomeText.setVisibility(View.GONE);
        this.mWelcomeShadowBottom = welcomeHeader.findViewById(R.id.WelcomeHeader_Shadow_Bottom);
        welcomeHeader.setAlpha(0.0f);
        return welcomeHeader;
    }

    /**
     * Reuses a child fragment the manager already holds under the class-name tag, so recreation
     * does not add a second one. executePendingTransactions makes a new one added immediately,
     * which fetchGuideInfo checks through isAdded. Scrim and info listener are set on both new and
     * found instances.
     */
    private QuickFactsFragment initializeQuickFactsFragment() {
        QuickFactsFragment quickFactsFragment = (QuickFactsFragment) getChildFragmentManager().findFragmentByTag(QuickFactsFragment.class.getSimpleName());
        if (quickFactsFragment == null) {
            quickFactsFragment = new QuickFactsFragment();
            FragmentTransaction tx = getChildFragmentManager().beginTransaction();
            tx.add(R.id.WelcomeFragment_QuickFactsContainer, quickFactsFragment, QuickFactsFragment.class.getSimpleName());
            tx.commit();
            getChildFragmentManager().executePendingTransactions();
        }
        quickFactsFragment.setScrimOrientation(QuickFactsFragment.ScrimOrientation.BOTTOM_TO_TOP);
        quickFactsFragment.setGuideInfoListener(new GuideInfoCollectionListener());
        return quickFactsFragment;
    }

    /**
     * Same find-or-add pattern as the quick-facts fragment; the listener is set in both branches
     * so a restored banner fragment reports to this instance.
     */
    private EventBasedDiscountBannerFragment initializeEventBasedDiscountBannerFragment() {
        EventBasedDiscountBannerFragment discountBannerFragment = (EventBasedDiscountBannerFragment) getChildFragmentManager().findFragmentByTag(EventBasedDiscountBannerFragment.class.getSimpleName());
        if (discountBannerFragment == null) {
            discountBannerFragment = new EventBasedDiscountBannerFragment();
            discountBannerFragment.setEventBasedDiscountBannerListener(this);
            FragmentTransaction tx = getChildFragmentManager().beginTransaction();
            tx.add(R.id.WelcomeFragment_EventBasedDiscountBannerContainer, discountBannerFragment, EventBasedDiscountBannerFragment.class.getSimpleName());
            tx.commit();
            getChildFragmentManager().executePendingTransactions();
        } else {
            discountBannerFragment.setEventBasedDiscountBannerListener(this);
        }
        return discountBannerFragment;
    }

    /**
     * Non-parallax: shows the grid only if highlights are enabled and, after layout, pads the grid
     * top by the activity header height so items start below it. Parallax: allocates the rects
     * onScroll and requiresNavigationTransparency fill, places the scrim and cover below the cover
     * area plus shadow, and sets the scrim transparent and stretched four times downward from its
     * top edge.
     */
    private void prepareParallaxDependentViews() {
        if (this.mParallaxHeight == 0) {
            this.mGridViewContainer.setVisibility(getResources().getBoolean(R.bool.enable_welcome_guide_highlights) ? View.VISIBLE : View.GONE);
            this.mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (!WelcomeFragment.this.isViewDestroyed()) {
                        WelcomeFragment.this.mRecyclerView.setPadding(WelcomeFragment.this.mRecyclerView.getPaddingLeft(), WelcomeFragment.this.getActivityHeaderViewsHeight(), WelcomeFragment.this.mRecyclerView.getPaddingRight(), WelcomeFragment.this.mRecyclerView.getPaddingBottom());
                    }
                }
            });
            return;
        }
        int shadowHeight = getResources().getDimensionPixelSize(R.dimen.view_edge_drop_shadow);
        this.mParallaxTopViewRect = new Rect();
        this.mContentViewRect = new Rect();
        this.mHeaderRect = new Rect();
        this.mQuickFactsRect = new Rect();
        this.mCopyrightRect = new Rect();
        ((ViewGroup.MarginLayoutParams) this.mCoverScrim.getLayoutParams()).setMargins(0, this.mParallaxHeight + shadowHeight, 0, 0);
        ViewHelper.positionImageForParallaxAfterLayout(this.mGuideCover, this.mParallaxHeight + shadowHeight);
        this.mCoverScrim.setBackgroundColor(ColorManager.GUIDE_COVER_SCRIM_COLOR);
        this.mCoverScrim.setAlpha(0.0f);
        this.mCoverScrim.setPivotY(0.0f);
        this.mCoverScrim.setScaleY(4.0f);
    }

    /**
     * Returns false without parallax. With parallax, returns true while the header rect is unknown
     * or empty, the threshold is zero, or the header's global top lies below the threshold; false
     * once it has scrolled to the threshold or above. With an 800 px parallax (threshold 320), a
     * header top of 500 gives true and 200 gives false.
     */
    @Override
    public boolean requiresNavigationTransparency(Context activity) {
        // May be called before the fragment is attached, so dimensions are taken from the given
        // context.
        if (!isAdded()) {
            determineParallaxDimensions(activity);
        }
        if (!(this.mWelcomeHeader == null || this.mParallaxTopViewRect == null)) {
            this.mWelcomeHeader.getGlobalVisibleRect(this.mParallaxTopViewRect);
        }
        if (this.mParallaxHeight == 0) {
            return false;
        }
        if (this.mParallaxTopViewRect == null || this.mCoverVisibilityForTransparencyThreshold == 0.0f || this.mParallaxTopViewRect.height() == 0 || this.mParallaxTopViewRect.top > this.mCoverVisibilityForTransparencyThreshold) {
            return true;
        }
        return false;
    }

    /**
     * Stops selection and event delivery first so no handler runs against views being released,
     * then drops view references; the news callback is removed before the pager reference is
     * cleared.
     */
    @Override
    public void onDestroyView() {
        this.mWelcomeGuideSelectionHelper.cancelSelectionProcess();
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        this.mAdapter = null;
        this.mNewsAdapter = null;
        this.mNewsContainer.removeCallbacks(this.mNewsSwitchRunnable);
        this.mNewsContainer = null;
        this.mMainLoadingIndicator = null;
        this.mRecyclerView = null;
        this.mGridViewContainer = null;
        if (this.mGuideCover != null) {
            // Clearing the Glide target cancels any pending cover load into the view being
            // released.
            Glide.with(getApplicationContext()).clear(this.mGuideCover);
            this.mGuideCover = null;
        }
        this.mCoverTapDetector = null;
        this.mCoverScrim = null;
        this.mWelcomeHeader = null;
        this.mQuickFactsContainer = null;
        this.mActionButton = null;
        this.mWelcomeTitle = null;
        this.mWelcomeText = null;
        this.mWelcomeShadowBottom = null;
        // Resetting these makes requiresNavigationTransparency and the layout checks treat the
        // fragment as having no parallax until its view is created again.
        this.mParallaxHeight = 0;
        this.mCoverVisibilityForTransparencyThreshold = 0.0f;
        this.mParallaxTopViewRect = null;
        this.mContentViewRect = null;
        this.mHeaderRect = null;
        this.mQuickFactsRect = null;
        this.mCopyrightRect = null;
        this.mGiftUnlimitedPackageBanner = null;
        super.onDestroyView();
    }

    /**
     * Refreshes purchase state each time the page resumes, reloads RSS news when the banner is
     * enabled, and reloads guide info when a guide is selected but the grid is still empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        updatePurchaseState();
        if (getResources().getBoolean(R.bool.welcome_screen_rss_banner_enabled)) {
            updateRssNews();
        }
        if (shouldReloadGuideInfo()) {
            fetchGuideInfo();
        }
    }

    /**
     * Passes visibility to the selection helper and quick-facts fragment only once added; becoming
     * visible also refreshes the gift banner, purchase state and, if the grid is empty, guide
     * info.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isAdded()) {
            if (this.mWelcomeGuideSelectionHelper != null) {
                this.mWelcomeGuideSelectionHelper.setUserVisibleHint(isVisibleToUser);
            }
            if (this.mQuickFactsFragment != null) {
                this.mQuickFactsFragment.setUserVisibleHint(isVisibleToUser);
            }
            if (isVisibleToUser) {
                updateGiftUnlimitedPackageBanner();
                updatePurchaseState();
                if (shouldReloadGuideInfo()) {
                    fetchGuideInfo();
                }
            }
        }
    }

    /**
     * Downloads and parses the RSS feed at the URL resource; results arrive through the callbacks
     * below, which check that the view still exists before touching it.
     */
    private void updateRssNews() {
        TwLog.i(getClass(), "RSS updateRssNews");
        Parser parser = new Parser();
        parser.onFinish(new Parser.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(final ArrayList<Article> articles) {
                TwLog.i(getClass(), "RSS OnLoaded: " + articles);
                if (WelcomeFragment.this.mNewsContainer != null && !WelcomeFragment.this.isViewDestroyed()) {
                    // Drop items that have neither a title nor a description
                    Iterator<Article> iterator = articles.iterator();
                    while (iterator.hasNext()) {
                        Article article = iterator.next();
                        if (TextUtils.isEmpty(article.getDescription()) && TextUtils.isEmpty(article.getTitle())) {
                            iterator.remove();
                        }
                    }
                    WelcomeFragment.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty list hides the pager; callbacks are removed first so a
                            // single rotation runnable stays queued, and rotation restarts only
                            // with two or more articles.
                            WelcomeFragment.this.mNewsContainer.setVisibility(articles.isEmpty() ? View.GONE : View.VISIBLE);
                            WelcomeFragment.this.mNewsAdapter.setData(articles);
                            WelcomeFragment.this.mNewsContainer.removeCallbacks(WelcomeFragment.this.mNewsSwitchRunnable);
                            if (articles.size() > 1) {
                                WelcomeFragment.this.mNewsContainer.postDelayed(WelcomeFragment.this.mNewsSwitchRunnable, (long) WelcomeFragment.this.mNewsSwitchInterval);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError() {
                TwLog.i(getClass(), "RSS OnLoadFailed");
                // Checked both before posting and inside the runnable, since the view can be
                // destroyed in between.
                if (WelcomeFragment.this.isAdded() && !WelcomeFragment.this.isViewDestroyed()) {
                    WelcomeFragment.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (WelcomeFragment.this.isAdded() && !WelcomeFragment.this.isViewDestroyed()) {
                                WelcomeFragment.this.mNewsContainer.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
        parser.execute(new String[]{getString(R.string.welcome_screen_rss_banner_url)});
    }

    /**
     * Gives the grid to the host as scrollable view only without parallax; in parallax mode the
     * fragment handles scrolling itself through onScroll.
     */
    @Override
    public View getMainScrollableView() {
        if (this.mParallaxHeight != 0) {
            return null;
        }
        return this.mRecyclerView;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.fragment_title_welcome);
    }

    /**
     * Does nothing when no guide is selected or the guide list has no data model for it. Otherwise
     * updates the access and download flags, then the button label: directly on the fixed header,
     * or by swapping the header item at index 1 while keeping the cover item at index 0.
     */
    private void updatePurchaseState() {
        Guide guide = this.mWelcomeGuideSelectionHelper.getCurrentGuide();
        GuideDataModel item = null;
        if (guide != null) {
            item = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guide.getGuideId());
        }
        if (item != null) {
            boolean z;
            boolean isSingleGuideAppWithCurrentGuide;
            long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
            boolean isAccessible = item.isAccessible(signedInUserId);
            // In a single-guide app the app's own guide counts as accessible even when the account
            // check says no.
            if (SingleGuideAppUtils.isSingleGuideApp(getActivity())) {
                if (SingleGuideAppUtils.getSingleGuideId(getActivity()) == item.getGuideId()) {
                    z = true;
                } else {
                    z = false;
                }
                isSingleGuideAppWithCurrentGuide = z;
            } else {
                isSingleGuideAppWithCurrentGuide = false;
            }
            if (isAccessible || isSingleGuideAppWithCurrentGuide) {
                z = true;
            } else {
                z = false;
            }
            this.mIsAccessible = z;
            this.mIsDownloaded = item.isDownloaded();
            if (!isViewDestroyed()) {
                String buttonText = getString(this.mIsAccessible ? R.string.action_open : R.string.service_download_dialog_yes);
                if (this.mParallaxHeight == 0) {
                    this.mActionButton.setText(buttonText);
                    return;
                }
                List<SscDisplayItem> items = this.mAdapter.getDataSource();
                if (!items.isEmpty()) {
                    items.remove(1);
                }
                // The size is read after the removal and before the insert: [cover, header, poi,
                // poi] becomes size 3, giving true; [cover, header] becomes size 1, giving false.
                items.add(1, new SscWelcomeHeaderItem(this.mWelcomeGuideSelectionHelper.getCurrentGuide().getTitle(), buttonText, items.size() > 2));
                this.mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cover and header taps share one path: start purchase or download if needed,
            // otherwise open the guide.
            case R.id.WelcomeFragment_CoverTapDetector:
            case R.id.primary_tap_detector:
                Guide guide = this.mWelcomeGuideSelectionHelper.getCurrentGuide();
                if (!startDownloadIfNeeded(guide)) {
                    openGuide(guide);
                    return;
                }
                return;
            case R.id.copyright_info:
                // mCoverAuthor is set by updateImageCopyrightInfo, which also shows this label
                // only when an author exists.
                getDialogManager().showInfo(getString(R.string.common_copyright), this.mCoverAuthor);
                return;
            case R.id.gift_unlimited_package_banner_selector:
                // A package deal not yet cached for this coupon id and language leads to an error
                // toast instead of opening the gift screen.
                PackageDeal packageDeal = GuideManager.getInstance().getCachedServerListedPackage(getResources().getInteger(R.integer.gift_unlimited_package_coupon_id), getLanguage());
                if (packageDeal == null) {
                    showGenericErrorToast();
                    return;
                } else {
                    startActivity(GiftUnlimitedPackageActivity.newIntent(packageDeal, getActivity(), PurchaseSource.SALES_PUSH));
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Returns true when the tap was handled here and the guide must not be opened: a single-guide
     * update in progress shows a waiting dialog, and a guide that is inaccessible or not
     * downloaded starts the purchase flow. Returns false only when the guide is accessible,
     * downloaded and no update is running.
     */
    private boolean startDownloadIfNeeded(Guide currentGuide) {
        if (SingleGuideAppUtils.isSingleGuideApp(getApplicationContext()) && SingleGuideAppUtils.isUpdateInProgress()) {
            SingleGuideAppUtils.showUpdateWaitingDialog(getDialogManager(), getApplicationContext());
            return true;
        } else if (!this.mIsAccessible || !this.mIsDownloaded) {
            // The purchase screen opens only when a connection is available, yet true is still
            // returned so the caller never opens an unusable guide.
            if (isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
                startActivity(PurchaseActivity.newPurchaseIntent(currentGuide, PurchaseSource.GUIDE_PURCHASE, getActivity()));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * With guide sync enabled, a value guide whose stored key differs from the key GuideManager
     * calculates is treated as corrupt and the user is offered a restore; otherwise
     * GuideStartActivity starts.
     */
    private void openGuide(final Guide guide) {
        GuideManager manager = GuideManager.getInstance();
        final GuideDataModel dataModel = manager.getCurrentGuideList().getGuideDataModel(guide.getGuideId());
        if (getResources().getBoolean(R.bool.enable_guide_sync) && dataModel != null && dataModel.isValue() && !manager.getCurrentGuideList().getGuideDataModel(guide.getGuideId()).getKey().equals(manager.calculateGuideKey(dataModel))) {
            // Orientation stays locked while the question is shown and is released by the dismiss
            // listener, whichever button closed it.
            ActivityHelper.lockOrientation(getActivity());
            getDialogManager().showQuestion(null, getString(R.string.common_corrupt_data), getString(R.string.restore_purchase_fragment_restore_now), getString(R.string.dialog_cancel)).setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int dialogAction) {
                    // -1 is the positive button
                    if (dialogAction == -1) {
                        WelcomeFragment.this.deleteGuideAndOpenPurchase(dataModel);
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ActivityHelper.unlockOrientation(WelcomeFragment.this.getActivity());
                }
            });
            return;
        }
        startActivity(GuideStartActivity.newIntent(guide, getActivity()));
    }

    /**
     * Needs a connection; otherwise shows an error toast. In the background it deletes the guide's
     * files, then its cloud-guide row for that guide id and linked user id, then syncs that user's
     * guides again and reports whether the guide is accessible afterward. Any failed step yields
     * false.
     */
    private void deleteGuideAndOpenPurchase(final GuideDataModel currentPackageGuideModel) {
        if (isInternetConnectionAvailable(null)) {
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();
            Asyncer.doAsync(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    DeleteGuideTask deleteGuideTask = new DeleteGuideTask(currentPackageGuideModel.getTransientGuide(), WelcomeFragment.this.getApplicationContext());
                    deleteGuideTask.performTaskWork();
                    if (!deleteGuideTask.isSuccess()) {
                        return Boolean.valueOf(false);
                    }
                    try {
                        DeleteBuilder<CloudGuide, Void> deleteCloudGuidesBuilder = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideDao().deleteBuilder();
                        deleteCloudGuidesBuilder.where().eq("guideId", currentPackageGuideModel.getGuideId()).and().eq("linkedUserId", currentPackageGuideModel.getLinkedUserId());
                        deleteCloudGuidesBuilder.delete();
                    } catch (Exception e) {
                        TwLog.e(AbstractGuideGridFragment.class, "Failed to remove guide row!", e);
                        return Boolean.valueOf(false);
                    }
                    GuideManager guideManager = GuideManager.getInstance();
                    guideManager.syncDown(currentPackageGuideModel.getLinkedUserId(), true, WelcomeFragment.this.getLanguage());
                    return Boolean.valueOf(guideManager.getCurrentGuideList().isAccessible(currentPackageGuideModel.getGuideId(), currentPackageGuideModel.getLinkedUserId()));
                }
            }, new Consumer<Boolean>() {
                @Override
                public void consume(Boolean finalHasCurrentPackageGuide) {
                    WelcomeFragment.this.dismissWaitingDialog();
                    ActivityHelper.unlockOrientation(WelcomeFragment.this.getActivity());
                    // False, whether from a failed delete or lost access after sync, leads to
                    // restore purchases; true leads to the purchase screen for the same guide.
                    if (!finalHasCurrentPackageGuide) {
                        WelcomeFragment.this.startActivity(RestorePurchasesActivity.newIntent(MainActivity.StartScreenPage.GUIDES, true, WelcomeFragment.this.getApplicationContext()));
                    } else {
                        WelcomeFragment.this.startActivity(PurchaseActivity.newPurchaseIntent(currentPackageGuideModel.getTransientGuide(), PurchaseSource.GUIDE_PURCHASE, WelcomeFragment.this.getActivity()));
                    }
                }
            });
            return;
        }
        showGenericErrorToast();
    }

    /**
     * Requires a current guide. Clears the grid, loads the cover with a 300 ms cross-fade, fills
     * the header for the active mode, then refreshes purchase state and requests guide info, whose
     * listener later replaces the grid with top destinations.
     */
    private void showWelcomeGuide() {
        updateImageCopyrightInfo(null);
        Guide guide = this.mWelcomeGuideSelectionHelper.getCurrentGuide();
        Glide.with(getApplicationContext()).load(PhotoManager.getGuideCoverImagePath(getApplicationContext(), guide.getGuideId())).transition(DrawableTransitionOptions.withCrossFade(300)).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(this.mGuideCover);
        this.mAdapter.getDataSource().clear();
        this.mAdapter.notifyDataSetChanged();
        this.mMainLoadingIndicator.setVisibility(View.GONE);
        if (this.mSecondaryLoadingIndicator != null && getResources().getBoolean(R.bool.enable_welcome_guide_highlights)) {
            this.mSecondaryLoadingIndicator.setAlpha(0.0f);
            this.mSecondaryLoadingIndicator.setVisibility(View.VISIBLE);
            this.mSecondaryLoadingIndicator.animate().alpha(1.0f).setDuration(200).start();
        }
        String guideName = guide.getName();
        String actionButtonLabel = getString(this.mIsAccessible ? R.string.action_open : R.string.service_download_dialog_yes);
        if (this.mParallaxHeight == 0) {
            this.mCoverTapDetector.setOnClickListener(this);
            this.mWelcomeTitle.setText(guideName);
            this.mActionButton.setText(actionButtonLabel);
            this.mWelcomeHeader.findViewById(R.id.primary_tap_detector).setOnClickListener(this);
            this.mWelcomeHeader.animate().alpha(1.0f).setDuration(500).start();
            this.mWelcomeShadowBottom.setVisibility(View.GONE);
            this.mCoverTapDetector.setVisibility(View.VISIBLE);
        } else {
            // The cover item is one divider shorter than the parallax area; with 800 px and a
            // divider of 8 px it is 792 px.
            this.mAdapter.getDataSource().add(new SscGuideCoverParallaxItem(this.mParallaxHeight - getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider), true));
            this.mAdapter.getDataSource().add(new SscWelcomeHeaderItem(guideName, actionButtonLabel, false));
            this.mAdapter.notifyDataSetChanged();
            invalidateHeaderView();
            this.mRecyclerView.setAlpha(0.0f);
            this.mRecyclerView.animate().alpha(1.0f).setDuration(500).start();
        }
        // Runs after the cover and header items are added, so updatePurchaseState replaces the
        // header at index 1 and not an empty slot.
        updatePurchaseState();
        fetchGuideInfo();
        // Tells the host which cover image to use as the start-screen background.
        EventBus.getDefault().post(new MainActivity.StartScreenBackgroundSelectedEvent(PhotoManager.getGuideCoverImagePath(getActivity(), guide.getGuideId()), true));
    }

    /**
     * Replaces the whole data source with one POI item per destination, each given its facts by
     * location id or an empty list. In parallax mode the cover and header items are put back at
     * indexes 0 and 1, since setDataSource dropped them.
     */
    private void showWelcomeGuideTopDestinations(List<ServerSideChapter> guideTopDestinations, SafeMap<Integer, List<Fact>> destinationFacts) {
        if (guideTopDestinations == null) {
            guideTopDestinations = Collections.emptyList();
        }
        boolean hasNoTopDestinations = guideTopDestinations.isEmpty();
        this.mTopLocationsChapters = guideTopDestinations;
        int topDestinationCount = this.mTopLocationsChapters.size();
        int poiIconColor = getPrimaryColor();
        List<SscDisplayItem> sscPoiItems = new ArrayList<>(topDestinationCount);
        for (int i = 0; i < topDestinationCount; i++) {
            ServerSideChapter topDestination = guideTopDestinations.get(i);
            sscPoiItems.add(new SscPoiItem(topDestination, poiIconColor, true, destinationFacts.get(Integer.valueOf(topDestination.getLocationId()), Collections.emptyList())));
        }
        this.mAdapter.setDataSource(sscPoiItems);
        this.mAdapter.notifyDataSetChanged();
        this.mRecyclerView.setAlpha(0.0f);
        this.mRecyclerView.animate().alpha(1.0f).setDuration(500).start();
        if (this.mSecondaryLoadingIndicator != null) {
            this.mSecondaryLoadingIndicator.setVisibility(View.GONE);
        }
        if (this.mParallaxHeight == 0) {
            // The welcome text appears only when at least one destination exists.
            this.mWelcomeText.setVisibility(hasNoTopDestinations ? View.GONE : View.VISIBLE);
            invalidateHeaderView();
            return;
        }
        this.mAdapter.getDataSource().add(0, new SscGuideCoverParallaxItem(this.mParallaxHeight - getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider), true));
        this.mAdapter.getDataSource().add(1, new SscWelcomeHeaderItem(this.mWelcomeGuideSelectionHelper.getCurrentGuide().getTitle(), getString(this.mIsAccessible ? R.string.action_open : R.string.service_download_dialog_yes), !hasNoTopDestinations));
        this.mAdapter.notifyDataSetChanged();
        this.mCoverScrim.setAlpha(1.0f);
        // Clearing first keeps a single scroll detector when this runs again for another response.
        this.mRecyclerView.clearOnScrollListeners();
        this.mRecyclerView.addOnScrollListener(new RecyclerViewScrollDetector(this));
    }

    private void invalidateHeaderView() {
        if (this.mRecyclerView != null) {
            if (this.mWelcomeHeader != null) {
                this.mWelcomeHeader.invalidate();
            }
            this.mRecyclerView.invalidate();
        }
    }

    /**
     * Needs a live view and an added quick-facts child; hands it the current guide and lets it
     * decide whether to load again.
     */
    private void fetchGuideInfo() {
        if (!isViewDestroyed() && isAdded() && this.mQuickFactsFragment != null && this.mQuickFactsFragment.isAdded()) {
            this.mQuickFactsFragment.setGuide(this.mWelcomeGuideSelectionHelper.getCurrentGuide());
            if (this.mQuickFactsFragment.shouldReloadGuideInfo()) {
                this.mQuickFactsFragment.loadGuideInfo();
            }
        }
    }

    /**
     * The helper decides whether the selection event applies; the guide is shown only when it
     * accepts it.
     */
    public synchronized void onEventMainThread(WelcomeGuideSelectedEvent welcomeGuideSelectedEvent) {
        if (this.mWelcomeGuideSelectionHelper.onWelcomeGuideSelected(welcomeGuideSelectedEvent)) {
            showWelcomeGuide();
        }
    }

    /**
     * Both events restart guide selection, the first once the guide list has loaded.
     */
    public void onEventMainThread(AllGuidesGridFragment.GuidesLoadedEvent guidesLoadedEvent) {
        this.mWelcomeGuideSelectionHelper.startSelectionProcess();
    }

    public void onEventMainThread(StartWelcomeGuideSelectionEvent trigger) {
        this.mWelcomeGuideSelectionHelper.startSelectionProcess();
    }

    public void onEventMainThread(PackageListUpdatedEvent event) {
        updateGiftUnlimitedPackageBanner();
    }

    /**
     * The banner should show only when its preference is on, the gift package and its deal exist,
     * and the unlimited package exists and is linked to the signed-in user. A translationY of 0
     * means shown and a positive value means hidden below.
     */
    private void updateGiftUnlimitedPackageBanner() {
        if (this.mGiftUnlimitedPackageBanner != null) {
            boolean shouldShowBanner;
            PackageList packages = GuideManager.getInstance().getCurrentPackageList();
            PackageDataModel giftPackageModel = packages.getPackageDataModel(getResources().getInteger(R.integer.gift_unlimited_package_coupon_id));
            PackageDataModel singleGuidePackageModel = packages.getPackageDataModel(getResources().getInteger(R.integer.unlimited_package_coupon_id));
            PackageDeal giftPackageDeal = null;
            if (giftPackageModel != null) {
                giftPackageDeal = giftPackageModel.getPackageDeal();
            }
            boolean isGiftPackageBannerEnabled = DataController.getInstance().getUserSharedPreferences().isGiftGarsavexUnlimitedBannerEnabled();
            if (!isGiftPackageBannerEnabled || giftPackageModel == null || giftPackageDeal == null || singleGuidePackageModel == null || singleGuidePackageModel.getLinkedUserId() != UserAccountManager.getInstance().getSignedInUserId()) {
                shouldShowBanner = false;
            } else {
                shouldShowBanner = true;
            }
            // Banner is already in the requested state
            if ((shouldShowBanner && this.mGiftUnlimitedPackageBanner.getTranslationY() == 0.0f) || (!shouldShowBanner && this.mGiftUnlimitedPackageBanner.getTranslationY() > 0.0f)) {
                return;
            }
            final boolean showBanner = shouldShowBanner;
            this.mGiftUnlimitedPackageBanner.post(new Runnable() {
                @Override
                public void run() {
                    if (!WelcomeFragment.this.isViewDestroyed()) {
                        // Slides to 0 to show or down by its own height to hide, over 300 ms.
                        WelcomeFragment.this.mGiftUnlimitedPackageBanner.animate().translationY((float) ((showBanner ? 0 : 1) * WelcomeFragment.this.mGiftUnlimitedPackageBanner.getHeight())).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    }
                }
            });
            // Fires 400 ms later, after the 300 ms slide, to adjust grid bottom padding through
            // the same callbacks the discount banner uses.
            this.mGiftUnlimitedPackageBanner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!WelcomeFragment.this.isViewDestroyed()) {
                        if (showBanner) {
                            TwLog.i(getClass(), "Showing gift package banner");
                            WelcomeFragment.this.onDiscountBannerShown(WelcomeFragment.this.mGiftUnlimitedPackageBanner);
                            return;
                        }
                        TwLog.i(getClass(), "Hiding gift package banner");
                        WelcomeFragment.this.onDiscountBannerHidden(WelcomeFragment.this.mGiftUnlimitedPackageBanner);
                    }
                }
            }, 400);
        }
    }

    /**
     * Refreshes access after a single-guide update; if the page is visible and a waiting dialog
     * was open and is now closed, the guide the user tried to open is opened.
     */
    public synchronized void onEventMainThread(SingleGuideAppGuideUpdatedEvent event) {
        updatePurchaseState();
        if (getUserVisibleHint() && SingleGuideAppUtils.dismissUpdateWaitingDialog(getActivity())) {
            openGuide(event.getGuide());
        }
    }

    /**
     * Only the visible page reacts, so a failure is reported once.
     */
    public void onEventMainThread(AcquireGuideFailedEvent acquireGuideFailedEvent) {
        if (isVisibleToUser()) {
            ActivityHelper.unlockOrientation(getActivity());
            dismissWaitingDialog();
            showGenericErrorToast();
        }
    }

    /**
     * Looks up the cached server guide for the acquired id and language and hands it to the
     * presenter to start the download.
     */
    public void onEventMainThread(AcquireGuideSuccessfulEvent event) {
        if (isVisibleToUser()) {
            TwLog.i("REALFREEMIUM", "Starting download from welcome fragment");
            getActivity();
            TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(event.getGuideId(), getLanguage());
            dismissWaitingDialog();
            this.mPurchasePresenter.startRealFreemiumDownload(transientGuide);
        }
    }

    /**
     * Registered only in parallax mode, so the parallax rects are allocated here. Returns early
     * while the header is above the content top or still at rest with an unchanged top. Otherwise
     * moves the cover at half the scroll distance and fades cover and scrim by alpha = (H +
     * max(dY, −H)) / H, capped at 1; with H = 800, dY = −200 gives 0.75, dY = −1000 gives 0 and dY
     * = 100 gives 1.
     */
    @Override
    public void onScroll(RecyclerView recyclerView, float dX, float dY) {
        this.mContentView.getGlobalVisibleRect(this.mContentViewRect);
        int previousHeaderTop = this.mParallaxTopViewRect.top;
        View parallaxTopView = findViewById(R.id.WelcomeHeader);
        if (parallaxTopView != null) {
            parallaxTopView.getGlobalVisibleRect(this.mParallaxTopViewRect);
            if (this.mParallaxTopViewRect.top < this.mContentViewRect.top || (previousHeaderTop == this.mContentViewRect.top + this.mParallaxHeight && previousHeaderTop == this.mParallaxTopViewRect.top)) {
                return;
            }
            float alphaFromMinusOneToPlusOne = (((float) this.mParallaxHeight) + Math.max(dY, (float) (-this.mParallaxHeight))) / ((float) this.mParallaxHeight);
            if (alphaFromMinusOneToPlusOne > 1.0f) {
                alphaFromMinusOneToPlusOne = 1.0f;
            }
            parallaxTopView.getGlobalVisibleRect(this.mHeaderRect);
            this.mQuickFactsContainer.getGlobalVisibleRect(this.mQuickFactsRect);
            this.mCopyrightInfo.getGlobalVisibleRect(this.mCopyrightRect);
            this.mGuideCover.setTranslationY(dY / 2.0f);
            // Keeps the quick-facts panel's bottom at the cover area's bottom plus shadow, moving
            // at the cover's half-speed parallax rate.
            this.mQuickFactsContainer.setTranslationY(((((float) this.mParallaxHeight) + ((float) this.mShadowHeight)) - ((float) this.mQuickFactsRect.height())) + (dY / 2.0f));
            this.mQuickFactsContainer.setVisibility(this.mHeaderRect.top <= this.mQuickFactsRect.top ? View.INVISIBLE : View.VISIBLE);
            if (this.mCoverAuthor != null) {
                this.mCopyrightInfo.setVisibility(this.mHeaderRect.top > this.mCopyrightRect.bottom ? View.VISIBLE : View.INVISIBLE);
            }
            this.mGuideCover.setAlpha(alphaFromMinusOneToPlusOne);
            this.mCoverScrim.setTranslationY(dY);
            this.mCoverScrim.setAlpha(alphaFromMinusOneToPlusOne);
            ((AbstractFragmentActivity) getActivity()).onMainScrollableViewScrolled(dX);
        }
    }

    /**
     * Runs after layout so the panel's height is known. With parallax, the panel sits at H −
     * height + shadow, so 800, 200 and 6 px give 606 px; without parallax it sits at the shadow
     * height. It then fades in.
     */
    private void updateQuickFacts() {
        this.mQuickFactsContainer.post(new Runnable() {
            @Override
            public void run() {
                if (!WelcomeFragment.this.isViewDestroyed()) {
                    WelcomeFragment.this.mQuickFactsContainer.setTranslationY(WelcomeFragment.this.mParallaxHeight != 0 ? (float) (WelcomeFragment.this.mParallaxHeight - WelcomeFragment.this.mQuickFactsContainer.getHeight() + WelcomeFragment.this.mShadowHeight) : WelcomeFragment.this.mShadowHeight);
                    WelcomeFragment.this.mQuickFactsContainer.animate().alpha(1.0f).setDuration(500).start();
                    WelcomeFragment.this.invalidateHeaderView();
                }
            }
        });
    }

    /**
     * True when a guide is selected and the grid is empty, meaning its top destinations have not
     * been filled yet.
     */
    private boolean shouldReloadGuideInfo() {
        return this.mWelcomeGuideSelectionHelper.getCurrentGuide() != null && this.mAdapter != null && this.mAdapter.isEmpty();
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
        // Regaining a connection retries the guide-info load that an offline start could not
        // finish.
        if (newStatus == NetworkManagerInterface.Status.CONNECTED && shouldReloadGuideInfo()) {
            fetchGuideInfo();
        }
    }

    @Override
    public boolean onItemPopupMenuClicked(int position, MenuItem item) {
        SscDisplayItem displayItem = this.mAdapter.getItem(position);
        switch (item.getItemId()) {
            case R.id.action_copyright:
                ServerSideChapter chapter = displayItem.getChapter();
                if (chapter != null && chapter.isPoi()) {
                    showCopyrightInfo(chapter.getLocationId());
                    return true;
                }
                TwLog.w(getClass(), "Clicked card at position " + position + " is not a POI, can't show image copyright info!");
                break;
        }
        return false;
    }

    private void showCopyrightInfo(final int locationId) {
        if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            getNetworkManager().executeAsync(new GetImageInfoRequest(locationId, getApplicationContext(), getLanguage()), new ConnectionListener<GetImageInfoResponse>() {
                @Override
                public void onStart(Request<GetImageInfoResponse> request) {
                }

                @Override
                public void onCancel(Request<GetImageInfoResponse> request) {
                }

                @Override
                public void onError(Request<GetImageInfoResponse> request, Exception e) {
                    if (WelcomeFragment.this.isAdded()) {
                        WelcomeFragment.this.showGenericErrorToastOnUiThread();
                    }
                }

                @Override
                public void onFinish(Request<GetImageInfoResponse> request, final GetImageInfoResponse imageInfoResponse) {
                    if (WelcomeFragment.this.isAdded()) {
                        if (imageInfoResponse.isApiStatusOK()) {
                            final String author = imageInfoResponse.getAuthor();
                            WelcomeFragment.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (TextUtils.isEmpty(author)) {
                                        WelcomeFragment.this.showGenericErrorToast();
                                        TwLog.w(getClass(), "Location with ID " + locationId + " has a null or empty author name, can't show image copyright info!");
                                        return;
                                    }
                                    WelcomeFragment.this.getDialogManager().showInfo(WelcomeFragment.this.getString(R.string.common_copyright), imageInfoResponse.getAuthor());
                                }
                            });
                            return;
                        }
                        WelcomeFragment.this.showGenericErrorToastOnUiThread();
                    }
                }
            });
        }
    }

    /**
     * Header and cover items act like a cover tap. A destination card opens place detail with a
     * chapter built from the guide, every top destination as a page and the tapped one as start
     * index, after the same purchase or download check.
     */
    @Override
    public void onItemPrimaryAction(int adapterPosition) {
        Guide guide = this.mWelcomeGuideSelectionHelper.getCurrentGuide();
        SscDisplayItem item = this.mAdapter.getItem(adapterPosition);
        if ((item instanceof SscWelcomeHeaderItem) || (item instanceof SscGuideCoverParallaxItem)) {
            if (!startDownloadIfNeeded(guide)) {
                openGuide(guide);
            }
        } else if (!startDownloadIfNeeded(guide)) {
            ServerSideChapter guideChapter = new ServerSideChapter();
            guideChapter.setGuideId(guide.getGuideId());
            guideChapter.setLocationId(guide.getLocationId());
            guideChapter.setTripId(guide.getTripId());
            guideChapter.setLanguage(guide.getLanguage());
            guideChapter.setTitle(guide.getTitle());
            List<PlaceDetailItem<?>> guideContent = new ArrayList(this.mTopLocationsChapters.size());
            for (ServerSideChapter placeDetail : this.mTopLocationsChapters) {
                guideContent.add(PlaceDetailItem.newItem(placeDetail));
            }
            // The tapped chapter is looked up with indexOf; if it is not in mTopLocationsChapters
            // the user gets an error toast.
            int chapterOverviewIndex = this.mTopLocationsChapters.indexOf(item.getChapter());
            if (chapterOverviewIndex == -1) {
                showGenericErrorToast();
                return;
            }
            startActivity(PlaceDetailActivity.newPlaceDetailIntent(getActivity(), guide, guideChapter, null, guideContent, chapterOverviewIndex, 0, false));
        }
    }

    /**
     * A null or empty author clears mCoverAuthor and hides the label, which onClick and onScroll
     * then respect.
     */
    private void updateImageCopyrightInfo(String coverAuthor) {
        if (TextUtils.isEmpty(coverAuthor)) {
            this.mCoverAuthor = null;
            this.mCopyrightInfo.setVisibility(View.GONE);
            return;
        }
        this.mCoverAuthor = coverAuthor;
        this.mCopyrightInfo.setVisibility(View.VISIBLE);
    }

    /**
     * After 500 ms, pads the grid bottom by the banner's measured height so the last row can
     * scroll out from under it; the view is checked again because it may be destroyed meanwhile.
     */
    @Override
    public void onDiscountBannerShown(final View bannerView) {
        if (!isViewDestroyed()) {
            this.mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!WelcomeFragment.this.isViewDestroyed() && WelcomeFragment.this.mRecyclerView != null && bannerView != null) {
                        WelcomeFragment.this.mRecyclerView.setPadding(WelcomeFragment.this.mRecyclerView.getPaddingLeft(), WelcomeFragment.this.mRecyclerView.getPaddingTop(), WelcomeFragment.this.mRecyclerView.getPaddingRight(), bannerView.getMeasuredHeight());
                    }
                }
            }, 500);
        }
    }

    /**
     * Resets the grid bottom padding to zero after the same 500 ms delay.
     */
    @Override
    public void onDiscountBannerHidden(View bannerView) {
        if (!isViewDestroyed()) {
            this.mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!WelcomeFragment.this.isViewDestroyed() && WelcomeFragment.this.mRecyclerView != null) {
                        WelcomeFragment.this.mRecyclerView.setPadding(WelcomeFragment.this.mRecyclerView.getPaddingLeft(), WelcomeFragment.this.mRecyclerView.getPaddingTop(), WelcomeFragment.this.mRecyclerView.getPaddingRight(), 0);
                    }
                }
            }, 500);
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_welcome;
    }
}
