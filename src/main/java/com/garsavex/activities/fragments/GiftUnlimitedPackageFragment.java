/*
 * Runs the flow for buying a package as a gift voucher. onCreate reads the deal from the arguments
 * and starts billing, and onCreateView fills in the gifter email, loads a blurred cover and asks
 * the server whether a coupon applies. A purchase click checks the email and creates a voucher on
 * the server; that response comes back as an EventBus event and calls purchase(), which either
 * redeems a free coupon or starts billing for the original or discounted deal. Billing callbacks
 * then acquire the package through GuideManager, and its success event opens the email
 * confirmation screen. The coupon, the discounted deal, the voucher id and the per-product billing
 * map are shared by all these steps.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.account.CheckEmailActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.gallery.GalleryActivity;
import com.garsavex.activities.gallery.GalleryImage;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.AcquirePackageFailedEvent;
import com.garsavex.guide.AcquirePackageSuccessfulEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.BlurTransformation;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.network.api.CreateVoucherRequest;
import com.garsavex.network.api.CreateVoucherResponse;
import com.garsavex.network.api.HasValidCompletedEvent;
import com.garsavex.network.api.HasValidEventBusListener;
import com.garsavex.network.api.SendVoucherRequest;
import com.garsavex.network.api.SendVoucherResponse;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fragment for gifting unlimited packages.
 */
public class GiftUnlimitedPackageFragment extends AbstractFragment implements
        BillingListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Argument key for the PackageDeal to gift. parseArguments always reads it from
     * getArguments(), never from saved state, so it must be in the arguments or onCreate throws.
     */
    public static final String KEY_GIFT_PACKAGE = "KEY_GIFT_PACKAGE";

    /**
     * Key for the discounted deal. It is read from the saved state when there is one and from the
     * arguments otherwise, and onSaveInstanceState writes it back, so a discount set up by a
     * coupon is kept when the fragment is recreated.
     */
    public static final String KEY_GIFT_PACKAGE_DISCOUNTED = "KEY_GIFT_PACKAGE_DISCOUNTED";
    /**
     * onSaveInstanceState stores the current text of the gifter email input under this key.
     */
    private static final String KEY_GIFTER_EMAIL = "KEY_GIFTER_EMAIL";

    /**
     * Argument key for the PurchaseSource. It is read only from the arguments and is passed on
     * as-is to the purchase analytics, so it may be null.
     */
    public static final String KEY_PURCHASE_SOURCE = "KEY_PURCHASE_SOURCE";

    /**
     * Each failed consume result reschedules consumption while the failure counter, read before it
     * is incremented, is below this value. Failures 0 to 4 retry, which gives up to five retries,
     * and the sixth failure is only logged.
     */
    private static final int MAX_CONSUME_RETRIES = 5;

    /**
     * Delay in milliseconds before each consume retry is posted.
     */
    private static final int CONSUME_RETRY_DELAY = 1_000;

    /**
     * Counts consume failures over the fragment's whole lifetime. Nothing shown resets it, so the
     * retry limit covers every consume attempt together, not each purchase.
     */
    private final AtomicInteger mConsumeRetryCount = new AtomicInteger(0);

    /**
     * The package to be gifted, as provided in the fragment arguments.
     */
    private PackageDeal mDeal;

    /**
     * Discounted package to be purchased, this is not null only when {@link #mDeal} is discounted.
     */
    private PackageDeal mDiscountedDeal;

    /**
     * Analytics source of the purchase, passed to logPackageDealPurchase when a package is
     * acquired.
     */
    private PurchaseSource mPurchaseSource;

    /**
     * Mirrors the gifter email input through onTextChanged and is used to prefill the voucher
     * recovery dialog.
     */
    private String mGifterEmail;
    private EditText mGifterEmailInput;
    private ScrollView mScrollView;
    /**
     * Lives in a view inflated from dialog_edit_text that is not attached to the fragment layout.
     * Its parent is handed to the recovery prompt dialog as content.
     */
    private EditText mRecoveryEmailInput;

    private TextView mPurchaseButtonText;
    private Button mPurchaseButton;

    /**
     * Billing details keyed by in-app product id, filled by onInAppInformationRetrieved.
     * updateView reads prices from it and asks for missing entries, and acquirePackageAsync
     * receives the entry of the bought product.
     */
    private Map<String, InAppPurchaseInformation> mInAppPurchaseInformation;

    /**
     * Created in onCreate and used only to post delayed consume retries.
     */
    private Handler mConsumeRetryHandler;

    /**
     * Initialised in onCreate with this fragment as its BillingListener and destroyed in
     * onDestroy. purchase() creates it again if it is null.
     */
    private BillingProvider mBillingProvider;

    /**
     * Voucher id from the last successful non-preview create-voucher response. It stays 0 until
     * then and is passed to GuideManager when acquiring.
     */
    private long mVoucherId;

    /**
     * Successful HAS_VALID coupon result for this deal. When neverRedeem is false the package is
     * free and is acquired without billing; when it is true the coupon brings a discount product
     * id that is billed instead.
     */
    private HasValidCompletedEvent mValidCoupon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The map and the retry handler are created before the billing provider is initialised
        // with this fragment as listener, so billing callbacks that use them find them in place.
        super.onCreate(savedInstanceState);
        mInAppPurchaseInformation = new HashMap<>();
        // Throws IllegalArgumentException when the deal is missing, which fails fragment creation.
        parseArguments(savedInstanceState);
        mConsumeRetryHandler = new Handler();

        mBillingProvider = BillingFactory.getInstance();
        mBillingProvider.init(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mDeal is non-null here because parseArguments throws otherwise.
        setTitle(mDeal.getProductTitle());
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        mScrollView = mContentView.findViewById(R.id.gift_unlimited_package_scroll_view);
        String packageDescription = mDeal.getProductDescription();
        // A null or empty product description falls back to the generic introduction text.
        if (packageDescription == null || packageDescription.isEmpty()) {
            packageDescription = getString(R.string.gift_unlimited_package_fragment_introduction);
        }

        TextView introductionText = findViewById(R.id.gift_unlimited_package_fragment_introduction_text);
        introductionText.setText(packageDescription);

        mPurchaseButton = findViewById(R.id.gift_unlimited_package_fragment_action_purchase);
        mPurchaseButtonText = findViewById(R.id.gift_unlimited_package_fragment_action_purchase_text);
        mGifterEmailInput = findViewById(R.id.gift_unlimited_package_fragment_input_gifter_email);

        // Inflated with attachToRoot false, so the recovery input is not part of the fragment
        // layout. It is shown only inside the recovery dialog.
        View recoveryInputParent = inflater.inflate(R.layout.dialog_edit_text, container, false);
        mRecoveryEmailInput = recoveryInputParent.findViewById(R.id.Dialog_EditText);

        User user = UserAccountManager.getInstance().getSignedInUser();
        // Email precedence: an earlier non-blank mGifterEmail first, then the signed-in user's
        // email, else the field stays empty.
        if (mGifterEmail != null && !mGifterEmail.trim().isEmpty()) {
            mGifterEmailInput.setText(mGifterEmail);
        } else if (user != null) {
            mGifterEmailInput.setText(user.getEmail());
        }
        // retain the email
        mGifterEmail = mGifterEmailInput.getText().toString();
        // The text watcher is added after the field is prefilled, so the initial setText does not
        // reach onTextChanged. mGifterEmail is assigned by hand just above for that reason.
        mGifterEmailInput.addTextChangedListener(this);
        // Purchase, preview and recover clicks all go to onClick, which switches on the view id.
        mPurchaseButton.setOnClickListener(this);
        // give it the dummy text in case it was not set, and then retrieve purchase info...
        mPurchaseButtonText.setText(getString(R.string.common_purchase_purchase_for, "..."));

        mGifterEmailInput.setOnFocusChangeListener(this);

        findViewById(R.id.gift_unlimited_package_fragment_action_recover).setOnClickListener(this);
        findViewById(R.id.gift_unlimited_package_fragment_action_preview).setOnClickListener(this);

        // updateView shows whatever prices are already known and asks the billing provider for any
        // that are missing.
        loadCoverImage();
        updateView();
        // Registration lets the event-bus handlers below receive the results that the static
        // network listeners post. It is undone in onDestroyView.
        EventBus.getDefault().register(this);

        // query the coupon...
        getAsync(new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, 0,
                mDeal.getInAppProductId(), null), new HasValidEventBusListener());

        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.GIFT_A_PACKAGE, getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing provider gets the result first, and only results it does not handle, or all
        // results when it is null, go to the base class.
        if (mBillingProvider == null || !mBillingProvider.handleOnActivityResult(
                requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads the package cover from PhotoManager's URL as a blurred bitmap with a 300 ms
     * cross-fade. If the layout has no cover view, only a generic error toast is shown.
     */
    private void loadCoverImage() {
        final ImageView coverImage = findViewById(R.id.cover_image);
        if (coverImage == null) {
            showGenericErrorToast();
            return;
        }

        String coverImageUrl = PhotoManager.getPackageCoverImageUrl(
                getActivity(), mDeal.getCoverMediaId());

        RequestBuilder<Bitmap> builder = Glide.with(coverImage)
                .asBitmap().load(coverImageUrl);
        BlurTransformation blurTransformation = new BlurTransformation(20);

        RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                           DataSource dataSource,
                                           boolean isFirstResource) {
                // Removes the placeholder background 2000 ms after the bitmap is ready. Both
                // listener methods return false, so Glide still puts the result into the view
                // itself.
                ViewHelper.removeViewBackgroundWithDelay(coverImage, 2_000);
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }
        };

        // PhotoManager picks the disk cache strategy for each URL.
        DiskCacheStrategy cacheStrategy = PhotoManager.getDiskCacheStrategy(coverImageUrl);

        builder.apply(
                new RequestOptions()
                        .transform(blurTransformation)
                        .diskCacheStrategy(cacheStrategy))
                .listener(requestListener)
                .transition(BitmapTransitionOptions.withCrossFade(300))
                .into(coverImage);
    }

    /**
     * Uses the saved state when the fragment is recreated and the arguments otherwise, but the
     * null check covers only that chosen bundle. The deal and the purchase source are always read
     * from getArguments().
     */
    private void parseArguments(Bundle savedInstanceState) {
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (args == null) {
            throw new IllegalArgumentException("Arguments are null!");
        }
        // the package is always taken from the arguments
        mDeal = (PackageDeal) getArguments().getSerializable(KEY_GIFT_PACKAGE);
        if (mDeal == null) {
            throw new IllegalArgumentException("Gift package deal must not be null!");
        }

        // Null unless a discount was passed in or activated by a coupon before a state save.
        mDiscountedDeal = (PackageDeal) args.getSerializable(KEY_GIFT_PACKAGE_DISCOUNTED);
        // only argument for the purchase source...
        mPurchaseSource = (PurchaseSource) getArguments().getSerializable(KEY_PURCHASE_SOURCE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the discounted deal so parseArguments finds it in savedInstanceState after
        // recreation.
        outState.putSerializable(KEY_GIFT_PACKAGE_DISCOUNTED, mDiscountedDeal);
        outState.putString(KEY_GIFTER_EMAIL, mGifterEmailInput.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view fields are nulled stops event handlers from reaching the
        // cleared inputs.
        EventBus.getDefault().unregister(this);
        mGifterEmailInput.setOnFocusChangeListener(null);
        mGifterEmailInput.removeTextChangedListener(this);
        mPurchaseButton = null;
        mPurchaseButtonText = null;
        mRecoveryEmailInput = null;
        mGifterEmailInput = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The provider is created in onCreate, so it is released here rather than in
        // onDestroyView.
        if (mBillingProvider != null) {
            mBillingProvider.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Hides the keyboard and clears input focus before acting on any click.
        hideKeyboardAndClearFocus();
        switch (v.getId()) {
            case R.id.gift_unlimited_package_fragment_action_preview:
                // Preview sends the raw input text without the email check; the response opens the
                // preview image in the gallery.
                createVoucherAsync(mGifterEmailInput.getText().toString(), true);
                break;

            case R.id.gift_unlimited_package_fragment_action_recover:
                showVoucherRecoveryDialog();
                break;

            case R.id.gift_unlimited_package_fragment_action_purchase:
                String email = mGifterEmailInput.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    getDialogManager().showError(getString(R.string.common_email_address_invalid));
                    return;
                }

                createVoucherAsync(email, false);
                break;

            default:
                break;
        }
    }

    /**
     * Locks orientation and shows the waiting dialog. The CreateVoucherCompletedEvent handler
     * unlocks orientation and dismisses the dialog once the server answers.
     */
    private void createVoucherAsync(String email, boolean previewOnly) {
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        getAsync(new CreateVoucherRequest(getApplicationContext(), getLanguage(), email, previewOnly),
                new CreateVoucherListener());
    }

    /**
     * Reached only after a voucher was created. A free coupon redeems the coupon and acquires the
     * package directly, both started without waiting for each other. Otherwise billing starts, and
     * success comes back through onSuccessfulPurchase.
     */
    private void purchase() {
        if (mValidCoupon != null && !mValidCoupon.neverRedeem) {
            // the package is free with a valid coupon... redeem the coupon
            redeemCouponAsync(mValidCoupon);
            // and acquire the package without billing
            acquirePackageAsync(mDeal, mInAppPurchaseInformation.get(mDeal.getInAppProductId()));
            return;
        }

        ActivityHelper.lockOrientation(getActivity());
        if (mBillingProvider == null) {
            mBillingProvider = BillingFactory.getInstance();
        }

        // The discounted deal is billed whenever one exists, so its product id is the one
        // onSuccessfulPurchase later matches.
        mBillingProvider.startBilling(mDiscountedDeal == null ? mDeal : mDiscountedDeal, getActivity());
    }

    /**
     * Sends the REDEEM request with the coupon code from the HAS_VALID result.
     * RedeemCouponListener logs the redemption and syncs guide data when it succeeds.
     */
    private void redeemCouponAsync(HasValidCompletedEvent couponCompletedEvent) {
        getAsync(new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.REDEEM, 0,
                mDeal.getInAppProductId(), couponCompletedEvent.couponCode), new RedeemCouponListener(mDeal));
    }

    /**
     * Clears focus from both email inputs and moves it to the main container, so neither input
     * keeps focus or the keyboard after a click.
     */
    private void hideKeyboardAndClearFocus() {
        hideSoftTouchKeyboard(null);
        // just clear focus in case the user touched somewhere else than the soft keyboard...
        mGifterEmailInput.clearFocus();
        mRecoveryEmailInput.clearFocus();
        // set focus to something else ;)
        findViewById(R.id.gift_unlimited_package_fragment_main_container).requestFocus();
    }

    /**
     * Scrolls the gifter email input to the top of the scroll view one second after it gains
     * focus. The view is checked for destruction both before posting and when the runnable runs,
     * because the view may be gone by then.
     */
    private void smoothScrollToGifterEmailInput() {
        if (isViewDestroyed()) {
            return;
        }

        mScrollView.removeCallbacks(null);
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) {
                    return;
                }

                // getTop() is the input's offset within its parent, used as the scroll target.
                mScrollView.smoothScrollTo(0, findViewById(
                        R.id.gift_unlimited_package_fragment_input_gifter_email).getTop());
            }
        }, 1_000);
    }

    /**
     * Prompts for the address the voucher should be re-sent to, prefilled with the current gifter
     * email. A positive answer with a valid email starts recovery; any other button or a cancel
     * unlocks orientation again.
     */
    private void showVoucherRecoveryDialog() {
        ActivityHelper.lockOrientation(getActivity());
        // The lock here and in recoverVoucherAsync are released by the dialog's cancel paths or by
        // the SendVoucherCompletedEvent handler.
        mRecoveryEmailInput.setText(mGifterEmail);
        AlertDialogFragment dialog = getDialogManager().showPromptUser(null,
                getString(R.string.gift_unlimited_package_fragment_recover_voucher_explanation),
                (ViewGroup) mRecoveryEmailInput.getParent(), getString(R.string.dialog_ok),
                getString(R.string.dialog_cancel), null);
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSoftTouchKeyboard(mRecoveryEmailInput);
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    ActivityHelper.unlockOrientation(getActivity());
                    return;
                }

                String email = mRecoveryEmailInput.getText().toString().trim();
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    recoverVoucherAsync();
                } else {
                    getDialogManager().showError(getString(R.string.common_email_address_invalid));
                }
            }
        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ActivityHelper.unlockOrientation(getActivity());
                    }
                });
        // select it for convenience
        mRecoveryEmailInput.setSelection(0, mRecoveryEmailInput.getText().length());
        dialog.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Sends the recovery request for the address in the recovery input. The result arrives as a
     * SendVoucherCompletedEvent.
     */
    private void recoverVoucherAsync() {
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        getAsync(new SendVoucherRequest(getApplicationContext(), getLanguage(),
                mRecoveryEmailInput.getText().toString()), new SendVoucherListener());
    }

    /**
     * Consumes mDeal's product, whatever productId was reported, so that the gift product can be
     * bought again. The outcome arrives in onPurchasesConsumeResult.
     */
    @Override
    public void onItemAlreadyPurchased(String productId) {
        // consume the purchase...
        mBillingProvider.consumePurchases(
                Collections.singletonList(mDeal.getInAppProductId()));
    }

    /**
     * Matches the bought product id against the original deal first and then against the
     * discounted one. An unknown id unlocks orientation and reports a purchase error. The order id
     * and token are stored on the cached billing details before acquiring.
     */
    @Override
    public void onSuccessfulPurchase(String productId, String orderId, String purchaseToken) {
        // first of all determine which package was just purchased
        PackageDeal deal = null;

        // a non-discounted purchase
        if (mDeal.getInAppProductId().equals(productId)) {
            deal = mDeal;
        } else if (mDiscountedDeal != null && mDiscountedDeal.getInAppProductId().equals(productId)) {
            deal = mDiscountedDeal;
        }

        if (deal == null) {
            ActivityHelper.unlockOrientation(getActivity());
            onPurchaseError();
            return;
        }

        InAppPurchaseInformation info = mInAppPurchaseInformation.get(deal.getInAppProductId());
        if (info != null) {
            info.setOrderId(orderId);
            info.setPurchaseToken(purchaseToken);
        }

        acquirePackageAsync(deal, info);
    }

    /**
     * Consumes mDeal's product and logs the purchase analytics before checking the billing
     * details. Missing details stop here with a logged exception and a toast. Otherwise
     * GuideManager acquires the package with the coupon id (0 without a coupon), the voucher id, a
     * flag that is true when there is no coupon or the coupon is a discount, and the last known
     * location.
     */
    private void acquirePackageAsync(PackageDeal deal, InAppPurchaseInformation info) {
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        mBillingProvider.consumePurchases(
                Collections.singletonList(mDeal.getInAppProductId()));
        // log the purchase analytics
        AnalyticsManager.getInstance().logPackageDealPurchase(this,
                deal, info, deal.getCouponId(), null, mPurchaseSource);

        if (info == null) {
            CrashLogger.getInstance().logException(
                    new IllegalStateException("Incomplete purchase information for: " + info));
            dismissWaitingDialog();
            showGenericErrorToast();
            return;
        }
        // finally ask the package to be acquired using information
        GuideManager.getInstance().acquirePackageAsync(deal, UserAccountManager.getInstance().getSignedInUserId(),
                mValidCoupon != null ? mValidCoupon.couponId : 0, mVoucherId,
                mValidCoupon == null || mValidCoupon.neverRedeem, info,
                LocationManager.getInstance().getLastKnownLocation());
    }

    /**
     * The overload without order data passes null order id and token.
     */
    @Override
    public void onSuccessfulPurchase(String productId) {
        onSuccessfulPurchase(productId, null, null);
    }

    /**
     * Caches each result by product id and refreshes the button while the view exists. Any result
     * that already has a purchase date is consumed right away, so the product is not left owned.
     */
    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> purchaseInformationList) {
        for (InAppPurchaseInformation information : purchaseInformationList) {
            mInAppPurchaseInformation.put(information.getInAppProductId(), information);
            if (!isViewDestroyed()) {
                updateView();
            }

            // if an already purchased item was returned, consume the IN-APP purchase
            if (information.getPurchaseDate() != null) {
                ActivityHelper.lockOrientation(getActivity());
                mBillingProvider.consumePurchases(
                        Collections.singletonList(information.getInAppProductId()));
            }
        }
    }

    /**
     * Sets the purchase button text from the coupon state and the cached prices, then asks billing
     * for details it still lacks. A price of 0 counts as unknown and is not formatted. The
     * currency comes from user preferences and falls back to "EUR".
     */
    private void updateView() {
        // A free coupon shows the upper-cased free label and skips price lookup entirely.
        if (mValidCoupon != null && !mValidCoupon.neverRedeem) {
            mPurchaseButtonText.setText(getString(R.string.data_mgmt_upgrade_button_free_price)
                    .toUpperCase(getLanguage().getLocale()));
            return;
        }

        List<String> itemsToUpdate = new ArrayList<>();

        InAppPurchaseInformation originalInformation = mInAppPurchaseInformation.get(
                mDeal.getInAppProductId());

        InAppPurchaseInformation discountedInformation = mDiscountedDeal == null ? null :
                mInAppPurchaseInformation.get(mDiscountedDeal.getInAppProductId());

        if (originalInformation == null) {
            itemsToUpdate.add(mDeal.getInAppProductId());
        }

        if (discountedInformation == null && mDiscountedDeal != null) {
            itemsToUpdate.add(mDiscountedDeal.getInAppProductId());
        }

        double valueOfOriginal = originalInformation == null ? 0 : originalInformation.getUnformattedPrice();
        double valueOfDiscounted = discountedInformation == null ? 0 :
                discountedInformation.getUnformattedPrice();

        String preferredCurrencyCode = DataController.getInstance().getUserSharedPreferences()
                .getPreferredCurrencyCode();
        preferredCurrencyCode = preferredCurrencyCode == null ? "EUR" : preferredCurrencyCode;

        String priceOfOriginal = valueOfOriginal != 0 ? PriceDecorationHelper.formatPrice(
                valueOfOriginal, preferredCurrencyCode, RoundingMode.FLOOR, true)
                : null;

        // format the price only if the value is known
        String priceOfDiscounted = valueOfDiscounted != 0 ? PriceDecorationHelper.formatPrice(
                valueOfDiscounted, preferredCurrencyCode, RoundingMode.FLOOR, true)
                : null;

        // Without a coupon the label shows the original price, or "..." until it is known.
        if (mValidCoupon == null) {
            mPurchaseButtonText.setText(getString(R.string.common_purchase_purchase_for,
                    priceOfOriginal == null ? "..." : priceOfOriginal)
                            .toUpperCase(getLanguage().getLocale()));
        } else if (priceOfOriginal != null && priceOfDiscounted != null) {
            // strike the price when the two prices are not null...

            String buttonText = getString(R.string.common_purchase_purchase_for,
                    "  " + priceOfOriginal + "  " + priceOfDiscounted)
                    .toUpperCase(getLanguage().getLocale());
            // Example: with "€9.99" and "€4.99" the price part is "  €9.99  €4.99". The span
            // starts one character before the original price and ends one after it, so it covers
            // the padding space on each side of "€9.99".
            int indexOfOriginal = buttonText.indexOf(priceOfOriginal);

            SpannableStringBuilder spannable = new SpannableStringBuilder(buttonText);
            spannable.setSpan(new StrikethroughSpan(), indexOfOriginal - 1,
                    indexOfOriginal + priceOfOriginal.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The struck original price uses a variant of the accent color from
            // ColorManager.getWithValue with 0.5.
            spannable.setSpan(new ForegroundColorSpan(
                    ColorManager.getWithValue(ContextCompat.getColor(getActivity(),
                            R.color.color_accent), 0.5f)), indexOfOriginal - 1,
                    indexOfOriginal + priceOfOriginal.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The spans only reach the screen because the label is set from the
            // SpannableStringBuilder.
            mPurchaseButtonText.setText(spannable, TextView.BufferType.EDITABLE);
        }

        if (!itemsToUpdate.isEmpty()) {
            // Only products missing from the cache are requested. Their results come back through
            // onInAppInformationRetrieved, which calls updateView again.
            mBillingProvider.retrieveInAppPurchaseDetails(itemsToUpdate);
        }
    }

    /**
     * A successful result that includes mDeal's product ends the consume cycle. Any other result
     * schedules another consume of mDeal's product after CONSUME_RETRY_DELAY until
     * MAX_CONSUME_RETRIES is used up, and after that only logs an exception. Results are ignored
     * once the view is destroyed.
     */
    @Override
    public void onPurchasesConsumeResult(List<String> purchaseItems, boolean success) {
        if (isViewDestroyed()) {
            return;
        }

        if (success && purchaseItems.contains(mDeal.getInAppProductId())) {
            return;
        }

        // failed purchase item...
        if (mConsumeRetryCount.getAndIncrement() < MAX_CONSUME_RETRIES) {
            mConsumeRetryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBillingProvider.consumePurchases(
                            Collections.singletonList(mDeal.getInAppProductId()));
                }
            }, CONSUME_RETRY_DELAY);
        } else {
            CrashLogger.getInstance().logException(
                    new IllegalStateException("Attempting to buy the gift package while " +
                            "it's not consumed!"));
        }
    }

    /**
     * The dialog is shown on the UI thread because billing callbacks may arrive on another thread.
     */
    @Override
    public void onInvalidInAppPurchaseId() {
        ActivityHelper.unlockOrientation(getActivity());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialogManager().showError(getString(R.string.billing_error),
                        getString(mBillingProvider.getResourceBillingNotSupported()));
            }
        });
    }

    @Override
    public void onPurchaseError() {
        onPurchaseError(null);
    }

    /**
     * Shows the provider's billing failure text, with errorInfo on a new line when it is given.
     */
    @Override
    public void onPurchaseError(String errorInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String errorMessage = getString(mBillingProvider.getResourceBillingFailed());
                if (errorInfo != null) {
                    errorMessage = errorMessage + "\n" + errorInfo;
                }

                getDialogManager().showError(getString(R.string.billing_error),
                        errorMessage);
            }
        });
    }

    @Override
    public void onPurchaseCancelled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.billing_cancelled, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Ignored when the fragment is detached or its view is gone. Otherwise the waiting dialog is
     * dismissed and a connection error is shown, except when developer options are enabled.
     */
    @Override
    public void onBillingNotSupported() {
        if (isViewDestroyed() || !isAdded()) {
            return;
        }

        TwLog.w(getClass(), "---> could not connect for billing check!");
        dismissWaitingDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // no error is shown when developer options are enabled,
                // otherwise inform the user
                if (!DataController.getInstance().getUserSharedPreferences()
                        .areDeveloperOptionsEnabled()) {
                    dismissWaitingDialog();
                    getDialogManager().showError(getString(R.string.billing_error),
                            getString(R.string.billing_cannot_connect_message));
                }
            }
        });
    }

    /**
     * Handles the create-voucher result on the main thread. Orientation is unlocked at once, and
     * the waiting dialog is dismissed 500 ms later if the view still exists. A failure shows the
     * server message or a general error, a preview opens the image in the gallery, and a real
     * voucher stores its id and continues to purchase().
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(final CreateVoucherCompletedEvent response) {
        ActivityHelper.unlockOrientation(getActivity());
        mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    dismissWaitingDialog();
                }
            }
        }, 500);

        if (!response.success) {
            getDialogManager()
                    .showError(response.userMessage != null ? response.userMessage
                            : getString(R.string.common_general_error));
            return;
        }

        if (response.preview) {
            GalleryImage galleryImage = new GalleryImage(response.previewImageUrl,
                    mDeal.getProductTitle());
            startActivity(GalleryActivity.newIntent(galleryImage, getActivity()));
            AnalyticsManager.getInstance().logScreenView(StaticScreenView.GIFT_A_PACKAGE_VOUCHER_PREVIEW,
                    getActivity());
            return;
        }

        mVoucherId = response.voucherId;
        purchase();
    }

    /**
     * A successful resend opens the email check screen for the recovery address and closes this
     * screen. Failures with response code 1010 show the server message as a plain error; other
     * failures offer contact with support.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(SendVoucherCompletedEvent response) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        if (!response.success) {
            if (response.responseCode == 1010) {
                getDialogManager().showError(response.userMessage);
            } else {
                showErrorForSupport(response.userMessage != null ? response.userMessage
                        : getString(R.string.common_general_error));
            }
            return;
        }

        startActivity(CheckEmailActivity.newIntent(CheckEmailActivity.Action.VOUCHER,
                mRecoveryEmailInput.getText().toString(), getActivity()));
        finish();
    }

    /**
     * Only successful results for this deal's product count. A coupon that is not neverRedeem
     * makes the package free. A neverRedeem coupon counts only if it has a discount product id,
     * and then the deal is cloned with that id as its in-app and market code and its price is
     * requested.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(HasValidCompletedEvent couponCompletedEvent) {
        if (!mDeal.getInAppProductId().equals(couponCompletedEvent.productId)
                || !couponCompletedEvent.success) {
            return;
        }

        if (!couponCompletedEvent.neverRedeem) {
            // in case the coupon was an invite code, update the view
            mValidCoupon = couponCompletedEvent;
            updateView();
            return;
        }
        // in case the coupon is a Discount deal, activate it
        if (TextUtils.isEmpty(couponCompletedEvent.discountProductId)) {
            return;
        }

        mValidCoupon = couponCompletedEvent;

        mDiscountedDeal = PackageDeal.clone(mDeal);
        // If cloning fails, mValidCoupon is already set but no discounted deal exists, so billing
        // keeps using the original deal.
        if (mDiscountedDeal == null) {
            return;
        }

        mDiscountedDeal.setInAppId(couponCompletedEvent.discountProductId);
        mDiscountedDeal.setMarketProductCode(couponCompletedEvent.discountProductId);
        mBillingProvider.retrieveInAppPurchaseDetails(
                Collections.singletonList(couponCompletedEvent.discountProductId));
        // Shows the server's coupon message when there is one.
        if (!TextUtils.isEmpty(couponCompletedEvent.userMessage)) {
            getDialogManager().showInfo(couponCompletedEvent.userMessage);
        }
    }

    /**
     * Locks orientation while the error prompt is shown and unlocks it on dismiss. The positive
     * button opens the help screen.
     */
    private void showErrorForSupport(String message) {
        ActivityHelper.lockOrientation(getActivity());
        getDialogManager().showPromptUser(getString(R.string.common_error),
                message, null, getString(R.string.common_contact_support),
                getString(R.string.dialog_cancel), null)
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int answer) {
                        switch (answer) {
                            case DialogInterface.BUTTON_POSITIVE:
                                startActivity(ActivityHelper.getHelpIntent(getActivity()));
                                break;

                            default:
                                break;
                        }
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityHelper.unlockOrientation(getActivity());
            }
        });
    }

    /**
     * The acquire request failed. The waiting dialog goes away and the support prompt shows the
     * event's message or a general error.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AcquirePackageFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        String errorMessage = event.getErrorMessage();
        showErrorForSupport(errorMessage == null ? getString(R.string.common_general_error) : errorMessage);
    }

    /**
     * The package was acquired. The email check screen opens for the gifter email and this screen
     * closes.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AcquirePackageSuccessfulEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        startActivity(CheckEmailActivity.newIntent(CheckEmailActivity.Action.VOUCHER,
                mGifterEmailInput.getText().toString(), getActivity()));
        finish();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps mGifterEmail equal to the input text on every edit.
        mGifterEmail = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_gift_unlimited_package;
    }

    /**
     * Gaining focus on the gifter email input scrolls it into view after a delay.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            smoothScrollToGifterEmailInput();
        }
    }

    /**
     * Result of a create-voucher request, posted on EventBus by CreateVoucherListener. success
     * requires both HTTP and API status to be OK.
     */
    private static final class CreateVoucherCompletedEvent {
        final int responseCode;
        final String userMessage;
        final boolean success;
        final long voucherId;
        final String previewImageUrl;
        final boolean preview;

        CreateVoucherCompletedEvent(int responseCode, String userMessage, boolean success, long voucherId, String previewImageUrl, boolean preview) {
            this.responseCode = responseCode;
            this.userMessage = userMessage;
            this.success = success;
            this.voucherId = voucherId;
            this.previewImageUrl = previewImageUrl;
            this.preview = preview;
        }
    }

    /**
     * Static, so it holds no reference to the fragment. It posts the outcome on EventBus, and the
     * fragment gets it only while registered. Network errors post a failed event with code -1 and
     * no message.
     */
    private static final class CreateVoucherListener implements ConnectionListener<CreateVoucherResponse> {
        @Override
        public void onStart(Request<CreateVoucherResponse> request) {

        }

        @Override
        public void onFinish(Request<CreateVoucherResponse> request, CreateVoucherResponse response) {
            EventBus.getDefault().post(new CreateVoucherCompletedEvent(response.getApiResponseCode(),
                    response.getUserMessage(), response.isHttpStatusOk() && response.isApiStatusOK(),
                    response.getVoucherId(), response.getPreviewUrl(), response.isPreview()));
        }

        @Override
        public void onCancel(Request<CreateVoucherResponse> request) {

        }

        @Override
        public void onError(Request<CreateVoucherResponse> request, Exception e) {
            EventBus.getDefault().post(new CreateVoucherCompletedEvent(-1,
                    null, false, 0, null, false));
        }
    }

    /**
     * Result of a voucher resend request. success requires both API and HTTP status to be OK.
     */
    private static final class SendVoucherCompletedEvent {
        final int responseCode;
        final String userMessage;
        final boolean success;

        SendVoucherCompletedEvent(int responseCode, String userMessage, boolean success) {
            this.responseCode = responseCode;
            this.userMessage = userMessage;
            this.success = success;
        }
    }

    /**
     * Posts each resend outcome on EventBus, with code -1 and no message for network errors.
     */
    private static final class SendVoucherListener implements ConnectionListener<SendVoucherResponse> {
        @Override
        public void onStart(Request<SendVoucherResponse> request) {

        }

        @Override
        public void onFinish(Request<SendVoucherResponse> request, SendVoucherResponse response) {
            EventBus.getDefault().post(new SendVoucherCompletedEvent(
                    response.getApiResponseCode(), response.getUserMessage(),
                    response.isApiStatusOK() && response.isHttpStatusOk()));
        }

        @Override
        public void onCancel(Request<SendVoucherResponse> request) {

        }

        @Override
        public void onError(Request<SendVoucherResponse> request, Exception e) {
            EventBus.getDefault().post(new SendVoucherCompletedEvent(-1, null, false));
        }
    }

    /**
     * Holds the redeemed item for analytics. On an OK response it logs the redemption and starts a
     * forced guide sync for the signed-in user. Failed responses, errors and cancels do nothing.
     */
    private static final class RedeemCouponListener implements ConnectionListener<CouponResponse> {
        private final PurchasableItem item;

        private RedeemCouponListener(PurchasableItem item) {
            this.item = item;
        }

        @Override
        public void onStart(Request<CouponResponse> request) {

        }

        @Override
        public void onFinish(Request<CouponResponse> request, CouponResponse response) {
            if (!response.isHttpStatusOk() || !response.isApiStatusOK()) {
                return;
            }

            AnalyticsManager.getInstance().logCouponRedeem(response.getContext(),
                    item, response.getCode(), response.getCampaignParameters());
            GuideManager.getInstance().syncDownAsync(
                    UserAccountManager.getInstance().getSignedInUserId(),
                    true, response.getLanguage());
        }

        @Override
        public void onCancel(Request<CouponResponse> request) {

        }

        @Override
        public void onError(Request<CouponResponse> request, Exception e) {

        }
    }
}
