/*
 * Runs the app's push registration, notification posting and its three CRM reminder campaigns:
 * preview-purchase reminders, no-guide reminders and an event-based discount. Push registration
 * tries each provider in turn. Posting a notification records its id as pending in user
 * preferences. Each campaign schedules up to three alarms whose delays are hours read from the
 * server config, with request ids hashed from the type name plus a 1-based ordinal, and its cancel
 * method rebuilds those same ids. A fired alarm either clears a pending conversion or reaches the
 * type's handler to build a notification. A notification click marks a pending conversion that an
 * alarm clears after 60 minutes, and the list of enabled types is read once from resources and
 * cached in a static field.
 */
package com.garsavex.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.fcm.FcmPushNotificationProvider;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

public final class TwNotificationManager {
    /**
     * Category array passed with the type name as action to every schedule, cancel and
     * isAlarmScheduled call for reminder alarms in this class, so these calls must keep using this
     * same array.
     */
    private static final String[] INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY;
    /**
     * Set in the static block to the fully qualified class name, and shared as the first category
     * of both category arrays.
     */
    public static final String INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER;

    public static final String INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION = "com.garsavex.crm.INTENT_CATEGORY_CLEAR_PENDING_CONVERSION";
    /**
     * Holds both categories, so onAlarmTriggered can tell a clear-pending-conversion alarm from a
     * reminder alarm that carries the same type-name action.
     */
    private static final String[] INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY;

    /**
     * Bundle keys for reminder alarm extras: only preview reminders set the guide, trip, language
     * and name keys, while all three campaigns set the ordinal (1, 2 or 3).
     */
    public static final String KEY_CRM_NOTIFICATION_GUIDE_ID;
    public static final String KEY_CRM_NOTIFICATION_TRIP_ID;
    public static final String KEY_CRM_NOTIFICATION_LANGUAGE;
    public static final String KEY_CRM_NOTIFICATION_ORDINAL;
    public static final String KEY_CRM_NOTIFICATION_GUIDE_NAME;

    /**
     * Combined with PENDING_CONVERSION_CLEAR_TIME_UNIT, a click-set pending conversion is cleared
     * after 60 minutes, which toMillis turns into 3,600,000 ms.
     */
    private static final int PENDING_CONVERSION_CLEAR_TIMEOUT = 60;
    private static final TimeUnit PENDING_CONVERSION_CLEAR_TIME_UNIT;

    /**
     * Filled once by areNotificationsEnabledForType under the class lock and not refreshed
     * afterwards, so later changes to the resource array have no effect until the process
     * restarts.
     */
    private static volatile List<CrmNotificationType> sEnabledCrmNotificationTypes;

    /**
     * Tried in list order by registerForPushNotifications; the static block fills it with a single
     * FCM provider.
     */
    @NonNull
    private static final List<? extends PushNotificationProvider> PROVIDERS;

    static {
        INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER = TwNotificationManager.class.getName();
        INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY = new String[]{INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER};
        INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY = new String[]{TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER, TwNotificationManager.INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION};
        KEY_CRM_NOTIFICATION_GUIDE_ID = "CRM_NOTIFICATION_GUIDE_ID";
        KEY_CRM_NOTIFICATION_TRIP_ID = "CRM_NOTIFICATION_TRIP_ID";
        KEY_CRM_NOTIFICATION_LANGUAGE = "CRM_NOTIFICATION_LANGUAGE";
        KEY_CRM_NOTIFICATION_ORDINAL = "CRM_NOTIFICATION_ORDINAL";
        KEY_CRM_NOTIFICATION_GUIDE_NAME = "CRM_NOTIFICATION_GUIDE_NAME";
        PENDING_CONVERSION_CLEAR_TIME_UNIT = TimeUnit.MINUTES;
        PROVIDERS = Collections.singletonList(new FcmPushNotificationProvider());
    }

    /**
     * Returns the push id and platform id of the first provider that yields a non-null id, or
     * (null, 0) when the resource flag disables push or every provider fails.
     */
    @NonNull
    public static Pair<String, Integer> registerForPushNotifications(final Context context) {
        if (!context.getResources().getBoolean(R.bool.enable_push_notification)) {
            TwLog.i(TwNotificationManager.class, "Push notifications were disabled at compile time.");
            return new Pair(null, 0);
        }
        for (final PushNotificationProvider provider : PROVIDERS) {
            String pushId = null;
            // An exception is only logged and leaves pushId null, so the loop moves on to the next
            // provider.
            try {
                pushId = provider.registerForPushNotifications(context);
            }
            catch (Exception e) {
                final String provName = provider.getClass().getSimpleName();
                TwLog.w(TwNotificationManager.class, "Failed to register for push notifications with: " + provName);
            }
            if (pushId != null) {
                final String provName = provider.getClass().getSimpleName();
                TwLog.i(TwNotificationManager.class, "Successfully registered for push notifications with: " + provName + ". Push notification ID is: " + pushId);
                return new Pair(pushId, provider.getPushPlatformId());
            }
        }
        TwLog.w(TwNotificationManager.class, "Failed to register for push notifications. No known providers supported on this device.");
        return new Pair(null, 0);
    }

    /**
     * Creates the channel before building, so that on API 26+ the channel id set on the builder
     * names a registered channel when the notification is posted.
     */
    public static Notification show(final NotificationCompat.Builder builder, final int id, final TwNotificationChannel channel, final Context context) {
        createChannel(channel, context);
        builder.setChannelId(channel.id);
        // Below Lollipop the group key is cleared before building.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setGroup(null);
        }
        final Notification result = builder.build();
        show(result, id, context);
        return result;
    }

    /**
     * Marks the id pending in preferences after posting; isPendingNotification reports it until
     * clearPendingNotification is called.
     */
    public static void show(final Notification notification, final int id, final Context context) {
        NotificationManagerCompat.from(context).notify(id, notification);
        UserSharedPreferences.get().setPendingNotification(id);
    }

    public static boolean isPendingNotification(final int id) {
        return UserSharedPreferences.get().isPendingNotification(id);
    }

    /**
     * Also drops the id from the stored pending push-notification ids, so both records stay in
     * step.
     */
    public static void clearPendingNotification(final int id) {
        final UserSharedPreferences prefs = UserSharedPreferences.get();
        prefs.clearPendingNotification(id);
        prefs.removePendingPushNotificationId(id);
    }

    /**
     * Does nothing below Android O; on O and later it builds and registers the channel on every
     * call, with a custom sound, lights in the primary color and badges.
     */
    private static void createChannel(final TwNotificationChannel channel, final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel mChannel = new NotificationChannel(channel.id, channel.name, 3);
        mChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pn_sound), new AudioAttributes.Builder().setUsage(5).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build());
        mChannel.enableLights(true);
        mChannel.setLightColor(ContextCompat.getColor(context, R.color.color_primary));
        mChannel.setShowBadge(true);
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Returns early, in this order, on a null context, a disabled type, a null guide, a missing or
     * not-OK server config, or a missing int map.
     */
    public static void schedulePreviewPurchaseReminders(final Context context, final Guide guide) {
        if (context == null) {
            return;
        }
        final boolean enabledForType = areNotificationsEnabledForType(context, CrmNotificationType.PREVIEW_PURCHASE_REMINDER);
        if (!enabledForType) {
            return;
        }
        if (guide == null) {
            return;
        }
        final AppState appState = AppState.getInstance();
        final ServerConfig serverConfig = appState.getServerConfig();
        if (serverConfig == null || !serverConfig.isStatusOK()) {
            return;
        }
        final Map<String, Integer> crmNotificationInts = serverConfig.getCrmNotificationInts();
        if (crmNotificationInts == null) {
            return;
        }
        final String crmNotificationType = CrmNotificationType.PREVIEW_PURCHASE_REMINDER.name();
        // Copied once per step, so each alarm gets its own ordinal without changing the shared
        // guide data.
        final Bundle bundleBlueprint = new Bundle();
        bundleBlueprint.putInt(TwNotificationManager.KEY_CRM_NOTIFICATION_GUIDE_ID, guide.getLocationId());
        bundleBlueprint.putInt(TwNotificationManager.KEY_CRM_NOTIFICATION_TRIP_ID, guide.getTripId());
        bundleBlueprint.putString(TwNotificationManager.KEY_CRM_NOTIFICATION_LANGUAGE, guide.getLanguage().name());
        bundleBlueprint.putString(TwNotificationManager.KEY_CRM_NOTIFICATION_GUIDE_NAME, guide.getName());
        final String[] timeoutKeys = { "mobile_crm_preview_notification_hours_step_1", "mobile_crm_preview_notification_hours_step_2", "mobile_crm_preview_notification_hours_step_3" };
        final TimeUnit wantedTimeUnit = TimeUnit.HOURS;
        final TimeUnit alarmUnit = TimeUnit.MILLISECONDS;
        // Alarm request ids are derived from guide, trip, type and the reminder's ordinal
        final String requestIdBase = "" + guide.getLocationId() + guide.getTripId() + crmNotificationType;
        // Steps without a configured timeout are skipped, but later steps are still scheduled with
        // ordinals tied to their key index; if only step_2 is missing, alarms 1 and 3 are set.
        String timeoutKey;
        for (int i = 0, timeoutKeysLength = timeoutKeys.length; i < timeoutKeysLength; ++i) {
            final String s = requestIdBase;
            final Integer timeout = crmNotificationInts.get(timeoutKeys[i]);
            if (timeout == null) {
                timeoutKey = timeoutKeys[i];
                TwLog.i(TwNotificationManager.class, "No timeout defined for key: " + timeoutKey + "\nSkipping notification scheduling...");
            }
            else {
                final Bundle bundle = new Bundle(bundleBlueprint);
                bundle.putInt(TwNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, i + 1);
                // For location 12, trip 5 and ordinal 1, the request id is
                // "125PREVIEW_PURCHASE_REMINDER1".hashCode(), and a timeout of 24 hours becomes a
                // delay of 86,400,000 ms.
                AlarmScheduler.scheduleAlarm(context, (s + (i + 1)).hashCode(), TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, crmNotificationType, alarmUnit.convert(timeout, wantedTimeUnit), true, 0L, bundle);
            }
        }
    }

    /**
     * Optionally clears the pending conversion, cancels the shown notification, runs the handler's
     * dismissal path with a synthetic intent, then cancels alarms 1 to 3 using the same ids as
     * schedulePreviewPurchaseReminders.
     */
    public static void cancelPreviewPurchaseReminders(final Context context, final Guide guide, final boolean includePendingConversion) {
        if (context == null) {
            return;
        }
        if (guide == null) {
            return;
        }
        if (includePendingConversion) {
            clearCrmReminderPendingConversion(context, CrmNotificationType.PREVIEW_PURCHASE_REMINDER);
        }
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        final String crmNotificationType = CrmNotificationType.PREVIEW_PURCHASE_REMINDER.name();
        final String requestIdBase = "" + guide.getLocationId() + guide.getTripId() + crmNotificationType;
        // The posted reminder notification uses the hash of the base string with no ordinal
        // appended.
        notificationManager.cancel(requestIdBase.hashCode());
        // The synthetic intent carries the reminder state and a pn_id hashed from the base plus
        // the stored impression count, so the handler treats it as a user swipe-dismissal.
        final Intent swipeDismissIntent = new Intent();
        final int numberOfImpressions = DataController.getInstance().getUserSharedPreferences().getCrmPreviewUpgradeReminderNotificationCount(guide);
        swipeDismissIntent.putExtra("PENDING_PREVIEW_PURCHASE_REMINDER", new PreviewPurchaseReminderHandler.PendingPreviewPurchaseReminder(guide.getGuideId(), guide.getTripId(), guide.getLanguage(), guide.getName(), numberOfImpressions));
        swipeDismissIntent.putExtra("pn_id", (requestIdBase + numberOfImpressions).hashCode());
        CrmNotificationType.PREVIEW_PURCHASE_REMINDER.newHandler().onNotificationDismissed(context, swipeDismissIntent, notificationManager);
        // The bound of 3 matches the three timeout keys in schedulePreviewPurchaseReminders;
        // changing the number of keys means changing this loop too.
        for (int i = 1; i <= 3; ++i) {
            AlarmScheduler.cancelAlarm(context, (requestIdBase + i).hashCode(), TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, crmNotificationType);
        }
    }

    /**
     * Schedules nothing if the type is disabled, the user opted out, any of the three alarms
     * already exists, the user has a usable guide or linked package, or the server config is
     * unusable.
     */
    public static void scheduleNoGuideReminders(final Context context) {
        if (context == null) {
            return;
        }
        final boolean enabledForType = areNotificationsEnabledForType(context, CrmNotificationType.NO_GUIDE_REMINDER);
        if (!enabledForType) {
            return;
        }
        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        if (userSharedPreferences.getCrmReminderOptOutDate(CrmNotificationType.NO_GUIDE_REMINDER) != null) {
            return;
        }
        final String[] timeoutKeys = { "mobile_crm_no_guide_notification_timeout_step_1", "mobile_crm_no_guide_notification_timeout_step_2", "mobile_crm_no_guide_notification_timeout_step_3" };
        final String crmNotificationType = CrmNotificationType.NO_GUIDE_REMINDER.name();
        // Checks ordinals 1 to 3 with the ids used below; any existing alarm stops the method, so
        // repeated calls do not restart a running schedule.
        for (int i = 1; i <= timeoutKeys.length; ++i) {
            if (AlarmScheduler.isAlarmScheduled(context, (crmNotificationType + i).hashCode(), TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, crmNotificationType)) {
                TwLog.i(TwNotificationManager.class, "No-guide reminders already scheduled.");
                return;
            }
        }
        final GuideManager guideManager = GuideManager.getInstance();
        final List<GuideDataModel> models = guideManager.getCurrentGuideList().getImmutableMyGuidesList();
        final long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
        boolean hasAnyGuide = false;
        for (final GuideDataModel model : models) {
            // A guide counts if it is downloaded or accessible to the signed-in user, and one such
            // guide is enough to skip scheduling.
            if (model.isDownloaded() || model.isAccessible(signedInUserId)) {
                hasAnyGuide = true;
                break;
            }
        }
        if (hasAnyGuide) {
            TwLog.i(TwNotificationManager.class, "The user has guides, skipping scheduling no-guide reminders...");
            return;
        }
        final List<PackageDataModel> packages = guideManager.getCurrentPackageList().getPackages();
        boolean hasAnyPackage = false;
        for (final PackageDataModel packageModel : packages) {
            // A package counts only when its linked user id equals the signed-in user's id.
            if (packageModel.getLinkedUserId() == signedInUserId) {
                hasAnyPackage = true;
                break;
            }
        }
        if (hasAnyPackage) {
            TwLog.i(TwNotificationManager.class, "The user has packages, skipping scheduling no-guide reminders...");
            return;
        }
        final AppState appState = AppState.getInstance();
        final ServerConfig serverConfig = appState.getServerConfig();
        if (serverConfig == null || !serverConfig.isStatusOK()) {
            return;
        }
        final Map<String, Integer> crmNotificationInts = serverConfig.getCrmNotificationInts();
        if (crmNotificationInts == null) {
            return;
        }
        final TimeUnit wantedTimeUnit = TimeUnit.HOURS;
        final TimeUnit alarmUnit = TimeUnit.MILLISECONDS;
        // Repeat interval in hours, used only for the final step; if it is missing, this is logged
        // and the final step is scheduled without a repeat.
        final Integer repeatDelay = crmNotificationInts.get("mobile_crm_no_guide_notification_final_repeat_interval");
        if (repeatDelay == null) {
            TwLog.i(TwNotificationManager.class, "No repeat interval defined for the last notification!");
        }
        String timeoutKey;
        for (int i = 0, timeoutKeysLength = timeoutKeys.length; i < timeoutKeysLength; ++i) {
            final Integer timeout = crmNotificationInts.get(timeoutKeys[i]);
            if (timeout == null) {
                timeoutKey = timeoutKeys[i];
                TwLog.i(TwNotificationManager.class, "No timeout defined for key: " + timeoutKey + "\nSkipping notification scheduling...");
            }
            else {
                // Only the last reminder repeats
                final long repeatTime = (i != timeoutKeys.length - 1 || repeatDelay == null) ? 0L : repeatDelay;
                final Bundle bundle = new Bundle();
                bundle.putInt(TwNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, i + 1);
                // With a step-3 timeout of 48 and a repeat of 72, the delay is 172,800,000 ms and
                // the repeat is 259,200,000 ms; steps 1 and 2 pass a repeat of 0.
                AlarmScheduler.scheduleAlarm(context, (crmNotificationType + (i + 1)).hashCode(), TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, crmNotificationType, alarmUnit.convert(timeout, wantedTimeUnit), true, alarmUnit.convert(repeatTime, wantedTimeUnit), bundle);
            }
        }
    }

    /**
     * The notification id is the plain type-name hash, and the alarm ids are the type name plus
     * ordinals 1 to 3, matching scheduleNoGuideReminders.
     */
    public static void cancelNoGuideReminders(final Context context, final boolean includePendingConversion) {
        if (context == null) {
            return;
        }
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (includePendingConversion) {
            clearCrmReminderPendingConversion(context, CrmNotificationType.NO_GUIDE_REMINDER);
        }
        final String crmNotificationType = CrmNotificationType.NO_GUIDE_REMINDER.name();
        notificationManager.cancel(crmNotificationType.hashCode());
        for (int i = 1; i <= 3; ++i) {
            AlarmScheduler.cancelAlarm(context, (crmNotificationType + i).hashCode(), TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, crmNotificationType);
        }
    }

    /**
     * Needs both a product id and a coupon code from the server strings; if either is missing, the
     * whole discount is cancelled, including its pending conversion.
     */
    public static void scheduleEventBasedDiscount(final Context context) {
        if (context == null) {
            return;
        }
        final boolean enabledForType = areNotificationsEnabledForType(context, CrmNotificationType.EVENT_BASED_DISCOUNT);
        if (!enabledForType) {
            return;
        }
        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        if (userSharedPreferences.getCrmReminderOptOutDate(CrmNotificationType.EVENT_BASED_DISCOUNT) != null) {
            return;
        }
        final String[] timeoutKeys = { "mobile_crm_upsell_notification_hours_step_1", "mobile_crm_upsell_notification_hours_step_2", "mobile_crm_upsell_notification_hours_step_3" };
        final AppState appState = AppState.getInstance();
        final ServerConfig serverConfig = appState.getServerConfig();
        if (serverConfig == null || !serverConfig.isStatusOK()) {
            return;
        }
        final Map<String, String> crmNotificationStrings = serverConfig.getCrmNotificationStrings();
        final String productId = crmNotificationStrings.get("mobile_crm_upsell_product_id");
        final String couponCode = crmNotificationStrings.get("mobile_crm_upsell_product_coupon_code");
        if (productId == null || couponCode == null) {
            TwLog.i(TwNotificationManager.class, "Event based discount cancelled by the server.");
            cancelEventBasedDiscount(context, true);
            return;
        }
        final EventBasedDiscountHandler eventBasedDiscountHandler = new EventBasedDiscountHandler();
        // When the handler reports eligibility for this product's end override and it has not been
        // applied yet, the method marks it applied and resets the finished flag; the applied flag
        // is persisted, so this happens at most once per product.
        if (eventBasedDiscountHandler.isEligibleForDiscountEndOverride(productId, 219) && !userSharedPreferences.isEventBasedDiscountEndOverrideApplied(productId, 219)) {
            userSharedPreferences.setEventBasedDiscountEndOverrideApplied(productId, 219, true);
            userSharedPreferences.setEventBasedDiscountFinished(productId, false);
        }
        // The finished flag is set by cancelEventBasedDiscount, and while it is set the discount
        // is never rescheduled for that product.
        final boolean eventBasedDiscountFinished = userSharedPreferences.isEventBasedDiscountFinished(productId);
        if (eventBasedDiscountFinished) {
            TwLog.i(TwNotificationManager.class, "Event based discount for this product already completed!");
            return;
        }
        final String crmNotificationType = CrmNotificationType.EVENT_BASED_DISCOUNT.name();
        boolean scheduled;
        for (int i = 1, timeoutKeysLength = timeoutKeys.length; i <= timeoutKeysLength; ++i) {
            scheduled = AlarmScheduler.isAlarmScheduled(context, (crmNotificationType + i).hashCode(), TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, crmNotificationType);
            if (scheduled) {
                TwLog.i(TwNotificationManager.class, "Event based discount already scheduled.");
                return;
            }
        }
        boolean purchased;
        final long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
        final GuideManager guideManager = GuideManager.getInstance();
        // The product counts as purchased if the guide list marks it accessible or the package
        // list marks it purchased for the signed-in user.
        final boolean accessible = guideManager.getCurrentGuideList().isAccessible(productId, signedInUserId);
        if (accessible) {
            purchased = true;
        }
        else {
            purchased = guideManager.getCurrentPackageList().isPurchased(productId, signedInUserId);
        }
        if (purchased) {
            TwLog.i(TwNotificationManager.class, "Item with product ID " + productId + " already purchased, skipping event based discounts for it.");
            return;
        }
        final Map<String, Integer> crmNotificationInts = serverConfig.getCrmNotificationInts();
        if (crmNotificationInts == null) {
            return;
        }
        final TimeUnit wantedTimeUnit = TimeUnit.HOURS;
        final TimeUnit alarmUnit = TimeUnit.MILLISECONDS;
        String timeoutKey2;
        for (int j = 0, timeoutKeysLength2 = timeoutKeys.length; j < timeoutKeysLength2; ++j) {
            final Integer timeout = crmNotificationInts.get(timeoutKeys[j]);
            if (timeout == null) {
                timeoutKey2 = timeoutKeys[j];
                TwLog.i(TwNotificationManager.class, "No timeout defined for key: " + timeoutKey2 + "\nSkipping notification scheduling...");
            }
            else {
                final long alarmDelay = alarmUnit.convert(timeout, wantedTimeUnit);
                // The start time is now plus the step-1 delay and the end time is now plus the
                // step-3 delay; at time T with 24 and 72 hours, they are T+86,400,000 and
                // T+259,200,000. If a key is missing, that time is not written.
                if (j == timeoutKeys.length - 1) {
                    userSharedPreferences.setEventBasedDiscountEndTime(productId, System.currentTimeMillis() + alarmDelay);
                }
                if (j == 0) {
                    userSharedPreferences.setEventBasedDiscountStartTime(productId, System.currentTimeMillis() + alarmDelay);
                }
                final Bundle bundle = new Bundle();
                bundle.putInt(TwNotificationManager.KEY_CRM_NOTIFICATION_ORDINAL, j + 1);
                AlarmScheduler.scheduleAlarm(context, (crmNotificationType + (j + 1)).hashCode(), TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, crmNotificationType, alarmDelay, true, 0L, bundle);
            }
        }
    }

    /**
     * Resets the coupon and the start and end times and marks the product finished only when the
     * server config is usable; it always cancels the notification and alarms 1 to 3 and posts the
     * ended event, whose product id is null if the config was unusable.
     */
    public static void cancelEventBasedDiscount(final Context context, final boolean includePendingConversion) {
        if (context == null) {
            return;
        }
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (includePendingConversion) {
            clearCrmReminderPendingConversion(context, CrmNotificationType.EVENT_BASED_DISCOUNT);
        }
        final AppState appState = AppState.getInstance();
        final ServerConfig serverConfig = appState.getServerConfig();
        String productId = null;
        if (serverConfig != null && serverConfig.isStatusOK()) {
            final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
            final Map<String, String> crmNotificationStrings = serverConfig.getCrmNotificationStrings();
            productId = crmNotificationStrings.get("mobile_crm_upsell_product_id");
            userSharedPreferences.setPreAppliedCouponCode(productId, null);
            userSharedPreferences.setEventBasedDiscountEndTime(productId, 0L);
            userSharedPreferences.setEventBasedDiscountStartTime(productId, 0L);
            userSharedPreferences.setEventBasedDiscountFinished(productId, true);
        }
        final String crmNotificationType = CrmNotificationType.EVENT_BASED_DISCOUNT.name();
        notificationManager.cancel(crmNotificationType.hashCode());
        for (int i = 1; i <= 3; ++i) {
            AlarmScheduler.cancelAlarm(context, (crmNotificationType + i).hashCode(), TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, crmNotificationType);
        }
        EventBus.getDefault().post(new EventBasedDiscountEndedEvent(productId));
    }

    /**
     * The intent action names the CRM type, and unknown actions are ignored; otherwise the alarm
     * is routed either to the pending-conversion clear or to a new handler that builds the
     * notification.
     */
    public static void onAlarmTriggered(final Context context, final Intent intent) {
        if (context == null) {
            return;
        }
        if (intent == null) {
            return;
        }
        final CrmNotificationType notificationType = CrmNotificationType.nullableValueOf(intent.getAction());
        if (notificationType == null) {
            return;
        }
        // This check must come first, because clear alarms carry the same type-name action as
        // reminder alarms and would otherwise create a notification.
        if (intent.getCategories().contains(TwNotificationManager.INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION)) {
            clearCrmReminderPendingConversion(context, notificationType);
            return;
        }
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationType.newHandler().onCreateNotification(context, intent, notificationManager);
    }

    /**
     * Marks a pending conversion for the type before handing off, and passes Bundle.EMPTY when the
     * intent has no extras, so the handler never gets a null bundle.
     */
    public static void onNotificationClicked(final AbstractFragmentActivity activity, final Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            TwLog.e(TwNotificationManager.class, "Empty action passes with notification intent, where CrmNotificationType was expected!");
            return;
        }
        final CrmNotificationType notificationType = CrmNotificationType.nullableValueOf(action);
        if (notificationType == null) {
            return;
        }
        setPendingConversionForType(activity, notificationType);
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = Bundle.EMPTY;
        }
        notificationType.newHandler().onNotificationClicked(activity, bundle);
    }

    /**
     * Synchronized with clearCrmReminderPendingConversion; it cancels any existing clear alarm and
     * schedules a new one, so each click restarts the 60-minute window. The alarm id is the
     * type-name hash, with the clear-pending category array.
     */
    private static synchronized void setPendingConversionForType(final Context context, final CrmNotificationType type) {
        DataController.getInstance().getUserSharedPreferences().setPendingCrmReminderConversion(type);
        final String typeName = type.name();
        final int alarmId = typeName.hashCode();
        if (AlarmScheduler.isAlarmScheduled(context, alarmId, TwNotificationManager.INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, typeName)) {
            AlarmScheduler.cancelAlarm(context, alarmId, TwNotificationManager.INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, typeName);
        }
        AlarmScheduler.scheduleAlarm(context, alarmId, TwNotificationManager.INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, typeName, PENDING_CONVERSION_CLEAR_TIME_UNIT.toMillis(PENDING_CONVERSION_CLEAR_TIMEOUT), false, 0L, null);
    }

    /**
     * For each type, clears the preference flag and cancels that type's clear alarm; a null
     * context or an empty list of types does nothing.
     */
    public static synchronized void clearCrmReminderPendingConversion(final Context context, final CrmNotificationType... types) {
        if (context == null) {
            return;
        }
        if (types.length == 0) {
            return;
        }
        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        for (final CrmNotificationType type : types) {
            final String typeName = type.name();
            preferences.clearPendingCrmReminderConversion(type);
            AlarmScheduler.cancelAlarm(context, typeName.hashCode(), TwNotificationManager.INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, typeName);
        }
    }

    /**
     * Asks about the localized application context from AppState, not a caller's context, and
     * reports whether notifications are enabled for the app as a whole.
     */
    public static boolean areNotificationsEnabled() {
        final AppState appState = AppState.getInstance();
        final Context applicationContext = appState.getLocalizedAppContext();
        return NotificationManagerCompat.from(applicationContext).areNotificationsEnabled();
    }

    /**
     * On first use, parses the resource array into enum values, logging and dropping unknown
     * names. If the array is null it returns false without caching, so the next call tries again;
     * after that, the cached list answers regardless of the context passed.
     */
    private static boolean areNotificationsEnabledForType(final Context context, final CrmNotificationType crmNotificationType) {
        synchronized (TwNotificationManager.class) {
            if (sEnabledCrmNotificationTypes == null) {
                final String[] enabledCrmNotificationTypes = context.getResources().getStringArray(R.array.enabled_crm_notification_types);
                if (enabledCrmNotificationTypes == null) {
                    TwLog.e(TwNotificationManager.class, "Enabled CRM notification types not defined in the config!");
                    return false;
                }
                sEnabledCrmNotificationTypes = new ArrayList<>();
                for (final String curTypeName : enabledCrmNotificationTypes) {
                    final CrmNotificationType curType = CrmNotificationType.nullableValueOf(curTypeName);
                    if (curType == null) {
                        TwLog.e(TwNotificationManager.class, "Invalid enabled CRM notification type defined in the config: " + curTypeName);
                    }
                    else {
                        sEnabledCrmNotificationTypes.add(curType);
                    }
                }
            }
            return sEnabledCrmNotificationTypes.contains(crmNotificationType);
        }
    }

    /**
     * Uses the real dismissal intent, while cancelPreviewPurchaseReminders reaches the same
     * handler method with a synthetic one.
     */
    public static void onNotificationDismissed(final Context context, final Intent intent) {
        if (context == null) {
            return;
        }
        if (intent == null) {
            return;
        }
        final CrmNotificationType notificationType = CrmNotificationType.nullableValueOf(intent.getAction());
        if (notificationType == null) {
            return;
        }
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationType.newHandler().onNotificationDismissed(context, intent, notificationManager);
    }
}
