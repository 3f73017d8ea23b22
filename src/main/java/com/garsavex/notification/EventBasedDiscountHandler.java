/*
 * Drives the event-based discount reminders in stages selected by the intent's
 * CRM_NOTIFICATION_ORDINAL extra. Ordinal 1 pre-applies the configured coupon and announces the
 * start. Ordinals 1 and 2 post a notification that opens Main with the same extras. Ordinal 3
 * cancels the discount. A click on the notification shows a dialog that can start a purchase, and
 * buying or restoring the discounted product or the unlimited package cancels the flow. The steps
 * share state through the server config's CRM string map and UserSharedPreferences, which hold the
 * coupon, a per-product shown count and the discount times.
 */
package com.garsavex.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.ServerConfig;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class EventBasedDiscountHandler implements CrmNotificationHandler {
    // Product ID and ordinal pairs ("productId->ordinal") eligible for a discount end override
    private static final List<String> EVENT_BASED_DISCOUNT_END_OVERRIDE_CONFIG = Collections.singletonList(
            "com.garsavex.garsavex.all.package.0004->115");

    /**
     * Called when a notification is about to be created. Shows the notification.
     * @param context Context
     * @param intent Notification intent from which the notification is created
     */
    @Override
    public void onCreateNotification(Context context, Intent intent, NotificationManagerCompat manager) {
        // A missing extra yields 0, so 0 is reserved to mean that no ordinal was sent.
        int ordinal = intent.getIntExtra("CRM_NOTIFICATION_ORDINAL", 0);

        // If no ordinal present, skip all
        if (ordinal == 0) {
            return;
        }

        // The final ordinal just finishes the event based discounts, no need to show any notification...
        if (ordinal == 3) {
            TwLog.i(getClass(), "Final period, finishing event based discounts");
            TwNotificationManager.cancelEventBasedDiscount(context, true);
            return;
        }

        // If the config is missing or its status is not OK, nothing is shown, counted or
        // pre-applied for ordinals 1 and 2.
        ServerConfig config = AppState.getInstance().getServerConfig();
        // Set up discounted item if necessary
        if (config != null && config.isStatusOK()) {
            String productId = config.getCrmNotificationStrings().get(CrmNotificationAttributes.CRM_EVENT_BASED_DISCOUNT_PRODUCT_ID);
            String couponCode = config.getCrmNotificationStrings().get(CrmNotificationAttributes.CRM_EVENT_BASED_DISCOUNT_PRODUCT_COUPON_CODE);

            // Only null is rejected here, so empty strings still pass.
            // getDiscountedPurchasableItem, by contrast, rejects empty values as well.
            if (productId == null || couponCode == null) {
                return;
            }

            UserAccountManager accountManager = UserAccountManager.getInstance();
            long userId = accountManager.getSignedInUserId();

            GuideManager guideManager = GuideManager.getInstance();
            // The product ID may name either a guide or a package, so both lists are checked for
            // the signed-in user.
            if (guideManager.getCurrentGuideList().isAccessible(productId, userId) ||
                guideManager.getCurrentPackageList().isPurchased(productId, userId)) {
                // The event based discount product is already purchased, so we cancel it and bail
                // out.
                TwLog.i(TwNotificationManager.class, "Item with product ID " + productId + " already purchased, skipping event based discounts for it.");
                TwNotificationManager.cancelEventBasedDiscount(context, true);
                return;
            }

            // Event based discount list order
            if (ordinal == 1) {
                // Only the first stage stores the coupon and posts the start event. Stage 2 shows
                // its message without re-applying anything.
                UserSharedPreferences userSettings = DataController.getInstance().getUserSharedPreferences();

                // Pre-apply discount
                userSettings.setPreAppliedCouponCode(productId, couponCode);
                // Delivered to subscribers registered on the default EventBus.
                EventBus.getDefault().post(new EventBasedDiscountStartedEvent(productId));
            }

            String notificationType = CrmNotificationType.EVENT_BASED_DISCOUNT.name();
            // Ordinals 1 and 2 map to text keys. Any other value reaching this point logs an error
            // and gives a null message.
            String notificationMessage = getMessageForOrdinal(config, ordinal);

            // This value is identical on every call, because it hashes the constant name
            // "EVENT_BASED_DISCOUNT".
            int uniqueActivityId = notificationType.hashCode();
            // The time in milliseconds is truncated to its low 32 bits, which may be negative. It
            // gives each PendingIntent a fresh request code, so FLAG_CANCEL_CURRENT does not
            // cancel the intents of earlier notifications.
            int uniqueIntentId = (int) System.currentTimeMillis();

            Intent eventIntent = new Intent(context.getApplicationContext(), Main.class);
            // If Main is already running, the activities above it are cleared, and it receives the
            // intent without being recreated when it is on top.
            eventIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The action is the enum name, which CrmNotificationType.nullableValueOf maps back to
            // EVENT_BASED_DISCOUNT.
            eventIntent.setAction(notificationType);
            eventIntent.addCategory(TwNotificationManager.class.getName());
            eventIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
            // The extras are non-null here because a nonzero ordinal was read from them. Copying
            // them carries CRM_NOTIFICATION_ORDINAL to onNotificationClicked.
            eventIntent.putExtras(intent.getExtras()); // So that the extra parameters are also used
            eventIntent.putExtra("pn_id", uniqueIntentId);

            PendingIntent eventPendingIntent = PendingIntent.getActivity(
                    context.getApplicationContext(),
                    uniqueIntentId,
                    eventIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            TwNotificationChannel notificationChannel = ChannelTemplate.MY_GUIDES.build(context);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), notificationChannel.id)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentText(notificationMessage)
                    .setPriority(NotificationCompat.PRIORITY_MAX) // for headups
                    .setContentTitle(context.getString(R.string.tabbar_name_package_deals_tag))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(notificationMessage))
                    .setContentIntent(eventPendingIntent)
                    .setColor(ContextCompat.getColor(context, R.color.color_primary));

            TwNotificationManager.show(notificationBuilder, uniqueActivityId, notificationChannel, context);

            // Increment CRM notification count
            UserSharedPreferences userSettings = DataController.getInstance().getUserSharedPreferences();
            // Returns the new per-product total, which is logged now and read back in
            // onItemPurchased when a conversion is reported.
            int crmCount = userSettings.incrementCrmEventBasedDiscountNotificationCount(productId);

            AnalyticsManager.getInstance().logCrmReminderShown(context, CrmNotificationType.EVENT_BASED_DISCOUNT, crmCount);
        }
    }

    @Override
    public void onNotificationDismissed(Context context, Intent intent, NotificationManagerCompat manager) {
        // NOP
    }

    @Override
    public void onNotificationClicked(final AbstractFragmentActivity activity, Bundle notificationData) {
        // As in onCreateNotification, 0 means no ordinal. Only ordinals 1 and 2 carry text, so
        // others stop at the null check below.
        int ordinal = notificationData.getInt("CRM_NOTIFICATION_ORDINAL");

        // If no ordinal present, skip all
        if (ordinal == 0) {
            return;
        }

        ServerConfig config = AppState.getInstance().getServerConfig();
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        // Null when the config is unusable, the discount is marked finished, the IDs are empty, or
        // the item is in neither cached list.
        final PurchasableItem discountedItem = getDiscountedPurchasableItem(config, preferences);

        // Jump out if no discounted item
        if (discountedItem == null) {
            return;
        }

        String notificationText = getMessageForOrdinal(config, ordinal);

        // Sentinel, just in case
        if (notificationText == null) {
            return;
        }

        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the positive "details" button opens the purchase screen. The negative
                // button just closes the dialog.
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    AnalyticsManager.getInstance().logEventDiscountClicked(discountedItem, "dialog");
                    activity.startActivity(PurchaseActivity.newPurchaseIntent(discountedItem, PurchaseSource.SALES_PUSH, activity));
                }

                // This runs for every button, so the orientation locked before the dialog is
                // always released.
                ActivityHelper.unlockOrientation(activity);
            }
        };

        // The orientation is locked before the prompt is shown and unlocked in the click handler.
        ActivityHelper.lockOrientation(activity);

        activity.getDialogManager().showPromptUser(activity.getString(R.string.tabbar_name_package_deals_tag),
                notificationText,
                null,
                activity.getString(R.string.common_details),
                activity.getString(R.string.dialog_no_thanks),
                null)
                .setOnClickListener(clickHandler);
    }

    /**
     * There is no text for ordinal 3, which matches the absence of a step-3 text key in
     * CrmNotificationAttributes.
     */
    private String getMessageForOrdinal(ServerConfig config, int ordinal) {
        switch (ordinal) {
            case (1):
                return config.getCrmNotificationStrings().get(CrmNotificationAttributes.CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_TEXT_STEP_1);

            case (2):
                return config.getCrmNotificationStrings().get(CrmNotificationAttributes.CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_TEXT_STEP_2);

            default:
                TwLog.e(NoGuideReminderHandler.class, "Invalid ordinal for preview reminder notification: " + ordinal);
                return null;
        }
    }

    public void onItemPurchased(PurchasableItem purchasedItem, Context context) {
        String itemId = purchasedItem.getBaseInAppId();

        ServerConfig config = AppState.getInstance().getServerConfig();
        String discountPurchasableId = (config != null && config.isStatusOK()) ? config.getCrmNotificationStrings().get(CrmNotificationAttributes.CRM_EVENT_BASED_DISCOUNT_PRODUCT_ID) : null;
        boolean isUnlimitedPackage = itemId.equals(context.getString(R.string.unlimited_package_base_in_app_id));
        boolean isDiscountPurchase = discountPurchasableId != null && itemId.equals(discountPurchasableId);
        UserSharedPreferences userSettings = DataController.getInstance().getUserSharedPreferences();

        // A conversion is logged only when the purchased ID equals the configured discount product
        // and a reminder conversion is pending for this type.
        if (isDiscountPurchase && userSettings.isPendingCrmReminderConversion(CrmNotificationType.EVENT_BASED_DISCOUNT)) {
            int notificationCount = userSettings.getCrmEventBasedDiscountNotificationCount(discountPurchasableId);
            AnalyticsManager.getInstance().logCrmReminderConverted(context, CrmNotificationType.EVENT_BASED_DISCOUNT, purchasedItem, notificationCount);
        }

        // Buying either the unlimited package or the discounted product ends the discount flow.
        if (isUnlimitedPackage || isDiscountPurchase) {
            TwLog.i(getClass(), (isUnlimitedPackage ? "Unlimited package" : "Event based discount product") +
                "purchased, clearing event based discount.");
            TwNotificationManager.cancelEventBasedDiscount(context.getApplicationContext(), true);
        }
    }

    public void onItemRestored(String itemBaseInAppId, Context context) {
        // Strip A/B testing suffixes to get the original product ID.
        String baseId = PurchasableItem.AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN.matcher(itemBaseInAppId).replaceAll("");
        ServerConfig config = AppState.getInstance().getServerConfig();
        String discountPurchasableId = (config != null && config.isStatusOK()) ? config.getCrmNotificationStrings().get(CrmNotificationAttributes.CRM_EVENT_BASED_DISCOUNT_PRODUCT_ID) : null;
        boolean isUnlimitedPackage = baseId.equals(context.getString(R.string.unlimited_package_base_in_app_id));
        boolean isDiscountPurchase = discountPurchasableId != null && baseId.equals(discountPurchasableId);

        if (isUnlimitedPackage || isDiscountPurchase) {
            TwLog.i(getClass(), (isUnlimitedPackage ? "Unlimited package" : "Event based discount product") +
                "restored, clearing event based discount.");
            TwNotificationManager.cancelEventBasedDiscount(context.getApplicationContext(), true);
        }
    }

    /**
     * @return guide/package that is being promoted in the event-based discount notification, if any
     */
    public PurchasableItem getDiscountedPurchasableItem(ServerConfig config, UserSharedPreferences preferences) {
        // This is the only method here that also guards against a null string map.
        if (config == null || !config.isStatusOK() || config.getCrmNotificationStrings() == null) {
            return null;
        }

        String discountedPurchasableItemId = config.getCrmNotificationStrings().get(CrmNotificationAttributes.CRM_EVENT_BASED_DISCOUNT_PRODUCT_ID);

        // A discount already marked finished for this product yields no item, even when the config
        // still lists it.
        if (preferences.isEventBasedDiscountFinished(discountedPurchasableItemId)) {
            return null;
        }

        String discountCode = config.getCrmNotificationStrings().get(CrmNotificationAttributes.CRM_EVENT_BASED_DISCOUNT_PRODUCT_COUPON_CODE);

        // TextUtils.isEmpty rejects both null and "".
        if (TextUtils.isEmpty(discountedPurchasableItemId) || TextUtils.isEmpty(discountCode)) {
            TwLog.w(getClass(), "Product ID and discount code for event based discount not available!");
            return null;
        }

        GuideManager guideManager = GuideManager.getInstance();
        Language language = LanguageManager.getInstance().getAppLanguage();
        // Packages are looked up first, then guides, both in the current app language. If neither
        // cache has the ID, the result is null.
        PurchasableItem discountedPurchasableItem = guideManager.getCachedServerListedPackage(discountedPurchasableItemId, language);

        if (discountedPurchasableItem == null) {
            discountedPurchasableItem = guideManager.getCachedServerListedGuide(discountedPurchasableItemId, language);
        }

        return discountedPurchasableItem;
    }

    public String getDiscountPromoText(ServerConfig config) {
        // Returns null when the config is missing or its status is not OK.
        return (config != null && config.isStatusOK()) ? config.getCrmNotificationStrings().get(CrmNotificationAttributes.CRM_EVENT_BASED_DISCOUNT_PROMOTION_TEXT) : null;
    }

    public long getDiscountEndTime(String itemId) {
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        // The value comes from preferences stored per product ID.
        return preferences.getEventBasedDiscountEndTime(itemId);
    }

    public long getDiscountStartTime(String itemId) {
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        // Like the end time, this is read per product from user preferences.
        return preferences.getEventBasedDiscountStartTime(itemId);
    }

    /**
     * The result is true only for an exact "productId->ordinal" entry. For example, product
     * "com.garsavex.garsavex.all.package.0004" with ordinal 115 gives the key "...0004->115",
     * which matches.
     */
    boolean isEligibleForDiscountEndOverride(String productId, int ordinal) {
        // Keys are built by joining with "->", so only an exact product and ordinal pair matches.
        return EVENT_BASED_DISCOUNT_END_OVERRIDE_CONFIG.contains(productId + "->" + ordinal);
    }
}
