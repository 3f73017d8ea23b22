package com.garsavex.activities.purchase;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.fragments.PurchaseFragment;
import com.garsavex.activities.fragments.SingleGuideAppContainerUpSellFragment;
import com.garsavex.activities.guide.SearchGuidesActivity;
import com.garsavex.activities.phrasebook.PhrasebookIntroActivity;
import com.garsavex.ads.AbstractAd;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdListener;
import com.garsavex.ads.AdRequest;
import com.garsavex.ads.AdType;
import com.garsavex.ads.OnAdChangedStatusListener;
import com.garsavex.ads.Placement;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.extensions.android.activity.Activities;
import com.garsavex.guide.AcquireGuideFailedEvent;
import com.garsavex.guide.AcquireGuideSuccessfulEvent;
import com.garsavex.guide.AcquirePackageFailedEvent;
import com.garsavex.guide.AcquirePackageSuccessfulEvent;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.guide.RestorePurchasesFailedEvent;
import com.garsavex.guide.RestorePurchasesSuccessfulEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.OnGuideDeletedTask;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PackageType;
import com.garsavex.models.ProductDescription;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.channels.SendChannel;

public class UniversalPurchaseFragment extends PurchaseFragment implements OnAdChangedStatusListener, AdListener {

	/**
	 * Rebuilt at the end of every repaint with the cards whose visibility is VISIBLE, so the
	 * divider of a lone remaining card can be hidden; the capacity of 4 is only a size hint.
	 */
	private List<View> mVisibleProductCards = new ArrayList<>(4);

	/**
	 * Renders the single-guide card when the main item is a package; taken from the cached server
	 * packages of type SINGLE_GUIDE_FAKE, or built locally by getFakeSingleGuide.
	 */
	private PackageDeal mFakeSingleGuide;
	/**
	 * Set by setTransientGuide whenever a Guide becomes the current or discounted purchasable
	 * item; the task, acquisition and restore handlers read it through getTransientGuide.
	 */
	private TransientGuide mTransientGuide;
	/**
	 * Non-null only when the item passed in is a PackageDeal carrying the phrasebook coupon id;
	 * its presence turns on the phrasebook card and narrows getAllPurchasableItems to that
	 * package.
	 */
	private PackageDeal mOriginalPhrasebookPackage;
	/**
	 * The main item when it is a Guide, otherwise null; coupon ids and codes for guide purchases
	 * are looked up by its in-app product id, so the guide handlers expect it to be set.
	 */
	private Guide mOriginalGuide;
	/**
	 * This and the two fields below hold the package before any discount override; the matching
	 * getters fill them lazily and return the discounted clone when one is registered for the
	 * original in-app id.
	 */
	private PackageDeal mOriginalUnlimitedPackage;
	private PackageDeal mOriginalDecoyPackage;
	private PackageDeal mOriginalGiftUnlimitedPackage;
	private ViewGroup mContentContainer;
	/**
	 * Fixed list of all five cards built in onCreateView; back handling, expand toggling and the
	 * visible-card scan iterate it in this order.
	 */
	private List<View> mProductCards;

	// General
	private View mSingleGuideCard;
	private View mDecoyPackageCard;
	private View mUnlimitedPackageCard;
	private View mPhrasebookPackageCard;
	private View mGiftUnlimitedPackageCard;
	private View mPreviewInfoContainer;
	private Button mFreePreview;
	private Button mPurchaseButton;
	private Button mDeleteGuide;

	// Card views.
	private View mSingleGuideCardAction;
	private TextView mSingleGuideCardPrice;
	private TextView mSingleGuideCardPricePerGuide;

	private View mDecoyPackageCardAction;
	private TextView mDecoyPackageCardTitle;
	private TextView mDecoyPackageCardPrice;
	private TextView mDecoyPackageCardPricePerGuide;

	private View mUnlimitedPackageCardAction;
	private TextView mUnlimitedPackageCardTitle;
	private TextView mUnlimitedPackageCardSubtitle;
	private TextView mUnlimitedPackageCardPrice;
	private TextView mUnlimitedPackageCardPricePerGuide;

	private View mGiftUnlimitedPackageCardAction;
	private TextView mGiftUnlimitedPackageCardPrice;
	private TextView mGiftUnlimitedPackageCardPricePerGuide;

	private View mPhrasebookPackageCardAction;
	private TextView mPhrasebookPackageCardTitle;
	private TextView mPhrasebookPackageCardPrice;
	private TextView mPhrasebookPackageCardPricePerGuide;

	private View mCopyrightInfo;

	/**
	 * Created in onCreateView and closed in onDestroyView; updateViews checks isClosedForSend so
	 * repaint requests after teardown are dropped.
	 */
	private SendChannel<Integer> repaintChannel;

	/**
	 * Set by each ItemPurchasedEvent and true only for PackageDeal purchases; onResume repaints
	 * while it is true, and it is never reset there.
	 */
	private boolean mShouldRefresh;

	/**
	 * Store information keyed by in-app product id, filled in onInAppInformationRetrieved; a
	 * missing entry means the price is not known yet, and the repaint then queues that id for a
	 * fetch.
	 */
	private Map<String, InAppPurchaseInformation> mInAppPurchaseInfo;

	/**
	 * Set in onAdLoaded for interstitial ads and cleared in onAdClosed; while it is shown, the
	 * navigation after a finished download is left to onAdClosed.
	 */
	private Ad mInterstitial;

	/**
	 * True when the guide is both accessible to the signed-in user and already downloaded;
	 * switches the title, the single-card text and the analytics events to the upgrade variants.
	 */
	private boolean mIsUpgrade;
	/**
	 * Only supplies an increasing value for each repaint request; the repaint consumer never reads
	 * the number.
	 */
	private AtomicInteger refreshCounter = new AtomicInteger();
	/**
	 * Divisor for the per-guide price of the unlimited and gift unlimited packages, derived from
	 * the number of cached server-listed guides for the current language.
	 */
	private int mDiscountCalculationGuideCount;
    /**
     * Divisor for the per-language price of the phrasebook package, read from resources.
     */
    private int mPhrasebookDiscountCalculationLanguageCount;
	/**
	 * In the miniapp, package prices may come from the PackageDeal itself when store data is
	 * missing, and package purchases lead to an upsell instead of store billing.
	 */
	private boolean mIsMiniapp;

	/**
	 * Set once the user expands the single-guide card; a free-preview click on a mini guide then
	 * starts the preview directly instead of showing the info prompt.
	 */
	private boolean mFreeInfoExpanded;
	/**
	 * Deeplink coupon codes for the guide, looked up only for guide purchases; each is cleared in
	 * retrieveGuideForFree after it has been used so it is not applied again.
	 */
	private String mDeeplinkCouponCode;
	private String mDeeplinkUniversalCouponCode;
	/**
	 * Deletion is offered only for guides and only when the resource flag is on; the repaint
	 * further limits it to upgrade mode.
	 */
	private boolean mEnableDeletion;

	/**
	 * True from onCreate until onStop or the first handled pending restore, so the restore prompt
	 * appears at most once while the screen stays in the foreground.
	 */
	private boolean mIsFirstPendingRestoreCheck;
	private String mCoverAuthor;

	/**
	 * Written through a synchronized setter and read in onAdClosed, which may run after the
	 * download finished while the interstitial was on screen.
	 */
	private volatile boolean mIsDownloadFinished;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.universal_purchase_fragment;
	}

	/**
	 * Resolves everything the card layout depends on before any view exists: the original items,
	 * discount divisors, deeplink coupons, upgrade mode, the interstitial request and whether
	 * deletion is enabled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mInAppPurchaseInfo = new HashMap<>();
        mIsMiniapp = getResources().getBoolean(R.bool.is_garsavex_miniapp);
		// The count comes from the cached server-listed guides for the current language, so it
		// reflects whatever list is cached at creation time.
		mDiscountCalculationGuideCount = ViewHelper.getCommunicatedLocationNumber(GuideManager.getInstance().getCachedServerListedGuides(getLanguage()).size());
        mPhrasebookDiscountCalculationLanguageCount = getResources().getInteger(R.integer.phrasebook_discount_calculation_language_count);

        // Phones are forced into portrait and locked there for the whole purchase screen.
        if (DeviceInfo.getFormFactor() == FormFactor.PHONE) {
			Activity activity = getActivity();
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			ActivityHelper.lockOrientation(activity);
		}

		// Reset before any download so a late onAdClosed does not navigate away for a download
		// that has not happened.
		setDownloadFinished(false);

		mIsFirstPendingRestoreCheck = true;
		final PurchasableItem purchasableItem = getMainPurchasableItem();
		// Only a PackageDeal whose coupon id equals the phrasebook coupon id counts; any other
		// package leaves this null.
		mOriginalPhrasebookPackage = purchasableItem instanceof PackageDeal
				&& ((PackageDeal)purchasableItem).getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id)
				? (PackageDeal)purchasableItem : null;
		mOriginalGuide = purchasableItem instanceof Guide ? (Guide) purchasableItem : null;
		// The originals are still null here, so each getter reads the current package list and
		// caches the package it finds in the matching field.
		mOriginalUnlimitedPackage = getUnlimitedPackage();
		mOriginalDecoyPackage = getDecoyPackage();
		mOriginalGiftUnlimitedPackage = getGiftUnlimitedPackage();
		mFakeSingleGuide = getFakeSingleGuide();

		// Deeplink coupons apply only to guide purchases; package pages keep both codes null.
		mDeeplinkCouponCode = mOriginalGuide != null ? getDeeplinkCoupon(mOriginalGuide.getGuideId()) : null;
		mDeeplinkUniversalCouponCode = mOriginalGuide != null ? getDeeplinkUniversalCoupon() : null;

		final GuideList currentGuideList = GuideManager.getInstance().getCurrentGuideList();

		// Both checks must hold: a guide that is accessible but not downloaded for this language
		// is treated as a new purchase, not an upgrade.
		mIsUpgrade = mOriginalGuide != null && currentGuideList.isAccessible(mOriginalGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())
				&& currentGuideList.isDownloaded(mOriginalGuide.getGuideId(), getLanguage());

		if (mIsUpgrade) {
			// Premium guides get the upgrade-from-preview title, other guides the
			// upgrade-from-basic title.
			setTitle(mOriginalGuide.getProductType() == GuideProductType.PREMIUM
					? R.string.data_mgmt_download_btn_upgrade_from_preview
					: R.string.data_mgmt_download_btn_upgrade_from_basic_free);
		} else if (mOriginalGuide != null) {
			// The interstitial is requested only for a new guide download, never for upgrades or
			// packages; the loaded ad arrives in onAdLoaded because this fragment is the listener.
			new AdRequest(AdType.INTERSTITIAL, Placement.GUIDE_DOWNLOAD, mOriginalGuide, this, getActivity()).execute();
		}

		//noinspection ConstantConditions
		mEnableDeletion = mOriginalGuide != null && getResources().getBoolean(R.bool.enable_guide_deletion);
	}

	/**
	 * Items whose store prices and coupons the base class handles. A phrasebook purchase returns
	 * only the phrasebook package; otherwise the current guide, unlimited, decoy and gift
	 * unlimited packages are added in that order, skipping nulls, and each getter may return a
	 * discounted clone.
	 */
	@Override
	protected List<PurchasableItem> getAllPurchasableItems() {
		// For a phrasebook purchase only the phrasebook package is considered.
		if(mOriginalPhrasebookPackage != null && getOriginalPurchasableItem().equals(mOriginalPhrasebookPackage)) {
			return new ArrayList<PurchasableItem>(Collections.singletonList(getPhrasebookPackage()));
		}

		// Order matters only to the base class; the list holds at most four entries.
		final ArrayList<PurchasableItem> purchasableItems = new ArrayList<>();

		if (null != getGuide()) {
			purchasableItems.add(getGuide());
		}
		if (null != getUnlimitedPackage()) {
			purchasableItems.add(getUnlimitedPackage());
		}
		if (null != getDecoyPackage()) {
			purchasableItems.add(getDecoyPackage());
		}
		if (null != getGiftUnlimitedPackage()) {
			purchasableItems.add(getGiftUnlimitedPackage());
		}

		return purchasableItems;
	}

	@Override
	public boolean onBackPressed() {
		for (View card : mProductCards) {
			// The phrasebook package card is always expanded, so it is skipped here.
			if(card != mPhrasebookPackageCard) {
				View info = card.findViewById(R.id.info);
				if (info.getVisibility() == View.VISIBLE) {
					onProductCardExpandClicked(card);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the screen: toolbar and title, the three main cards in an order chosen from the
	 * incoming item, the gift and phrasebook cards appended hidden, click ids, initial
	 * descriptions, impression logging and coupon checks; the first repaint is queued before
	 * descriptions and coupons arrive.
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, viewGroup, savedInstanceState);

		// Must exist before the updateViews call below, which reads the channel's closed state.
		repaintChannel = newRepaintChannel();

		mContentContainer = (ViewGroup)findViewById(R.id.content_container);

		setStatusBarColor(ColorManager.getWithAlpha(Color.BLACK, 0.5f));

		// Inflated without attaching; shown later as the body of the free-preview prompt and
		// filled with the free description.
		mPreviewInfoContainer = layoutInflater.inflate(R.layout.preview_dialog, viewGroup, false);

		mCopyrightInfo = findViewById(R.id.copyright_info);
		mCopyrightInfo.setOnClickListener(this);
		// Hidden until a cover author is known from the package or the guide info response.
		mCopyrightInfo.setVisibility(View.GONE);

		((ViewGroup) findViewById(R.id.content_container)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

		((ViewGroup) findViewById(R.id.intro_container)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_APPEARING);

		AbstractFragmentActivity abstractFragmentActivity = (AbstractFragmentActivity) getActivity();

		final PurchasableItem purchasableItem = getMainPurchasableItem();

		final TextView textView = ((TextView) findViewById(R.id.product_title));
		textView.setText(purchasableItem.getTitle());
		textView.setVisibility(View.VISIBLE);
		setTitle(purchasableItem.getTitle());

		// The title is cleared in the toolbar because the product title is shown in the content
		// header instead.
		abstractFragmentActivity.setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));
		abstractFragmentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		abstractFragmentActivity.getSupportActionBar().setTitle("");

		Guide guide = purchasableItem instanceof Guide ? (Guide) purchasableItem : null;
		PackageDeal packageDeal = purchasableItem instanceof PackageDeal ? (PackageDeal) purchasableItem : null;


		// These three flags tell which package, if any, the screen was opened for; at most one can
		// be true since they compare the same coupon id against different resources.
		final boolean isUnlimitedCouponLink =
				packageDeal != null && getResources().getInteger(R.integer.unlimited_package_coupon_id) == packageDeal.getCouponId();

		final boolean isDecoyUnlimitedCouponLink =
				packageDeal != null && getResources().getInteger(R.integer.decoy_package_coupon_id) == packageDeal.getCouponId();

		final boolean isPhrasebookCouponLink =
				packageDeal != null && getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id) == packageDeal.getCouponId();

		// The single-guide and decoy cards share one layout; the unlimited card uses a different
		// one.
		mSingleGuideCard = layoutInflater.inflate(R.layout.universal_purchase_item, mContentContainer, false);
		mDecoyPackageCard = layoutInflater.inflate(R.layout.universal_purchase_item, mContentContainer, false);
		mUnlimitedPackageCard = inflateUnlimitedCard();

		View firstView = null;
		View secondView = null;
		View thirdView = null;

		// A phrasebook link keeps the default order, and the repaint later hides the decoy,
		// unlimited and single-guide cards.
		if(isPhrasebookCouponLink) {
			firstView = mSingleGuideCard;
			secondView = mDecoyPackageCard;
			thirdView = mUnlimitedPackageCard;
		} else {
			// Examples: a guide gives single, decoy, unlimited; an unlimited-package link gives
			// unlimited, decoy, single; a decoy-package link gives decoy, unlimited, single.
			firstView = guide != null ? mSingleGuideCard : (isUnlimitedCouponLink ? mUnlimitedPackageCard : mDecoyPackageCard);
			secondView = isDecoyUnlimitedCouponLink ? mUnlimitedPackageCard : mDecoyPackageCard;
			thirdView = guide == null ? mSingleGuideCard : mUnlimitedPackageCard;
		}

		mContentContainer.addView(firstView);
		mContentContainer.addView(secondView);
		mContentContainer.addView(thirdView);

		// Every card shares R.id.action, so each action view gets its own id here; onClick
		// switches on these ids to tell the cards apart.
		mSingleGuideCardAction = mSingleGuideCard.findViewById(R.id.action);
		mSingleGuideCardAction.setId(R.id.single_guide_card);
		mSingleGuideCardAction.setOnClickListener(this);

		TextView singleGuideCardTitle = (TextView) mSingleGuideCard.findViewById(R.id.title);
		mSingleGuideCardPrice = (TextView) mSingleGuideCardAction.findViewById(R.id.price);
		mSingleGuideCardPricePerGuide = (TextView) mSingleGuideCardAction.findViewById(R.id.price_per_guide);

		if (guide != null) {
			// Upgrade mode shows the upgrade action for the guide type; otherwise the title names
			// the guide type, premium or mini.
			singleGuideCardTitle.setText(mIsUpgrade ? getString(guide.getProductType() == GuideProductType.PREMIUM ? R.string.purchase_preview_info_action_purchase : R.string.purchase_action_title_unlock_features) : getString(R.string.billing_choice_title, getString(guide.getProductType() == GuideProductType.PREMIUM ? R.string.guide_type_premium : R.string.guide_type_mini)));
		} else {
			// On a package page the single card advertises a generic single guide taken from the
			// fake package.
			singleGuideCardTitle.setText(mFakeSingleGuide.getTitle());
		}
		// The best-offer highlight is shown only on the unlimited card.
		mSingleGuideCardAction.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);

		mDecoyPackageCardAction = mDecoyPackageCard.findViewById(R.id.action);
		mDecoyPackageCardAction.setId(R.id.decoy_package_card);
		mDecoyPackageCardAction.setOnClickListener(this);

		mDecoyPackageCardTitle = (TextView) mDecoyPackageCard.findViewById(R.id.title);
		mDecoyPackageCardPrice = (TextView) mDecoyPackageCardAction.findViewById(R.id.price);
		mDecoyPackageCardPricePerGuide = (TextView) mDecoyPackageCardAction.findViewById(R.id.price_per_guide);
		mDecoyPackageCardAction.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);

		mUnlimitedPackageCardAction = mUnlimitedPackageCard.findViewById(R.id.action);
		mUnlimitedPackageCardAction.setId(R.id.unlimited_package_card);
		mUnlimitedPackageCardAction.setOnClickListener(this);

		mUnlimitedPackageCardTitle = (TextView) mUnlimitedPackageCard.findViewById(R.id.title);
		mUnlimitedPackageCardSubtitle = (TextView) mUnlimitedPackageCard.findViewById(R.id.subtitle);
		mUnlimitedPackageCardPrice = (TextView) mUnlimitedPackageCardAction.findViewById(R.id.price);
		mUnlimitedPackageCardPricePerGuide = (TextView) mUnlimitedPackageCardAction.findViewById(R.id.price_per_guide);
		mUnlimitedPackageCard.findViewById(R.id.best_offer_highlight_container).setVisibility(View.VISIBLE);

		// The gift card stays hidden until the repaint finds the user owns the unlimited package
		// on a guide page.
		mGiftUnlimitedPackageCard = layoutInflater.inflate(R.layout.gift_unlimited_item, mContentContainer, false);
		mGiftUnlimitedPackageCardAction = mGiftUnlimitedPackageCard.findViewById(R.id.action);
		mGiftUnlimitedPackageCardPrice = (TextView) mGiftUnlimitedPackageCardAction.findViewById(R.id.price);
		mGiftUnlimitedPackageCardPricePerGuide = (TextView) mGiftUnlimitedPackageCardAction.findViewById(R.id.price_per_guide);
		mGiftUnlimitedPackageCard.setVisibility(View.GONE);
		mGiftUnlimitedPackageCardAction.setId(R.id.gift_unlimited_package_card);
		mGiftUnlimitedPackageCardAction.setOnClickListener(this);

		mFreePreview = (Button) findViewById(R.id.free_preview);
		mFreePreview.setOnClickListener(this);

		mDeleteGuide = (Button) findViewById(R.id.delete_guide);
		mDeleteGuide.setOnClickListener(this);

		// Hidden until the repaint sees a phrasebook package for a phrasebook link.
		mPhrasebookPackageCard = layoutInflater.inflate(R.layout.universal_purchase_item, mContentContainer, false);
		mPhrasebookPackageCardAction = mPhrasebookPackageCard.findViewById(R.id.action);
		mPhrasebookPackageCardPrice = (TextView) mPhrasebookPackageCardAction.findViewById(R.id.price);
		mPhrasebookPackageCardPricePerGuide = (TextView) mPhrasebookPackageCardAction.findViewById(R.id.price_per_guide);
		mPhrasebookPackageCard.setVisibility(View.GONE);
		mPhrasebookPackageCardTitle = (TextView)mPhrasebookPackageCard.findViewById(R.id.title);
		mPhrasebookPackageCardAction.setId(R.id.phrasebook_package_card);
		mPhrasebookPackageCardAction.setOnClickListener(this);


		// Fixed iteration order for all card loops; the list is fixed-size and is never modified.
		mProductCards = Arrays.asList(mSingleGuideCard,
				mDecoyPackageCard,
				mUnlimitedPackageCard,
				mGiftUnlimitedPackageCard,
				mPhrasebookPackageCard);

		// The two appended cards never show a bottom divider.
		mGiftUnlimitedPackageCard.findViewById(R.id.list_item_divider).setVisibility(View.GONE);
		mPhrasebookPackageCard.findViewById(R.id.list_item_divider).setVisibility(View.GONE);

		// Appended after the three ordered cards, so they always sit at the bottom.
		mContentContainer.addView(mGiftUnlimitedPackageCard);
		mContentContainer.addView(mPhrasebookPackageCard);

		// Queues the first repaint; actual drawing happens in the channel consumer.
		updateViews();

		// Looked up only for guides; null for package pages and guides missing from the current
		// list.
		final GuideDataModel guideDataModel =
				guide != null ? GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guide.getGuideId()) : null;

		// Impressions are only logged on a fresh start, not on a restored state.
		if(savedInstanceState == null) {
			// Impressions are logged only on a fresh start. A guide counts unless it is a value
			// purchase linked to the signed-in user; a package counts only if not already
			// purchased by that user.
			if(guideDataModel != null && (!guideDataModel.isValue() || guideDataModel.getLinkedUserId() != UserAccountManager.getInstance().getSignedInUserId())) {
				AnalyticsManager.getInstance().logGuideImpression(getTransientGuide(), getScreenView());
			} else if(packageDeal != null) {
				final boolean isPackageDealPurchased = GuideManager.getInstance().getCurrentPackageList().isPurchased(packageDeal.getCouponId(), UserAccountManager.getInstance().getSignedInUserId());
				if(!isPackageDealPurchased) {
					AnalyticsManager.getInstance().logPackageDealImpression(getPackageDeal(), getScreenView());
				}
			}
		}

		// When the user already owns the unlimited package only the gift package is checked for
		// coupons; otherwise unlimited and decoy are each checked unless a coupon is already
		// applied to them.
		if(isGiftUnlimitedPackageEnabled()) {
			sendHasValidCouponRequest(mOriginalGiftUnlimitedPackage, null, false);
		} else {
			// Check for valid coupons on the unlimited package ..
			if(mOriginalUnlimitedPackage != null && !checkForPreAppliedCoupons(mOriginalUnlimitedPackage)) {
				sendHasValidCouponRequest(mOriginalUnlimitedPackage, null, false);
			}

			// .. also for decoy package.
			if(mOriginalDecoyPackage != null && !checkForPreAppliedCoupons(mOriginalDecoyPackage)) {
				sendHasValidCouponRequest(mOriginalDecoyPackage, null, false);
			}
		}

		// Guide info is fetched asynchronously and later replaces the descriptions and possibly
		// the cover author.
		if (guide != null) {
			loadGuideInfo();
			// For a new mini guide the ids swap: the single card becomes the free-preview action
			// and the decoy card becomes the guide purchase, matching the mini-mode texts the
			// repaint writes.
			if (guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) {
				mSingleGuideCardAction.setId(R.id.free_preview);
				mDecoyPackageCardAction.setId(R.id.single_guide_card);
			}
		} else if (packageDeal != null && !TextUtils.isEmpty(packageDeal.getCoverMediaAuthor())) {
			// For packages the cover author is known at once; guides get theirs from
			// loadGuideInfo.
			mCoverAuthor = packageDeal.getCoverMediaAuthor();
		}

		mCopyrightInfo.setVisibility(TextUtils.isEmpty(mCoverAuthor) ? View.GONE : View.VISIBLE);

		// Each call logs and returns when the package or its description is missing, so absent
		// packages are harmless here.
		updatePackageProductDescription(getUnlimitedPackage());
		updatePackageProductDescription(getDecoyPackage());
		updatePackageProductDescription(getGiftUnlimitedPackage());
		updatePackageProductDescription(getPhrasebookPackage());

		// Package pages have no guide info request, so the single card's item list comes from the
		// fake package.
		if (guide == null) {
			updateGuideProductDescriptions(mFakeSingleGuide.getDescription(), null);
		}

		for (final View productCard : mProductCards) {
			// The phrasebook card is opened through a posted runnable so it runs after the views
			// are attached, its expand arrow is hidden, and it gets no toggle listener, so it
			// cannot be collapsed.
			if (productCard == mPhrasebookPackageCard) {
				// Special case: the phrasebook card is expanded right away and can't be collapsed.
				mContentContainer.post(new Runnable() {
					@Override
					public void run() {
						// The post may run after the view was torn down.
						if(isViewDestroyed()) {
							return;
						}

						mPhrasebookPackageCard.findViewById(R.id.expand_indicator).setVisibility(View.GONE);
						onProductCardExpandClicked(mPhrasebookPackageCard);
					}
				});
			} else {
				// Every other card toggles through onProductCardExpandClicked, which also closes
				// any other open card.
				productCard.findViewById(R.id.expand_toggle).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Expanding the single card records that the user has seen the
						// free-preview contents; see the free-preview click.
						if (productCard == mSingleGuideCard) {
							mFreeInfoExpanded = true;
						}
						onProductCardExpandClicked(productCard);
					}
				});
			}
		}

		return mContentView;
	}

	/**
	 * Once the hidden sizing container gets a non-zero height, the content container takes it as
	 * its minimum height and the listener removes itself; layouts with height 0 are ignored and
	 * the listener waits for the next pass. Events are subscribed here and unsubscribed in
	 * onDestroyView.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final View fakeContentContainer = findViewById(R.id.fake_content_container);
		fakeContentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(fakeContentContainer.getHeight() == 0) {
					return;
				}
				fakeContentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				findViewById(R.id.content_container).setMinimumHeight(fakeContentContainer.getHeight());
			}
		});

		//noinspection deprecation
		EventBus.getDefault().register(this);
	}

	/**
	 * Accordion behavior: the clicked card toggles, every other card collapses. Example: clicking
	 * an open card sets isVisible false for all cards, so all close; clicking a closed card opens
	 * it and closes the rest.
	 */
	private void onProductCardExpandClicked(View productCard) {
		// The click is logged only when the card is being opened, not when it closes.
		if(productCard.findViewById(R.id.info).getVisibility() == View.GONE) {
			// Section is opened so we log this interaction.
			logExpandClicked(productCard);
		}
		for (View card : mProductCards) {
			View info = card.findViewById(R.id.info);
			boolean isVisible = card == productCard && info.getVisibility() == View.GONE;
			info.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			((ImageView) card.findViewById(R.id.expand_indicator)).setImageResource(isVisible ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp);
		}
	}

	private void logExpandClicked(View productCard) {
		Guide guide = getGuide();

		// Maps the card to the item it shows; in mini non-upgrade mode the decoy card shows the
		// guide itself, so the guide is logged for it. Unknown cards give null and nothing is
		// logged.
		final PurchasableItem purchasableItem = productCard == mUnlimitedPackageCard ? getUnlimitedPackage() : productCard == mGiftUnlimitedPackageCard ? getGiftUnlimitedPackage() : productCard == mSingleGuideCard ? getGuide() : productCard == mDecoyPackageCard ? guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade ? guide : getDecoyPackage() : productCard == mPhrasebookPackageCard ? getPhrasebookPackage() : null;

		if (purchasableItem == null) {
			return;
		}

		AnalyticsManager.getInstance().logWhatsIncludedClicked(purchasableItem);
	}

	/**
	 * Fetches guide info only when the main item is a Guide. Views are touched only on the UI
	 * thread and only while the view exists; an empty cover author in the response keeps the
	 * previous value.
	 */
	private void loadGuideInfo() {
		PurchasableItem purchasableItem = getMainPurchasableItem();
		if (!(purchasableItem instanceof Guide)) {
			return;
		}

		Guide guide = (Guide) purchasableItem;
		GuideManager.getInstance().getGuideInfo(guide.getGuideId(), getLanguage(), new Consumer<GuideInfoResponse>() {
			@Override
			public void consume(final GuideInfoResponse guideInfoResponse) {
				// A null response or a non-OK API status leaves the current descriptions in place.
				if (guideInfoResponse == null || !guideInfoResponse.isApiStatusOK()) {
					return;
				}

				final String coverAuthor = guideInfoResponse.getCoverMediaAuthor();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isViewDestroyed()) {
							return;
						}

						if (!TextUtils.isEmpty(coverAuthor)) {
							mCoverAuthor = coverAuthor;
						}

						mCopyrightInfo.setVisibility(TextUtils.isEmpty(mCoverAuthor) ? View.GONE : View.VISIBLE);

						// The response's value and free descriptions fill the header and the
						// cards' item lists.
						updateGuideProductDescriptions(guideInfoResponse.getValueDescription(), guideInfoResponse.getFreeDescription());
					}
				});
			}
		});
	}

	/**
	 * Writes the guide's value description into the header and into the card that shows the guide
	 * purchase, and the free description into the preview prompt and, for a new mini guide, the
	 * single card. Does nothing after the view is destroyed.
	 */
	private void updateGuideProductDescriptions(ProductDescription valueDescription, ProductDescription freeDescription) {
		final Guide guide = getGuide();

		if (isViewDestroyed()) {
			TwLog.e(getClass(), "Can't update guide product description!");
			return;
		}

			// The header intro changes only when a guide is being bought and a value description
			// exists.
			if (guide != null && valueDescription != null) {
				TextView descriptionView = (TextView) findViewById(R.id.description);
				descriptionView.setText(valueDescription.intro);
				descriptionView.setVisibility(View.VISIBLE);
				final TextView textView = (TextView) findViewById(R.id.product_title);
				textView.setVisibility(View.INVISIBLE);
				textView.setVisibility(View.VISIBLE);
			}

			// For a new mini guide the paid contents belong on the decoy card, since the single
			// card there is the free preview.
			final ViewGroup valueInclusions = (ViewGroup) (guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade ? mDecoyPackageCard : mSingleGuideCard).findViewById(R.id.info);
			final ViewGroup freeInclusions = guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade ? (ViewGroup) mSingleGuideCard.findViewById(R.id.info) : null;

			if (valueInclusions != null && valueDescription != null) {
				DecorationHelper.populateWhatsIncluded(valueDescription.items, valueInclusions);
			}

			// The preview prompt body is filled whenever a free description exists, independent of
			// guide type.
			if (mPreviewInfoContainer != null && freeDescription != null) {
				DecorationHelper.populateWhatsIncluded(freeDescription.items, ((ViewGroup) mPreviewInfoContainer.findViewById(R.id.whats_included_container)));
			}

			if (freeInclusions != null && freeDescription != null) {
				DecorationHelper.populateWhatsIncluded(freeDescription.items, freeInclusions);
			}
	}

	/**
	 * Fills a package's description. If the package is the one the screen was opened for, its
	 * intro goes into the header with %PRICE% replaced; its item list then goes into the card
	 * matching its coupon id.
	 */
	private void updatePackageProductDescription(PackageDeal packageDeal) {
		// Missing packages or descriptions are logged and skipped, so callers may pass null
		// getters freely.
		if (packageDeal == null || packageDeal.getDescription() == null) {
			TwLog.e(getClass(), "Can't update package product description!");
			return;
		}

		ProductDescription description = packageDeal.getDescription();

		final PackageDeal packageDealFromIntent = getPackageDeal();
		final Guide guide = getGuide();

		// Only the package the screen was opened for owns the header; other packages only fill
		// their cards.
		if (packageDealFromIntent != null && packageDealFromIntent.getCouponId() == packageDeal.getCouponId()) {
			TextView descriptionView = (TextView) findViewById(R.id.description);
			if(description.intro.contains("%PRICE%")) {
				InAppPurchaseInformation inAppPurchaseInformation = mInAppPurchaseInfo.get(packageDeal.getInAppProductId());
				// Price source: store info first, then the package's own price in the miniapp,
				// else 0. A price of 0 shows "..." until store info arrives and
				// onInAppInformationRetrieved calls this again for the phrasebook package.
				double price = inAppPurchaseInformation != null ?
						inAppPurchaseInformation.getUnformattedPrice() :
						(mIsMiniapp ? packageDeal.getPrice() : 0);
				String currency = inAppPurchaseInformation != null ?
						inAppPurchaseInformation.getCurrencyCode() :
						(mIsMiniapp ? packageDeal.getCurrency() : getStoreCurrencyCode());
				// Formatted with floor rounding, the same mode used for the card prices.
				String formattedPriceString = price != 0 ? PriceDecorationHelper.formatPrice(price, currency, RoundingMode.FLOOR, true) : "...";
				descriptionView.setText(description.intro.replace("%PRICE%", formattedPriceString));
			} else {
				descriptionView.setText(description.intro);
			}
			descriptionView.setVisibility(View.VISIBLE);

			final TextView textView = ((TextView) findViewById(R.id.product_title));
			textView.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
		}

		// Coupon ids pick the card; the decoy card gets the package list only when it is not
		// showing a new mini guide.
		if (packageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)) {
			DecorationHelper.populateWhatsIncluded(description.items, (ViewGroup) mUnlimitedPackageCard.findViewById(R.id.info));
		} else if (packageDeal.getCouponId() == getResources().getInteger(R.integer.decoy_package_coupon_id) && (guide == null || guide.getProductType() != GuideProductType.MINI || mIsUpgrade)) {
			DecorationHelper.populateWhatsIncluded(description.items, (ViewGroup) mDecoyPackageCard.findViewById(R.id.info));
		} else if(packageDeal.getCouponId() == getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)) {
			DecorationHelper.populateWhatsIncluded(description.items, (ViewGroup) mGiftUnlimitedPackageCard.findViewById(R.id.info));
		} else if(packageDeal.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id)) {
			DecorationHelper.populateWhatsIncluded(description.items, (ViewGroup) mPhrasebookPackageCard.findViewById(R.id.info));
		}
	}

	@Override
	protected ImageView findCoverImage() {
		return ((ImageView) findViewById(R.id.PurchaseFragment_Cover));
	}

	/**
	 * Unsubscribes first so no event reaches nulled views, drops card references, and closes the
	 * repaint channel so later updateViews calls return at once.
	 */
	@Override
	public void onDestroyView() {
		//noinspection deprecation
		EventBus.getDefault().unregister(this);

		mPurchaseButton = null;

		mSingleGuideCard = null;
		mSingleGuideCardPrice = null;
		mSingleGuideCardPricePerGuide = null;

		mUnlimitedPackageCard = null;
		mUnlimitedPackageCardTitle =null;
		mUnlimitedPackageCardPrice= null;
		mUnlimitedPackageCardPricePerGuide = null;

		mGiftUnlimitedPackageCard = null;
		mGiftUnlimitedPackageCardPrice = null;
		mGiftUnlimitedPackageCardPricePerGuide = null;

		mDecoyPackageCard = null;
		mDecoyPackageCardTitle = null;
		mDecoyPackageCardPrice = null;
		mDecoyPackageCardPricePerGuide = null;

		mDeleteGuide = null;
		mFreePreview = null;

		// After closing, isClosedForSend turns true and updateViews stops offering.
		repaintChannel.close(null);

		super.onDestroyView();
	}

	/**
	 * Guides map to the upgrade or purchase screen by mIsUpgrade, packages to the package screen,
	 * anything else to null.
	 */
	@Override
	protected ScreenView getScreenView() {
		PurchasableItem purchasableItem = getMainPurchasableItem();
		return purchasableItem instanceof Guide
				? mIsUpgrade ? StaticScreenView.GUIDE_UPGRADE : StaticScreenView.GUIDE_PURCHASE
				: purchasableItem instanceof PackageDeal ? StaticScreenView.PACKAGE_PURCHASE
				: null;
	}

	/**
	 * Only PackageDeal purchases request a refresh. If the fragment is not visible to the user,
	 * the repaint waits for onResume.
	 */
	public void onEventMainThread(ItemPurchasedEvent itemPurchasedEvent) {
		mShouldRefresh = itemPurchasedEvent.getType().equals(PackageDeal.class);
		if (!mShouldRefresh || !getUserVisibleHint()) {
			return;
		}

		updateViews();
	}

	/**
	 * Shows a progress dialog when a download-install or delete task starts for this screen's
	 * guide; tasks of other types or other guides are ignored.
	 */
	public void onEventMainThread(GuideTaskEvent.TaskStartEvent e) {
		final TransientGuide purchasableGuide = getTransientGuide();
		final IGuideTask task = e.getTask();

		// The guard also rejects events after the view is gone or the fragment is detached.
		if (isViewDestroyed() || !isAdded() || purchasableGuide == null
				|| (task.getTaskType() != IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL && task.getTaskType() != IGuideTask.TaskType.GUIDE_DELETE)
				|| task.getGuideId() != purchasableGuide.getGuideId()) {
			return;
		}

		boolean isDeleteAction = task.getTaskType() == IGuideTask.TaskType.GUIDE_DELETE;
		String message = getString(isDeleteAction ? R.string.service_delete_guide_start : R.string.service_download_label, purchasableGuide.getTitle());

		getDialogManager().showProgress(message, getString(R.string.dialog_wait_text), -1, null, false);
	}

	/**
	 * Reacts when this guide's download-install or delete task finishes. Deletion hands off to
	 * OnGuideDeletedTask; a download marks completion, refreshes the guide list, then navigates
	 * unless an interstitial is on screen, in which case onAdClosed navigates.
	 */
	public void onEventMainThread(GuideTaskEvent.TaskFinishEvent e) {
		final TransientGuide purchasableGuide = getTransientGuide();

		final IGuideTask task = e.getTask();
		if (isViewDestroyed() || !isAdded() || purchasableGuide == null
				|| (task.getTaskType() != IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL && task.getTaskType() != IGuideTask.TaskType.GUIDE_DELETE)
				|| task.getGuideId() != purchasableGuide.getGuideId()) {
			return;
		}

		if (task.getTaskType() == IGuideTask.TaskType.GUIDE_DELETE) {
			// Deletion cleanup runs on the thread-pool executor and the rest of this handler is
			// skipped.
			new OnGuideDeletedTask(purchasableGuide, (AbstractFragmentActivity) getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return;
		}


		getDialogManager().dismissDialog();

		// Persisted so other screens can tell a guide download has completed.
		UserSharedPreferences.get().setGuideDownloadFinished(true);

		final GuideManager guideManager = GuideManager.getInstance();
		final long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
		guideManager.updateGuideListAsync(signedInUserId, getLanguage());

		// Read by onAdClosed to decide whether closing the ad should open the guide.
		setDownloadFinished(true);

		// Navigation is deferred while the interstitial is showing, so the ad is not covered by
		// the new screen.
		boolean shouldWaitForAd = mInterstitial != null && mInterstitial.isShown();

		if (!shouldWaitForAd) {
			// Upgrades stay on the existing guide; only a new download opens the coverflow with
			// the first-open flag.
			if (!mIsUpgrade) {
				Intent intent = ActivityHelper.createCoverflowIntent(this, purchasableGuide);
				intent.putExtra("KEY_FIRST_OPEN", true);
				startActivity(intent);
			}

			boolean isPurchasedGuide = guideManager.getCurrentGuideList().isPurchased(mTransientGuide.getGuideId(), signedInUserId);

			// The advertisement appears only for purchased guides; its text depends on whether a
			// coupon code was used for the original guide.
			if(isPurchasedGuide) {
				final String advertisementMessage = getCouponCode(mOriginalGuide.getInAppProductId()) != null ?
						getString(R.string.tripcloud_advertisement_message_guide_coupon_redemption) :
						getString(R.string.tripcloud_advertisement_message_guide_purchase);
				AppPrompter.showTripcloudAdvertisement(getActivity(), advertisementMessage);
			}

			getActivity().finish();
		}
	}

	/**
	 * Logs a screen view on every resume; repaints only after a package purchase event set the
	 * refresh flag.
	 */
	@Override
	public void onResume() {
		super.onResume();

		AnalyticsManager.getInstance().logScreenView(getScreenView(), getActivity());

		if(!mShouldRefresh) {
			return;
		}

		updateViews();
	}

	/**
	 * Leaving the screen suppresses the pending-restore prompt for the rest of this fragment's
	 * life.
	 */
	@Override
	public void onStop() {
		super.onStop();

		mIsFirstPendingRestoreCheck = false;
	}

	/**
	 * Uses the current purchasable item, which may be a discounted clone.
	 */
	@Override
	protected CouponRequest onCreateHasValidRequest(String couponId) {
		return onCreateHasValidRequest(getPurchasableItem(), couponId);
	}

	/**
	 * Builds a HAS_VALID coupon request. Guides send their own language, guide id and in-app id;
	 * packages send the fragment language, guide id 0 and their in-app id. Returns null after the
	 * view is destroyed, detached, or for other item types.
	 */
	@Override
	protected CouponRequest onCreateHasValidRequest(PurchasableItem purchasableItem, String couponId) {
		if(isViewDestroyed() || !isAdded()) {
			return null;
		}

		if(purchasableItem instanceof Guide) {
			Guide purchasableGuide = (Guide)purchasableItem;
			return new CouponRequest(getApplicationContext(), purchasableGuide.getLanguage(),
					CouponRequest.CouponRequestType.HAS_VALID, purchasableGuide.getGuideId(), purchasableGuide.getInAppProductId(), couponId);
		} else if(purchasableItem instanceof PackageDeal) {
			PackageDeal packageDeal = (PackageDeal) purchasableItem;
			return new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, 0, packageDeal.getInAppProductId(), couponId);
		}

		return null;
	}

	/**
	 * True only when a coupon response for the main item exists, has an OK status and is not
	 * marked never-redeem; the repaint treats this as owning the guide for free.
	 */
	private boolean hasValidCouponGuideForFree() {
		CouponResponse validCouponResponse = getValidCouponResponse(getMainPurchasableItem().getInAppProductId());
		return !(validCouponResponse == null || !validCouponResponse.isApiStatusOK() || validCouponResponse.isNeverRedeem());
	}

	/**
	 * The consumer of this channel is the one place that draws card state. Each run rereads
	 * everything it needs, so any number of repaint requests produce the same screen for the same
	 * data.
	 */
	private SendChannel<Integer> newRepaintChannel() {
		return Asyncer.conflatedActor(new Consumer<Integer>() {
			@SuppressLint("SetTextI18n")
			@Override
			public void consume(Integer refresh) {
				// Requests sent just before teardown are dropped here.
				if (isViewDestroyed() || !isAdded()) {
					return;
				}

				final PurchasableItem purchasableItem = getMainPurchasableItem();

				Guide originalGuide = purchasableItem instanceof Guide ? (Guide) purchasableItem : null;
				GuideDataModel guideDataModel = getGuideDataModel();
				// The current purchasable guide, which may be a discounted clone, wins over the
				// original.
				Guide guide = getGuide() != null ? getGuide() : originalGuide;
				PackageDeal packageDeal = getPackageDeal();

				final boolean isUnlimitedCouponLink = packageDeal != null && getResources().getInteger(R.integer.unlimited_package_coupon_id) == packageDeal.getCouponId();
				final boolean isDecoyUnlimitedCouponLink = packageDeal != null && getResources().getInteger(R.integer.decoy_package_coupon_id) == packageDeal.getCouponId();
				final boolean isPhrasebookCouponLink = packageDeal != null && getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id) == packageDeal.getCouponId();


				// A phrasebook link suppresses all decoy, unlimited and gift data, while the
				// phrasebook data model is read only for that link.
				PackageDataModel originalDecoyPackageDataModel = isPhrasebookCouponLink ? null : getDecoyPackageDataModel();
				PackageDeal originalDecoyPackage = isPhrasebookCouponLink ? null : getDecoyPackage();

				PackageDataModel originalUnlimitedPackageDataModel = isPhrasebookCouponLink ? null : getUnlimitedPackageDataModel();
				PackageDeal originalUnlimitedPackage = isPhrasebookCouponLink ? null : getUnlimitedPackage();
				PackageDeal originalGiftUnlimitedPackage = isPhrasebookCouponLink ? null : getGiftUnlimitedPackage();

				PackageDeal phrasebookPackage = getPhrasebookPackage();
				PackageDataModel phrasebookPackageDataModel = isPhrasebookCouponLink ? getPhrasebookPackageDataModel() : null;

				long linkedUserId = UserAccountManager.getInstance().getSignedInUserId();
				// A null here means the store price for that product is not loaded yet.
				InAppPurchaseInformation guidePurchaseInformation = guide != null ? mInAppPurchaseInfo.get(guide.getInAppProductId()) : null;
				InAppPurchaseInformation unlimitedPurchaseInformation = originalUnlimitedPackage != null ? mInAppPurchaseInfo.get(originalUnlimitedPackage.getInAppProductId()) : null;
				InAppPurchaseInformation decoyPurchaseInformation = originalDecoyPackage != null ? mInAppPurchaseInfo.get(originalDecoyPackage.getInAppProductId()) : null;
				InAppPurchaseInformation giftUnlimitedPurchaseInformation = originalGiftUnlimitedPackage != null ? mInAppPurchaseInfo.get(originalGiftUnlimitedPackage.getInAppProductId()) : null;
				InAppPurchaseInformation phrasebookPurchaseInformation = phrasebookPackage != null ? mInAppPurchaseInfo.get(phrasebookPackage.getInAppProductId()) : null;

				// Purchased means the store reports a purchase date; linked means the server lists
				// the item for the signed-in user, and for guides also that it is a value
				// purchase.
				final boolean isGuidePurchased = guidePurchaseInformation != null && guidePurchaseInformation.getPurchaseDate() != null;
				final boolean isGuideLinked = guideDataModel != null && guideDataModel.isValue() && guideDataModel.getLinkedUserId() == linkedUserId;

				final boolean hasValidCouponGuideForFree = hasValidCouponGuideForFree();

				final boolean isDecoyPackagePurchased = decoyPurchaseInformation != null && decoyPurchaseInformation.getPurchaseDate() != null;
				final boolean isDecoyPackageLinked = originalDecoyPackageDataModel != null && originalDecoyPackageDataModel.getLinkedUserId() == linkedUserId;

				final boolean isUnlimitedPackagePurchased = unlimitedPurchaseInformation != null && unlimitedPurchaseInformation.getPurchaseDate() != null;
				final boolean isUnlimitedPackageLinked = originalUnlimitedPackageDataModel != null && originalUnlimitedPackageDataModel.getLinkedUserId() == linkedUserId;

				final boolean isPhrasebookPackageLinked = phrasebookPackageDataModel != null && phrasebookPackageDataModel.getLinkedUserId() == linkedUserId;
				final boolean isPhrasebookPackagePurchased = phrasebookPurchaseInformation != null && phrasebookPurchaseInformation.getPurchaseDate() != null;

				// Delete only appears for an enabled upgrade of the original guide.
				mDeleteGuide.setVisibility((originalGuide != null && mIsUpgrade && mEnableDeletion) ? View.VISIBLE : View.GONE);

				// Free preview is offered only for a premium guide the user does not own in any
				// way: not linked, not purchased, no free coupon, no unlimited package, not an
				// upgrade.
				mFreePreview.setVisibility(originalGuide != null && originalGuide.getProductType() == GuideProductType.PREMIUM && !isUnlimitedPackageLinked && !mIsUpgrade && !isGuideLinked && !isGuidePurchased && !hasValidCouponGuideForFree
						? View.VISIBLE : View.GONE);

				// Coupon and restore buttons hide once the item the screen is about is already
				// owned or free.
				final View couponButton = getCouponButton();
				if (couponButton != null) {
					couponButton.setVisibility((guide != null && (isGuideLinked || isGuidePurchased || hasValidCouponGuideForFree))
							|| (isUnlimitedCouponLink && (isUnlimitedPackagePurchased || isUnlimitedPackageLinked))
							|| (isDecoyUnlimitedCouponLink && (isDecoyPackagePurchased || isDecoyPackageLinked))
							? View.GONE
							: View.VISIBLE);
				}

				final View restoreButton = getRestorePurchaseButton();
				if (restoreButton != null) {
					restoreButton.setVisibility((guide != null && (isGuideLinked || isGuidePurchased || hasValidCouponGuideForFree))
							|| (isUnlimitedCouponLink && (isUnlimitedPackagePurchased || isUnlimitedPackageLinked))
							|| (isDecoyUnlimitedCouponLink && (isDecoyPackagePurchased || isDecoyPackageLinked))
							? View.GONE
							: View.VISIBLE);
				}

				// Collects product ids whose store info is missing; they are requested at the end
				// of the repaint.
				List<String> inAppPurchasedIds = new ArrayList<>(3);

				if (guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) {
					// A mini guide already owned shows the guide-type title; otherwise the card
					// offers to unlock features.
					mDecoyPackageCardTitle.setText(isGuideLinked || isGuidePurchased || hasValidCouponGuideForFree || isUnlimitedPackageLinked || isUnlimitedPackagePurchased ? getString(R.string.billing_choice_title, getString(R.string.guide_type_mini)) : getString(R.string.purchase_action_title_unlock_features));
				} else {
					mDecoyPackageCardTitle.setText(getString(R.string.guide_purchase_decoy_package_title));
				}

				mUnlimitedPackageCardTitle.setText(getString(R.string.guide_purchase_unlimited_package_title));
				mUnlimitedPackageCardSubtitle.setVisibility(View.VISIBLE);

				final RoundingMode roundingMode = RoundingMode.FLOOR;

				// The single card is processed unless this is a phrasebook link or a package link
				// whose package is already owned. Example: an unlimited link the user is linked to
				// skips this block and hides the single card.
				if (!isPhrasebookCouponLink && (guide != null || ((!isDecoyUnlimitedCouponLink || (!isDecoyPackageLinked && !isDecoyPackagePurchased)) && (!isUnlimitedCouponLink || (!isUnlimitedPackageLinked && !isUnlimitedPackagePurchased)))) ) {
					// Create price progress view.
					if (!isGuideLinked && !isGuidePurchased && !hasValidCouponGuideForFree) {
						// Without store info the id is queued; a new mini guide additionally shows
						// the free label on the single card and hides its price.
						if (guide != null && guidePurchaseInformation == null) {
							if (guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) {
								mSingleGuideCardPricePerGuide.setText(StringUtils.capitalize(getString(R.string.data_mgmt_upgrade_button_free_price)));
								mSingleGuideCardPrice.setVisibility(View.GONE);
							}

							inAppPurchasedIds.add(guide.getInAppProductId());
						} else {
							// In mini non-upgrade mode the guide's price is written to the decoy
							// card, because that card sells the guide.
							final TextView priceTextView = (guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) ? mDecoyPackageCardPrice : mSingleGuideCardPrice;
							final TextView pricePerGuideTextView = (guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) ? mDecoyPackageCardPricePerGuide : mSingleGuideCardPricePerGuide;

							// price is double can't test against null!
							double price = guide == null ? mFakeSingleGuide.getPrice() : guidePurchaseInformation.getUnformattedPrice();
							// Package pages price the single card from the fake package; guide
							// pages use the store price and the store currency.
							String currencyCode = guide == null ? mFakeSingleGuide.getCurrency() : getStoreCurrencyCode();
							if (currencyCode != null) {
								String formattedPrice = PriceDecorationHelper.formatPrice(price, currencyCode, roundingMode, true);
								String priceTxt = getString(R.string.guide_purchase_price_total_template, formattedPrice);

								priceTextView.setText(priceTxt);

								// For a single guide the per-item line equals the total price.
								pricePerGuideTextView.setText(formattedPrice + " / " + getString(R.string.purchase_price_item));
							}
						}
					} else {
						// An owned new mini guide hides the single card, which would only offer
						// the free preview.
						if (guide != null && guide.getProductType() == GuideProductType.MINI && (isGuideLinked || isGuidePurchased || hasValidCouponGuideForFree || isUnlimitedPackagePurchased || isUnlimitedPackageLinked) && !mIsUpgrade) {
							mSingleGuideCard.setVisibility(View.GONE);
						}

						((guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) ? mDecoyPackageCardPrice : mSingleGuideCardPrice).setVisibility(View.GONE);
						((guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) ? mDecoyPackageCardPricePerGuide : mSingleGuideCardPricePerGuide).setText(StringUtils.capitalize(getString(isGuideLinked && !hasValidCouponGuideForFree && !isUnlimitedPackagePurchased && !isUnlimitedPackageLinked ? R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price)));
					}
				} else {
					// Don't show the single guide card.
					mSingleGuideCard.setVisibility(View.GONE);
				}

				// Create coupon progress view for decoy package.
				if (guide != null && guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) {
					// For a mini guide outside upgrade mode the decoy card shows the guide itself.
				} else if (originalDecoyPackage == null || !(isDecoyUnlimitedCouponLink || (guide == null || !isGuideLinked && !isGuidePurchased && !hasValidCouponGuideForFree && !isUnlimitedPackageLinked && !isUnlimitedPackagePurchased) && (!isUnlimitedCouponLink || (!isUnlimitedPackageLinked && !isUnlimitedPackagePurchased)))) {
						// Don't create a decoy package view.
					mDecoyPackageCard.setVisibility(View.GONE);
				} else if (isDecoyPackageLinked || isDecoyPackagePurchased) {
					// An owned decoy package shows the purchased label when linked and stays
					// unclickable, or the free label when only bought in the store, where it stays
					// clickable.
					mDecoyPackageCardPrice.setVisibility(View.GONE);
					mDecoyPackageCardPricePerGuide.setText(StringUtils.capitalize(getString((isDecoyPackageLinked ? R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price))));
					mDecoyPackageCardAction.setClickable(!isDecoyPackageLinked);
				}
				else if (originalDecoyPackage != null && decoyPurchaseInformation == null && (!mIsMiniapp || originalDecoyPackage.getPrice() == 0 || originalDecoyPackage.getCurrency() == null)) {
					// Store info is requested unless the miniapp already has a usable local price
					// and currency.
					inAppPurchasedIds.add(originalDecoyPackage.getInAppProductId());
				} else {
					// Include price for progress view.
					double price = decoyPurchaseInformation != null ?
							decoyPurchaseInformation.getUnformattedPrice() :
							(mIsMiniapp ? originalDecoyPackage.getPrice() : 0);
					final String currencyCode = decoyPurchaseInformation != null ?
							decoyPurchaseInformation.getCurrencyCode() :
							(mIsMiniapp ? originalDecoyPackage.getCurrency() : getStoreCurrencyCode());

					String formattedPrice = PriceDecorationHelper.formatPrice(price, currencyCode, RoundingMode.FLOOR, true);
					String totalPrice = getString(R.string.guide_purchase_price_total_template, formattedPrice);
					mDecoyPackageCardPrice.setText(totalPrice);

					double itemCount = originalDecoyPackage.getUsesPerClient();
					String perItemPrice = PriceDecorationHelper.formatPrice(price / itemCount, currencyCode, RoundingMode.FLOOR, true);
					mDecoyPackageCardPricePerGuide.setText(perItemPrice + " / " + getString(R.string.purchase_price_item));
				}

				// Create coupon progress view for unlimited package.
				if (originalUnlimitedPackage == null || !(isUnlimitedCouponLink || (guide == null || !isGuideLinked && !isGuidePurchased && !hasValidCouponGuideForFree && !isUnlimitedPackageLinked && !isUnlimitedPackagePurchased) && (!isDecoyUnlimitedCouponLink || (!isDecoyPackageLinked && !isDecoyPackagePurchased))) ) {
					// Don't create an unlimited package view.
					mUnlimitedPackageCard.setVisibility(View.GONE);
				} else if (isUnlimitedPackageLinked || isUnlimitedPackagePurchased) {
					// Same owned-package treatment as the decoy card, plus the best-offer
					// highlight is removed.
					mUnlimitedPackageCardPricePerGuide.setText(StringUtils.capitalize(getString((isUnlimitedPackageLinked ? R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price))));
					mUnlimitedPackageCardPrice.setVisibility(View.GONE);
					mUnlimitedPackageCard.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);
					mUnlimitedPackageCardAction.setClickable(!isUnlimitedPackageLinked);
				}
				else if (originalUnlimitedPackage != null && unlimitedPurchaseInformation == null && (!mIsMiniapp || originalUnlimitedPackage.getPrice() == 0 || originalUnlimitedPackage.getCurrency() == null)) {
					// Queued for a store fetch when no usable local price exists.
					inAppPurchasedIds.add(originalUnlimitedPackage.getInAppProductId());
				} else {
					double price = unlimitedPurchaseInformation != null ?
							unlimitedPurchaseInformation.getUnformattedPrice() :
							(mIsMiniapp ? originalUnlimitedPackage.getPrice() : 0);
					String currencyCode = unlimitedPurchaseInformation != null ?
							unlimitedPurchaseInformation.getCurrencyCode() :
							(mIsMiniapp ? originalUnlimitedPackage.getCurrency() : getStoreCurrencyCode());

					// Example: 29.99 over a divisor of 100 yields 0.2999 per guide before floor
					// formatting.
					double itemCount = mDiscountCalculationGuideCount;
					String totalPrice = getString(R.string.guide_purchase_price_total_template, PriceDecorationHelper.formatPrice(price, currencyCode, RoundingMode.FLOOR, true));
					mUnlimitedPackageCardPrice.setText(totalPrice);

					String perItemPrice = PriceDecorationHelper.formatPrice(price / itemCount, currencyCode, RoundingMode.FLOOR, true);
					mUnlimitedPackageCardPricePerGuide.setText(perItemPrice + " / " + getString(R.string.purchase_price_item));
				}

				// The gift card appears only on a guide page for a user linked to the unlimited
				// package; without store info it is shown while its price is fetched.
				if(originalGiftUnlimitedPackage != null && isUnlimitedPackageLinked && mOriginalGuide != null && originalGiftUnlimitedPackage != null) {
					if(giftUnlimitedPurchaseInformation == null) {
						mGiftUnlimitedPackageCard.setVisibility(View.VISIBLE);
						inAppPurchasedIds.add(originalGiftUnlimitedPackage.getInAppProductId());
					} else {
						mGiftUnlimitedPackageCard.setVisibility(View.VISIBLE);

						double price = giftUnlimitedPurchaseInformation.getUnformattedPrice();
						// The gift price uses the store currency, not the package's own currency.
						String currencyCode = getStoreCurrencyCode();

						double itemCount = mDiscountCalculationGuideCount;
						String totalPrice = getString(R.string.guide_purchase_price_total_template, PriceDecorationHelper.formatPrice(price, currencyCode, RoundingMode.FLOOR, true));
						mGiftUnlimitedPackageCardPrice.setText(totalPrice);

						String perItemPrice = PriceDecorationHelper.formatPrice(price / itemCount, currencyCode, RoundingMode.FLOOR, true);
						mGiftUnlimitedPackageCardPricePerGuide.setText(perItemPrice + " / " + getString(R.string.purchase_price_item));
					}
				} else {
					mGiftUnlimitedPackageCard.setVisibility(View.GONE);
				}

				if(phrasebookPackage != null) {
					mPhrasebookPackageCardTitle.setText(phrasebookPackage.getTitle());
				}

				// The phrasebook card is drawn only for a phrasebook link with a known phrasebook
				// package.
				if(mOriginalPhrasebookPackage != null && phrasebookPackage != null) {
					// Create coupon progress view for phrasebook package.
					if (!isPhrasebookPackageLinked && !isPhrasebookPackagePurchased) {
						// needToPurchase means no store info and no usable local price, so the id
						// is queued and the card is shown without a computed price.
						boolean needToPurchase = phrasebookPurchaseInformation == null && (!mIsMiniapp || phrasebookPackage.getPrice() == 0 || phrasebookPackage.getCurrency() == null);
						if(!needToPurchase) {
							mPhrasebookPackageCard.setVisibility(View.VISIBLE);

							mPhrasebookPackageCardPrice.setVisibility(View.VISIBLE);

							double price = phrasebookPurchaseInformation != null ?
									phrasebookPurchaseInformation.getUnformattedPrice()
									: (mIsMiniapp ? phrasebookPackage.getPrice() : 0);
							String currencyCode = phrasebookPurchaseInformation != null ?
									phrasebookPurchaseInformation.getCurrencyCode()
									: (mIsMiniapp ? phrasebookPackage.getCurrency() : getStoreCurrencyCode());

							// Per-language price; for example 10.00 over 5 languages gives 2.00.
							double itemCount = mPhrasebookDiscountCalculationLanguageCount;

							String totalPrice = getString(R.string.guide_purchase_price_total_template, PriceDecorationHelper.formatPrice(price, currencyCode, RoundingMode.FLOOR, true));
							mPhrasebookPackageCardPrice.setText(totalPrice);

							String perLanguagePrice = PriceDecorationHelper.formatPrice(price/itemCount, currencyCode, RoundingMode.FLOOR, true);
							mPhrasebookPackageCardPricePerGuide.setText(perLanguagePrice + " / " + getString(R.string.common_language));
						} else {
							inAppPurchasedIds.add(phrasebookPackage.getInAppProductId());
							mPhrasebookPackageCardPrice.setVisibility(View.VISIBLE);
							mPhrasebookPackageCardTitle.setText(phrasebookPackage.getTitle());
							mPhrasebookPackageCard.setVisibility(View.VISIBLE);
						}
					} else {
						// Owned phrasebook packages show the purchased or free label; only
						// unlinked ones stay clickable.
						mPhrasebookPackageCard.setVisibility(View.VISIBLE);
						mPhrasebookPackageCardPrice.setVisibility(View.GONE);
						mPhrasebookPackageCardPricePerGuide.setText(StringUtils.capitalize(getString((isPhrasebookPackageLinked ? R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price))));
						mPhrasebookPackageCardAction.setClickable(!isPhrasebookPackageLinked);
					}
				} else {
					mPhrasebookPackageCard.setVisibility(View.GONE);
				}

				// Discount decoration
				if (( guide != null && (isGuideLinked || isGuidePurchased || hasValidCouponGuideForFree))
						|| (isUnlimitedCouponLink && (isUnlimitedPackageLinked || isUnlimitedPackagePurchased))
						|| (isDecoyUnlimitedCouponLink && (isDecoyPackageLinked || isDecoyPackagePurchased))) {

					// When the main item is already owned, only the gift package can carry a
					// discount.
					if (originalGiftUnlimitedPackage != null) {
						decorateDiscountView(mOriginalGiftUnlimitedPackage, getDiscountedPurchasableItem(mOriginalGiftUnlimitedPackage.getInAppProductId()));
					}
				} else {
					// Otherwise the guide, decoy and unlimited originals are decorated; null
					// entries return early inside decorateDiscountView.
					decorateDiscountViews(Arrays.asList((PurchasableItem)mOriginalGuide, mOriginalDecoyPackage, mOriginalUnlimitedPackage));
				}

				if(mOriginalPhrasebookPackage != null && !isPhrasebookPackagePurchased && !isPhrasebookPackageLinked) {
					decorateDiscountView(mOriginalPhrasebookPackage, getDiscountedPurchasableItem(mOriginalPhrasebookPackage.getInAppProductId()));
				}

				// Results return through onInAppInformationRetrieved, which repaints with the new
				// prices.
				updateInAppPurchaseInformation(inAppPurchasedIds);

				// Runs an automatic coupon check for an unowned guide, preferring the
				// guide-specific deeplink code over the universal one, and only when no dialog is
				// showing and no check is already running.
				if (guide != null
						&& !isGuideLinked
						&& !hasValidCouponGuideForFree
						&& !getDialogManager().isShowingDialog()
						&& !isHasValidRequestInProgress()) {
					sendHasValidCouponRequest(guide, mDeeplinkCouponCode != null ? mDeeplinkCouponCode : mDeeplinkUniversalCouponCode, false);
				}

				// Must run after all visibility changes above so the list matches what is on
				// screen.
				mVisibleProductCards.clear();
				for (View card : mProductCards) {
					if (card.getVisibility() == View.VISIBLE) {
						mVisibleProductCards.add(card);
					}
				}

				// Hide unnecessary dividers
				if (mVisibleProductCards.size() == 1) {
					// A single remaining card has no neighbor to separate, so its divider is
					// hidden.
					mVisibleProductCards.get(0).findViewById(R.id.list_item_divider).setVisibility(View.GONE);
				}

				// The footer shows only when free preview, coupon or delete is visible.
				showFooter(
						(mFreePreview != null && mFreePreview.getVisibility() == View.VISIBLE) ||
								(couponButton != null && couponButton.getVisibility() == View.VISIBLE) ||
								(mDeleteGuide != null && mDeleteGuide.getVisibility() == View.VISIBLE)
				);
			}
		});
	}

	/**
	 * Only sends a request; the drawing happens asynchronously in the channel consumer. Calls
	 * after teardown or detachment are ignored.
	 */
	@Override
	protected void updateViews() {
		if (isViewDestroyed() || !isAdded() || repaintChannel.isClosedForSend()) {
			return;
		}

		int idx = refreshCounter.incrementAndGet();
		// offer does not suspend; a request the channel does not accept is simply not queued.
		repaintChannel.offer(idx);
	}

	/**
	 * Returns the currency of the first non-null store entry; HashMap order is unspecified, so any
	 * loaded product may supply it. With no store data it falls back to the user's preferred
	 * currency.
	 */
	private String getStoreCurrencyCode() {
		for (InAppPurchaseInformation inAppPurchaseInformation : mInAppPurchaseInfo.values()) {
			if (inAppPurchaseInformation != null) {
				return inAppPurchaseInformation.getCurrencyCode();
			}
		}

		return DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
	}

	/**
	 * Writes a struck-through original price next to the discounted price for the item's card.
	 * Despite their names, the PricePerGuide views receive the per-item line and the Price views
	 * receive the struck pair.
	 */
	@SuppressLint("SetTextI18n")
	@Override
	protected void decorateDiscountView(final PurchasableItem originalPurchasableItem, final PurchasableItem discountedPurchasableItem) {
		// Nothing to compare without both items.
		if(originalPurchasableItem == null || discountedPurchasableItem == null) {
			return;
		}

		final InAppPurchaseInformation mOriginalIap = mInAppPurchaseInfo.get(originalPurchasableItem.getInAppProductId());
		final InAppPurchaseInformation mDiscountedIap = mInAppPurchaseInfo.get(discountedPurchasableItem.getInAppProductId());
		final Guide guide = discountedPurchasableItem instanceof Guide ? (Guide) discountedPurchasableItem : null;
		final PackageDeal packageDeal = discountedPurchasableItem instanceof PackageDeal ? (PackageDeal) discountedPurchasableItem : null;
		final boolean isUnlimitedCouponLink = packageDeal != null && getResources().getInteger(R.integer.unlimited_package_coupon_id) == packageDeal.getCouponId();
		final boolean isDecoyUnlimitedCouponLink = packageDeal != null && getResources().getInteger(R.integer.decoy_package_coupon_id) == packageDeal.getCouponId();
		final boolean isGiftUnlimitedCouponLink = packageDeal != null && getResources().getInteger(R.integer.gift_unlimited_package_coupon_id) == packageDeal.getCouponId();
		final boolean isPhrasebookCouponLink = packageDeal != null && getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id) == packageDeal.getCouponId();

		// Price source: store info, else the package's own price for the four package kinds, else
		// 0; a 0 on either side cancels the decoration below.
		double mOriginalPrice = mOriginalIap != null ? mOriginalIap.getUnformattedPrice() : ((isUnlimitedCouponLink || isDecoyUnlimitedCouponLink || isGiftUnlimitedCouponLink || isPhrasebookCouponLink) ? ((PackageDeal) originalPurchasableItem).getPrice() : 0);
		double mDiscountedPrice = mDiscountedIap != null ? mDiscountedIap.getUnformattedPrice() : ((isUnlimitedCouponLink || isDecoyUnlimitedCouponLink || isGiftUnlimitedCouponLink || isPhrasebookCouponLink) ? ((PackageDeal) discountedPurchasableItem).getPrice() : 0);

		// Uses the preferred currency, not the store currency, defaulting to EUR when unset.
		String currencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
		if (currencyCode == null) {
			currencyCode = "EUR";
		}

		TextView mainPriceTextView = null;
		TextView perItemPriceTextView = null;

		if (guide != null) {
			mainPriceTextView = (guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) ? mDecoyPackageCardPricePerGuide : mSingleGuideCardPricePerGuide;
		} else if (isUnlimitedCouponLink) {
			mainPriceTextView = mUnlimitedPackageCardPricePerGuide;
		} else if (isDecoyUnlimitedCouponLink) {
			mainPriceTextView = mDecoyPackageCardPricePerGuide;
		} else if(isGiftUnlimitedCouponLink) {
			mainPriceTextView = mGiftUnlimitedPackageCardPricePerGuide;
		} else if(isPhrasebookCouponLink) {
			mainPriceTextView = mPhrasebookPackageCardPricePerGuide;
		}

		if (guide != null) {
			perItemPriceTextView = (guide.getProductType() == GuideProductType.MINI && !mIsUpgrade) ? mDecoyPackageCardPrice : mSingleGuideCardPrice;
		} else if (isUnlimitedCouponLink) {
			perItemPriceTextView = mUnlimitedPackageCardPrice;
		} else if (isDecoyUnlimitedCouponLink) {
			perItemPriceTextView = mDecoyPackageCardPrice;
		} else if(isGiftUnlimitedCouponLink) {
			perItemPriceTextView = mGiftUnlimitedPackageCardPrice;
		} else if(isPhrasebookCouponLink) {
			perItemPriceTextView = mPhrasebookPackageCardPrice;
		}

		// Zero prices or an item type with no matching card leave the card text unchanged.
		if (mOriginalPrice == 0 || mDiscountedPrice == 0 || mainPriceTextView == null || perItemPriceTextView == null) {
			return;
		}

		String formattedPrice = PriceDecorationHelper.formatPrice(mOriginalPrice, currencyCode, RoundingMode.FLOOR, true);
		String mFormattedDiscountedPrice = PriceDecorationHelper.formatPrice(mDiscountedPrice, currencyCode, RoundingMode.FLOOR, true);
		// Two spaces lead each price. Example: a 5-character original and a 4-character discounted
		// price give length 13; the span covers indices 1 to 7, the original price with one space
		// on each side.
		String text = "  " + formattedPrice + "  " + mFormattedDiscountedPrice;

		SpannableStringBuilder spanTxt = new SpannableStringBuilder(text);
		spanTxt.setSpan(new StrikethroughSpan(), 1, text.length() - mFormattedDiscountedPrice.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		perItemPriceTextView.setText(spanTxt, TextView.BufferType.EDITABLE);

		if (guide != null) {
			mainPriceTextView.setText(mFormattedDiscountedPrice + " / " + getString(R.string.purchase_price_item));
		} else {
			// Divisors: unlimited and gift use the guide count, the phrasebook uses the language
			// count, any other package uses its uses per client.
			double itemCount = isUnlimitedCouponLink || isGiftUnlimitedCouponLink ? mDiscountCalculationGuideCount : (isPhrasebookCouponLink ? mPhrasebookDiscountCalculationLanguageCount : packageDeal.getUsesPerClient());
			String perItemPrice = PriceDecorationHelper.formatPrice(mDiscountedPrice / itemCount, currencyCode, RoundingMode.FLOOR, true);
			mainPriceTextView.setText(perItemPrice + " / " + getString(isPhrasebookCouponLink ? R.string.common_language : R.string.purchase_price_item));
		}
	}

	/**
	 * Looks up the current purchasable item, which may be a discounted clone with its own in-app
	 * id.
	 */
	@Override
	protected InAppPurchaseInformation getInAppPurchaseInfo() {
		return mInAppPurchaseInfo.get(getPurchasableItem().getInAppProductId());
	}

	/**
	 * Stores each product's info and copies the formatted price onto the matching item; empty
	 * results are logged and ignored, and the base class always sees the list first.
	 */
	@Override
	public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppPurchaseInformation) {
		if (inAppPurchaseInformation == null || inAppPurchaseInformation.isEmpty()) {
			TwLog.w(getClass(), "Could not retrieve in-app purchase information!");
			return;
		}

		super.onInAppInformationRetrieved(inAppPurchaseInformation);

		// After detaching, resources and views are unavailable, so only the base class processes
		// the data.
		if (!isAdded()) {
			TwLog.w(getClass(), "Fragment already detached from Activity!");
			return;
		}

		PackageDeal unlimitedPackage = getUnlimitedPackage();
		PackageDeal decoyPackage = getDecoyPackage();
		PackageDeal giftUnlimitedPackage = getGiftUnlimitedPackage();
		PackageDeal phrasebookPackage = getPhrasebookPackage();
		Guide guide = getGuide();

		for (InAppPurchaseInformation iap : inAppPurchaseInformation) {
			mInAppPurchaseInfo.put(iap.getInAppProductId(), iap);

			// The first matching item wins; a product id matching none of them is still stored in
			// the map.
			if (guide != null && iap.getInAppProductId().equals(guide.getInAppProductId())) {
				getTransientGuide().setFormattedPrice(iap.getPrice());
			} else if (unlimitedPackage != null && iap.getInAppProductId().equals(unlimitedPackage.getInAppProductId())) {
				unlimitedPackage.setFormattedPrice(iap.getPrice());
			} else if (decoyPackage != null && iap.getInAppProductId().equals(decoyPackage.getInAppProductId())) {
				decoyPackage.setFormattedPrice(iap.getPrice());
			} else if(giftUnlimitedPackage != null && iap.getInAppProductId().equals(giftUnlimitedPackage.getInAppProductId())) {
				giftUnlimitedPackage.setFormattedPrice(iap.getPrice());
			} else if(phrasebookPackage != null && iap.getInAppProductId().equals(phrasebookPackage.getInAppProductId())) {
				phrasebookPackage.setFormattedPrice(iap.getPrice());
				// The package description needs an update as soon as pricing information got fetched.
				updatePackageProductDescription(phrasebookPackage);
			}
		}

		// One repaint covers all products received in this batch.
		updateViews();
	}

	/**
	 * Dispatches card and footer clicks after a connectivity check and the base class handler;
	 * guide falls back to the original guide when the current item is a package.
	 */
	@Override
	public void onClick(View view) {
		// Returns early when no connection is reported, before any purchase step starts.
		if (!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
			return;
		}

		super.onClick(view);

		final PurchasableItem purchasableItem = getMainPurchasableItem();

		Guide originalGuide = purchasableItem instanceof Guide ? (Guide) purchasableItem : null;
		Guide guide = getGuide();
		PackageDeal packageDeal = getPackageDeal();

		if (guide == null) {
			guide = originalGuide;
		}

		switch (view.getId()) {
			case R.id.copyright_info: {
				getDialogManager().showInfo(getString(R.string.common_copyright), mCoverAuthor);
				break;
			}
			// Confirmation dialog; only the positive button deletes the guide.
			case R.id.delete_guide:
				final Guide finalGuide = guide;

				setPurchasableItem(guide);
				AnalyticsManager.getInstance().logDeleteGuideClicked(guide);

				final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (which != DialogInterface.BUTTON_POSITIVE) {
							return;
						}

						deleteGuide(finalGuide);
					}
				};

				getDialogManager().showQuestion(getString(R.string.guide_menu_delete), getString(R.string.data_mgmt_confirm_delete_all), getString(R.string.dialog_yes), getActivity().getString(R.string.dialog_no)).setOnClickListener(onClickListener);

				break;
			case R.id.unlimited_package_card:
				// The incoming package is used only if it is the unlimited package itself;
				// otherwise the current unlimited package, possibly discounted, is bought.
				packageDeal = packageDeal != null && packageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id) ? packageDeal : null;
				packageDeal = packageDeal != null ? packageDeal : getUnlimitedPackage();

				if (packageDeal == null) {
					showGenericErrorToast();
					return;
				}
				setPurchasableItem(packageDeal);
				addPackageMobileSale(packageDeal);

				break;
			case R.id.gift_unlimited_package_card:
				// The gift package is bought on its own screen with a guide-purchase source.
				startActivity(GiftUnlimitedPackageActivity.newIntent(mOriginalGiftUnlimitedPackage, getActivity(), PurchaseSource.GUIDE_PURCHASE));
				break;
			case R.id.decoy_package_card:
				packageDeal = packageDeal != null && packageDeal.getCouponId() == getResources().getInteger(R.integer.decoy_package_coupon_id) ? packageDeal : null;
				packageDeal = packageDeal != null ? packageDeal : getDecoyPackage();
				if(packageDeal == null) {
					showGenericErrorToast();
					return;
				}
				setPurchasableItem(packageDeal);
				addPackageMobileSale(packageDeal);


				break;
			case R.id.phrasebook_package_card:
				packageDeal = packageDeal != null && packageDeal.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id) ? packageDeal : null;
				packageDeal = packageDeal != null ? packageDeal : getPhrasebookPackage();
				if(packageDeal == null) {
					showGenericErrorToast();
					return;
				}
				setPurchasableItem(packageDeal);
				addPackageMobileSale(packageDeal);


				break;
			case R.id.free_preview:
				setPurchasableItem(guide);

				// A mini guide whose contents the user already expanded starts the preview at
				// once; otherwise a prompt shows the preview contents with orientation locked
				// until it closes.
				if (mFreeInfoExpanded && guide != null && guide.getProductType() == GuideProductType.MINI) {
					startFreePreviewFlow();
				} else {
					Activities.lockOrientation(getActivity());
					getDialogManager().showPromptUser(null, null, mPreviewInfoContainer, getString(R.string.purchase_preview_info_action_free), getString(R.string.billing_choice_cancel), null, ContextCompat.getColor(getActivity(), R.color.launcher_icon_background)).setOnClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (i != DialogInterface.BUTTON_POSITIVE) {
								return;
							}

							startFreePreviewFlow();
						}
					}).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							Activities.unlockOrientation(getActivity());
						}
					});
				}
				break;
			case R.id.single_guide_card:
				// User decided to purchase a certain guide.
				if (originalGuide == null) {
					// On a package page the single card leads to the guide search, since there is
					// no guide to buy here.
					startActivity(SearchGuidesActivity.newIntent(getActivity()));
					finish();
					return;
				}
				setPurchasableItem(guide);

				if (mIsUpgrade) {
					AnalyticsManager.getInstance().logUpgradeClicked(guide);
				} else {
					AnalyticsManager.getInstance().logPurchaseClicked(guide);
				}

				// A free coupon or a pending paid restore skips store billing; a restore first
				// asks to confirm the download.
				final boolean isPendingPaidRestore = isPendingPaidRestore();
				boolean shouldStartPurchaseFlow = hasValidCouponGuideForFree() || isPendingPaidRestore;

				if (!shouldStartPurchaseFlow) {
					startMarketBilling(guide);
				} else {
					if (isPendingPaidRestore) {
						confirmDownloadDialog(getString(R.string.restore_purchase_fragment_download_prompt, guide.getTitle()));
					} else {
						startPurchase(guide);
					}
				}

				break;
		}
	}

	/**
	 * Acquires the guide as a preview without payment using the original guide's coupon ids; the
	 * outcome arrives as an acquire event.
	 */
	private void startFreePreviewFlow() {
		final Guide guide = getGuide();

		if (guide == null) {
			showGenericErrorToast();
			return;
		}
		setPurchasableItem(guide);

		AnalyticsManager.getInstance().logPreviewClicked(guide);

		// The third argument is false here and true in handleGuidePurchase.
		GuideManager.getInstance().acquireGuideAsync(getTransientGuide(), UserAccountManager.getInstance().getSignedInUser(), false, LocationManager.getInstance().getLastKnownLocation(), mInAppPurchaseInfo.get(guide.getInAppProductId()), getCouponId(mOriginalGuide.getInAppProductId()), getDiscountedCouponId(mOriginalGuide.getInAppProductId()));
	}

	/**
	 * Outside the miniapp packages go to store billing. In the miniapp the unlimited package opens
	 * its own upsell screen, and other packages record an upsell intent and open the container app
	 * or, if it is not installed, an external URL.
	 */
	private void addPackageMobileSale(PackageDeal packageDeal) {
		if(!mIsMiniapp) {
			AnalyticsManager.getInstance().logPurchaseClicked(packageDeal);
			startMarketBilling(packageDeal);
			return;
		}

		// The unlimited package has its own upsell screen.
		if(packageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)) {
			startActivity(MiniappContainerUnlimitedUpsellActivity.newIntent(getActivity()));
			return;
		}

		User signedInUser = UserAccountManager.getInstance().getSignedInUser();
		ApiManager.getInstance().setUpsellIntentAsync(getApplicationContext(), getLanguage(),
				getResources().getInteger(R.integer.single_guide_app_guide_id),
				signedInUser != null ? signedInUser.getIdentityProvider() : null,
				SetUpsellIntentRequest.UpsellIntentType.getTypeForCouponId(packageDeal.getCouponId(), getActivity()));

		final String containerAppId = getString(R.string.application_id_container_app);

		Intent upsellIntent;
		// The container's main activity is addressed by component so it opens directly when
		// installed.
		if(ActivityHelper.isAppInstalled(getApplicationContext(), containerAppId)) {
			upsellIntent = new Intent();
			upsellIntent.setComponent(new ComponentName(containerAppId, Main.class.getName()));
		} else {
			upsellIntent = ActivityHelper.createExternalUrlIntent(getString(R.string.adeven_miniapp_container_upsell_decoy));
		}

		// A new task is required because the target may belong to another app.
		upsellIntent.setFlags(upsellIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

		ActivityHelper.lockOrientation(getActivity());

		showWaitingDialog();

		final Intent finalUpsellIntent = upsellIntent;
		// The waiting dialog stays up for 500 ms before the upsell opens; the runnable returns if
		// the view is gone.
		mContentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isViewDestroyed()) {
					return;
				}

				dismissWaitingDialog();
				ActivityHelper.lockOrientation(getActivity());
				startActivity(finalUpsellIntent);
			}
		}, 500);
	}

	/**
	 * A coupon code always shows the message. Without one it shows only when the gift package is
	 * not enabled and both the main item and the offered item are neither bought in the store nor
	 * linked to the signed-in user.
	 */
	@Override
	protected boolean shouldShowNonInteractionCouponValidMessage(PurchasableItem purchasableItem, int couponId, String couponCode) {
		// other is the main item; the data-model names do not follow that split, so each check is
		// by the cast it uses.
		PurchasableItem other = getMainPurchasableItem();
		InAppPurchaseInformation mOtherIap = mInAppPurchaseInfo.get(other.getInAppProductId());
		InAppPurchaseInformation mCurrentIap = mInAppPurchaseInfo.get(purchasableItem.getInAppProductId());

		final GuideManager guideManager = GuideManager.getInstance();
		GuideDataModel otherGuideDataModel = purchasableItem instanceof Guide ? guideManager.getCurrentGuideList().getGuideDataModel(((Guide) purchasableItem).getGuideId()) : null;
		PackageDataModel currentPackageDataModel = purchasableItem instanceof PackageDeal ? guideManager.getCurrentPackageList().getPackageDataModel(((PackageDeal) purchasableItem).getCouponId()) : null;
		GuideDataModel mainGuideDataModel = other instanceof Guide ? guideManager.getCurrentGuideList().getGuideDataModel(((Guide) other).getGuideId()) : null;
		PackageDataModel otherPackageDataModel = other instanceof PackageDeal ? guideManager.getCurrentPackageList().getPackageDataModel(((PackageDeal) other).getCouponId()) : null;

		boolean isAvailable = mOtherIap == null || mOtherIap.getPurchaseDate() == null;
		boolean isAvailableCurrent = mCurrentIap == null || mCurrentIap.getPurchaseDate() == null;
		long userId = UserAccountManager.getInstance().getSignedInUserId();

		isAvailable &= mainGuideDataModel == null || mainGuideDataModel.getLinkedUserId() != userId;
		isAvailable &= otherPackageDataModel == null || otherPackageDataModel.getLinkedUserId() != userId;
		isAvailableCurrent &= otherGuideDataModel == null || otherGuideDataModel.getLinkedUserId() != userId;
		isAvailableCurrent &= currentPackageDataModel == null || currentPackageDataModel.getLinkedUserId() != userId;

		return (couponCode != null && !couponCode.isEmpty()) || !isGiftUnlimitedPackageEnabled() && isAvailable && isAvailableCurrent;
	}

	/**
	 * True only on a guide page when a gift package exists and the user owns the unlimited package
	 * through a store purchase date or a link.
	 */
	private boolean isGiftUnlimitedPackageEnabled() {
		PackageDataModel unlimitedPackageDataModel = getUnlimitedPackageDataModel();
		InAppPurchaseInformation unlimitedPurchaseInformation = unlimitedPackageDataModel != null && unlimitedPackageDataModel.getPackageDeal() != null ? mInAppPurchaseInfo.get(unlimitedPackageDataModel.getPackageDeal().getInAppProductId()) : null;

		PackageDeal giftUnlimitedPackage = getGiftUnlimitedPackage();
		return mOriginalGuide != null && giftUnlimitedPackage != null && unlimitedPackageDataModel != null && unlimitedPackageDataModel.getPackageDeal() != null
				&& (unlimitedPurchaseInformation != null && unlimitedPurchaseInformation.getPurchaseDate() != null
				|| unlimitedPackageDataModel.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId());
	}

	@Override
	public void onSuccessfulPurchase(String couponCode) {
		super.onSuccessfulPurchase(couponCode);
	}

	@Override
	public String onGetCoverImageUrl(Context context) {
		final PurchasableItem purchasableItem = getMainPurchasableItem();
		return purchasableItem instanceof Guide ? PhotoManager.getGuideCoverImagePath(context, (
				(Guide) purchasableItem).getGuideId()) : purchasableItem instanceof PackageDeal ? PhotoManager.getPackageCoverImageUrl(context, ((PackageDeal) purchasableItem).getCoverMediaId()) : null;
	}

	/**
	 * Returns the per-item price view of the card that matches the main item's type, or null for
	 * other packages.
	 */
	@Override
	protected TextView getDiscountTextView() {
		final PurchasableItem purchasableItem = getMainPurchasableItem();

		Guide guide = purchasableItem instanceof Guide ? (Guide) purchasableItem : null;
		PackageDeal packageDeal = purchasableItem instanceof PackageDeal ? (PackageDeal) purchasableItem : null;

		boolean isUnlimitedCouponLink = packageDeal != null && getResources().getInteger(R.integer.unlimited_package_coupon_id) == packageDeal.getCouponId();
		boolean isDecoyUnlimitedCouponLink = packageDeal != null && getResources().getInteger(R.integer.decoy_package_coupon_id) == packageDeal.getCouponId();
		boolean isPhrasebookCouponLink = packageDeal != null && getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id) == packageDeal.getCouponId();
		boolean isGiftUnlimitedCouponLink = packageDeal != null && getResources().getInteger(R.integer.gift_unlimited_package_coupon_id) == packageDeal.getCouponId();

		return guide != null ? mSingleGuideCardPricePerGuide : isUnlimitedCouponLink ? mUnlimitedPackageCardPricePerGuide : isPhrasebookCouponLink ? mPhrasebookPackageCardPricePerGuide : isDecoyUnlimitedCouponLink ? mDecoyPackageCardPricePerGuide : isGiftUnlimitedCouponLink ? mGiftUnlimitedPackageCardPricePerGuide : null;
	}

	@Override
	protected Button getPurchaseButton() {
		return mPurchaseButton;
	}

	@Override
	protected String getFreePurchaseConfirmationButtonText() {
		return getString(R.string.service_download_dialog_yes);
	}

	/**
	 * Synchronized write to a volatile flag read by onAdClosed.
	 */
	private synchronized void setDownloadFinished(boolean downloadFinished) {
		mIsDownloadFinished = downloadFinished;
	}

	/**
	 * A Guide also becomes the transient guide before the base class stores it, so handlers
	 * reading getTransientGuide see the same guide.
	 */
	@Override
	public void setPurchasableItem(PurchasableItem purchasableItem) {
		if(purchasableItem instanceof Guide) {
			setTransientGuide(purchasableItem);
		}
		super.setPurchasableItem(purchasableItem);
	}

	/**
	 * Non-transient guides are converted to a clone; transient ones are kept as given.
	 */
	private void setTransientGuide(PurchasableItem purchasableItem) {
		if(!(purchasableItem instanceof Guide)) {
			return;
		}

		if(!(purchasableItem instanceof TransientGuide)) {
			mTransientGuide = getTransientGuide((Guide)purchasableItem);
		} else {
			mTransientGuide = (TransientGuide) purchasableItem;
		}
	}

	/**
	 * The discounted item becomes the transient guide, so later acquisition uses its discounted
	 * in-app id.
	 */
	@Override
	protected void setDiscountedPurchasableItem(PurchasableItem purchasableItem, PurchasableItem other) {
		super.setDiscountedPurchasableItem(purchasableItem, other);
		setTransientGuide(other);
	}

	private TransientGuide getTransientGuide() {
		return mTransientGuide;
	}

	/**
	 * Both getters return the current item, which may be a discounted clone rather than the
	 * original.
	 */
	private Guide getGuide() {
		return getPurchasableItem() instanceof Guide ? (Guide) getPurchasableItem() : null;
	}

	private PackageDeal getPackageDeal() {
		return getPurchasableItem() instanceof PackageDeal ? (PackageDeal) getPurchasableItem() : null;
	}

	private GuideDataModel getGuideDataModel() {
		final Guide guide = getGuide();
		return guide != null ? GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guide.getGuideId()) : null;
	}

	/**
	 * Until an original is known, each call reads the package list and caches a non-null result;
	 * afterwards it returns the discounted clone registered for the original in-app id, or the
	 * original.
	 */
	private PackageDeal getUnlimitedPackage() {
		if (mOriginalUnlimitedPackage == null) {
			PackageDataModel unlimitedPackageDataModel = getUnlimitedPackageDataModel();
			PackageDeal unlimitedPackage = unlimitedPackageDataModel != null ? unlimitedPackageDataModel.getPackageDeal() : null;

			if (unlimitedPackage != null) {
				mOriginalUnlimitedPackage = unlimitedPackage;
			}

			return unlimitedPackage;
		} else {
			PackageDeal overriddenUnlimitedPackage = (PackageDeal) getDiscountedPurchasableItem(mOriginalUnlimitedPackage.getInAppProductId());
			return overriddenUnlimitedPackage != null ? overriddenUnlimitedPackage : this.mOriginalUnlimitedPackage;
		}
	}

	/**
	 * Unlike the other package getters, the local copy shadows the field and a package found in
	 * the list is never cached.
	 */
	private PackageDeal getPhrasebookPackage() {
		PackageDeal mOriginalPhrasebookPackage = this.mOriginalPhrasebookPackage;
		if (mOriginalPhrasebookPackage == null) {
			PackageDataModel phrasebookPackageDataModel = getPhrasebookPackageDataModel();
			PackageDeal phrasebookPackage = phrasebookPackageDataModel != null ? phrasebookPackageDataModel.getPackageDeal() : null;

			return phrasebookPackage;
		} else {
			PackageDeal overriddenPhrasebookPackage = (PackageDeal) getDiscountedPurchasableItem(mOriginalPhrasebookPackage.getInAppProductId());
			return overriddenPhrasebookPackage != null ? overriddenPhrasebookPackage : mOriginalPhrasebookPackage;
		}
	}

	/**
	 * Uses the first cached server package of type SINGLE_GUIDE_FAKE; without one it builds a
	 * package with a resource title, an empty in-app id, price 1.99 and currency EUR.
	 */
	private PackageDeal getFakeSingleGuide() {
		GuideManager guideManager = GuideManager.getInstance();
		List<PackageDeal> cachedServerListedPackages = guideManager.getCachedServerListedPackages(getLanguage());
		for (PackageDeal pd : cachedServerListedPackages) {
			if (pd.getType() == PackageType.SINGLE_GUIDE_FAKE) {
				return pd;
			}
		}

		PackageDeal singleGuide = new PackageDeal();
		singleGuide.setProductTitle(getString(R.string.guide_purchase_fragment_single_guide_title));
		singleGuide.setInAppId("");
		singleGuide.setPrice(1.99f);
		singleGuide.setCurrency("EUR");

		return singleGuide;
	}

	/**
	 * Same lazy caching and discount override as getUnlimitedPackage.
	 */
	private PackageDeal getDecoyPackage() {
		if (mOriginalDecoyPackage == null) {
			PackageDataModel decoyPackageDataModel = getDecoyPackageDataModel();
			PackageDeal decoyPackage = decoyPackageDataModel != null ? decoyPackageDataModel.getPackageDeal() : null;

			if (decoyPackage != null) {
				mOriginalDecoyPackage = decoyPackage;
			}

			return decoyPackage;
		} else {
			PackageDeal overriddenDecoyPackage = (PackageDeal) getDiscountedPurchasableItem(mOriginalDecoyPackage.getInAppProductId());
			return overriddenDecoyPackage != null ? overriddenDecoyPackage : mOriginalDecoyPackage;
		}
	}

	/**
	 * Same lazy caching and discount override as getUnlimitedPackage.
	 */
	private PackageDeal getGiftUnlimitedPackage() {
		if (mOriginalGiftUnlimitedPackage == null) {
			PackageDataModel giftUnlimitedPackageDataModel = getGiftUnlimitedPackageDataModel();
			PackageDeal giftUnlimitedPackage = giftUnlimitedPackageDataModel != null ? giftUnlimitedPackageDataModel.getPackageDeal() : null;

			if (giftUnlimitedPackage != null) {
				mOriginalGiftUnlimitedPackage = giftUnlimitedPackage;
			}

			return giftUnlimitedPackage;
		} else {
			PackageDeal overriddenGiftUnlimitedPackage = (PackageDeal) getDiscountedPurchasableItem(mOriginalGiftUnlimitedPackage.getInAppProductId());
			return overriddenGiftUnlimitedPackage != null ? overriddenGiftUnlimitedPackage : mOriginalGiftUnlimitedPackage;
		}
	}

	/**
	 * Found by the phrasebook coupon id; returns whatever the package list holds for it, possibly
	 * null.
	 */
	private PackageDataModel getPhrasebookPackageDataModel() {
		return GuideManager.getInstance().getCurrentPackageList().getPackageDataModel(getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id));
	}

	private PackageDataModel getUnlimitedPackageDataModel() {
		return GuideManager.getInstance().getCurrentPackageList().getPackageDataModel(getResources().getInteger(R.integer.unlimited_package_coupon_id));
	}

	private PackageDataModel getDecoyPackageDataModel() {
		return GuideManager.getInstance().getCurrentPackageList().getPackageDataModel(getResources().getInteger(R.integer.decoy_package_coupon_id));
	}

	/**
	 * Found by scanning all packages for the gift coupon id, skipping entries without a package
	 * deal; null when none matches.
	 */
	private PackageDataModel getGiftUnlimitedPackageDataModel() {
		List<PackageDataModel> packageDataModels = GuideManager.getInstance().getCurrentPackageList().getPackages();
		for (PackageDataModel packageDataModel : packageDataModels) {
			PackageDeal packageDeal = packageDataModel.getPackageDeal();
			if (packageDeal != null && packageDeal.getCouponId() == getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)) {
				return packageDataModel;
			}
		}

		return null;
	}

	/**
	 * Clones the cached server-listed guide but keeps the market product code and in-app id of the
	 * given guide, so a discounted guide keeps its discounted ids.
	 */
	private TransientGuide getTransientGuide(Guide guide) {
		if (guide instanceof TransientGuide) {
			return (TransientGuide) guide;
		}

		TransientGuide guideClone = TransientGuide.clone(GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage()));
		guideClone.setMarketProductCode(guide.getMarketProductCode());
		guideClone.setInAppProductId(guide.getInAppProductId());

		return guideClone;
	}

	/**
	 * Dispatches a free acquisition by item type; other types are ignored.
	 */
	@Override
	protected void retrieveProductForFree(final String couponId, int status, PurchasableItem purchasableItem) {
		if(purchasableItem instanceof PackageDeal) {
			retrievePackageForFree((PackageDeal)purchasableItem, couponId, status);
		} else if(purchasableItem instanceof Guide) {
			retrieveGuideForFree((Guide)purchasableItem, couponId, status);
		}
	}

	/**
	 * Clears a deeplink coupon once used so it is not sent again, logs the free purchase, then
	 * continues as a normal non-restore purchase.
	 */
	private void retrieveGuideForFree(Guide guide, String couponId, int status) {
		if (couponId != null && couponId.equals(mDeeplinkCouponCode)) {
			setGuideDeeplinkCouponCode(guide.getGuideId(), null);
			mDeeplinkCouponCode = null;
		} else if (couponId != null && couponId.equals(mDeeplinkUniversalCouponCode)) {
			setGuideDeeplinkCouponCode(null);
			mDeeplinkUniversalCouponCode = null;
		}

		// Mini guides are logged as BASIC_PAID, every other product type as PREMIUM.
		final MobilePurchaseType mobilePurchaseType = guide.getProductType() == GuideProductType.MINI ? MobilePurchaseType.BASIC_PAID : MobilePurchaseType.PREMIUM;

		AnalyticsManager.getInstance().logFreeInAppPurchase(this, getPurchasableItem(), true, couponId, status, mobilePurchaseType, mIsUpgrade, 0, getPurchaseSource());

		handlePurchasedItemType(getPurchasableItem(), false);
	}


	/**
	 * Redeems the coupon only in the redeem flow, then logs and acquires the package like a normal
	 * purchase.
	 */
	protected void retrievePackageForFree(final PackageDeal packageDeal, final String couponId, int status) {
		if(mIsCouponRedeem) {
			redeemCoupon(couponId);
		}
		AnalyticsManager.getInstance().logFreeInAppPurchase(this, packageDeal, mIsCouponRedeem, getCouponCode(packageDeal.getInAppProductId()), packageDeal.getCouponId(), MobilePurchaseType.PACKAGE, false, status, getPurchaseSource());

		handlePurchasedItemType(packageDeal, false);
	}

	/**
	 * Chooses the guide or package redemption request by the main item's type; other types give
	 * null.
	 */
	@Override
	public CouponRequest getCouponRedemptionRequest(String couponId) {
		PurchasableItem purchasableItem = getMainPurchasableItem();

		return purchasableItem instanceof Guide ? getGuideCouponRedemptionRequest(couponId) : (purchasableItem instanceof PackageDeal ? getPackageCouponRedemptionRequest(couponId) : null);
	}

	/**
	 * Sends the current guide's location id with the original item's in-app id, so redemption
	 * targets the undiscounted product.
	 */
	private CouponRequest getGuideCouponRedemptionRequest(String couponId) {
		return new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.REDEEM, ((Guide) getPurchasableItem()).getLocationId(), getOriginalPurchasableItem().getInAppProductId(), couponId);
	}

	private CouponRequest getPackageCouponRedemptionRequest(String couponId) {
		return new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.REDEEM, 0, getOriginalPurchasableItem().getInAppProductId(), couponId);
	}

	/**
	 * Guides are converted to transient guides before acquisition; other types are ignored.
	 */
	@Override
	protected void handlePurchasedItemType(PurchasableItem purchasedItem, boolean isRestore) {
		if(purchasedItem instanceof Guide) {
			handleGuidePurchase(getTransientGuide((Guide)purchasedItem), isRestore);
		} else if(purchasedItem instanceof PackageDeal) {
			handlePackagePurchase((PackageDeal) purchasedItem, isRestore);
		}
	}

	/**
	 * Needs store info for the package. A restore also needs a purchase token, order id and
	 * purchase date; otherwise the package is acquired with the discounted coupon id when set,
	 * else the plain coupon id.
	 */
	private void handlePackagePurchase(PackageDeal purchasedPackageDeal, boolean isRestore) {
		ActivityHelper.lockOrientation(getActivity());
		showWaitingDialog();

		InAppPurchaseInformation inAppPurchaseInformation = mInAppPurchaseInfo.get(purchasedPackageDeal.getInAppProductId());
		if (inAppPurchaseInformation == null) {
			CrashLogger.getInstance().logException(new IllegalStateException("Incomplete purchase information for: " + inAppPurchaseInformation));
			dismissWaitingDialog();
			showGenericErrorToast();
			return;
		}

		if (isRestore) {
			if (inAppPurchaseInformation.getPurchaseToken() == null || inAppPurchaseInformation.getOrderId() == null || inAppPurchaseInformation.getPurchaseDate() == null) {
				CrashLogger.getInstance().logException(new IllegalStateException("Incomplete purchase information for: " + inAppPurchaseInformation));
				dismissWaitingDialog();
				showGenericErrorToast();
				return;
			}

			GuideManager.getInstance().restorePurchasesAsync(Collections.singletonList(inAppPurchaseInformation),
					true, UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
		} else {
			// Coupon ids are looked up on the original package matching the coupon: unlimited,
			// phrasebook, or the decoy for all others.
			final PackageDeal packageDeal;
			if(purchasedPackageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)) {
				packageDeal = mOriginalUnlimitedPackage;
			} else if(purchasedPackageDeal.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id)) {
				packageDeal = mOriginalPhrasebookPackage;
			} else {
				packageDeal = mOriginalDecoyPackage;
			}
			int discountedCouponId = getDiscountedCouponId(packageDeal.getInAppProductId());
			int couponId = getCouponId(packageDeal.getInAppProductId());
			// The flag passed after 0 is true only when no plain coupon applies.
			GuideManager.getInstance().acquirePackageAsync(purchasedPackageDeal, UserAccountManager.getInstance().getSignedInUserId(), discountedCouponId != 0 ? discountedCouponId : couponId, 0, couponId == 0, inAppPurchaseInformation, LocationManager.getInstance().getLastKnownLocation());
		}
	}

	/**
	 * Coupon redemptions are not logged here. Restores log a restore event; purchases log with the
	 * discounted coupon code when present, else the plain one.
	 */
	private void logPackagePurchase(PurchasableItem purchasableItem, boolean isRestore) {
		if (mIsCouponRedeem) {
			return;
		}
		PackageDeal packageDeal = (PackageDeal) purchasableItem;
		boolean isUnlimtited = packageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id);
		boolean isPhrasebook = packageDeal.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id);

		// Unlimited and phrasebook map to their originals; every other package falls back to the
		// decoy original.
		PurchasableItem item = isUnlimtited ? mOriginalUnlimitedPackage : (isPhrasebook ? mOriginalPhrasebookPackage : mOriginalDecoyPackage);
		String couponId = getCouponCode(item.getInAppProductId());
		String discountedcouponId = getDiscountedCouponCode(item.getInAppProductId());

		if (!isRestore) {
			AnalyticsManager.getInstance().logPackageDealPurchase(this, packageDeal, mInAppPurchaseInfo.get(packageDeal.getInAppProductId()), packageDeal.getCouponId(), !TextUtils.isEmpty(discountedcouponId) ? discountedcouponId : couponId, getPurchaseSource());
		} else {
			AnalyticsManager.getInstance().logInAppPurchaseRestore(this, purchasableItem, PackageDeal.class.getSimpleName());
		}
	}

	/**
	 * A value guide already accessible to the user is downloaded or upgraded directly. Otherwise a
	 * restore needs complete store data and a purchase is acquired with the original guide's
	 * coupon ids.
	 */
	private void handleGuidePurchase(final TransientGuide guideToAcquire, boolean isRestore) {
		InAppPurchaseInformation inAppPurchaseInformation = mInAppPurchaseInfo.get(guideToAcquire.getInAppProductId());

		ActivityHelper.lockOrientation(getActivity());
		showWaitingDialog();

		long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
		final GuideList currentGuideList = GuideManager.getInstance().getCurrentGuideList();

		// Coupon ids are keyed by the original guide, so they remain valid when a discounted clone
		// is being bought.
		final Integer couponId = getCouponId(mOriginalGuide.getInAppProductId());
		final Integer discountedCouponId = getDiscountedCouponId(mOriginalGuide.getInAppProductId());

		if (currentGuideList.isValue(guideToAcquire.getGuideId()) && currentGuideList.isAccessible(guideToAcquire.getGuideId(), signedInUserId)) {
			downloadOrUpgrade(getPurchasableItem(),  mIsCouponRedeem);
		} else {
			if (isRestore) {
				if (inAppPurchaseInformation == null || inAppPurchaseInformation.getPurchaseToken() == null ||
						inAppPurchaseInformation.getOrderId() == null || inAppPurchaseInformation.getPurchaseDate() == null) {
					CrashLogger.getInstance().logException(new IllegalStateException("Incomplete purchase information for: " + inAppPurchaseInformation));
					dismissWaitingDialog();
					showGenericErrorToast();
					return;
				}

				GuideManager.getInstance().restorePurchasesAsync(Collections.singletonList(inAppPurchaseInformation),
						true, UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
			} else {
				GuideManager.getInstance().acquireGuideAsync(guideToAcquire, UserAccountManager.getInstance().getSignedInUser(), true, LocationManager.getInstance().getLastKnownLocation(), inAppPurchaseInformation, couponId, discountedCouponId);
			}
		}
	}


	/**
	 * Skips coupon redemptions and missing store info. Newly purchased items log a premium or
	 * basic purchase, older ones a restore.
	 */
	private void logGuideAcquisition(boolean isCouponRedeem, InAppPurchaseInformation inAppPurchaseInformation, boolean isPremium, boolean isUpgrade, PurchasableItem purchasableItem, String couponId) {
		if (isCouponRedeem || inAppPurchaseInformation == null) {
			return;
		}

		if (inAppPurchaseInformation.isNewlyPurchased()) {
			if (isPremium) {
				AnalyticsManager.getInstance().logPremiumGuidePurchase(this, getTransientGuide(), isUpgrade, inAppPurchaseInformation, couponId, getPurchaseSource());
			} else {
				AnalyticsManager.getInstance().logBasicGuidePurchase(this, getTransientGuide(), isUpgrade, inAppPurchaseInformation, couponId, getPurchaseSource());
			}
		} else {
			AnalyticsManager.getInstance().logInAppPurchaseRestore(this, purchasableItem, Guide.class.getSimpleName());
		}
	}

	/**
	 * A true status redeems the plain coupon; otherwise the discounted coupon is redeemed when one
	 * exists.
	 */
	@Override
	protected void executeRedeemCouponAfterConfirmedDownload(PurchasableItem purchasableItem, boolean status, boolean isCouponApplicationFlow) {
		if(status) {
			redeemCoupon(getCouponCode(mOriginalGuide.getInAppProductId()));
		} else {
			String discountedCouponCode = getDiscountedCouponCode(mOriginalGuide.getInAppProductId());
			if(!StringUtils.isEmptyString(discountedCouponCode)) {
				redeemCoupon(discountedCouponCode);
			}
		}
	}

	/**
	 * Clones the transient guide, not the argument, for guides; packages clone the argument. The
	 * clone takes the discounted id and loses its formatted price, and a package clone also gets
	 * price 0.
	 */
	@Override
	protected PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem purchasableItem, String discountedInAppId) {
		PurchasableItem clone = null;
		if(purchasableItem instanceof Guide) {
			TransientGuide transientGuide = getTransientGuide();
			clone = TransientGuide.clone(transientGuide);
			if(clone != null) {
				((TransientGuide) clone).setFormattedPrice(null);
				((TransientGuide) clone).setInAppProductId(discountedInAppId);
				((TransientGuide) clone).setMarketProductCode(discountedInAppId);
			}
		} else if (purchasableItem instanceof PackageDeal){
			clone = PackageDeal.clone((PackageDeal) purchasableItem);
			if(clone != null) {
				((PackageDeal) clone).setFormattedPrice(null);
				((PackageDeal) clone).setPrice(0);
				((PackageDeal) clone).setInAppId(discountedInAppId);
				((PackageDeal) clone).setMarketProductCode(discountedInAppId);
			}
		}

		return clone;
	}

	/**
	 * Opens the guide only if its download already finished; otherwise the task-finish handler
	 * navigates later.
	 */
	@Override
	public void onAdClosed() {
		mInterstitial = null;

		if (!mIsDownloadFinished || isViewDestroyed() || !isAdded()) {
			return;
		}

		Intent intent = ActivityHelper.createCoverflowIntent(this, getGuide());
		intent.putExtra("KEY_FIRST_OPEN", true);
		startActivity(intent);
		getActivity().finish();
	}

	@Override
	public void onAdRequestFinished(AbstractAd requestedAd) {
		// Do nothing.
	}

	/**
	 * Only interstitials are kept; other ad types are ignored.
	 */
	@Override
	public void onAdLoaded(Ad ad) {
		if (ad.getType() == AdType.INTERSTITIAL) {
			mInterstitial = ad;
		}
	}

	@Override
	public void onAdFailedToLoad(String errorMessage) {
		// Do nothing.
	}

	@Override
	public void onAdOpened() {
		// Do nothing.
	}

	/**
	 * Handles the pending-restore prompt: positive answers download a value guide in full, or the
	 * preview or basic version by product type.
	 */
	private class PendingGuideRestoreDialogClickListener implements DialogInterface.OnClickListener {
		private boolean mIsValue;

		PendingGuideRestoreDialogClickListener(boolean isValue) {
			mIsValue = isValue;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			if (which != DialogInterface.BUTTON_POSITIVE) {
				return;
			}

			PurchasableItem purchasableItem = getMainPurchasableItem();
			if (!(purchasableItem instanceof  Guide)) {
				return;
			}

			Guide guide = (Guide) purchasableItem;

			if (mIsValue) {
				downloadOrUpgrade(guide, false);
			} else {
				switch (guide.getProductType()) {
					case PREMIUM:
						downloadPreviewGuide(guide);
						break;
					case MINI:
						downloadBasicGuide(guide);
						break;
				}
			}
		}
	}

	/**
	 * Reports a pending restore only for a guide the user can access that is also a value
	 * purchase, so the flag passed on is always true.
	 */
	@Override
	protected PurchaseFragment.PendingRestore checkForPendingRestore() {
		PurchasableItem purchasableItem = getMainPurchasableItem();
		if (!(purchasableItem instanceof Guide)) {
			return null;
		}

		Guide guide = (Guide) purchasableItem;
		int guideId = guide.getGuideId();
		long userId = UserAccountManager.getInstance().getSignedInUserId();

		GuideList guideList = GuideManager.getInstance().getCurrentGuideList();

		if (!guideList.isAccessible(guideId, userId) || !guideList.isValue(guideId)) {
			return null;
		}

		return new PendingRestore(guide.getInAppProductId(), guideList.isValue(guideId));
	}

	/**
	 * Repaints on every check, but prompts only on the first check while online and only when the
	 * gift package is not enabled.
	 */
	@Override
	protected void handlePendingRestore(final PendingRestore pendingRestore) {
		PurchasableItem purchasableItem = getMainPurchasableItem();
		if (!(purchasableItem instanceof Guide)) {
			return;
		}

		final Guide guide = (Guide) purchasableItem;
		updateViews();

		if (!mIsFirstPendingRestoreCheck) {
			return;
		}

		// Orientation is locked before the connectivity check, so an offline return leaves it
		// locked.
		ActivityHelper.lockOrientation(getActivity());

		if(!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
			return;
		}

		// Cleared only when online, so an offline first check still allows a later prompt.
		mIsFirstPendingRestoreCheck = false;

		if (isGiftUnlimitedPackageEnabled()) {
			return;
		}

		// A non-value restore is described as a preview; otherwise by premium or mini type.
		String type = getString(!pendingRestore.isValue() ? R.string.guide_type_preview : guide.getProductType() == GuideProductType.PREMIUM ? R.string.guide_type_premium : R.string.guide_type_mini);

		getDialogManager().showPromptUser(guide.getTitle(),
				getString(R.string.restore_purchase_fragment_download_prompt, getString(R.string.billing_choice_title, type)),
				null, getString(R.string.coverflow_download), getString(R.string.dialog_cancel), null).setOnClickListener(new PendingGuideRestoreDialogClickListener(pendingRestore.isValue()));
	}

	/**
	 * The unlimited card uses its own layout, attached to nothing until onCreateView adds it.
	 */
	public View inflateUnlimitedCard() {
		return getLayoutInflater().inflate(R.layout.universal_purchase_item_b,
				mContentContainer, false);
	}

	/**
	 * Unlocks orientation, clears waiting, repaints, then shows the server message or a generic
	 * error.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(AcquireGuideFailedEvent e) {
		ActivityHelper.unlockOrientation(getActivity());
		dismissWaitingDialog();
		updateViews();

		String errorMessage = e.getErrorMessage();
		if (!TextUtils.isEmpty(errorMessage)) {
			getDialogManager().showInfo(errorMessage);
		} else {
			showGenericErrorToast();
		}
	}

	/**
	 * Logs the acquisition, then downloads or upgrades a value guide; otherwise downloads the
	 * preview or basic guide and tries to show the interstitial.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(final AcquireGuideSuccessfulEvent acquireGuideSuccessfulEvent) {
		final TransientGuide guide = getTransientGuide();
		InAppPurchaseInformation inAppPurchaseInformation = mInAppPurchaseInfo.get(guide.getInAppProductId());
		long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();

		final GuideList currentGuideList = GuideManager.getInstance().getCurrentGuideList();
		final Integer mCouponId = getCouponId(mOriginalGuide.getInAppProductId());
		final String couponCode = getCouponCode(mOriginalGuide.getInAppProductId());
		final String discountedCouponCode = getDiscountedCouponCode(mOriginalGuide.getInAppProductId());

		GuideProductType guideProductType = guide.getProductType();

		// The upgrade flag here means downloaded and accessible but not yet a value purchase.
		logGuideAcquisition(
				mCouponId != 0,
				inAppPurchaseInformation,
				guideProductType == GuideProductType.PREMIUM, currentGuideList.isDownloaded(guide.getGuideId(), getLanguage()) && currentGuideList.isAccessible(guide.getGuideId(),
				signedInUserId) && !currentGuideList.isValue(guide.getGuideId()),
				guide,
				!TextUtils.isEmpty(discountedCouponCode) ? discountedCouponCode : couponCode
		);

		dismissWaitingDialog();

		if (acquireGuideSuccessfulEvent.isValue()) {
			downloadOrUpgrade(guide, mIsCouponRedeem);
		} else {
			// The ad is checked after 500 ms if already loaded, else after 1500 ms, and shown if
			// present by then.
			mContentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mInterstitial != null) {
						mInterstitial.show();
					}
				}
			}, mInterstitial != null ? 500 : 1500);
			if (guideProductType == GuideProductType.PREMIUM) {
				downloadPreviewGuide(getGuide());
			} else {
				downloadBasicGuide(guide);
			}
		}
	}

	/**
	 * Restores the main item as the purchasable item so a failed discounted package does not stay
	 * selected.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(AcquirePackageFailedEvent e) {
		setPurchasableItem(getMainPurchasableItem());

		ActivityHelper.unlockOrientation(getActivity());
		dismissWaitingDialog();

		String errorMessage = e.getErrorMessage();
		if (!TextUtils.isEmpty(errorMessage)) {
			getDialogManager().showInfo(errorMessage);
		} else {
			showGenericErrorToast();
		}
	}

	/**
	 * Logs the purchase, resets the item, repaints and rechecks coupons, then finishes after any
	 * server message is dismissed.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(final AcquirePackageSuccessfulEvent acquirePackageSuccessfulEvent) {
		final PackageDeal packageDeal = getPackageDeal();
		logPackagePurchase(packageDeal, false);

		dismissWaitingDialog();
		setPurchasableItem(getMainPurchasableItem());
		updateViews();

		doHasValidRequest();

		final String message = acquirePackageSuccessfulEvent.getMessage();
		// Phrasebook packages show their intro first; the advertisement appears only when that
		// intro is not shown.
		final boolean isPhrasebookPackage = acquirePackageSuccessfulEvent.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id);
		if (message != null && !message.isEmpty()) {
			getDialogManager().showInfo(message).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ActivityHelper.unlockOrientation(getActivity());

					if (!isPhrasebookPackage || !PhrasebookIntroActivity.show(getActivity())) {
						AppPrompter.showTripcloudAdvertisement(getActivity(), getString(R.string.tripcloud_advertisement_message_package_purchase));
					}
					finish();
				}
			});
		} else {
			ActivityHelper.unlockOrientation(getActivity());
			if (!isPhrasebookPackage || !PhrasebookIntroActivity.show(getActivity())) {
				AppPrompter.showTripcloudAdvertisement(getActivity(), getString(R.string.tripcloud_advertisement_message_package_purchase));
			}
			finish();
		}
	}

	/**
	 * Package ownership may have changed, so all cards are redrawn.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(PackageListUpdatedEvent e) {
		updateViews();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(RestorePurchasesFailedEvent e) {
		ActivityHelper.unlockOrientation(getActivity());
		dismissWaitingDialog();
		updateViews();

		String errorMessage = e.getErrorMessage();
		if (!TextUtils.isEmpty(errorMessage)) {
			getDialogManager().showInfo(errorMessage);
		} else {
			showGenericErrorToast();
		}
	}

	/**
	 * Dispatches by the current item, then restores the main item as the purchasable item.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(final RestorePurchasesSuccessfulEvent restorePurchasesSuccessfulEvent) {
		dismissWaitingDialog();
		final PurchasableItem purchasableItem = getPurchasableItem();
		if(purchasableItem instanceof Guide) {
			onGuideRestorePurchaseSuccessful(getTransientGuide(), restorePurchasesSuccessfulEvent);
		} else if(purchasableItem instanceof PackageDeal) {
			onPackageRestorePurchaseSuccessful(getPackageDeal(), restorePurchasesSuccessfulEvent);
		}
		setPurchasableItem(getMainPurchasableItem());
	}

	/**
	 * Uses the first restored package; none shows an error. A package linked to the signed-in user
	 * finishes the screen; otherwise the user is offered a sign-in showing the linked email.
	 */
	private void onPackageRestorePurchaseSuccessful(PackageDeal purchasablePackage, RestorePurchasesSuccessfulEvent restorePurchasesSuccessfulEvent) {
		updateViews();

		List<PackageRestoredPurchase> packageRestoredPurchases = restorePurchasesSuccessfulEvent.getPackageRestoredPurchases();
		PackageRestoredPurchase packageRestoredPurchase = !packageRestoredPurchases.isEmpty() ? packageRestoredPurchases.get(0) : null;

		if (packageRestoredPurchase == null) {
			showGenericErrorToast();
			return;
		}

		boolean isPhrasebookPackage = purchasablePackage.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id);

		logPackagePurchase(purchasablePackage, true);

		if (packageRestoredPurchase.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId()) {
			ActivityHelper.unlockOrientation(getActivity());
			if(!isPhrasebookPackage || !PhrasebookIntroActivity.show(getActivity())) {
				AppPrompter.showTripcloudAdvertisement(getActivity(), getString(R.string.tripcloud_advertisement_message_package_purchase));
			}
			finish();
		} else {
			getDialogManager().showPromptUser(null,
							getString(R.string.sync_purchase_linked_to_others_message, "\n\n" + packageRestoredPurchase.getLinkedUserEmail()),
							null, getString(R.string.signed_out_account_fragment_action_sign_in), getString(R.string.dialog_no_thanks), null
			).setOnClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if(DialogInterface.BUTTON_POSITIVE == which) {
						startActivity(AccountActivity.newAccountIntent(getActivity()));
					}
				}
			}).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					ActivityHelper.unlockOrientation(getActivity());
				}
			});
		}
	}

	/**
	 * Uses the first restored guide; none shows an error. The guide is downloaded when linked to
	 * the signed-in user; otherwise the user is offered a sign-in.
	 */
	private void onGuideRestorePurchaseSuccessful(final TransientGuide guide, RestorePurchasesSuccessfulEvent restorePurchasesSuccessfulEvent) {
		updateViews();

		List<GuideRestoredPurchase> guideRestoredPurchases = restorePurchasesSuccessfulEvent.getGuideRestoredPurchases();
		GuideRestoredPurchase guideRestoredPurchase = !guideRestoredPurchases.isEmpty() ? guideRestoredPurchases.get(0) : null;

		if (guideRestoredPurchase == null) {
			showGenericErrorToast();
			return;
		}

		InAppPurchaseInformation inAppPurchaseInformation = mInAppPurchaseInfo.get(guide.getInAppProductId());
		long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();

		final GuideList currentGuideList = GuideManager.getInstance().getCurrentGuideList();
		final Integer couponId = getCouponId(mOriginalGuide.getInAppProductId());
		final String couponCode = getCouponCode(mOriginalGuide.getInAppProductId());
		final String discountedCouponCode = getDiscountedCouponCode(mOriginalGuide.getInAppProductId());

		GuideProductType guideProductType = guide.getProductType();

		logGuideAcquisition(
				couponId != 0,
				inAppPurchaseInformation,
				guideProductType == GuideProductType.PREMIUM, currentGuideList.isDownloaded(guide.getGuideId(), getLanguage()) && currentGuideList.isAccessible(guide.getGuideId(),
				signedInUserId) && !currentGuideList.isValue(guide.getGuideId()),
				guide,
				!TextUtils.isEmpty(discountedCouponCode) ? discountedCouponCode : couponCode
		);

		if (guideRestoredPurchase.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId()) {
			downloadOrUpgrade(guide, mIsCouponRedeem);
			return;
		}

		getDialogManager().showPromptUser(null,
				getString(R.string.sync_purchase_linked_to_others_message, "\n\n" + guideRestoredPurchase.getLinkedUserEmail()),
				null, getString(R.string.signed_out_account_fragment_action_sign_in), getString(R.string.dialog_no_thanks), null
		).setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (DialogInterface.BUTTON_POSITIVE == which) {
					startActivity(AccountActivity.newAccountIntent(getActivity()));
				}
			}
		}).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ActivityHelper.unlockOrientation(getActivity());
			}
		});
	}

	private String getGuideDescription(GuideProductType productType) {
		return "";
	}

	private String getUnlimitedPackageDescription() {
		return "";
	}

	@Override
	protected BitmapTransformation getCoverImageTransformation() {
		return null;
	}

	/**
	 * Guides go to the container upsell fragment in a single-guide app that is not the miniapp or
	 * does not match the guide's location, or when an upsell partner id is set; all other guides
	 * and every package get this fragment.
	 */
	public static PurchaseFragment newInstance(PurchasableItem item, Context context) {
		PurchaseFragment fragment;
		if (item instanceof Guide) {
			Guide guide = (Guide) item;
			if ((SingleGuideAppUtils.isSingleGuideApp(context)
					&& (!context.getResources().getBoolean(R.bool.is_garsavex_miniapp) ||
					SingleGuideAppUtils.getSingleGuideId(context) !=
							guide.getLocationId())) ||
					!ApiManager.getInstance().getApiUpSellPartnerId().isEmpty()) {
				fragment = new SingleGuideAppContainerUpSellFragment();
			} else {
				fragment = new UniversalPurchaseFragment();
			}
		} else if (item instanceof PackageDeal) {
			fragment = new UniversalPurchaseFragment();
		} else {
			// Any other item type cannot be shown and is rejected.
			throw new IllegalArgumentException("Unknown purchasable ite m: " + item +
					"\nCould not instantiate PurchaseFragment for this item!");
		}

		fragment.setPurchasableItem(item);

		return fragment;
	}
}
