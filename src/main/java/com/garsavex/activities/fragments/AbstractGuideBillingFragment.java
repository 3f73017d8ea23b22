/*
 * Runs the guide purchase and download flow for a fragment. startPurchase checks connectivity, the
 * stored guide version and ownership. It then either asks the user to confirm a download of an
 * owned guide, or hands off to a subclass coupon check that may call startMarketBilling. The
 * billing provider reports back through the BillingListener callbacks, which show errors or toasts
 * on the UI thread. downloadOrUpgrade and the public download and delete methods end in
 * postDownloadRequest, which starts DownloadManagerService tasks. mItemToPurchase, set at the
 * start of a purchase, is the state shared with the confirmation dialog and its listener;
 * retrieved purchase info also updates the stored billing currency.
 */
package com.garsavex.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.Mode;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.notification.TwNotificationManager;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public abstract class AbstractGuideBillingFragment extends AbstractFragment implements BillingListener {

    public static final String Key_GuideBillingRefreshAfterPurchase_Message = "GuideBillingRefreshAfterPurchase_Message";

    /**
     * Read once in onCreate from a boolean resource, so it reflects the build configuration, not
     * anything the user sets.
     */
    protected boolean mPackageDealsEnabled;
    /**
     * Obtained in onCreate and destroyed in onDestroy; startMarketBilling and
     * updateInAppPurchaseInformation recreate it from the factory if it is null, and init it with
     * this fragment as listener before each use.
     */
    private BillingProvider mBillingProvider;

    /**
     * Set by startPurchase before any check can return early, so the confirmation dialog and
     * ConfirmDownloadListener see the guide of the latest attempt; volatile because the UI-thread
     * lambdas read it.
     */
    protected volatile PurchasableItem mItemToPurchase = null;
    /**
     * Set to true when the download confirmation dialog is shown.
     */
    protected boolean mIsCouponRedeem = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPackageDealsEnabled = getResources().getBoolean(R.bool.enable_package_deals);
        mBillingProvider = BillingFactory.getInstance();
    }

    @Override
    public void onDestroy() {
        if (mBillingProvider != null) {
            mBillingProvider.destroy();
        }
        super.onDestroy();
    }

    /**
     * @return <code>true</code> if the stored guide version is supported; <code>false</code> if the app needs to be updated.
     */
    private boolean checkGuideVersion() {
        UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
        // A stored version of 0 skips the check, so a guide version that was never saved never
        // blocks a purchase; only a version above the supported maximum triggers the update
        // prompt.
        if (prefs.getGuideVersion() != 0 && prefs.getGuideVersion() > getResources().getInteger(R.integer.max_guide_version_supported)) {
            getDialogManager().showQuestion(
                    getResources().getString(R.string.dialog_app_outdated_title),
                    getResources().getString(R.string.dialog_app_outdated_text),
                    getResources().getString(R.string.common_update_now),
                    getResources().getString(R.string.dialog_app_outdated_upgrade_later))
            .setOnClickListener((dialog, which) -> {
                // Only the positive button opens the store; the other button just closes the
                // dialog, and the purchase has already been abandoned because the method returned
                // false.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = ActivityHelper.createPlayStoreIntent(getApplicationContext());
                    getActivity().startActivity(intent);
                }
            });
            return false;
        }
        return true;
    }

    public void startPurchase(Guide item) {
        // Orientation is locked before any check, so the screen is not rotated while dialogs or
        // billing for this purchase are open.
        ActivityHelper.lockOrientation(getActivity());
        mItemToPurchase = item;

        if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
            showOfflineAlert();
            return;
        }

        if( !checkGuideVersion() ) {
            return;
        }

        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
        // A guide counts as bought only if the list marks it as a value guide and it is accessible
        // to the signed-in user; both must hold.
        boolean alreadyPurchased = guideList.isValue(item.getGuideId()) && guideList.isAccessible(item.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
        if (alreadyPurchased) {
            TwLog.d(getClass(), " item is already bought:" + mItemToPurchase.getInAppProductId());
            // For an owned guide no billing runs; the user is asked only whether to download it
            // again.
            confirmDownloadDialog(getString(R.string.billing_already_bought));
            return;
        } else {
            // The waiting dialog is shown before the coupon check; with the default no-op
            // sendHasValidCouponRequest it stays up until a subclass or cleanup dismisses it.
            showWaitingDialog();
            sendHasValidCouponRequest(item, getValidCouponCode(mItemToPurchase.getInAppProductId()), true);
        }

    }

    /**
     * Hook for subclasses: the final flag tells the override whether to continue into
     * startMarketBilling once the coupon check is done.
     */
    protected void sendHasValidCouponRequest(PurchasableItem item, String couponCode, boolean startMarketBillingAfterCheck) {
        // do nothing by default
    }

    public void cleanup() {
        dismissWaitingDialog();
    }

    protected void startMarketBilling(final PurchasableItem item) {
        ActivityHelper.lockOrientation(getActivity());

        if (mBillingProvider == null) {
            mBillingProvider = BillingFactory.getInstance();
        }

        // init must precede startBilling so the provider has the activity and this listener before
        // billing callbacks start.
        mBillingProvider.init(getActivity(), this);
        mBillingProvider.startBilling(item, getActivity());
        runOnUiThread(this::dismissWaitingDialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TwLog.d(getClass(), "DDEBUG onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
        if (mBillingProvider != null) {
            // The billing provider gets the first chance at the result; super sees it only when
            // the provider declines it.
            if (mBillingProvider.handleOnActivityResult(requestCode, resultCode, data)) {
                return;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void confirmDownloadDialog(final String message) {
        ActivityHelper.lockOrientation(getActivity());

        mIsCouponRedeem = true;
        runOnUiThread(() -> {
            dismissWaitingDialog();
            String messageText = message;
            // The cast assumes the current purchase item is a Guide, as startPurchase sets it.
            String title = getString(R.string.billing_choice_title, ((Guide) mItemToPurchase).getName());
            // A null or empty message falls back to the generic download question.
            if( messageText == null || messageText.length() == 0 ) {
                messageText = getString(R.string.service_download_dialog);
            }
            AlertDialogFragment dialog = getDialogManager()
                    .showQuestion(title, messageText, getString(R.string.service_download_dialog_yes), getString(R.string.service_download_dialog_no));
            dialog.setOnClickListener(new ConfirmDownloadListener());
        });
    }

    protected void executeRedeemCouponAfterConfirmedDownload(PurchasableItem item, boolean isCouponRedeemAfterConfirmed,
                                                             boolean directlyPurchased) {
        // downloadOrUpgrade always calls this, so every subclass that uses downloadOrUpgrade must
        // override it.
        throw new RuntimeException("Implement in a suclass!");
    }

    /**************************************************************************
     * BillingListener Implementation
     **************************************************************************/
    @Override
    public void onInvalidInAppPurchaseId() {
        runOnUiThread(() -> {
            // The message text comes from the provider, so each billing backend supplies its own
            // wording.
            String msgNoBillingSupport = getString(mBillingProvider.getResourceBillingNotSupported());
            getDialogManager().showError(getString(R.string.billing_error), msgNoBillingSupport);
            cleanup();
        });
    }

    @Override
    public void onSuccessfulPurchase(String productId, String orderId, String purchaseToken) {

    }
    @Override
    public void onSuccessfulPurchase(String productId) {

    }

    @Override
    public void onPurchasesConsumeResult(List<String> purchaseTokens, boolean success) {

    }

    @Override
    public void onItemAlreadyPurchased(String productId) {

    }

    @Override
    public void onPurchaseError() {
        // Delegates with no debug info, so only the provider's generic failure text is shown.
        onPurchaseError(null);
    }

    @Override
    public void onPurchaseError(final String debugInfo) {
        runOnUiThread(() -> {
            String purchaseErrorMessage = getString(mBillingProvider.getResourceBillingFailed());
            if (debugInfo != null) {
                // Debug info is appended on its own line, e.g. the failure text followed by a
                // newline and the provider's detail string.
                purchaseErrorMessage += ("\n" + debugInfo);
            }
            getDialogManager().showError(getString(R.string.billing_error), purchaseErrorMessage);
            cleanup();
        });
    }

    @Override
    public void onPurchaseCancelled() {
        runOnUiThread(() -> Toast.makeText(getActivity(), R.string.billing_cancelled, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onBillingNotSupported() {
        // Billing callbacks can arrive after the fragment is detached or its view is gone;
        // touching dialogs then would fail, so the callback is dropped.
        if (isViewDestroyed() || !this.isAdded()) {
            return;
        }
        TwLog.w(getClass(), "---> could not connect for billing check!");
        dismissWaitingDialog();

        // If another dialog is already showing, no error is stacked on top of it.
        if (getDialogManager().isShowingDialog()) {
            return;
        }

        runOnUiThread(() -> {
            boolean developerMode = DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled();
            // With developer options enabled the error dialog is suppressed, so billing can be
            // missing on test devices without a popup.
            if (!developerMode) {
                dismissWaitingDialog();
                getDialogManager().showError(getString(R.string.billing_error), getString(R.string.billing_cannot_connect_message));
            }
        });
    }

    /**
     * @return true, if the item has been directly purchased
     */
    protected boolean downloadOrUpgrade(PurchasableItem item, boolean isCouponRedeem) {
        ActivityHelper.lockOrientation(getActivity());

        runOnUiThread(this::showWaitingDialog);

        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
        Guide guide = (Guide) item;
        // A guide that the current list does not mark as a value guide is treated as directly
        // purchased and gets an upgrade download; one already marked as value is downloaded
        // normally.
        boolean directlyPurchased = !guideList.isValue(guide.getGuideId());
        if (directlyPurchased) {
            // Premium and basic paid guides both map to Mode.upgrade; the two branches differ only
            // in the private method they call.
            if (guide.getProductType() == GuideProductType.PREMIUM) {
                upgradeToPremiumGuide(guide);
            } else {
                upgradeToBasicPaidGuide(guide);
            }
        } else {
            downloadPremiumGuide(guide);
        }

        // Runs after the download request is posted, and receives whether the guide was treated as
        // a direct purchase.
        executeRedeemCouponAfterConfirmedDownload(item, isCouponRedeem, directlyPurchased);


        Intent intent = new Intent();
        intent.setAction("com.garsavex.intent.ACTION_PAID_DOWNLOAD");
        Bundle data = new Bundle();
        // The "guideId" extra carries the guide's location id, not getGuideId.
        data.putInt("guideId", ((Guide) item).getLocationId());
        data.putLong("userId", UserAccountManager.getInstance().getSignedInUserId());
        data.putSerializable("language", ((Guide) item).getLanguage());

        intent.putExtras(data);
        // Broadcast through the application context, so it does not depend on this fragment's
        // activity staying alive.
        getApplicationContext().sendBroadcast(intent);

        // Returns the flag computed before any download was posted, so the caller knows which
        // branch ran.
        return directlyPurchased;
    }


    /**
     * Preview, basic and premium downloads all post Mode.download; only the upgrade paths use
     * Mode.upgrade.
     */
    public void downloadPreviewGuide(Guide item) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(item, Mode.download);
    }

    public void downloadBasicGuide(Guide item) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(item, Mode.download);
    }

    private void downloadPremiumGuide(Guide item) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(item, Mode.download);
    }

    private void upgradeToPremiumGuide(Guide item) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(item, Mode.upgrade);
    }

    private void upgradeToBasicPaidGuide(Guide item) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(item, Mode.upgrade);
    }

    public void deleteGuide(final Guide item){
        ActivityHelper.lockOrientation(getActivity());

        postDownloadRequest(item, Mode.delete_guide);

        // Pending preview purchase reminders for the guide are cancelled along with the delete
        // request.
        TwNotificationManager.cancelPreviewPurchaseReminders(getApplicationContext(), item, true);
    }

    public abstract void refreshAfterPurchase(Bundle data);

    private void postDownloadRequest(final Guide item, final Mode mode) {

        runOnUiThread(() -> {
            // The finished flag is cleared before the activity check, so it is reset even when no
            // task is started because the fragment has no activity.
            UserSharedPreferences.get().setGuideDownloadFinished(false);
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            Intent task;
            if (mode == Mode.delete_guide) {
                // Deletion needs only one task; download and upgrade also start a facilities task.
                task = DownloadManagerService.prepareTaskStartIntent(activity, item, IGuideTask.TaskType.GUIDE_DELETE);
                activity.startService(task);
            } else {
                task = DownloadManagerService.prepareTaskStartIntent(activity, item, IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
                // Only the guide task carries the mode; the facilities task is started with no
                // mode extra.
                task.putExtra("download_mode", mode);
                Intent reqFacilitiesTask = DownloadManagerService.prepareTaskStartIntent(activity, item, IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL);

                // The guide task is started before the facilities task.
                activity.startService(task);
                activity.startService(reqFacilitiesTask);
            }
        });
    }

    /**
     * Triggers an update of IAP information from the billing service for the given product ids.
     */
    public void updateInAppPurchaseInformation(List<String> productIds) {
        // The current purchase item serves as the fallback that lets an empty product list still
        // go through.
        updateInAppPurchaseInformation(productIds, mItemToPurchase);
    }

    /**
     * Triggers an update of IAP information from the billing service for the given product ids.
     */
    public void updateInAppPurchaseInformation(List<String> productIds, PurchasableItem fallbackItemToPurchase) {
        // By operator precedence this reads null OR (empty AND no fallback): a null list is always
        // rejected, while an empty list with a fallback item still reaches the provider. Rejected
        // requests report an empty result at once so listeners still get a callback.
        if (productIds == null || productIds.isEmpty() && (fallbackItemToPurchase==null)) {
            TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
            onInAppInformationRetrieved(new ArrayList<>());
            return;
        }

        if (mBillingProvider == null) {
            mBillingProvider = BillingFactory.getInstance();
        }
        if (mBillingProvider != null) {
            mBillingProvider.init(getActivity(), this);
            TwLog.i(getClass(), "Requesting IAP info for SKUs:\n" + StringUtils.join(productIds, '\n'));
            // Results arrive later through onInAppInformationRetrieved.
            mBillingProvider.retrieveInAppPurchaseDetails(productIds);
        } else {
            // If the factory returns no provider, callers still get an empty result instead of no
            // callback.
            onInAppInformationRetrieved(new ArrayList<>());
            TwLog.e(getClass(), "mBillingProvider is null - skipping update of inapp purchase info");
        }
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> iapInfos) {
        if (!isAdded() || isViewDestroyed()) {
            return;
        }
        // Only the stored currency is updated here; subclasses that need the prices themselves
        // override this method.
        updatePreferredCurrency(iapInfos, getApplicationContext(), getLanguage());
    }

    public static void updatePreferredCurrency(List<InAppPurchaseInformation> iapInfos, Context context, Language language) {
        if (iapInfos != null) {
            String infos = StringUtils.join(iapInfos, '\n');
            TwLog.i(AbstractGuideBillingFragment.class, "Received IAP info:\n" + infos);
        }
        // Logging runs first; a null or empty list then leaves the stored currency unchanged.
        if (iapInfos == null || iapInfos.isEmpty()) {
            return;
        }
        UserSharedPreferences sharedPrefs = UserSharedPreferences.get();
        String previousPreferredCurrencyCode = sharedPrefs.getPreferredCurrencyCode();
        // Only the first entry with a valid ISO 4217 code decides; empty codes are skipped and
        // invalid ones are logged and skipped.
        for (InAppPurchaseInformation iapInfo : iapInfos) {
            String currencyCode = iapInfo.getCurrencyCode();
            if (TextUtils.isEmpty(currencyCode)) {
                continue;
            }
            try {
                Currency currency = Currency.getInstance(currencyCode);
                currencyCode = currency.getCurrencyCode();

                // Example: stored "EUR" and a first valid code "EUR" returns with no change;
                // stored "USD" stores "EUR" and may trigger a package refresh.
                if (currencyCode.equals(previousPreferredCurrencyCode)) {
                    return;
                } else {
                    sharedPrefs.setUserBillingCurrencyCode(currencyCode);
                    refreshPackageDealsWithPriceIfNeeded(context, language);
                    return;
                }
            } catch (IllegalArgumentException e) {
                TwLog.w(AbstractGuideBillingFragment.class, "currency code for purchase is not ISO 4217 compliant: " + currencyCode);
            }
        }
    }

    /**
     * Refreshes the cached package deals only when in-app purchases are supported, the special
     * offers page is one of the configured start screen pages, and no cached package has a
     * currency.
     */
    private static void refreshPackageDealsWithPriceIfNeeded(Context context, Language language) {

        Resources res = context.getResources();
        boolean billingSupported = res.getBoolean(R.bool.in_app_purchases_supported);
        if (!billingSupported) {
            return;
        }

        String pageId = MainActivity.StartScreenPage.SPECIAL_OFFERS.name();
        boolean specialOffersEnabled = false;
        String[] availableTabs = res.getStringArray(R.array.start_screen_pages);
        // The special offers page is enabled only if its enum name appears in the
        // start_screen_pages array.
        for (String tabId : availableTabs) {
            if (pageId.equals(tabId)) {
                specialOffersEnabled = true;
                break;
            }
        }
        if (!specialOffersEnabled) {
            return;
        }

        GuideManager guideManager = GuideManager.getInstance();
        List<PackageDeal> cachedPackages = guideManager.getCachedServerListedPackages(language);
        boolean hasPackagesWithPrice = false;
        // One package with a non-empty currency is enough to skip the refresh; an empty cache
        // leaves the flag false and triggers it.
        for (PackageDeal cachedPkg : cachedPackages) {
            if (!TextUtils.isEmpty(cachedPkg.getCurrency())) {
                hasPackagesWithPrice = true;
            }
        }
        if (!hasPackagesWithPrice) {
            // The refresh runs asynchronously for the signed-in user.
            guideManager.refreshServerListedPackagesAsync(UserAccountManager.getInstance().getSignedInUserId(), language);
        }
    }

    protected String getValidCouponCode(String inappId) {
        // Default is no coupon; subclasses return a code for the given in-app product id.
        return null;
    }

    /**
     * Handles the confirmation dialog from confirmDownloadDialog, downloading the current purchase
     * item by product type.
     */
    private class ConfirmDownloadListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Guide item = (Guide) mItemToPurchase;
            // If the item is missing, an error toast appears whichever button was pressed.
            if (item == null) {
                showGenericErrorToast();
                return;
            }
            // Any button other than positive does nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                switch (item.getProductType()) {
                case MINI:
                    downloadBasicGuide(item);
                    break;
                case PREMIUM:
                    downloadPremiumGuide(item);
                    break;
                // Product types other than MINI and PREMIUM cannot be downloaded here, so an error
                // toast is shown.
                default:
                    showGenericErrorToast();
                    break;
                }
            }
        }
    }
}
