/*
 * Shows the package deals in a grid of cards. It builds the cards from the current package list,
 * fills in store prices and discounted product ids, and routes taps to sign-in, purchase, gift or
 * phrasebook screens. updatePackageList is the hub. onStart, each EventBus handler and the in-app
 * info callback all call it, and every call rebuilds the adapter's whole data source. Store prices
 * are cached in mInAppPurchaseInfo and discount ids in mDiscountedProductIds, and both feed the
 * next rebuild. EventBus registration is paired with the view: it starts in onCreateView and ends
 * in onDestroyView.
 */
package com.garsavex.activities.guide;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.fragments.AbstractGuideBillingFragment;
import com.garsavex.activities.fragments.EventBasedDiscountBannerFragment;
import com.garsavex.activities.phrasebook.PhrasebookIntroActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageList;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.TwPair;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PackageType;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.HasValidCompletedEvent;
import com.garsavex.network.api.HasValidEventBusListener;
import com.garsavex.notification.EventBasedDiscountEndedEvent;
import com.garsavex.notification.EventBasedDiscountStartedEvent;
import com.garsavex.view.GridSpacingItemDecoration;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class PackageGridFragment extends AbstractGuideBillingFragment
		implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener, EventBasedDiscountBannerFragment.EventBasedDiscountBannerListener,
			BaseRecyclerViewAdapter.OnItemPopupMenuListener {
	/**
	 * Tag of the intro text card that updatePackageList puts at index 0 of every data source it
	 * builds.
	 */
	private static final String TEXT_CARD_TAG_PACKAGE_LIST_INTRODUCTION = "PACKAGE_LIST_INTRODUCTION";

	private PackageGridCardModelAdapter mAdapter;

	private RecyclerView mRecyclerView;
	private View mLoadingIndicator;
	private View mEmptyMessage;
	/**
	 * Store price information keyed by in-app product id, filled by onInAppInformationRetrieved
	 * and read when each package card is built.
	 */
	private Map<String, InAppPurchaseInformation> mInAppPurchaseInfo;
	/**
	 * Maps an original in-app product id to the discounted product id from a
	 * HasValidCompletedEvent; an entry is removed when a discount-ended event names that product.
	 */
	private Map<String, String> mDiscountedProductIds;
	/**
	 * Pairs of in-app product id and pre-applied coupon code already sent as has-valid requests,
	 * so each pair is requested at most once per fragment instance.
	 */
	private Set<TwPair<String, String>> mSentHasValidRequests;
	private boolean mIsMiniapp;
	/**
	 * Guards the currency-discovery branch of updatePackageList so it runs at most once per
	 * fragment instance.
	 */
	private boolean mTriedFetchingCurrencyFromStore;

	public PackageGridFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caches are created per fragment instance rather than per view, so they outlive
		// onDestroyView and are reused when the view is recreated.
		mInAppPurchaseInfo = new ConcurrentHashMap<>();
		mDiscountedProductIds = new ConcurrentHashMap<>();
		mSentHasValidRequests = new CopyOnWriteArraySet<>();
		mIsMiniapp = getResources().getBoolean(R.bool.is_garsavex_miniapp);

		// The adapter also lives with the fragment instance, so a recreated view can show the old
		// cards at once (see the isEmpty check in onCreateView).
		mAdapter = new PackageGridCardModelAdapter(getActivity());
		mAdapter.setOnItemPrimaryActionListener(this);
		mAdapter.setOnItemPopupMenuListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRecyclerView = (RecyclerView) findViewById(R.id.PackageGridFragment_RecyclerView);

		mRecyclerView.setHasFixedSize(true);

		int spanCount = getResources().getInteger(R.integer.full_width_grid_column_count);
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
		// The adapter decides how many of the spanCount columns each card occupies.
		layoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(spanCount));
		mRecyclerView.setLayoutManager(layoutManager);

		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(
			spanCount,
			getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider),
			false));

		mLoadingIndicator = findViewById(R.id.BaseGridFragment_LoadingIndicator);
		mEmptyMessage = findViewById(R.id.PackageDealsGridFragment_EmptyMessage);
		// The loading indicator shows only while the adapter is empty; if cards survive from an
		// earlier view, the grid is shown immediately.
		setUpViewsPreLoading();

		if (!mAdapter.isEmpty()) {
			setUpViewsPostLoading();
		}

		initializeEventBasedDiscountBannerFragment();

		// Every handler ends in updatePackageList, which touches the views, so registration waits
		// until the views have been looked up.
		EventBus.getDefault().register(this);

		return mContentView;
	}

	/**
	 * Reuses a banner child fragment already held under its class-name tag, otherwise adds a new
	 * one; the listener is set in both branches.
	 */
	private EventBasedDiscountBannerFragment initializeEventBasedDiscountBannerFragment() {
		FragmentManager childFragmentManager = getChildFragmentManager();

		EventBasedDiscountBannerFragment fragment = (EventBasedDiscountBannerFragment) childFragmentManager
			.findFragmentByTag(EventBasedDiscountBannerFragment.class.getSimpleName());
		if (fragment == null) {
			fragment = new EventBasedDiscountBannerFragment();
			fragment.setEventBasedDiscountBannerListener(this);

			FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
			childFragmentTransaction.add(R.id.PackageDealsGridFragment_EventBasedDiscountBannerContainer, fragment,
				EventBasedDiscountBannerFragment.class.getSimpleName());
			childFragmentTransaction.commit();
			// Runs the add at once rather than on a later pass of the main loop, so the banner
			// exists by the time this method returns.
			childFragmentManager.executePendingTransactions();
		} else {
			fragment.setEventBasedDiscountBannerListener(this);
		}

		return fragment;
	}

	public void onEventMainThread(EventBasedDiscountStartedEvent event) {
		updatePackageList(GuideManager.getInstance().getCurrentPackageList());
	}

	/**
	 * Dropping the mapping makes the next rebuild show the deal under its regular product id
	 * again.
	 */
	public void onEventMainThread(EventBasedDiscountEndedEvent event) {
		if (event.productId != null) {
			mDiscountedProductIds.remove(event.productId);
		}
		updatePackageList(GuideManager.getInstance().getCurrentPackageList());
	}

	public void onEventMainThread(final PackageListUpdatedEvent event) {
		updatePackageList(event.getPackageList());
	}

	@Override
	public void onStart() {
		super.onStart();

		// Shows whatever list GuideManager already holds first, then asks the server only when
		// there are no cards or the first card carries no package data model.
		updatePackageList(GuideManager.getInstance().getCurrentPackageList());

		if (mAdapter.isEmpty()
				|| mAdapter.getItem(0).getPackageDataModel() == null) {
			GuideManager.getInstance().refreshServerListedPackagesAsync(
					UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
		}
	}

	/**
	 * Rebuilds all cards from packageList. If no preferred currency is stored, the first call does
	 * not build cards: it only requests store info for one guide's product and returns. The
	 * rebuild then happens when onInAppInformationRetrieved calls back. Later calls go on even if
	 * the currency is still null. Prices then stay unformatted, and outside the miniapp their ids
	 * are queued for lookup again.
	 */
	private void updatePackageList(PackageList packageList) {
		String currencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
		List<PackageDataModel> retrievedPackages = packageList.getPackages();
		if (currencyCode == null && !mTriedFetchingCurrencyFromStore) {
			GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
			List<GuideDataModel> allGuidesList = new ArrayList<>(guideList.getImmutableOtherGuidesList());
			allGuidesList.addAll(guideList.getImmutableMyGuidesList());
			TransientGuide guideWithHighestPrice = null;
			int singleGuideAppGuideId = getResources().getInteger(R.integer.single_guide_app_guide_id);
			GuideDataModel guideDataModelWithHighestPrice = null;

			// A non-zero single_guide_app_guide_id selects that guide. Otherwise the first entry
			// is used, taken from the other-guides list followed by the my-guides list.
			if (singleGuideAppGuideId != 0) {
				guideDataModelWithHighestPrice = guideList.getGuideDataModel(singleGuideAppGuideId);
			} else if (!allGuidesList.isEmpty()) {
				guideDataModelWithHighestPrice = allGuidesList.get(0);
			}

			if (guideDataModelWithHighestPrice != null) {
				guideWithHighestPrice = guideDataModelWithHighestPrice.getTransientGuide();
			}

			if (guideWithHighestPrice != null) {
				updateInAppPurchaseInformation(Collections.singletonList(guideWithHighestPrice.getInAppProductId()));
			}

			// The flag is set even when no product could be requested, so a missing guide cannot
			// stall the list on every call.
			mTriedFetchingCurrencyFromStore = true;

			return;
		}

		List<PackageGridCardModel> newDataSource = new ArrayList<>();
		List<String> missingInAppPurchaseInfoProductIds = new ArrayList<>();
		Set<TwPair<String, String>> hasValidRequestsToSend = new HashSet<>();

		TextCardModel introTextCardModel = new TextCardModel(
				TEXT_CARD_TAG_PACKAGE_LIST_INTRODUCTION,
				getString(R.string.package_deal_list_intro));
		newDataSource.add(introTextCardModel);

		// One PackageCardModel is added per deal, in list order; deals that are null or of type
		// SINGLE_GUIDE_FAKE get no card.
		for (PackageDataModel packageDataModel : retrievedPackages) {
			PackageDeal packageDeal = packageDataModel.getPackageDeal();
			if (packageDeal == null
					|| packageDeal.getType() == PackageType.SINGLE_GUIDE_FAKE) {
				continue;
			}
			String discountedProductId = mDiscountedProductIds.get(packageDeal.getInAppProductId());
			// A discounted deal is shown through a clone carrying the discount id, a zero price
			// and no formatted price. Its price then has to come from store info for the discount
			// id. If clone returns null, the original deal is kept.
			if (discountedProductId != null) {
				PackageDeal packageClone = PackageDeal.clone(packageDeal);
				if (packageClone != null) {
					packageClone.setInAppId(discountedProductId);
					packageClone.setMarketProductCode(discountedProductId);
					packageClone.setPrice(0.00);
					packageClone.setFormattedPrice(null);
					packageDataModel = new PackageDataModel(
						packageDataModel.getCouponId(),
						packageDataModel.getLanguage(),
						packageDataModel.getName(),
						packageDataModel.getLinkedUserId(),
						packageDataModel.getLinkedUserEmails(),
						packageDataModel.getNotification(),
						packageDataModel.getUsesLeft(),
						packageClone,
						packageClone.isPromotedPackageDeal());
					packageDeal = packageClone;
				}
			}

			// Both the coupon code and the store info are looked up under the product id, which is
			// already swapped when a discount applies.
			String preAppliedCouponCode =
					DataController.getInstance().getUserSharedPreferences().getPreAppliedCouponCode(packageDeal.getInAppProductId());
			InAppPurchaseInformation purchaseInfo = mInAppPurchaseInfo.get(packageDeal.getInAppProductId());

			// The price comes from cached store info first; in the miniapp it falls back to the
			// deal's own price, and otherwise it stays 0.0. Example with a cached 4.99 and a
			// currency code: the deal's price becomes 4.99, formatted with FLOOR rounding. With no
			// store info outside the miniapp, the price is 0.0 and the id is queued for a store
			// lookup.
			double priceAmount = 0.0;
			if (purchaseInfo != null) {
				priceAmount = purchaseInfo.getUnformattedPrice();
			} else if (mIsMiniapp){
				priceAmount = packageDeal.getPrice();
			}

			if (priceAmount != 0.0
					&& currencyCode != null) {
				packageDeal.setPrice(priceAmount);
				packageDeal.setFormattedPrice(PriceDecorationHelper.formatPrice(priceAmount,
						currencyCode, RoundingMode.FLOOR, true));
			} else if (!mIsMiniapp) {
				missingInAppPurchaseInfoProductIds.add(packageDeal.getInAppProductId());
			}

			TwPair<String, String> sentHasValidRequestPair = TwPair.of(packageDeal.getInAppProductId(), preAppliedCouponCode);
			// Pairs already sent are filtered here; sendHasValidRequest checks the set again
			// before sending.
			if (!mSentHasValidRequests.contains(sentHasValidRequestPair)) {
				hasValidRequestsToSend.add(sentHasValidRequestPair);
			}

			PackageCardModel packageCardModel = new PackageCardModel(packageDataModel);
			newDataSource.add(packageCardModel);
		}

		mAdapter.setCurrentUserId(UserAccountManager.getInstance().getSignedInUserId());
		// The data source is replaced wholesale and fully notified, and then setUpViewsPostLoading
		// swaps the loading indicator for the grid.
		mAdapter.setDataSource(newDataSource);
		mAdapter.notifyDataSetChanged();

		setUpViewsPostLoading();

		// Lookups start only after the grid shows the current cards. Store results come back
		// through onInAppInformationRetrieved, which calls this method again.
		if (!missingInAppPurchaseInfoProductIds.isEmpty()) {
			updateInAppPurchaseInformation(missingInAppPurchaseInfoProductIds);
		}

		for (TwPair<String, String> inAppIdCouponPair : hasValidRequestsToSend) {
			sendHasValidRequest(inAppIdCouponPair);
		}
	}

	/**
	 * The pair is recorded before the request goes out, so the same pair is not requested again in
	 * this fragment instance even if the request fails.
	 */
	private void sendHasValidRequest(TwPair<String, String> inAppIdCouponPair) {
		if (mSentHasValidRequests.contains(inAppIdCouponPair)) {
			return;
		}
		mSentHasValidRequests.add(inAppIdCouponPair);
		CouponRequest request = new CouponRequest(
			getApplicationContext(),
			getLanguage(),
			CouponRequest.CouponRequestType.HAS_VALID,
			0,
			inAppIdCouponPair.first,
			inAppIdCouponPair.second);
		getAsync(request, new HasValidEventBusListener());
	}

	@Override
	public void onDestroyView() {
		// Unregistering first means no event can start a rebuild while the view fields below are
		// being cleared.
		EventBus.getDefault().unregister(this);

		// Cleared views make setUpViewsPostLoading return early, so a late rebuild (for example
		// from the store callback) leaves the old view alone.
		mRecyclerView = null;
		mLoadingIndicator = null;
		mEmptyMessage = null;

		super.onDestroyView();
	}

	@Override
	public void refreshAfterPurchase(Bundle purchaseExtraDataBundle) {
	}

	/**
	 * Looks up the latest model from GuideManager's current list by the card's coupon id. A card
	 * without a package data model, or one whose coupon is no longer listed, is ignored.
	 */
	@Override
	public void onItemPrimaryAction(int position) {
		PackageGridCardModel packageCardModel = mAdapter.getItem(position);
		PackageDataModel packageDataModel = packageCardModel.getPackageDataModel();

		if (packageDataModel != null) {
			packageDataModel = GuideManager.getInstance().getCurrentPackageList().
					getPackageDataModel(packageDataModel.getCouponId());
		}

		PackageDeal packageDeal = null;
		if (packageDataModel != null) {
			packageDeal = packageDataModel.getPackageDeal();
		}

		if (packageDataModel == null || packageDeal == null) {
			return;
		}

		switch (packageDeal.getType()) {
			case STANDARD:
			case PHRASEBOOK_PACKAGE:
				long packageLinkedUserId = packageDataModel.getLinkedUserId();
				final long signedInAccountId = UserAccountManager.getInstance().getSignedInUserId();
				// A linked user id of -1 means no user is linked to the package. A package linked
				// to another account opens a dialog: accepting opens the account intro screen, and
				// declining goes on to the purchase flow.
				if (packageLinkedUserId != -1L
						&& signedInAccountId != packageLinkedUserId) {
					// The package is owned by someone else, prompt user to login as that user if they
					// currently aren't logged in as them
					ActivityHelper.lockOrientation(getActivity());
					final PackageDeal deal = packageDeal;
					String accountNameEmails = packageDataModel.getName();
					String messageAccountEmails = getString(R.string.sync_purchase_linked_to_others_message,
							"\n\n" + StringUtils.join(packageDataModel.getLinkedUserEmails(), '\n'));
					String positiveButtonText = getString(R.string.signed_out_account_fragment_action_sign_in);
					String negativeButtonText = getString(R.string.dialog_no_thanks);

					getDialogManager().showPromptUser(
							accountNameEmails,
							messageAccountEmails,
							null,
							positiveButtonText,
							negativeButtonText,
							null)
							.setOnClickListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										startActivity(AccountActivity.newIntroIntent(getActivity()));
									} else {
										Intent intent;
										// A miniapp showing the unlimited package coupon goes to
										// the upsell screen instead of the purchase screen, by the
										// same rule used after the dialog branch.
										if (mIsMiniapp &&
												deal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)) {
											intent = MiniappContainerUnlimitedUpsellActivity.newIntent(getActivity());
										} else {
											intent = PurchaseActivity.newPurchaseIntent(deal, PurchaseSource.PACKAGE_PURCHASE, getActivity());
										}
										startActivity(intent);
									}
								}
							})
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									ActivityHelper.unlockOrientation(getActivity());
								}
							}
					);
					return;
				} else if (packageDeal.getCouponId() == getResources().getInteger(R.integer.phrasebook_unlimited_coupon_id)) {
					// if this package is linked to the user, then phrasebook should be accessible from this package list.
					if (signedInAccountId == packageDataModel.getLinkedUserId()) {
						PhrasebookIntroActivity.show(getActivity());
						return;
					}
				}
				Intent intent;
				if (mIsMiniapp &&
						packageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)) {
					intent = MiniappContainerUnlimitedUpsellActivity.newIntent(getActivity());
				} else {
					intent = PurchaseActivity.newPurchaseIntent(
							packageDeal,
							PurchaseSource.PACKAGE_PURCHASE,
							getActivity());
				}
				startActivity(intent);
				break;
			case GIFT_PACKAGE:
				// Only the configured gift-unlimited coupon opens the gift screen; any other gift
				// package gets a generic error toast.
				int giftPackageCouponId = getResources().getInteger(R.integer.gift_unlimited_package_coupon_id);
				if (packageDeal.getCouponId() == giftPackageCouponId) {
					startActivity(GiftUnlimitedPackageActivity.newIntent(packageDeal, getActivity(),
							PurchaseSource.PACKAGE_PURCHASE));
				} else {
					showGenericErrorToast();
				}
				break;
			default:
				return;
		}
	}

	/**
	 * Caches each result by its product id, where a later entry replaces an earlier one, and
	 * rebuilds only while the view exists. Otherwise the cache waits for the next onStart.
	 */
	@Override
	public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppPurchaseInfo) {
		super.onInAppInformationRetrieved(inAppPurchaseInfo);

		if (inAppPurchaseInfo == null
				|| inAppPurchaseInfo.isEmpty()) {
			return;
		}

		for (InAppPurchaseInformation purchaseInformation : inAppPurchaseInfo) {
			mInAppPurchaseInfo.put(purchaseInformation.getInAppProductId(), purchaseInformation);
		}

		if (!isViewDestroyed()) {
			updatePackageList(GuideManager.getInstance().getCurrentPackageList());
		}
	}

	/**
	 * Only called from onCreateView after the views are looked up, so the views are non-null here;
	 * it only changes visibility when there is nothing to show.
	 */
	private void setUpViewsPreLoading() {
		if (mAdapter == null
				|| mAdapter.isEmpty()) {
			mRecyclerView.setVisibility(View.GONE);
			mEmptyMessage.setVisibility(View.GONE);
			mLoadingIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns quietly after onDestroyView. The adapter is attached on the first successful call,
	 * so the grid has no adapter until the cards have been built at least once.
	 */
	private void setUpViewsPostLoading() {
		if (mRecyclerView == null
				|| mLoadingIndicator == null
				|| mEmptyMessage == null
				|| mAdapter == null) {
			return;
		}

		RecyclerView.Adapter currentAdapter = mRecyclerView.getAdapter();
		if (currentAdapter != mAdapter) {
			mRecyclerView.setAdapter(mAdapter);
		}
		mRecyclerView.setVisibility(View.VISIBLE);
		mLoadingIndicator.setVisibility(View.GONE);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.package_grid_fragment;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.tab_title_special_offers);
	}

	@Override
	public View getMainScrollableView() {
		return mRecyclerView;
	}

	@Override
	public boolean onItemPopupMenuClicked(int position, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_copyright:
				PackageGridCardModel packageGridCardModel = mAdapter.getItem(position);
				PackageDeal packageDeal = null;
				if (!(packageGridCardModel instanceof PackageCardModel)) {
					showGenericErrorToast();
					TwLog.w(getClass(), "Clicked card at position " + position + " is not a package, can't show image copyright info!");
					return false;
				}
				PackageCardModel packageCardModel = (PackageCardModel) packageGridCardModel;
				PackageDataModel packageDataModel = packageCardModel.getPackageDataModel();
				if (packageDataModel != null) {
					packageDeal = packageDataModel.getPackageDeal();
				}
				if (packageDeal == null) {
					showGenericErrorToast();
					TwLog.w(getClass(), "Package card at position "
							+ position + " has a null package deal, can't show image copyright info!");
					return false;
				}
				if (TextUtils.isEmpty(packageDeal.getCoverMediaAuthor())) {
					showGenericErrorToast();
					TwLog.w(getClass(), "Package at position "
							+ position + " has a null or empty author name, can't show image copyright info!");
					return false;
				}
				getDialogManager().showInfo(
					getString(R.string.common_copyright),
					packageDeal.getCoverMediaAuthor());
				return true;
		}
		return false;
	}

	/**
	 * A result without a discount id is ignored. Example: product A with discount B maps A to B.
	 * The rebuild then shows A's card under B at zero price, and outside the miniapp it queues B
	 * for a store lookup that supplies the real price.
	 */
	public void onEventMainThread(HasValidCompletedEvent event) {
		if (event.discountProductId == null) {
			return;
		}
		mDiscountedProductIds.put(event.productId, event.discountProductId);
		updatePackageList(GuideManager.getInstance().getCurrentPackageList());
	}

	@Override
	public void onDiscountBannerShown(final View bannerView) {
		if (isViewDestroyed()) {
			return;
		}
		// Applied after 500 ms, when the banner's measured height is read. The runnable checks
		// again because the view may be destroyed during the delay.
		mContentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isViewDestroyed()
						|| mRecyclerView == null
						|| bannerView == null) {
					return;
				}
				mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(),
						bannerView.getMeasuredHeight());
			}
		}, 500);
	}

	@Override
	public void onDiscountBannerHidden(View bannerView) {
		if (isViewDestroyed()) {
			return;
		}
		// After the same 500 ms delay, the bottom padding goes back to 0, unless the view is gone
		// by then.
		mContentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isViewDestroyed()
						|| mRecyclerView == null) {
					return;
				}
				mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingRight(), 0);
			}
		}, 500);
	}

	@Override
	public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
		super.onNetworkStatusChanged(oldStatus, newStatus);
		// On reconnect, refetch only when the grid holds no packages. That is the case when it is
		// empty, or has at most one card whose first card has no package data model. Example: the
		// intro card alone triggers a refresh, but three cards do not.
		if (newStatus == NetworkManagerInterface.Status.CONNECTED
				&& !isViewDestroyed()) {
			// Package info is updated on network refresh
			if (mAdapter != null
					&& (mAdapter.isEmpty()
							|| (mAdapter.getItemCount() <= 1 && mAdapter.getItem(0).getPackageDataModel() == null))) {
				GuideManager.getInstance().refreshServerListedPackagesAsync(
						UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
			}
		}
	}
}
