/*
 * Runs the purchase screen for a single guide or package deal: it reads the item from its
 * arguments, loads a cover image, checks coupons with the server and hands the item to subclasses
 * for paid or free retrieval. onCreate restores the item and any pre-applied coupon code, onResume
 * sends a code-less HAS_VALID check, and onStart starts a background check for a pending restore.
 * Every coupon reply goes through CouponRequestListener. A reply either records a valid coupon,
 * swaps in a discounted clone of the item, or reports an error. The coupon state is kept in
 * concurrent maps keyed by in-app product id, because network callbacks and background runnables
 * write to it and then post their view work through runOnUiThread.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.dialogs.CustomViewDialogFragment;
import com.garsavex.activities.purchase.UniversalPurchaseFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.TwPair;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.notification.EventBasedDiscountHandler;
import com.garsavex.notification.NoGuideReminderHandler;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply the coupon requests, the purchase and discount views, the cover URL, the
 * pending-restore lookup and the handling of purchased, restored and free items; this class only
 * routes coupon replies and purchase callbacks to those hooks.
 */
@SuppressWarnings("AccessStaticViaInstance")
public abstract class PurchaseFragment extends AbstractGuideBillingFragment
{

    /**
     * Preference key for a deeplink coupon that is not tied to a location; location-specific codes
     * use the location id as text, so both kinds share the same preference lookup.
     */
    private static final String KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL = "UNIVERSAL";
    /**
     * With a limit of 1, the first failed request raises the counter to 1 and is retried after
     * 2000 ms; a second failure raises it to 2, which is above the limit, so an error dialog is
     * shown and the activity finishes on dismiss.
     */
    private static final int HAS_VALID_MAX_RETRY_COUNT = 1;
    /**
     * Pending HAS_VALID requests mapped to their futures; isHasValidRequestInProgress is true
     * while any entry remains, the listener removes its entry on cancel, error or finish, and
     * onDestroyView cancels and removes whatever is left.
     */
    private ConcurrentHashMap<Request<CouponResponse>, Future<?>> mHasValidFutures;
    /**
     * The last OK reply that was not never-redeem, per in-app product id of the item it was
     * checked against; getValidCouponCode and getValidCouponResponse read from here.
     */
    private ConcurrentHashMap<String, CouponResponse> mValidCouponResponses;
    /**
     * Keyed by the in-app product id of the item checked, and written only when a code was given,
     * so a code-less HAS_VALID success leaves no entry.
     */
    private ConcurrentHashMap<String, String> mCouponCodes; // hold the entered coupon codes
    private ConcurrentHashMap<String, String> mDiscountCouponCodes; // hold the entered discount coupon codes
    /**
     * A missing entry reads as 0 through getCouponId, so a stored id of 0 looks the same as no
     * coupon.
     */
    private ConcurrentHashMap<String, Integer> mCouponIds; // hold the coupon_ids of the items which are valid
    private ConcurrentHashMap<String, Integer> mDiscountCouponIds; // hold the coupon_ids of the discounted items which are valid
    /**
     * Discounted clones keyed by the in-app product id of the item they replace;
     * getPurchasableItem returns the clone in place of the original whenever one exists.
     */
    private ConcurrentHashMap<String, PurchasableItem> mDiscountedPurchasableItems;
    /**
     * In-app product id mapped to the pair of pre-applied coupon code and item; it is filled from
     * preferences, restored from saved state, and used to send silent checks and to hide errors
     * for those codes.
     */
    private ConcurrentHashMap<String, TwPair<String, PurchasableItem>> mPreAppliedCouponCodes;

    /**
     * Set from the CheckForPendingRestore result, and cleared after a purchase, on an
     * already-purchased callback and in onDestroy.
     */
    private PendingRestore mPendingRestore;
    /**
     * The running pending-restore task, kept so that onStop and a new check can cancel it.
     */
    private CheckForPendingRestore mCheckForPendingRestore;
    /**
     * Null when the layout has no footer or after onDestroyView, which is why every footer helper
     * checks it first.
     */
    private View mFooter;
    private ImageView mCoverImage;
    /**
     * A fresh counter is created on every doHasValidRequest, so retries are counted per check
     * rather than over the fragment's lifetime.
     */
    private AtomicInteger mHasValidRetryCount;
    /**
     * The item the screen was opened for; parseArguments falls back to the current purchasable
     * item when none was saved.
     */
    private PurchasableItem mMainPurchasableItem;
    /**
     * Read only from the arguments, never from saved state.
     */
    private PurchaseSource mPurchaseSource;

    // #################### Public Interface ####################

    /**
     * @param itemToPurchase either a {@link Guide} or {@link PackageDeal}
     */
    public static PurchaseFragment newInstance(PurchasableItem itemToPurchase, Context context)
    {
        // The subclass is chosen from the item type, and any other type throws, so callers must
        // pass a Guide or a PackageDeal.
        PurchaseFragment purchaseFragment;
        if (itemToPurchase instanceof Guide)
        {
            Guide guide = (Guide) itemToPurchase;

            // A guide gets UniversalPurchaseFragment when the up-sell partner id is empty and
            // either the app is not a single-guide app, or it has the miniapp flag set and the
            // guide's location id equals the app's single guide id; every other guide gets the
            // container up-sell fragment.
            if ((!SingleGuideAppUtils.isSingleGuideApp(context)
                    || (context.getResources().getBoolean(R.bool.is_garsavex_miniapp)
                            && (SingleGuideAppUtils.getSingleGuideId(context) == guide.getLocationId())))
                    && ApiManager.getInstance().getApiUpSellPartnerId().isEmpty())
            {
                purchaseFragment = new UniversalPurchaseFragment();
            }
            else // Single guide app
            {
                purchaseFragment = new SingleGuideAppContainerUpSellFragment();
            }
        }
        else if (itemToPurchase instanceof PackageDeal)
        {
            purchaseFragment = new UniversalPurchaseFragment();
        }
        else
        {
            throw new IllegalArgumentException("Unknown purchasable ite m: " + itemToPurchase
                    + "\nCould not instantiate PurchaseFragment for this item!");
        }

        // The item is set directly on the new instance, but onCreate later replaces it with the
        // value stored under KEY_PURCHASABLE_ITEM in the saved state or arguments.
        purchaseFragment.setPurchasableItem(itemToPurchase);

        return purchaseFragment;
    }

    public static void setGuideDeeplinkCouponCode(int locationId, String couponCode)
    {
        // The location id is stored as its decimal text, so location 42 is stored under the key
        // "42" and read back by getDeeplinkCoupon(42).
        DataController.getInstance().getUserSharedPreferences().setGuideDeeplinkCouponCode(String.valueOf(locationId),
                couponCode);
    }

    public static void setGuideDeeplinkCouponCode(String couponCode)
    {
        DataController.getInstance().getUserSharedPreferences().setGuideDeeplinkCouponCode(
                KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL, couponCode);
    }

    public static String getDeeplinkUniversalCoupon()
    {
        // Reads back the code stored by the one-argument setGuideDeeplinkCouponCode.
        return DataController.getInstance().getUserSharedPreferences().getGuideDeeplinkCouponCode(
                KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL);
    }

    public static String getDeeplinkCoupon(int locationId)
    {
        return DataController.getInstance().getUserSharedPreferences().getGuideDeeplinkCouponCode(
                String.valueOf(locationId));
    }

    protected PurchasableItem getPurchasableItem()
    {
        // When a coupon has swapped in a discounted clone for this item's in-app id, the clone is
        // returned, so prices and purchases use the discounted product; otherwise the original
        // item is returned.
        PurchasableItem discountedPurchasableItem = mDiscountedPurchasableItems.get(mItemToPurchase.getInAppProductId());
        if (discountedPurchasableItem != null)
        {
            return discountedPurchasableItem;
        }

        return mItemToPurchase;
    }

    /**
     * @return The purchasable that gets clicked, represents the main product
     */
    protected PurchasableItem getMainPurchasableItem()
    {
        return mMainPurchasableItem;
    }

    /**
     * @return The list of purchasables which will be to taken into account
     */
    protected List<PurchasableItem> getAllPurchasableItems()
    {
        // Subclasses may return several items; sendEnteredCouponRequest tries an entered code
        // against them in list order.
        return Collections.singletonList(getPurchasableItem());
    }

    protected PurchaseSource getPurchaseSource()
    {
        return mPurchaseSource;
    }

    protected PurchasableItem getDiscountedPurchasableItem()
    {
        // Looks up the clone by the original item's id, so it still finds the discount after
        // getPurchasableItem has started returning the clone.
        return mDiscountedPurchasableItems.get(getOriginalPurchasableItem().getInAppProductId());
    }

    protected PurchasableItem getDiscountedPurchasableItem(String inAppProductId)
    {
        return mDiscountedPurchasableItems.get(inAppProductId);
    }

    protected PurchasableItem getOriginalPurchasableItem()
    {
        return mItemToPurchase;
    }

    protected synchronized void setDiscountedPurchasableItem(PurchasableItem itemToReplace,
            PurchasableItem discountedPurchasableItem)
    {
        // A later discount for the same item replaces the earlier clone, because the key is the
        // replaced item's id.
        mDiscountedPurchasableItems.put(itemToReplace.getInAppProductId(), discountedPurchasableItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The maps must exist before parseArguments runs, because parseArguments calls
        // getPurchasableItem, which reads mDiscountedPurchasableItems.
        mHasValidFutures = new ConcurrentHashMap<>();
        mValidCouponResponses = new ConcurrentHashMap<>();
        mCouponCodes = new ConcurrentHashMap<>();
        mDiscountCouponCodes = new ConcurrentHashMap<>();
        mCouponIds = new ConcurrentHashMap<>();
        mDiscountCouponIds = new ConcurrentHashMap<>();
        mDiscountedPurchasableItems = new ConcurrentHashMap<>();
        mPreAppliedCouponCodes = new ConcurrentHashMap<>();

        parseArguments(savedInstanceState);

        PurchasableItem mainPurchasableItem = getMainPurchasableItem();
        if (mainPurchasableItem == null)
        {
            // Fails fast when neither the saved state nor the arguments supplied an item, since
            // every later step assumes one.
            throw new IllegalArgumentException(
                    "You must set the purchasable item for which the download screen is being opened!");
        }

        // Runs once per creation, so a code stored in preferences for the main item is picked up
        // before any in-app information arrives.
        checkForPreAppliedCoupons(mainPurchasableItem);
    }

    @SuppressWarnings("unchecked")
    private void parseArguments(Bundle savedInstanceState)
    {
        // Saved state, when present, wins over the arguments for the item, the main item and the
        // pre-applied codes.
        if (savedInstanceState == null)
        {
            savedInstanceState = getArguments();
        }
        setPurchasableItem((PurchasableItem) savedInstanceState.getSerializable("KEY_PURCHASABLE_ITEM"));

        // the main PurchasableItem falls back to the item to purchase
        mMainPurchasableItem = (PurchasableItem) savedInstanceState.getSerializable("KEY_MAIN_PURCHASABLE_ITEM");
        // On first creation only the item is usually present, so the main item becomes the
        // purchasable item; after a restore both are read back as they were saved.
        mMainPurchasableItem = (mMainPurchasableItem == null) ? getPurchasableItem() : mMainPurchasableItem;

        HashMap<String, TwPair<String, PurchasableItem>> savedPreAppliedCouponCodes =
                (HashMap<String, TwPair<String, PurchasableItem>>) savedInstanceState
                        .getSerializable("KEY_PRE_APPLIED_COUPON_CODE");
        // Copied into a concurrent map because the saved form is a plain HashMap.
        mPreAppliedCouponCodes = (savedPreAppliedCouponCodes != null) ? new ConcurrentHashMap<>(
                        savedPreAppliedCouponCodes) : new ConcurrentHashMap<>();

        // Taken from the arguments even when restoring, so the source survives only as long as the
        // arguments do.
        mPurchaseSource = (PurchaseSource) getArguments().getSerializable("KEY_PURCHASE_SOURCE");
    }

    /**
     * Returns false and changes nothing when the item is null or no pre-applied code is stored for
     * its in-app id; otherwise it records the code-item pair and requests in-app information for
     * that single id.
     */
    protected boolean checkForPreAppliedCoupons(PurchasableItem item)
    {
        if (item == null)
        {
            return false;
        }

        String preAppliedCouponCode = DataController.getInstance().getUserSharedPreferences()
                .getPreAppliedCouponCode(item.getInAppProductId());

        if (preAppliedCouponCode == null)
        {
            return false;
        }

        // onInAppInformationRetrieved later reads this pair and sends a silent HAS_VALID check for
        // the code, unless a coupon code is already stored for that id.
        mPreAppliedCouponCodes.put(item.getInAppProductId(), TwPair.of(preAppliedCouponCode, item));

        ArrayList<String> inAppProductIds = new ArrayList<>(Collections.singletonList(item.getInAppProductId()));

        updateInAppPurchaseInformation(inAppProductIds);

        return true;
    }

    @Override
    public void onDestroy()
    {
        // Dropped so that a late result can no longer be reported through isPendingPaidRestore
        // after destruction.
        mPendingRestore = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // make sure we never save a null PurchasableItem instance.
        if (mItemToPurchase == null)
        {
            // Without an item nothing is written, so a restore falls back to the arguments.
            return;
        }

        // The saved item is the discounted clone when one exists; after a restore that clone
        // becomes the original item and the discount map starts out empty.
        outState.putSerializable("KEY_PURCHASABLE_ITEM", getPurchasableItem());
        outState.putSerializable("KEY_MAIN_PURCHASABLE_ITEM", getMainPurchasableItem());
        // Saved as a plain HashMap copy because parseArguments casts the stored value to HashMap.
        outState.putSerializable("KEY_PRE_APPLIED_COUPON_CODE", new HashMap<>(mPreAppliedCouponCodes));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The fragment itself handles the coupon and restore buttons in onClick.
        mFooter = findViewById(R.id.PurchaseFragment_Footer);
        if (mFooter != null)
        {
            mFooter.findViewById(R.id.PurchaseFragment_Button_EnterCoupon).setOnClickListener(this);
            mFooter.findViewById(R.id.PurchaseFragment_Button_RestorePurchase).setOnClickListener(
                    this);
        }
        // The image view may live in the fragment or in the activity; the load is skipped when no
        // view is found or the URL is empty.
        mCoverImage = findCoverImage();
        String coverImageUrl = getCoverImageUrl(getActivity());
        if ((mCoverImage != null) && !TextUtils.isEmpty(coverImageUrl))
        {
            loadCoverImage(coverImageUrl);
        }
    }

    /**
     * Tries to find a {@link android.widget.ImageView} with the id {@code R.id.PurchaseFragment_Cover} in the
     * view of the fragment first. If not found it looks within the views of the {@link #getActivity()} returned
     * activity.
     *
     * @return the found {@link android.widget.ImageView} or {@code null}
     */
    protected ImageView findCoverImage()
    {
        // The fragment's own view is searched first, so a cover in the fragment takes precedence
        // over one with the same id in the activity.
        ImageView coverImage = (ImageView) findViewById(R.id.PurchaseFragment_Cover);
        if (coverImage == null)
        {
            coverImage = (ImageView) getActivity().findViewById(R.id.PurchaseFragment_Cover);
        }
        return coverImage;
    }

    private void loadCoverImage(String url)
    {
        // Built with the application context, so the load follows the application's lifecycle
        // rather than the fragment's.
        RequestBuilder<Drawable> imageRequest = Glide.with(getApplicationContext())
                .load(url);
        RequestOptions options = new RequestOptions();
        // Subclasses may supply a transformation; with or without it, PhotoManager picks the disk
        // cache strategy from the URL.
        BitmapTransformation transformation = getCoverImageTransformation();
        DiskCacheStrategy cacheStrategy = PhotoManager.getDiskCacheStrategy(url);
        if (transformation != null)
        {
            options.transform(transformation).diskCacheStrategy(cacheStrategy);
        }
        else
        {
            options.diskCacheStrategy(cacheStrategy);
        }

        imageRequest.listener(new RequestListener<Drawable>()
        {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                    boolean isFirstResource)
            {
                // Returning false leaves Glide's default failure handling in place.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                    DataSource dataSource, boolean isFirstResource)
            {
                // The placeholder background is removed 2000 ms after the image is ready, well
                // after the 300 ms cross-fade has finished, and returning false lets Glide set the
                // image itself.
                ViewHelper.removeViewBackgroundWithDelay(mCoverImage, 2000);
                return false;
            }
        }).apply(options).transition(DrawableTransitionOptions.withCrossFade(300))
                .into(mCoverImage);
    }

    protected BitmapTransformation getCoverImageTransformation()
    {
        // Default is no transformation; subclasses override this to crop or shape the cover.
        return null;
    }

    @Override
    public void onClick(View view)
    {
        // for all clicks below we need an internet connection
        if (!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable)))
        {
            return;
        }

        // Only the two footer buttons are handled, and any other id does nothing once the
        // connection check has passed.
        switch (view.getId())
        {
            case R.id.PurchaseFragment_Button_EnterCoupon:
                AnalyticsManager.getInstance().logCouponClicked(getPurchasableItem());
                enterCouponCodeDialog();
                break;

            case R.id.PurchaseFragment_Button_RestorePurchase:
                AnalyticsManager.getInstance().logRestorePurchaseClicked(getPurchasableItem());
                // Opens the restore screen with the guides page as the start page.
                startActivity(RestorePurchasesActivity.newIntent(MainActivity.StartScreenPage.GUIDES,
                        getApplicationContext()));
                break;
        }
    }

    /**
     * Changes the visibility of the footer. If the given {@code visible} is {@code false}, the visibility will be set to
     * {@link View#INVISIBLE} (to preserve the layout)
     *
     * @param visible
     */
    protected void showFooter(boolean visible)
    {
        // A layout without a footer makes this a no-op.
        if (mFooter == null)
        {
            return;
        }

        // INVISIBLE rather than GONE keeps the footer's space, so the views around it do not
        // shift.
        mFooter.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume re-checks for a valid coupon, so coupons granted while the screen was in
        // the background show up.
        doHasValidRequest();
    }

    protected final void doHasValidRequest()
    {
        // A null message means no offline notice is passed when the check fails.
        if (!isInternetConnectionAvailable(null))
        {
            return;
        }

        // Resets the retry budget for this run, and the listeners created below share it.
        mHasValidRetryCount = new AtomicInteger();
        CouponRequest request = createHasValidRequest();
        if (request == null)
        {
            return;
        }

        // The listener takes the code from the request itself, the original item and no user
        // interaction, so a valid reply goes through the silent path unless the server sends a
        // message.
        addHasValidFuture(request,
                getAsyncWithFuture(request,
                        new CouponRequestListener(request.getCode(), getOriginalPurchasableItem(), false)));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, so returning to the screen re-checks for a pending restore.
        checkForPendingRestoreAsync();
    }

    @Override
    public void onStop()
    {
        // cancel this one in onStop to ensure no AsyncTask is running when the activity gets destroyed
        if ((mCheckForPendingRestore != null) && (mCheckForPendingRestore.getStatus() != AsyncTask.Status.FINISHED))
        {
            mCheckForPendingRestore.cancel(true);
        }
        super.onStop();
    }

    protected void checkForPendingRestoreAsync()
    {
        if ((mCheckForPendingRestore != null) && (mCheckForPendingRestore.getStatus() != AsyncTask.Status.FINISHED))
        {
            mCheckForPendingRestore.cancel(true);
        }
        mCheckForPendingRestore = new CheckForPendingRestore();
        // Runs on the thread pool executor so the check is not queued behind other AsyncTasks on
        // the default serial executor.
        mCheckForPendingRestore.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract PendingRestore checkForPendingRestore();

    /**
     * @return request to test for valid or null if we arn't able to run a request currently
     */
    protected abstract CouponRequest onCreateHasValidRequest(String couponCode);

    /**
     * Wraps the subclass hook, passing a null code; a null result means no check, and a request of
     * any other type throws.
     */
    private CouponRequest createHasValidRequest()
    {
        CouponRequest request = onCreateHasValidRequest(null);
        if (request == null)
        {
            return null;
        }

        if (request.getType() != CouponRequest.CouponRequestType.HAS_VALID)
        {
            throw new IllegalStateException(
                    "onCreateHasValidRequest must return a request of type CouponRequestType.HAS_VALID");
        }

        return request;
    }

    public synchronized void setPurchasableItem(PurchasableItem itemToPurchase)
    {
        // Synchronized together with setDiscountedPurchasableItem, and it does not touch the
        // discount map, so an existing clone for the same id stays in place.
        mItemToPurchase = itemToPurchase;
    }

    public synchronized CouponResponse getValidCouponResponse(String itemToPurchaseInAppId)
    {
        // Returns null until an OK, non-never-redeem reply has been stored for that in-app id.
        return mValidCouponResponses.get(itemToPurchaseInAppId);
    }

    /**
     * @return the url to the cover image, loaded as background image in this fragment
     */
    public String getCoverImageUrl(Context context)
    {
        // The item must already be set, so this may only be called after onCreate; a null URL from
        // the subclass becomes an empty string.
        if (getPurchasableItem() == null)
        {
            throw new IllegalStateException("Cannot load cover image, the PurchasableItem has not yet been set!");
        }

        String coverImageUrl = onGetCoverImageUrl(context);
        return coverImageUrl == null ? "" : coverImageUrl;
    }

    /**
     * @return the url of the cover image or {@code null}
     */
    protected abstract String onGetCoverImageUrl(Context context);

    protected void decoratePriceButton(String formattedPrice, Button btnPurchase, View pbPrice)
    {
        // Does nothing once the view has been destroyed, so it is safe to call from late
        // callbacks.
        if (isViewDestroyed())
        {
            return;
        }

        // With no price yet, the progress view is shown and the button is blank; once a price is
        // present, the progress view becomes INVISIBLE (keeping its space) and the button shows
        // the price.
        if (TextUtils.isEmpty(formattedPrice))
        {
            pbPrice.setVisibility(View.VISIBLE);
            btnPurchase.setText("");
        }
        else
        {
            pbPrice.setVisibility(View.INVISIBLE);
            btnPurchase.setText(formattedPrice);
        }
    }

    protected void decorateDiscountText(final TextView discountTextView)
    {
        // A text view that already holds text is left alone, so the first non-empty text set here,
        // or by decorateDiscountView, stays.
        if (isViewDestroyed() || !TextUtils.isEmpty(discountTextView.getText()))
        {
            return;
        }

        if (!TextUtils.isEmpty(getPurchasableItem().getDiscountText()))
        {
            discountTextView.setText(getPurchasableItem().getDiscountText());
            discountTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            discountTextView.setVisibility(View.INVISIBLE);
        }
    }

    protected final View getCouponButton()
    {
        if (mFooter != null)
        {
            // Looked up on each call rather than cached, so it follows whatever footer is
            // attached.
            return mFooter.findViewById(R.id.PurchaseFragment_Button_EnterCoupon);
        }

        return null;
    }

    protected abstract Button getPurchaseButton();

    protected abstract TextView getDiscountTextView();

    protected final View getRestorePurchaseButton()
    {
        if (mFooter != null)
        {
            return mFooter.findViewById(R.id.PurchaseFragment_Button_RestorePurchase);
        }

        return null;
    }

    protected void showCouponButton(boolean show)
    {
        final View btnCoupon = getCouponButton();
        if (btnCoupon != null)
        {
            // GONE here, unlike showFooter, so hiding a single button does take its space away.
            btnCoupon.setVisibility((show) ? View.VISIBLE : View.GONE);
        }
    }

    protected void showRestorePurchaseButton(boolean show)
    {
        final View restorePurchaseButton = getRestorePurchaseButton();
        if (restorePurchaseButton != null)
        {
            restorePurchaseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean isDiscounted(String inAppId)
    {
        // Treats 0 as no discount, matching the default that getDiscountedCouponId returns for a
        // missing entry.
        return getDiscountedCouponId(inAppId) != 0;
    }

    // #################### Coupon Handling ####################

    protected final void enterCouponCodeDialog()
    {
        // disable auto rotation while the dialog is shown
        ActivityHelper.lockOrientation(getActivity());
        // The dialog content is a layout holding one EditText into which the code is typed.
        View layout = inflate(this.getLayoutInflater(), R.layout.dialog_edit_text, null);
        final EditText input = (EditText) layout.findViewById(R.id.Dialog_EditText);
        // single line text input for the coupon code
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        // The content description lets the input be found by its label.
        input.setContentDescription("dialog_edit_text");
        // The prompt has OK and Cancel buttons; only the listener below decides what OK does.
        CustomViewDialogFragment dialogFragment = getDialogManager().showPromptUser(getString(
                R.string.billing_coupon_dialog), null, layout, getString(R.string.dialog_ok),
                getString(R.string.CANCEL), null);

        dialogFragment.setOnClickListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonType)
            {
                // hide soft keyboard if necessary
                hideSoftTouchKeyboard(input);
                // Any button hides the keyboard, but only OK shows the waiting dialog and sends
                // the code exactly as typed, untrimmed.
                if (buttonType == DialogInterface.BUTTON_POSITIVE)
                {
                    showWaitingDialog();
                    sendEnteredCouponRequest(getAllPurchasableItems(), input.getText().toString());
                }
            }
        });
        // always show the soft keyboard
        dialogFragment.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Tries the code against each item in order on a background runnable. For items A and B: if
     * A's reply is OK, A's reply goes to the listener and the loop stops; if A's reply has code
     * 1029, B is tried; any other error ends the loop, and the last reply received goes to the
     * listener as user-entered.
     */
    private void sendEnteredCouponRequest(final List<PurchasableItem> allPurchasableItems, final String code)
    {
        Asyncer.doAsync(new Runnable()
        {
            @Override
            public void run()
            {
                // Both the view and the attachment are checked because the runnable may start
                // after the fragment is gone, and later calls such as getString need it attached.
                if ((isViewDestroyed() || !isAdded()))
                {
                    return;
                }

                PurchasableItem item = null;
                CouponRequest request = null;
                CouponResponse response = null;

                for (PurchasableItem existingItem : allPurchasableItems)
                {
                    item = existingItem;
                    if (isViewDestroyed() || !isAdded())
                    {
                        return; // don't do any further work if the activity won't exist anyway
                    }

                    // Uses the item-specific hook, unlike doHasValidRequest, which goes through
                    // createHasValidRequest.
                    request = onCreateHasValidRequest(item, code);

                    if (request == null)
                    {
                        // A null request ends the whole attempt without a reply or a toast; only
                        // the second runnable dismisses the waiting dialog.
                        return;
                    }

                    // Executed synchronously on this background thread, so no future is recorded
                    // and isHasValidRequestInProgress stays unaffected.
                    response = getNetworkManager().execute(request);
                    if (isViewDestroyed() || !isAdded())
                    {
                        return; // don't do any further work if the activity won't exist anyway
                    }

                    if (response.isApiStatusOK())
                    {
                        // The listener is called directly with userInteraction true, so its
                        // onFinish runs on this thread and posts its view work through
                        // runOnUiThread.
                        new CouponRequestListener(code, item, true).onFinish(request, response);
                        return;
                    }

                    if (response.getApiResponseCode() != 1029)
                    {
                        // if we receive any other api error than invalid coupon, do not try another coupon with same
                        // code for following items
                        break;
                    }
                }

                // The response stays null only when the item list is empty, which leads to the
                // generic error toast.
                if (response != null)
                {
                    new CouponRequestListener(code, item, true).onFinish(request, response);
                }
                else
                {
                    showGenericErrorToastOnUiThread();
                }
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the dismissal when the view is gone, since there is then no dialog left to
                // manage.
                if ((isViewDestroyed()) || !isAdded())
                {
                    return;
                }
                dismissWaitingDialog();
            }
        });
    }

    protected abstract CouponRequest onCreateHasValidRequest(PurchasableItem item, String code);

    @Override
    protected String getValidCouponCode(String inAppId)
    {
        // Returns null for an unknown id and for a stored reply whose code is empty, so callers
        // never get an empty code.
        CouponResponse response = mValidCouponResponses.get(inAppId);
        if (response == null || TextUtils.isEmpty(response.getCode()))
        {
            return null;
        }
        return response.getCode();
    }

    /**
     * @return whether the coupon valid message may be shown although the user did not enter the coupon
     */
    protected boolean shouldShowNonInteractionCouponValidMessage(PurchasableItem item, int couponId, String couponCode)
    {
        // The default lets any silent coupon show its message; subclasses override this to hide it
        // for certain items or coupons.
        return true;
    }

    /**
     * Called only if the product has to be be purchased for free.
     *
     * @param couponCode the coupon code that was redeemed
     * @param couponId   the id of the valid coupon
     * @param item       the {@link PurchasableItem} that can be downloaded for free
     */
    protected abstract void retrieveProductForFree(String couponCode, int couponId, final PurchasableItem item);

    /**
     * @param userInteraction indicates if the user entered the coupon on his own or not.
     */
    private void retrieveProductForFree(final PurchasableItem item, final String message,
            final String code, final int couponId, final boolean userInteraction)
    {
        // With a message, a yes/no question is asked first, and nothing happens when another
        // dialog is already showing or when a silent coupon's message is suppressed; without a
        // message, the item is retrieved for free at once.
        if (!StringUtils.isEmptyString(message))
        {
            if (!getDialogManager().isShowingDialog())
            {
                if (!userInteraction && !shouldShowNonInteractionCouponValidMessage(item, couponId, code))
                {
                    return;
                }

                getDialogManager().showQuestion(getString(R.string.dialog_info_title), message,
                        getFreePurchaseConfirmationButtonText(), getString(R.string.service_download_dialog_no))
                        .setOnClickListener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonType)
                            {
                                if (buttonType == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // The redeem flag is set before calling the subclass, so the
                                    // subclass can see that this retrieval comes from a coupon.
                                    mIsCouponRedeem = true;
                                    retrieveProductForFree(code, couponId, item);
                                }
                            }
                        });
            }
        }
        else
        {
            mIsCouponRedeem = true;
            retrieveProductForFree(code, couponId, item);
        }
    }

    protected abstract String getFreePurchaseConfirmationButtonText();

    /**
     * Sends a HAS_VALID coupon request for checking the given {@code couponCode} against the {@code itemToPurchase}.
     * If the response holds a {@link CouponResponse#getDiscountProductId()}, the {@code itemToPurchase} gets replaced
     * by a discounted {@link PurchasableItem} via {@link #setDiscountedPurchasableItem}.
     *
     * @param itemToPurchase to be checked against the {@code couponCode}
     * @param couponCode     to be checked server side
     */
    @Override
    protected void sendHasValidCouponRequest(PurchasableItem itemToPurchase, String couponCode, boolean userInteractionForced)
    {
        // Guides send their location id and no package id; package deals send location 0 and their
        // in-app product id as the package id; any other type sends 0 and null.
        int locationId = 0;
        String packageFlashId = null;

        if (itemToPurchase instanceof Guide)
        {
            locationId = ((Guide) itemToPurchase).getLocationId();
        }
        else if (itemToPurchase instanceof PackageDeal)
        {
            packageFlashId = itemToPurchase.getInAppProductId();
        }

        CouponRequest hasValidCouponRequest = new CouponRequest(getApplicationContext(), getLanguage(),
                CouponRequest.CouponRequestType.HAS_VALID, locationId, packageFlashId, couponCode);

        // The caller's flag decides whether an invalid result is shown to the user and whether a
        // valid one starts the free retrieval flow.
        CouponRequestListener listener = new CouponRequestListener(couponCode, itemToPurchase, userInteractionForced);
        addHasValidFuture(hasValidCouponRequest,
                getAsyncWithFuture(hasValidCouponRequest, listener));
    }

    private synchronized void addHasValidFuture(CouponRequest hasValidCouponRequest,
            Future<?> hasValidCouponRequestFuture)
    {
        // Synchronized so that concurrent callers add their entries one at a time; the listener
        // removes its entry by the same request key.
        mHasValidFutures.put(hasValidCouponRequest, hasValidCouponRequestFuture);
    }

    protected void redeemCoupon(final String couponCode)
    {
        try
        {
            // The subclass builds the redemption request; only a non-null OK reply is acted on,
            // and cancel, error and start are ignored.
            getAsync(getCouponRedemptionRequest(couponCode), new ConnectionListener<CouponResponse>()
            {
                @Override
                public void onCancel(Request<CouponResponse> request)
                {
                    // nothing to do regarding redemption
                }

                @Override
                public void onError(Request<CouponResponse> request, Exception exception)
                {
                    // nothing to do for now
                }

                @Override
                public void onFinish(Request<CouponResponse> request, CouponResponse response)
                {
                    if ((response != null) && (response.isApiStatusOK()))
                    {
                        // the specific redemption request is implemented in the fragments that extend this class

                        AnalyticsManager.getInstance().logCouponRedeem(response.getContext(),
                                getPurchasableItem(), couponCode, response.getCampaignParameters());

                        // an unpaid guide was redeemed, so the data state has changed and therefore a sync down is
                        // triggered to get the actual state of the cloud data
                        GuideManager.getInstance().syncDownAsync(
                                UserAccountManager.getInstance().getSignedInUserId(), true,
                                response.getLanguage());
                    }
                }

                @Override
                public void onStart(Request<CouponResponse> request)
                {
                    // nothing to do regarding redemption
                }
            });
        }
        catch (Exception e)
        {
            // Any exception while building or sending the request is logged and swallowed, so
            // redemption failures never reach the caller.
            TwLog.e(getClass(), "coupon redemption failed", e);
        }
    }

    public abstract CouponRequest getCouponRedemptionRequest(String couponCode);

    // #################### Callback Methods for Coupon ####################

    private void applyDiscount(final PurchasableItem itemToReplace, final String couponCode,
            String discountProductId,
            final int couponId)
    {
        // The coupon id is always recorded, but the code only when one was given, so a code-less
        // discount still counts for isDiscounted while getDiscountedCouponCode stays null.
        mDiscountCouponIds.put(itemToReplace.getInAppProductId(), couponId);
        if (couponCode != null)
        {
            mDiscountCouponCodes.put(itemToReplace.getInAppProductId(), couponCode);
        }

        // The clone is built and stored before any view work, so getPurchasableItem returns it
        // even when the view is already gone.
        final PurchasableItem discountedPurchasableItem = getDiscountedPurchasableItemClone(
                itemToReplace,
                discountProductId);
        setDiscountedPurchasableItem(itemToReplace,
                discountedPurchasableItem);

        if (isViewDestroyed())
        {
            return;
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again inside the posted runnable because the view may be destroyed
                // between posting and running.
                if (isViewDestroyed())
                {
                    return;
                }

                // Views are refreshed first and then the discount decoration is applied, so
                // updateViews cannot overwrite the struck-through price.
                updateViews();
                decorateDiscountViews(Collections.singletonList(itemToReplace));
            }
        });
    }

    protected abstract PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem itemToReplace,
            String discountProductId);

    protected abstract ScreenView getScreenView();

    protected abstract void updateViews();

    @SuppressLint("SetTextI18n")
    protected final void decorateDiscountViews(List<PurchasableItem> items)
    {
        // Null entries are skipped; each remaining item is decorated with its clone, or with null
        // when it has none.
        for (PurchasableItem item : items)
        {
            if (item == null)
            {
                continue;
            }

            decorateDiscountView(item, getDiscountedPurchasableItem(item.getInAppProductId()));
        }
    }

    protected void decorateDiscountView(PurchasableItem itemToDiscount,
            PurchasableItem discountedPurchasableItem)
    {
        View btnCoupon = getCouponButton();
        TextView discountText = getDiscountTextView();
        Button btnPurchase = getPurchaseButton();

        // All three views are required; when any one is missing, the whole decoration is skipped.
        if (btnCoupon == null || discountText == null || btnPurchase == null)
        {
            return;
        }

        // The coupon button becomes INVISIBLE, keeping its space, and the purchase button gets the
        // accent background only when a non-zero discount coupon id is stored for the item.
        btnCoupon.setVisibility(View.INVISIBLE);
        btnPurchase
                .setBackgroundResource(
                        (isDiscounted(itemToDiscount.getInAppProductId())
                                ? R.drawable.selector_button_raised_dark_accent_secondary
                                : R.drawable.selector_button_raised_dark));

        String price = itemToDiscount.getFormattedPrice();
        // The discounted price is empty when there is no clone, which makes the check below fail,
        // so the old price is not shown.
        String discountedPrice = (discountedPurchasableItem != null) ? discountedPurchasableItem.getFormattedPrice() : "";

        // For a price of 4.99 and a clone priced at 2.99, the text view shows "  4.99  " struck
        // through; equal prices or any empty price leave it unchanged.
        if (!TextUtils.isEmpty(price) && !TextUtils.isEmpty(discountedPrice) && !price.equals(discountedPrice))
        {
            discountText.setBackgroundResource(R.drawable.bg_toast_white);
            discountText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            discountText.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_accent_secondary));
            discountText.setText("  " + price + "  ");
            discountText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> infoList)
    {
        super.onInAppInformationRetrieved(infoList);

        // The base class always sees the list first; this class then does nothing for an empty or
        // null list or a gone view.
        if (isViewDestroyed() || !isAdded() || (infoList == null) || (infoList.isEmpty()))
        {
            return;
        }

        for (InAppPurchaseInformation info : infoList)
        {
            String inAppProductId = info.getInAppProductId();
            TwPair<String, PurchasableItem> preAppliedCouponCodeItemPair = mPreAppliedCouponCodes.get(inAppProductId);
            String preAppliedCouponCode = (preAppliedCouponCodeItemPair != null) ? preAppliedCouponCodeItemPair.first
                    : null;
            boolean hasPreAppliedCouponCode = (preAppliedCouponCode != null);
            // A code already stored for this id, plain or discount, means a check has already
            // succeeded, so the pre-applied code is not sent again.
            boolean couponCodesHaveNotBeenUsedYet = (getCouponCode(inAppProductId) == null)
                    && (getDiscountedCouponCode(inAppProductId) == null);

            if (hasPreAppliedCouponCode && couponCodesHaveNotBeenUsedYet)
            {
                // Sent as a silent check, so an invalid pre-applied code produces no message.
                sendHasValidCouponRequest(preAppliedCouponCodeItemPair.second, preAppliedCouponCode,
                        false);
            }
        }
    }


    protected final boolean isHasValidRequestInProgress()
    {
        // True while any HAS_VALID future recorded through addHasValidFuture has not yet called
        // back or been cancelled.
        return !mHasValidFutures.isEmpty();
    }

    protected final int getCouponId(String inAppId)
    {
        Integer couponId = mCouponIds.get(inAppId);
        // 0 stands for no coupon; isDiscounted relies on the same convention for discount ids.
        return (couponId != null) ? couponId : 0;
    }

    protected final int getDiscountedCouponId(String inAppId)
    {
        Integer discountCouponId = mDiscountCouponIds.get(inAppId);
        return (discountCouponId != null) ? discountCouponId : 0;
    }

    protected final String getCouponCode(String inAppId)
    {
        return mCouponCodes.get(inAppId);
    }

    protected final String getDiscountedCouponCode(String inAppId)
    {
        return mDiscountCouponCodes.get(inAppId);
    }

    protected final boolean isPreAppliedCouponCode(String couponCode)
    {
        // Matches against every pre-applied code for any item, not only the current one; the
        // comparison calls equals on each stored code.
        for (TwPair<String, PurchasableItem> preAppliedCouponCodeItemPair : mPreAppliedCouponCodes.values())
        {
            if (preAppliedCouponCodeItemPair.first.equals(couponCode))
            {
                return true;
            }
        }

        return false;
    }

    // #################### Purchase Handling ####################

    @Override
    public void onItemAlreadyPurchased(String purchasedProductId)
    {
        PurchasableItem purchasableItem = getPurchasableItem();
        // purchasedProductId must not be null. The current item, possibly the discounted clone, is
        // used when its id matches, and the original item otherwise, so a purchase of either
        // product resolves to a known item.
        if (!purchasedProductId
                .equals(
                        (purchasableItem != null) ? purchasableItem.getInAppProductId() : null))
        {
            purchasableItem = getOriginalPurchasableItem();
        }

        // An item without an in-app id cannot be handled, so the screen is cleaned up and the case
        // is logged.
        if (TextUtils.isEmpty((purchasableItem != null) ? purchasableItem.getInAppProductId() : null))
        {
            cleanup();
            TwLog.e(getClass(), "not guide selected (already bought) for upgrading");
        }
        else
        {
            clearPendingRestore();
            // True marks the item as bought earlier, not in this purchase.
            handlePurchasedItemType(purchasableItem, true);
        }
    }

    protected abstract void handlePurchasedItemType(PurchasableItem purchasableItem, boolean wasAlreadyPurchased);

    @Override
    public void onSuccessfulPurchase(String purchasedProductId)
    {
        // Delegates with no order id or purchase token.
        onSuccessfulPurchase(purchasedProductId, null, null);
    }

    @Override
    public void onSuccessfulPurchase(String purchasedProductId, String orderId, String purchaseToken)
    {
        PurchasableItem purchasableItem = getPurchasableItem();
        // Same matching as in onItemAlreadyPurchased: the id of the current item or clone first,
        // then the original item.
        if (!purchasedProductId
                .equals(
                        (purchasableItem != null) ? purchasableItem.getInAppProductId() : null))
        {
            purchasableItem = getOriginalPurchasableItem();
        }

        // Both handlers are told about the purchase before the subclass handles it.
        new EventBasedDiscountHandler().onItemPurchased(purchasableItem, getApplicationContext());
        new NoGuideReminderHandler().onItemPurchased(purchasableItem, getApplicationContext());

        clearPendingRestore();

        // When the subclass has no purchase info, one is created from the current item's id with
        // the remaining fields null, and the order id, token and newly-purchased flag are then set
        // on it.
        InAppPurchaseInformation info = getInAppPurchaseInfo();
        if (info == null)
        {
            info = new InAppPurchaseInformation(getPurchasableItem().getInAppProductId(), null,
                    null, null);
        }

        info.setOrderId(orderId);
        info.setPurchaseToken(purchaseToken);
        info.setIsNewlyPurchased(true);

        handlePurchasedItemType(purchasableItem, false);
    }

    @Override
    public void refreshAfterPurchase(Bundle serverData)
    {
        // for now do nothing if nothing is needed ;-)
    }

    protected void setPendingRestore(PendingRestore pendingRestore)
    {
        mPendingRestore = pendingRestore;
    }

    protected abstract InAppPurchaseInformation getInAppPurchaseInfo();

    protected abstract void handlePendingRestore(PendingRestore pendingRestore);

    protected void clearPendingRestore()
    {
        mPendingRestore = null;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean isPendingPaidRestore()
    {
        // True only when a restore is pending and its flag is set; toString calls that case a paid
        // restore.
        if (mPendingRestore == null)
        {
            return false;
        }

        return (mPendingRestore.isValue());
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the footer makes the footer helpers no-ops once the view is gone.
        mFooter = null;
        Iterator<Map.Entry<Request<CouponResponse>, Future<?>>> iterator = mHasValidFutures
                .entrySet()
                .iterator();
        while (iterator.hasNext())
        {
            Map.Entry<?, Future<?>> futureEntry = iterator.next();
            // cancel the request and remove the reference to avoid getting the connection listener callback
            futureEntry.getValue().cancel(true);
            iterator.remove();
        }
        super.onDestroyView();
    }

    protected boolean hasPreAppliedCouponCode()
    {
        // Looks up only the original item's id, so codes pre-applied to other items do not count
        // here.
        TwPair<String, PurchasableItem> preAppliedCouponCodePurchaseableItemPair = mPreAppliedCouponCodes.get(getOriginalPurchasableItem().getInAppProductId());
        return (preAppliedCouponCodePurchaseableItemPair != null) &&
                (preAppliedCouponCodePurchaseableItemPair.first != null);
    }

    // #################### Private Classes ####################

    public static class PendingRestore
    {
        /**
         * The in-app id of the product to restore, and the flag that toString reports as paid when
         * true and free when false.
         */
        private String mInAppId;
        private boolean mIsValue;

        /**
         * @param purchaseInfo containing the in app product id
         */
        public PendingRestore(InAppPurchaseInformation purchaseInfo, boolean isValue)
        {
            // Both convenience constructors take the id from their argument and go through the
            // validating constructor.
            this(purchaseInfo.getInAppProductId(), isValue);
        }

        public PendingRestore(PurchasableItem itemToRestore, boolean isValue)
        {
            this(itemToRestore.getInAppProductId(), isValue);
        }

        public PendingRestore(String inAppId, boolean isValue)
        {
            // Rejects both null and empty ids, so getInAppId never returns null for an object
            // built through a constructor.
            if (TextUtils.isEmpty(inAppId))
            {
                throw new IllegalArgumentException("In app id must not be empty or null!");
            }

            mInAppId = inAppId;
            mIsValue = isValue;
        }

        public boolean isValue()
        {
            return mIsValue;
        }

        protected void setValue(boolean isValue)
        {
            mIsValue = isValue;
        }

        protected void setInAppId(String inAppId)
        {
            mInAppId = inAppId;
        }

        public String getInAppId()
        {
            return mInAppId;
        }

        @Override
        public boolean equals(Object that)
        {
            if (!(that instanceof PendingRestore))
            {
                return false;
            }

            PendingRestore thatConverted = (PendingRestore) that;
            // Two pending restores are equal when both the flag and the in-app id match.
            return ((thatConverted.isValue() == mIsValue) && (thatConverted.getInAppId().equals(mInAppId)));
        }

        @Override
        public String toString()
        {
            // A paid restore for id X reads "Pending paid product restore for X"; Locale.ENGLISH
            // keeps the format independent of the device language.
            return String.format(Locale.ENGLISH, "Pending %s product restore for %s", mIsValue ? "paid" : "free",
                    mInAppId);
        }
    }

    /**
     * Runs the subclass's checkForPendingRestore off the main thread and delivers its result on
     * the main thread.
     */
    private class CheckForPendingRestore extends AsyncTask<Void, Void, PendingRestore>
    {
        @Override
        protected PendingRestore doInBackground(Void... params)
        {
            return checkForPendingRestore();
        }

        @Override
        protected void onPostExecute(PendingRestore pendingRestore)
        {
            // A null result only logs, and only when the task was not cancelled; any earlier
            // pending restore is kept.
            if (pendingRestore == null)
            {
                if (!isCancelled())
                {
                    TwLog.v(getClass(), "No restore pending!");
                }
                return;
            }

            // Stored before the subclass is told, so handlePendingRestore can already rely on
            // isPendingPaidRestore.
            setPendingRestore(pendingRestore);

            handlePendingRestore(pendingRestore);
        }
    }

    /**
     * One listener per coupon check, carrying the code, the item checked and whether the user
     * typed the code; these decide which results are stored and which messages are shown.
     */
    private class CouponRequestListener implements ConnectionListener<CouponResponse>
    {
        private String mCode;
        private PurchasableItem mItem;
        private boolean mUserInteraction;

        public CouponRequestListener(String code, PurchasableItem item, boolean userInteraction)
        {
            mCode = code;
            mItem = item;
            mUserInteraction = userInteraction;
        }

        @Override
        public void onCancel(final Request<CouponResponse> request)
        {
            // Removing the entry keeps isHasValidRequestInProgress accurate even for cancelled
            // checks.
            mHasValidFutures.remove(request);
            dismissWaitingDialog();
        }

        @Override
        public void onError(final Request<CouponResponse> request, Exception e)
        {
            // The entry is removed first, so a retry adds a fresh entry for its new request.
            mHasValidFutures.remove(request);

            // without a coupon code there is nothing to retry
            if (mCode == null)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismissWaitingDialog();
                    }
                });
            }
            else
            {
                // The shared counter counts errors across retries of the same run; see the limit
                // of 1 above.
                if (mHasValidRetryCount.incrementAndGet() > HAS_VALID_MAX_RETRY_COUNT)
                {
                    // In case of errors, finish the Activity
                    getDialogManager().showError(getString(R.string.common_network_error))
                            .setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface)
                                {
                                    if (getActivity() != null)
                                    {
                                        getActivity().finish();
                                    }
                                }
                            });
                }
                else
                {
                    // The retry waits 2000 ms on a Handler bound to the looper of the thread that
                    // called onError.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The retry builds a new request through createHasValidRequest with no
                            // code, but reuses this listener, so its code, item and flag stay the
                            // same.
                            CouponRequest hasValidRequest = createHasValidRequest();
                            addHasValidFuture(hasValidRequest,
                                    getAsyncWithFuture(hasValidRequest,
                                            CouponRequestListener.this));
                        }
                    }, 2000);
                }
            }
        }

        @Override
        public void onFinish(Request<CouponResponse> request, final CouponResponse response)
        {
            // When the view is gone, the entry is left in place, and onDestroyView has already
            // cancelled and removed it.
            if (isViewDestroyed() || !isAdded())
            {
                return;
            }
            mHasValidFutures.remove(request);
            dismissWaitingDialog();
            // Null when there is no response or no message; surrounding whitespace is trimmed so a
            // blank message counts as none.
            final String responseMessageTrimmed = (response != null) ? response.getUserMessage() != null ?
                    response.getUserMessage().trim() : null : null;
            final boolean hasResponseMessage = (responseMessageTrimmed != null)
                    && !responseMessageTrimmed.isEmpty();
            TwPair<String, PurchasableItem> preAppliedCouponCodePurchaseableItemPair = mPreAppliedCouponCodes.get(mItem.getInAppProductId());
            String preAppliedCouponCode = (preAppliedCouponCodePurchaseableItemPair != null) ? preAppliedCouponCodePurchaseableItemPair.first
                    : null;

            if ((response == null) || !response.isApiStatusOK())
            {
                // Failures of a pre-applied code stay silent even when the check was started by
                // the user.
                if ((mCode != null) && mCode.equals(preAppliedCouponCode))
                {
                    return;
                }

                // only an invalid coupon entered by the user is reported
                if ((mCode != null) && mUserInteraction)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if ((isViewDestroyed()) || !isAdded())
                            {
                                return;
                            }
                            final String errorTitle = getString(R.string.billing_coupon_invalid);
                            // The server's message is preferred; the generic invalid-coupon text
                            // is shown only when it is empty.
                            getDialogManager().showInfo((hasResponseMessage) ? responseMessageTrimmed : errorTitle);
                        }
                    });
                }

                return;
            }

            // A never-redeem reply is never stored as a valid coupon; it can only swap in a
            // discounted product.
            if (response.isNeverRedeem())
            {
                if (!StringUtils.isEmptyString(response.getDiscountProductId()))
                {
                    // show never redeem message later than apply discount such it can be found on top of the screen
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The delayed runnable checks again for an open dialog and applies the
                    // silent-message rule before showing the server's message.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!isAdded() || isViewDestroyed())
                            {
                                return;
                            }

                            if (!getDialogManager().isShowingDialog()
                                    && hasResponseMessage)
                            {
                                if (mUserInteraction
                                        || shouldShowNonInteractionCouponValidMessage(mItem,
                                                response.getCouponId(),
                                                response.getCode()))
                                {
                                    getDialogManager().showInfo(responseMessageTrimmed);
                                }
                            }
                        }
                    }, 1000);

                    // Records the discount coupon and swaps in the clone for this listener's item.
                    applyDiscount(mItem, mCode, response.getDiscountProductId(), response.getCouponId());
                }
                // A never-redeem reply without a discount product id changes nothing and shows no
                // message.
                return;
            }

            // Stored before the view check, so a valid coupon is kept even when its UI update is
            // skipped.
            mValidCouponResponses.put(mItem.getInAppProductId(), response);
            mCouponIds.put(mItem.getInAppProductId(), response.getCouponId());
            // only store the coupon code if one was given
            if (mCode != null)
            {
                mCouponCodes.put(mItem.getInAppProductId(), mCode);
            }

            if ((isViewDestroyed()) || !isAdded())
            {
                return;
            }

            // A silent check with no message only refreshes the views; otherwise the views refresh
            // and the free-retrieval flow may start.
            if (!(mUserInteraction) && TextUtils.isEmpty(responseMessageTrimmed))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isViewDestroyed())
                        {
                            return;
                        }
                        updateViews();
                    }
                });
            }
            else
            {
                try
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if ((isViewDestroyed()) || !isAdded())
                            {
                                return;
                            }
                            updateViews();
                            // if this is triggered by the user, or the coupon is for the selected item the ui flow must
                            // be triggered, otherwise user just gets the coupon discount
                            if (mUserInteraction
                                    || mItem.getInAppProductId().equals(getOriginalPurchasableItem().getInAppProductId()))
                            {
                                retrieveProductForFree(mItem, responseMessageTrimmed, mCode, response.getCouponId(),
                                        mUserInteraction);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    // Failures while posting the UI work are logged and swallowed.
                    TwLog.e(getClass(), "cannot start download", e);
                }
            }
        }

        /**
         * Nothing happens when the request starts.
         */
        @Override
        public void onStart(Request<CouponResponse> request)
        {

        }
    }
}
