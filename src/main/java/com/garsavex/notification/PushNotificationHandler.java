/*
 * Fetches the details of one push notification by its ID from the server and turns them into a
 * screen launch on the given activity. handle() sends the details request asynchronously, and a
 * successful response goes to handleResponse, where the type ID picks a branch. Web page
 * notifications open a web view. Package deals first try the URL as a routed intent and otherwise
 * look the deal up by the URL's product_id parameter to open a purchase or upsell screen. Other
 * known types only try the intent route. The activity, language and notification ID set at
 * construction are shared by every step.
 */
package com.garsavex.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.deeplink.IntentRouter;
import com.garsavex.deeplink.UriPathIntentRouter;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.GetPushNotificationDetailsRequest;
import com.garsavex.network.api.GetPushNotificationDetailsResponse;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

public class PushNotificationHandler
{
    /**
     * Notification kinds keyed by the numeric type ID the server sends in the details response.
     */
    public static enum PushNotificationType
    {
        OPEN_WEB_PAGE(1),
        PACKAGE_DEAL(2),
        TEXT_ONLY(3);

        private int mId;

        private PushNotificationType(int id)
        {
            mId = id;
        }

        public int getId()
        {
            return mId;
        }

        /**
         * Linear search over values(); an ID that no constant carries, such as 4, returns null
         * rather than throwing, and handleResponse relies on that to log unknown types.
         */
        public static PushNotificationType valueOf(int id)
        {
            for (PushNotificationType type : values())
            {
                if (type.getId() == id)
                {
                    return type;
                }
            }

            return null;
        }

        @Override
        public String toString()
        {
            // OPEN_WEB_PAGE becomes "open web page" before StringUtils.capitalize is applied.
            return StringUtils.capitalize(name().toLowerCase(Locale.US).replace("_", " "));
        }
    }

    private Activity mActivity;
    private Language mLanguage;
    private int mPushNotificationId;

    /**
     * Constructor
     * @param activity
     * @param language
     * @param notificationId
     */
    public PushNotificationHandler(Activity activity, Language language, int notificationId)
    {
        mActivity = activity;
        mLanguage = language;
        mPushNotificationId = notificationId;
    }

    /**
     * Handles response
     * @param response
     */
    private void handleResponse(GetPushNotificationDetailsResponse response)
    {
        // The response's type ID selects the branch; an unrecognised ID only logs a warning and
        // launches nothing.
        PushNotificationType notificationType = PushNotificationType.valueOf(response.getTypeId());

        if (notificationType == null)
        {
            TwLog.w(getClass(), "Unknown push notification type: " + response.getTypeId());
        }
        else
        {
            switch (notificationType)
            {
                case OPEN_WEB_PAGE:
                    String url = response.getUrl();
                    // A null or empty URL makes this branch do nothing.
                    if (url != null && url.length() > 0)
                    {
                        Intent intent = ActivityHelper.createWebViewUrlIntent(mActivity, url, null, true);
                        mActivity.startActivity(intent);
                    }
                    break;
                case PACKAGE_DEAL:
                    // If the URL routes to an intent (handleIntent returns true), the notification
                    // counts as handled and the product lookup below is skipped.
                    if (handleIntent(response.getUrl()))
                    {
                        break;
                    }

                    // Deal lookup needs both an AbstractFragmentActivity host and the
                    // enable_package_deals flag; otherwise nothing is launched.
                    if (!(mActivity instanceof AbstractFragmentActivity)
                            || !mActivity.getResources().getBoolean(R.bool.enable_package_deals))
                    {
                        TwLog.v(getClass(), "Activity does not support handling of push notifications!");
                        break;
                    }

                    // Convert query parameter to data
                    String productId = StringUtils.getUrlParameterByName(response.getUrl(), "product_id");
                    if (TextUtils.isEmpty(productId))
                    {
                        TwLog.v(getClass(), "Empty product ID provided with the notification URL!");
                    }

                    // Fetch cached package
                    GuideManager guideManager = GuideManager.getInstance();
                    // Looked up by product ID and language; a cache miss triggers a refresh for
                    // the signed-in user followed by a second cache read.
                    PackageDeal deal = guideManager.getCachedServerListedPackage(productId, mLanguage);

                    if (deal == null)
                    {
                        // Refresh deals
                        guideManager.refreshServerListedPackages(UserAccountManager.getInstance().getSignedInUserId(), mLanguage);
                        deal = guideManager.getCachedServerListedPackage(productId, mLanguage);
                    }

                    if (deal == null)
                    {
                        TwLog.e(getClass(), "Could not find deal with ID: " + productId);
                        break;
                    }

                    Resources res = mActivity.getResources();
                    Intent intent;

                    // In the miniapp build, a deal whose coupon ID equals the configured
                    // unlimited-package coupon ID opens the upsell container instead of the
                    // purchase screen.
                    if (res.getBoolean(R.bool.is_garsavex_miniapp) && deal.getCouponId() == res.getInteger(R.integer.unlimited_package_coupon_id))
                    {
                        intent = MiniappContainerUnlimitedUpsellActivity.newIntent(mActivity);
                    }
                    else
                    {
                        // Start purchase activity
                        intent = PurchaseActivity.newPurchaseIntent(deal, PurchaseSource.SALES_PUSH, mActivity);
                    }

                    mActivity.startActivity(intent);
                    break;
                default:
                    handleIntent(response.getUrl());
                    break;
            }
        }
    }

    /**
     * Parses the string as an intent URI and passes it to UriPathIntentRouter. Returns false for
     * null input, a URISyntaxException or an empty route list. Returns true whenever at least one
     * intent comes back, even when that intent is NO_ACTION and nothing is started.
     */
    private boolean handleIntent(String intentData)
    {
        if (intentData == null)
        {
            return false;
        }

        try
        {
            Intent intent = Intent.parseUri(intentData, 0);

            UriPathIntentRouter intentRouter = new UriPathIntentRouter();
            List<Intent> intents = intentRouter.routeIntent(intent, mActivity.getApplicationContext());
            Intent firstIntent = intents.isEmpty() ? null : intents.get(0);

            if (firstIntent != null)
            {
                // NO_ACTION as the first intent is compared by identity; it means the route is
                // consumed without starting any activity.
                if (firstIntent != IntentRouter.NO_ACTION)
                {
                    // The whole routed list is started together, so a route can build a back stack
                    // of several screens.
                    mActivity.startActivities(CollectionUtils.toArray(intents, Intent.class));
                }

                return true;
            }
        }
        catch (URISyntaxException e)
        {
            TwLog.e(getClass(), "Could not determine push notification intent!");
        }

        return false;
    }

    /**
     * Handles push notification
     */
    public void handle()
    {
        // The request runs asynchronously, so this method returns before any screen opens.
        GetPushNotificationDetailsRequest request = new GetPushNotificationDetailsRequest(mActivity, mLanguage, mPushNotificationId);
        ConnectionListener<GetPushNotificationDetailsResponse> listener = new ConnectionListener<GetPushNotificationDetailsResponse>()
        {
            @Override
            public void onStart(Request<GetPushNotificationDetailsResponse> request)
            {
                // Empty
            }

            @Override
            public void onFinish(Request<GetPushNotificationDetailsResponse> request, GetPushNotificationDetailsResponse response)
            {
                // Only a non-null response with an OK API status is handled; errors, cancellations
                // and failed statuses end silently.
                if (response != null && response.isApiStatusOK())
                {
                    TwLog.i(getClass(), "Response: " + response);
                    handleResponse(response);
                }
            }

            @Override
            public void onError(Request<GetPushNotificationDetailsResponse> request, Exception e)
            {
                // Empty
            }

            @Override
            public void onCancel(Request<GetPushNotificationDetailsResponse> request)
            {
                // Empty
            }
        };

        NetworkManager.getInstance().executeAsync(request, listener);
    }
}
