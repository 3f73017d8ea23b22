/*
 * Shows a swipeable set of slides that explain a guide's preview restriction, with a close button
 * and a positive button that either dismisses the screen or leads to purchase. onCreate reads the
 * launch arguments, onCreateView finds the views, and showSlides builds an intro slide plus three
 * standard slides. The restriction mode, download state and force flag decide which slides appear
 * and which Action is stored as the positive button's tag, and onClick reads that tag. With in-app
 * purchases enabled, a coupon check runs first; on failure it falls back to a price lookup whose
 * result, retried when empty, labels the button. In the hours-since-download mode a countdown
 * timer updates the intro slide and switches it to the upgrade state when time runs out.
 */
package com.garsavex.activities.fragments;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garsavex.R;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.adapters.SlidePagerAdapter;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.PreviewRestrictionMode;
import com.garsavex.preview.RestrictionByHoursSinceGuideDownloadHandler;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Presents information on the restriction when using preview mode.
 *
 */
public class PreviewRestrictionInfoFragment extends AbstractGuideBillingFragment implements ViewPager.OnPageChangeListener {

	/**
	 * Argument keys read in onCreate; KEY_SLIDE_PAGER_CURRENT_ITEM is read later in showSlides to
	 * restore the shown page.
	 */
	public static final String KEY_FORCE_SHOW_UPGRADE_OPTIONS = "KEY_FORCE_SHOW_UPGRADE_OPTIONS";
	public static final String KEY_OPENED_FROM_CRM_REMINDER = "KEY_OPENED_FROM_CRM_REMINDER";
	public static final String KEY_GUIDE = "KEY_GUIDE";
	public static final String KEY_IS_DOWNLOAD_IN_PROGRESS = "KEY_IS_DOWNLOAD_IN_PROGRESS";
	public static final String KEY_SLIDE_PAGER_CURRENT_ITEM = "KEY_SLIDE_PAGER_CURRENT_ITEM";

	/**
	 * Checked with <= against a count starting at 0, so an empty price list is re-requested while
	 * the count is 0, 1, 2 and 3, i.e. four extra requests before giving up.
	 */
	private static final int PRICE_FETCH_RETRY_LIMIT = 3;

	boolean mForceShowUpgradeOptions;
	boolean mOpenedFromReminder;
	boolean mDownloadInProgress;
	/**
	 * Required: onCreateView throws if no guide came in the arguments.
	 */
	private Guide mGuide;

	/**
	 * Only created in the hours-since-download mode while the guide has not expired; cancelled in
	 * onDestroyView.
	 */
	private CountDownTimer mCountDownTimer;

	private ViewPager mSlidePager;
	private CirclePageIndicator mSlidePageIndicator;
	private View mClose;
	private View mPositive;
	private View mSwipeIndicator;

	private SlidePagerAdapter mSlidePagerAdapter;
	/**
	 * The three decorated standard slides; they join the pager only when upgrade options are
	 * shown, or later when the countdown finishes.
	 */
	private List<View> mStandardSlides;
	/**
	 * Always added to the pager first, so it is page 0, which RestrictionCountdownTimer.onTick
	 * relies on.
	 */
	private View mIntroSlide;
	private int originalEmphasisTextSize;

	private int mPriceFetchRetryCount;
	// true if in app purchases are supported, i.e. the in app purchase information (e.g. the price) is requested
	boolean mInAppPurchasesEnabled;

	/**
	 * Pending coupon check, kept so onDestroyView can cancel it.
	 */
	Future<CouponResponse> mAsyncTaskFuture;

    /**
     * Stored as a button's view tag and read back in onClick; NONE makes a click do nothing, which
     * is used while a download is running.
     */
    private static enum Action {CLOSE, ENTER_COUPON, PURCHASE, NONE}

	/**
	 * Each slide is tagged with one set, and onPageSelected reads it to recolour the positive
	 * button: the background colour doubles as the button text colour, the foreground colour fills
	 * the slide's inner circle, and the drawable is the button background.
	 */
	public enum SlideColorSet {
		BLUE(R.color.upgrade_card_blue_dark, R.color.upgrade_card_blue_light, R.drawable.bg_highlight_garsavex_saphire_blue),
		ORANGE(R.color.upgrade_card_orange_dark, R.color.upgrade_card_orange_light, R.drawable.bg_highlight_garsavex_brick_red),
		PURPLE(R.color.upgrade_card_purple_dark, R.color.upgrade_card_purple_light, R.drawable.bg_highlight_garsavex_royal_purple),
		GREEN(R.color.upgrade_card_green_dark, R.color.upgrade_card_green_light, R.drawable.bg_highlight_garsavex_sunflower_yellow);
		private int mBackgroundResId;
		private int mForegroundResId;
		private int mButtonBackgroundResId;

		private SlideColorSet(int backgroundResId, int foregroundResId,  int buttonBackgroundResId) {
			mBackgroundResId = backgroundResId;
			mForegroundResId = foregroundResId;
			mButtonBackgroundResId = buttonBackgroundResId;
		}

		public int getBackgroundResId()
		{
			return mBackgroundResId;
		}

		public int getForegroundResId()
		{
			return mForegroundResId;
		}

		public int getButtonBackgroundResId()
		{
			return mButtonBackgroundResId;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			mForceShowUpgradeOptions = arguments.getBoolean(KEY_FORCE_SHOW_UPGRADE_OPTIONS);
			mOpenedFromReminder = arguments.getBoolean(KEY_OPENED_FROM_CRM_REMINDER);
			mGuide = (Guide) arguments.getSerializable(KEY_GUIDE);
			mDownloadInProgress = arguments.getBoolean(KEY_IS_DOWNLOAD_IN_PROGRESS);
		}
		mPriceFetchRetryCount = 0;
		getResources().getAssets();
		// determine if in app purchases are supported
		mInAppPurchasesEnabled = getResources().getBoolean(R.bool.in_app_purchases_supported);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mContentView is used only after this superclass call, and the layout comes from
		// getContentViewResourceId.
		super.onCreateView(inflater, container, savedInstanceState);

		if (mGuide == null) {
			throw new IllegalArgumentException("No guide currently set!");
		}
		// Hands the guide to the inherited purchase handling as the item being bought.
		mItemToPurchase = mGuide;
		mSlidePager = (ViewPager) mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_SlidePager);
		mSlidePagerAdapter = new SlidePagerAdapter();
		mSlidePageIndicator = (CirclePageIndicator) mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_SlideIndicator);
		mClose = mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Close);
		mPositive = mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase);
		mSwipeIndicator = mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_SwipePromptContainer);

		// The close button's action never changes; the positive button gets its tag in showSlides,
		// where every branch sets one.
		mClose.setOnClickListener(this);
		mClose.setTag(Action.CLOSE);
		mPositive.setOnClickListener(this);

		// Must run after all views above are found, since showSlides writes into them.
		showSlides();
		return mContentView;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.preview_restriction_info_fragment;
	}

	@Override
	public void refreshAfterPurchase(Bundle resultBundle) {
		int message = resultBundle.getInt("GuideBillingRefreshAfterPurchase_Message");
		// Only message value 6 opens the coverflow for the guide and closes this screen; other
		// values are ignored.
		if (message == 6) {
			startActivity(ActivityHelper.createCoverflowIntent(this, mGuide));
			close();
		}
	}

	@Override
	public void updateInAppPurchaseInformation(List<String> productIds) {
		super.updateInAppPurchaseInformation(productIds);
		// dismiss any old waiting dialogs (after having returned from the market)
		dismissWaitingDialog();
	}

	@Override
	public void onInAppInformationRetrieved(List<InAppPurchaseInformation> data) {
		super.onInAppInformationRetrieved(data);
		// Skipped once the view is gone (mPositive is nulled in onDestroyView) or when purchases
		// are disabled.
		if ((mPositive == null) || (! mInAppPurchasesEnabled)) {
			return;
		}
		// Example: with an empty list and mPriceFetchRetryCount at 3, the request is repeated and
		// the count becomes 4; the next empty list hides the progress and keeps the current button
		// text.
		boolean retryPriceFetch = ((data == null) || ((data.isEmpty()) && (mPriceFetchRetryCount <= PRICE_FETCH_RETRY_LIMIT)));
		if (retryPriceFetch) {
			mPriceFetchRetryCount++;
			List<String> productIds = new ArrayList<String>();
			productIds.add(mGuide.getInAppProductId());
			updateInAppPurchaseInformation(productIds);
			return;
		}
		showPositiveButtonProgress(false);
		if (!data.isEmpty()) {
			// Only the first entry's price is shown, since the request carries the single product
			// id of this guide.
			setPositiveButtonText(getString(R.string.preview_restriction_info_button_upgrade_price, data.get(0).getPrice()));
		}
	}

	@Override
	public void onDestroyView() {
		if (mAsyncTaskFuture != null) {
			mAsyncTaskFuture.cancel(true);
			mAsyncTaskFuture = null;
		}
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		mCountDownTimer = null;
		mSlidePager = null;
		mSlidePageIndicator = null;
		mSlidePagerAdapter.cleanUp();
		mSlidePagerAdapter = null;
		mStandardSlides.clear();
		mStandardSlides = null;
		mPositive = null;
		mClose = null;
		mSwipeIndicator = null;
		mIntroSlide = null;

		super.onDestroyView();
	}

	/**
	 * Called from outside after the view exists, since it writes to mIntroSlide and mClose. It
	 * repeats the position-in-POI-list setup of showSlides, but the non-forced button reads
	 * dialog_ok instead of common_lets_go, and the set of pages in the pager is left as it is.
	 */
	public void setDownloadInProgress(boolean inProgress) {
		mDownloadInProgress = inProgress;
		// reset the first slide to default text while downloading/loading
		setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_free_preview));
		setMessage(mIntroSlide, getString(R.string.preview_restriction_info_by_position_in_poi_list_slide_1));
		showEmphasis(mIntroSlide, false);

		if (mDownloadInProgress) {
			mClose.setVisibility(View.GONE);
			setPositiveButtonText(getString(R.string.common_loading_data));
			showPositiveButtonProgress(true);
			setButtonAction(mPositive, Action.NONE);
		} else {
			mClose.setVisibility(View.VISIBLE);
			if (mForceShowUpgradeOptions) {
				setButtonAction(mPositive, Action.PURCHASE);
				setPositiveButtonText(getString(R.string.coverflow_upgrade));
				// The progress spinner stays visible while the coupon check and price lookup are
				// pending; CouponRequestListener or onInAppInformationRetrieved hides it.
				if (mInAppPurchasesEnabled) {
					checkHasValid();
				}
				showPositiveButtonProgress(mInAppPurchasesEnabled);
			} else {
				setButtonAction(mPositive, Action.CLOSE);
				setPositiveButtonText(getString(R.string.dialog_ok));
				showPositiveButtonProgress(false);
			}
		}
	}

	/**
	 * Asks whether a valid coupon exists for this guide's location and product; the answer goes to
	 * CouponRequestListener and the future is kept for cancellation.
	 */
	private void checkHasValid() {
		mAsyncTaskFuture = getAsyncWithFuture(
				new CouponRequest(getActivity(),
						getLanguage(),
						CouponRequest.CouponRequestType.HAS_VALID,
						mGuide.getLocationId(),
						mGuide.getInAppProductId(),
						null
						),
						new CouponRequestListener());
	}
	/**
	 * Callbacks are moved to the UI thread with runOnUiThread because they touch views. Cancel,
	 * error or a non-OK response fall back to the normal price lookup, while an OK response labels
	 * the button as a free upgrade and skips the price lookup.
	 */
	private class CouponRequestListener implements ConnectionListener<CouponResponse> {
		@Override
		public void onStart(Request<CouponResponse> request) {
		}
		@Override
		public void onCancel(Request<CouponResponse> request) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fetchGuidePrice();
				}
			});
		}
		@Override
		public void onError(Request<CouponResponse> request, Exception ex) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fetchGuidePrice();
				}
			});
		}
		@Override
		public void onFinish(Request<CouponResponse> request, final CouponResponse response) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((response == null) || (! response.isApiStatusOK())) {
						// The isAdded check guards only this branch; the cancel and error paths
						// call fetchGuidePrice without it.
						if(isAdded())
						fetchGuidePrice();
					} else {
						setPositiveButtonText(getString(R.string.coverflow_upgrade) + " (" + getString(R.string.data_mgmt_upgrade_button_free_price) + ")");
						showPositiveButtonProgress(false);
					}
				}
			});
		}
	}

	/**
	 * Does not reset mPriceFetchRetryCount, so retries are counted across the fragment's lifetime.
	 */
	private void fetchGuidePrice() {
		List<String> productIds = new ArrayList<String>();
		productIds.add(mGuide.getInAppProductId());
		updateInAppPurchaseInformation(productIds);
	}

	/**
	 * Rebuilds the pager from scratch: the intro slide starts with the blue colour set, and the
	 * button's colours match it because page 0 is shown first. While a download runs the mode is
	 * forced to position-in-POI-list, and a missing mode falls back to it.
	 */
	private void showSlides() {
		mSlidePagerAdapter.removeAllSlides();

		mStandardSlides = getStandardSlides();
		setPositiveButtonTextColor(SlideColorSet.BLUE.getBackgroundResId());
		setButtonBackgrounds(SlideColorSet.BLUE.getButtonBackgroundResId());
		mIntroSlide = inflateSlideView();
		mIntroSlide.setTag(SlideColorSet.BLUE);
		setBackgroundColor(mIntroSlide, SlideColorSet.BLUE);
		setInnerCircleColor(mIntroSlide, SlideColorSet.BLUE.getForegroundResId());

		boolean showStandardSlides = true;
		PreviewRestrictionManager manager = getRestrictionManager();
		PreviewRestrictionMode previewMode = mDownloadInProgress ? PreviewRestrictionMode.BY_POSITION_IN_POI_LIST : manager.getRestrictionMode();
		if (previewMode == null) {
			previewMode = PreviewRestrictionMode.BY_POSITION_IN_POI_LIST; // default
		}

		switch (previewMode) {
		case BY_HOURS_SINCE_GUIDE_DOWNLOAD:
			Bundle data = manager.getMetaDataBundle();
			boolean guideExpired = manager.isGuideRestricted();
			// Standard upgrade slides are added when the caller forces upgrade options or the
			// preview time has already run out.
			showStandardSlides = mForceShowUpgradeOptions || guideExpired;
			if (! showStandardSlides) {
				long previewTime = RestrictionByHoursSinceGuideDownloadHandler.getRestrictionTimeout(data);
				// Converts the handler's timeout to seconds for the duration text; for example a
				// timeout of 24 in hours gives 86400 seconds.
				long restrictionTimeInSecs = TimeUnit.SECONDS.convert(previewTime, RestrictionByHoursSinceGuideDownloadHandler.getRestrictionTimeUnit());
				setButtonAction(mPositive, Action.CLOSE);
				setPositiveButtonText(getString(R.string.preview_restriction_info_button_explore));
				showPositiveButtonProgress(false);
				setMessage(mIntroSlide, getString(R.string.preview_restriction_info_message_time_to_explore,
							mGuide.getName(),
							DecorationHelper.getDurationText(getResources(), restrictionTimeInSecs, false, true)));
			} else {
				setButtonAction(mPositive, Action.PURCHASE);
				setPositiveButtonText(getString(R.string.coverflow_upgrade));
				setMessage(mIntroSlide, getString(R.string.preview_restriction_info_message_travel_the_world));
				if (mInAppPurchasesEnabled) {
					checkHasValid();
				}
				showPositiveButtonProgress(mInAppPurchasesEnabled);
			}
			showEmphasis(mIntroSlide, true);
			// An expired guide shows a fixed zero time; otherwise a timer counts down the
			// remaining milliseconds and refreshes the emphasis text once per second.
			if (guideExpired) {
				setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_preview_expired));
				setEmphasis(mIntroSlide, "00:00:00");
			} else {
				setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_free_preview));
				long timerMillis = RestrictionByHoursSinceGuideDownloadHandler.getRemainingTime(data);
				mCountDownTimer = new RestrictionCountdownTimer(timerMillis, 1000);
				mCountDownTimer.start();
			}
			break;
		case BY_POSITION_IN_POI_LIST:
			setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_free_preview));
			setMessage(mIntroSlide, getString(R.string.preview_restriction_info_by_position_in_poi_list_slide_1));
			showEmphasis(mIntroSlide, false);
			// While downloading, the close button is hidden and the positive button does nothing
			// until setDownloadInProgress(false) gives it an action.
			if (mDownloadInProgress) {
				mClose.setVisibility(View.GONE);
				setPositiveButtonText(getString(R.string.common_loading_data));
				showPositiveButtonProgress(true);
				setButtonAction(mPositive, Action.NONE);
				showStandardSlides = true;
			} else {
				showStandardSlides = mForceShowUpgradeOptions;
				mClose.setVisibility(View.VISIBLE);
				if (mForceShowUpgradeOptions) {
					setButtonAction(mPositive, Action.PURCHASE);
					setPositiveButtonText(getString(R.string.coverflow_upgrade));
					if (mInAppPurchasesEnabled) {
						checkHasValid();
					}
					showPositiveButtonProgress(mInAppPurchasesEnabled);
				} else {
					setButtonAction(mPositive, Action.CLOSE);
					setPositiveButtonText(getString(R.string.common_lets_go));
					showPositiveButtonProgress(false);
				}
			}
			break;
		}

		// Added before the standard slides so it is always page 0.
		mSlidePagerAdapter.addSlide(mIntroSlide);

		if (showStandardSlides) {
			for (View slide : mStandardSlides) {
				mSlidePagerAdapter.addSlide(slide);
			}
		}
		mSlidePager.setAdapter(mSlidePagerAdapter);
		mSlidePageIndicator.setViewPager(mSlidePager);
		mSlidePageIndicator.setOnPageChangeListener(this);

		// show the page selected previously if it was passed in the arguments
		int currentItem = getArguments() != null ? getArguments().getInt(KEY_SLIDE_PAGER_CURRENT_ITEM) : 0;
		if (currentItem != 0) {
			mSlidePageIndicator.setCurrentItem(currentItem);
		}

		// The indicator and swipe prompt appear only when there is more than one page to swipe to.
		if (mSlidePagerAdapter.getCount() > 1) {
			showPageIndicator(true);
		} else {
			showPageIndicator(false);
		}

		mSlidePagerAdapter.notifyDataSetChanged();
	}

	private PreviewRestrictionManager getRestrictionManager() {
		return PreviewRestrictionManager.getInstance();
	}

	private View inflateSlideView() {
		// Inflated without a parent; the slide is attached when the pager shows it.
		return getActivity().getLayoutInflater().inflate(R.layout.preview_restriction_info_slide, null);
	}

	/**
	 * onTick writes the remaining time onto page 0. onFinish puts the intro slide into the
	 * expired, upgrade state and adds the standard slides only if the pager still holds the intro
	 * slide alone, so they are not added twice.
	 */
	private class RestrictionCountdownTimer extends CountDownTimer {
		public RestrictionCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			setEmphasis(mSlidePagerAdapter.getSlide(0), StringUtils.getTimeString(millisUntilFinished));
		}

		@Override
		public void onFinish() {
			setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_preview_expired));
			setEmphasis(mIntroSlide, "00:00:00");
			setButtonAction(mPositive, Action.PURCHASE);
			setPositiveButtonText(getString(R.string.coverflow_upgrade));
			setPositiveButtonTextColor(SlideColorSet.BLUE.getBackgroundResId());
			setMessage(mIntroSlide, getString(R.string.preview_restriction_info_message_travel_the_world));
			if (mInAppPurchasesEnabled) {
				checkHasValid();
			}
			showPositiveButtonProgress(mInAppPurchasesEnabled);
			if (mSlidePagerAdapter.getCount() == 1) {
				for (View view : mStandardSlides) {
					mSlidePagerAdapter.addSlide(view);
				}
			}
			mSlidePagerAdapter.notifyDataSetChanged();
			showPageIndicator(true);
		}
	}

	/**
	 * Decorates slides 1 to 3 with their colour set and texts; any other number returns the
	 * template unchanged. Slide 1's location count prefers the cached server-listed guide and
	 * falls back to the guide's own count.
	 */
	public static View decorateStandardSlide(int standardSlideNum, View slideTemplate, Guide guide) {
		Context context = slideTemplate.getContext();
		switch(standardSlideNum) {
		case 1:
			slideTemplate.setTag(SlideColorSet.ORANGE);
			setBackgroundColor(slideTemplate, SlideColorSet.ORANGE);
			setInnerCircleColor(slideTemplate, SlideColorSet.ORANGE.getForegroundResId());
			setTitle(slideTemplate, context.getString(R.string.preview_restriction_info_title_full_access));
			TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
			setEmphasis(slideTemplate, context.getString(R.string.preview_restriction_info_emphasis_location_count,
					ViewHelper.getCommunicatedLocationNumberFormat(transientGuide != null ? transientGuide.getCommunicatedNumberOfLocations() : guide.getCommunicatedLocationCount())));
			setMessage(slideTemplate, context.getString(R.string.preview_restriction_info_message_travel_tips));
			break;
		case 2:
			slideTemplate.setTag(SlideColorSet.PURPLE);
			setBackgroundColor(slideTemplate, SlideColorSet.PURPLE);
			setInnerCircleColor(slideTemplate, SlideColorSet.PURPLE.getForegroundResId());
			setTitle(slideTemplate, context.getString(R.string.preview_restriction_info_title_with));
			setEmphasis(slideTemplate, context.getString(R.string.preview_restriction_info_emphasis_hundred_percent));
			setMessage(slideTemplate, context.getString(R.string.preview_restriction_info_message_travel_offline_access));
			break;
		case 3:
			slideTemplate.setTag(SlideColorSet.GREEN);
			setBackgroundColor(slideTemplate, SlideColorSet.GREEN);
			setInnerCircleColor(slideTemplate, SlideColorSet.GREEN.getForegroundResId());
			setTitle(slideTemplate, context.getString(R.string.preview_restriction_info_title_completely));
			setEmphasis(slideTemplate, context.getString(R.string.preview_restriction_info_emphasis_free_of_ads));
			TextView emphasis = (TextView) slideTemplate.findViewById(R.id.PreviewRestrictionSlide_Emphasis);
			// The tag marks the emphasis view as already shrunk, so decorating the same view again
			// does not shrink it twice; for example 40 px becomes 32 px once.
			if (emphasis.getTag() == null) {
				emphasis.setTag(Boolean.TRUE);
				float currentSize = emphasis.getTextSize(); // at this point already the scaled pixel size based on display density
				emphasis.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize - (currentSize / 5));
			}
			setMessage(slideTemplate, context.getString(R.string.preview_restriction_info_message_full_focus));
			break;
		}
		return slideTemplate;
	}

	/**
	 * Inflates a fresh view per slide, numbered 1 to 3 to match decorateStandardSlide.
	 */
	private List<View> getStandardSlides() {
		List<View> standardSlides = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			View slideTemplate = inflateSlideView();
			standardSlides.add(decorateStandardSlide(i, slideTemplate, mGuide));
		}
		return standardSlides;
	}

	private void setButtonAction(View button, Action action) {
		button.setTag(action);
	}

	private void showButton(View button, boolean show) {
		button.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private static void setBackgroundColor(View slideView, SlideColorSet color) {
		slideView.setBackgroundColor(ContextCompat.getColor(slideView.getContext(), color.getBackgroundResId()));
	}

	private static void setTitle(View slideView, String title) {
		((TextView) slideView.findViewById(R.id.PreviewRestrictionSlide_Title)).setText(title);
	}

	private static void setEmphasis(View slideView, String emphasisText) {
		((TextView) slideView.findViewById(R.id.PreviewRestrictionSlide_Emphasis)).setText(emphasisText);
	}

	private static void showEmphasis(View slideView, boolean show) {
		slideView.findViewById(R.id.PreviewRestrictionSlide_Emphasis).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private static void setMessage(View slideView, String message) {
		((TextView) slideView.findViewById(R.id.PreviewRestrictionSlide_Message)).setText(message);
	}

	private void showSwipePrompt(boolean show) {
		mSwipeIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The swipe prompt is toggled together with the page indicator.
	 */
	private void showPageIndicator(boolean show) {
		mSlidePageIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
		showSwipePrompt(show);
	}

	private void setButtonBackgrounds(int bgResId) {
		mPositive.setBackgroundResource(bgResId);
	}

	private void setPositiveButtonText(String text) {
		((TextView) mPositive.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase_Text)).setText(text);
	}

	private void setPositiveButtonTextColor(int textColorResId) {
		((TextView) mPositive.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase_Text)).setTextColor(ContextCompat.getColor(getActivity(), textColorResId));
	}

	private void showPositiveButtonProgress(boolean show) {
		mPositive.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase_Progress).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The inner circle's background must be a GradientDrawable for this cast to succeed.
	 */
	private static void setInnerCircleColor(View slideView, int fgForegroundResId) {
		((GradientDrawable) slideView.findViewById(R.id.PreviewRestrictionSlide_InnerCircle).getBackground()).setColor(
				ContextCompat.getColor(slideView.getContext(), fgForegroundResId));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		SlideColorSet colorSet = (SlideColorSet) mSlidePagerAdapter.getSlide(position).getTag();
		setPositiveButtonTextColor(colorSet.getBackgroundResId());
		showSwipePrompt(position == 0 && mSlidePagerAdapter.getCount() > 1);
		setButtonBackgrounds(colorSet.getButtonBackgroundResId());
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onClick(View view) {
        super.onClick(view);
        // PURCHASE starts the purchase screen and then closes this one; CLOSE closes; NONE does
        // nothing.
        final Action action = (Action) view.getTag();
        switch (action) {
            case PURCHASE:
                getActivity().startActivity(PurchaseActivity.newPurchaseIntent(mGuide, PurchaseSource.GUIDE_UPGRADE, getActivity()));
                close();
                break;
            case CLOSE:
                close();
            default:
                break;
        }
	}

	/**
	 * Dismisses the hosting ContainerDialogFragment when there is one; otherwise finishes the
	 * whole activity.
	 */
	private void close() {
		Fragment parentFragment = getParentFragment();
		if ((parentFragment != null) && (parentFragment instanceof ContainerDialogFragment)) {
			((ContainerDialogFragment)parentFragment).dismiss();
		} else {
			getActivity().finish();
		}
	}

}
