/*
 * Shows per-guide reminders to buy a guide the user has only previewed, and stacks them under one
 * summary notification once two or more are pending. A static set kept in insertion order, shared
 * by every instance, holds the reminders currently in the tray. onCreateNotification posts a
 * single notification and adds it to the set through updateSummaryNotification, a dismissal
 * removes it, and a click clears the whole set. When one reminder is pending, a click opens that
 * guide's start screen; when more are pending, it switches the main screen to the guides tab. Each
 * shown reminder bumps a counter kept per guide, trip and language for analytics.
 */
package com.garsavex.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.NotificationDismissedHandlerActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ServerConfig;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class PreviewPurchaseReminderHandler implements CrmNotificationHandler
{
    /**
     * Extras key under which the reminder object travels in the launch and dismiss intents.
     */
    public static final String KEY_PENDING_PREVIEW_PURCHASE_REMINDER = "PENDING_PREVIEW_PURCHASE_REMINDER";
    private static final String NOTIFICATION_GROUP_KEY_PREVIEW_REMINDER = "com.garsavex.notification.group.PREVIEW_REMINDER";
    /**
     * Reminders currently shown, in posting order, so the summary lists names oldest first;
     * equality covers only guide, trip and language, so a repeat for the same trio adds no second
     * entry.
     */
    private static final Set<PendingPreviewPurchaseReminder> PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS =
            new LinkedHashSet<PendingPreviewPurchaseReminder>();
    /**
     * Set once when the class loads (current time cut to int), so the summary keeps one id that
     * the dismissal check can compare against.
     */
    private static int SUMMARY_NOTIFICATION_ID = (int) System.currentTimeMillis();

    @Override
    public void onCreateNotification(final Context context,
                                     final Intent intent,
                                     final NotificationManagerCompat notificationManager)
    {
        // Each required extra is checked in turn: a zero guide id or ordinal, a missing name or
        // language, or a language string that is not a Language constant ends the call with
        // nothing shown.
        final int guideId = intent.getIntExtra("CRM_NOTIFICATION_GUIDE_ID", 0);
        if( guideId == 0 )
        {
            return;
        }

        final int tripId = intent.getIntExtra("CRM_NOTIFICATION_TRIP_ID", 0);
        final String languageName = intent.getStringExtra("CRM_NOTIFICATION_LANGUAGE");
        if( languageName == null )
        {
            return;
        }
        final Language language;
        try
        {
            language = Language.valueOf(languageName);
        }
        catch( IllegalArgumentException e )
        {
            return;
        }

        // Skips the reminder when the current guide list's isValue reports this guide id.
        if( GuideManager.getInstance().getCurrentGuideList().isValue(guideId) )
        {
            return;
        }

        final int ordinal = intent.getIntExtra("CRM_NOTIFICATION_ORDINAL", 0);
        if( ordinal == 0 )
        {
            return;
        }

        final String name = intent.getStringExtra("CRM_NOTIFICATION_GUIDE_NAME");
        if( name == null )
        {
            return;
        }

        final PendingPreviewPurchaseReminder newPendingReminder = new PendingPreviewPurchaseReminder(guideId, tripId, language, name, ordinal);

        // The single notification is posted first; updateSummaryNotification then records it and
        // builds a summary only once a second reminder is pending.
        showSingleNotification(newPendingReminder, context, notificationManager);
        updateSummaryNotification(context, notificationManager, true, newPendingReminder);

        // We just received a new preview notification, increment the notification count
        final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        final DataController dc = DataController.getInstance();
        // The count for this guide, trip and language is incremented, and the new value is logged
        // as the shown count.
        final int displayedCount = dc.getUserSharedPreferences()
                .incrementCrmPreviewUpgradeReminderNotificationCount(newPendingReminder.getGuideId(),
                        newPendingReminder.getTripId(),
                        newPendingReminder.getLanguage());
        analyticsManager.logCrmReminderShown(
                context,
                CrmNotificationType.PREVIEW_PURCHASE_REMINDER,
                displayedCount);
    }

    @Override
    public void onNotificationClicked(final AbstractFragmentActivity activity,
                                      final Bundle extras)
    {
        if( activity == null )
        {
            return;
        }

        if( extras == null )
        {
            return;
        }

        final PendingPreviewPurchaseReminder previewPurchaseReminder =
                (PendingPreviewPurchaseReminder) extras.getSerializable(KEY_PENDING_PREVIEW_PURCHASE_REMINDER);
        if( previewPurchaseReminder == null )
        {
            return;
        }

        // The same isValue check as on creation, made again at click time.
        if( GuideManager.getInstance().getCurrentGuideList().isValue(previewPurchaseReminder.getGuideId()) )
        {
            return;
        }

        // With two or more reminders pending, a sticky event sends the main screen to the guides
        // tab. With one or none pending, the start screen of this reminder's guide opens, but only
        // if that guide is still cached from the server listing.
        if( PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.size() > 1 )
        {
            EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
        }
        else
        {
            GuideManager guideManager = GuideManager.getInstance();
            TransientGuide guide = guideManager.getCachedServerListedGuide(
                    previewPurchaseReminder.getGuideId(),
                    previewPurchaseReminder.getLanguage());
            if( guide != null )
            {
                activity.startActivity(GuideStartActivity.newIntent(guide, activity));
            }
        }

        // Any click empties the pending set, so a later reminder starts a fresh group.
        PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.clear();

        final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        final DataController dc = DataController.getInstance();
        // Reads, without incrementing, the count stored when this reminder was shown.
        final int displayedCount =
                dc.getUserSharedPreferences().getCrmPreviewUpgradeReminderNotificationCount(previewPurchaseReminder.getGuideId(),
                        previewPurchaseReminder.getTripId(),
                        previewPurchaseReminder.getLanguage());
        analyticsManager.logCrmReminderClicked(
                activity,
                CrmNotificationType.PREVIEW_PURCHASE_REMINDER,
                displayedCount);
    }

    @Override
    public void onNotificationDismissed(final Context context,
                                        final Intent intent,
                                        final NotificationManagerCompat notificationManager)
    {
        // Context, extras, notification manager and the reminder extra must all be present, or the
        // dismissal is ignored.
        if( context == null )
        {
            return;
        }

        final Bundle extras = intent != null ? intent.getExtras() : null;
        if( extras == null )
        {
            return;
        }

        if( notificationManager == null )
        {
            return;
        }

        final PendingPreviewPurchaseReminder pendingPreviewPurchaseReminder =
                (PendingPreviewPurchaseReminder) extras.getSerializable(KEY_PENDING_PREVIEW_PURCHASE_REMINDER);
        if( pendingPreviewPurchaseReminder == null )
        {
            return;
        }

        // The summary's dismiss extras carry pn_id set to SUMMARY_NOTIFICATION_ID, so a match
        // means the whole group went away: the set is cleared and the summary cancelled. Any other
        // value is treated as one single reminder being swiped away.
        final int notificationId = intent.getIntExtra("pn_id", 0);
        if( notificationId == SUMMARY_NOTIFICATION_ID )
        {
            PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.clear();
            notificationManager.cancel(SUMMARY_NOTIFICATION_ID);
        }
        else
        {
            // A fresh key built from the stored fields; since equals compares only guide, trip and
            // language, it matches the set entry to remove.
            final PendingPreviewPurchaseReminder key = new PendingPreviewPurchaseReminder(pendingPreviewPurchaseReminder.getGuideId(),
                    pendingPreviewPurchaseReminder.getTripId(),
                    pendingPreviewPurchaseReminder.getLanguage(),
                    pendingPreviewPurchaseReminder.getName(),
                    pendingPreviewPurchaseReminder.getOrdinal());
            updateSummaryNotification(context, notificationManager, false, key);
        }
    }

    private void showSingleNotification(final PendingPreviewPurchaseReminder previewPurchaseReminder,
                                        final Context context,
                                        final NotificationManagerCompat notificationManager)
    {
        // Nothing is posted without an OK server config and its CRM string map.
        final ServerConfig serverConfig = AppState.getInstance().getServerConfig();
        if( serverConfig == null ||
                !serverConfig.isStatusOK() ||
                serverConfig.getCrmNotificationStrings() == null )
        {
            return;
        }

        final String action = CrmNotificationType.PREVIEW_PURCHASE_REMINDER.name();
        // The id hashes the concatenated guide id, trip id and action: guide 42 with trip 7 hashes
        // "427PREVIEW_PURCHASE_REMINDER". A later step for the same guide and trip therefore
        // replaces the earlier notification.
        final int notificationId = ("" + previewPurchaseReminder.getGuideId() + previewPurchaseReminder.getTripId() + action).hashCode();

        String message = null;
        // Steps 1 to 3 pick their server text; any other ordinal is logged and nothing is posted.
        switch( previewPurchaseReminder.getOrdinal() )
        {
            case 1:
                message = (String) serverConfig.getCrmNotificationStrings().get("mobile_crm_preview_notification_text_step_1");
                break;
            case 2:
                message = (String) serverConfig.getCrmNotificationStrings().get("mobile_crm_preview_notification_text_step_2");
                break;
            case 3:
                message = (String) serverConfig.getCrmNotificationStrings().get("mobile_crm_preview_notification_text_step_3");
                break;
            default:
                TwLog.e(getClass(), "Invalid ordinal for preview reminder notification: " + previewPurchaseReminder.getOrdinal());
                return;
        }

        // Each %s in the server text is replaced by the guide name carried in the reminder.
        message = message.replace("%s", previewPurchaseReminder.getName());

        final Intent launchIntent = new Intent(context.getApplicationContext(), Main.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.setAction(action);
        launchIntent.addCategory(TwNotificationManager.class.getName());
        launchIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
        // The reminder object travels in the launch intent so onNotificationClicked can read it
        // back, and pn_id carries this notification's id.
        launchIntent.putExtra(KEY_PENDING_PREVIEW_PURCHASE_REMINDER, previewPurchaseReminder);
        launchIntent.addCategory(TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER);
        launchIntent.putExtra("pn_id", notificationId);

        // The request code is the current time cut to int, so each posting gets its own
        // PendingIntent instead of reusing an earlier one.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                context.getApplicationContext(),
                (int) System.currentTimeMillis(),
                launchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // This bundle holds only the reminder, under the same key that onNotificationDismissed
        // reads back.
        final Bundle extras = new Bundle();
        extras.putSerializable(KEY_PENDING_PREVIEW_PURCHASE_REMINDER, previewPurchaseReminder);
        final PendingIntent dismissIntent = NotificationDismissedHandlerActivity.newDismissIntent(
                context,
                action,
                null,
                extras);

        final TwNotificationChannel channel = ChannelTemplate.MY_GUIDES.build(context);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channel.id)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(message)
                .setContentTitle(context.getString(R.string.preview_restriction_info_title_free_preview))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setDeleteIntent(dismissIntent)
                .setColor(ContextCompat.getColor(context, R.color.color_primary));
        // Setting the shared group key lets the summary posted by updateSummaryNotification gather
        // these notifications; below Lollipop no group is set and no summary is made.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            builder.setGroup(NOTIFICATION_GROUP_KEY_PREVIEW_REMINDER);
        }

        TwNotificationManager.show(
                builder,
                notificationId,
                channel,
                context);
    }

    /**
     * Serializable value for one pending reminder, passed through intent extras and kept in the
     * static set.
     */
    static public final class PendingPreviewPurchaseReminder implements Serializable
    {
        private final int mGuideId;
        private final int mTripId;
        private final Language mLanguage;
        private final String mName;
        private final int mOrdinal;

        public PendingPreviewPurchaseReminder(final int guideId,
                                              final int tripId,
                                              final Language language,
                                              final String name,
                                              final int ordinal)
        {
            mGuideId = guideId;
            mTripId = tripId;
            mLanguage = language;
            mName = name;
            mOrdinal = ordinal;
        }

        public int getGuideId()
        {
            return mGuideId;
        }

        public int getTripId()
        {
            return mTripId;
        }

        public Language getLanguage()
        {
            return mLanguage;
        }

        public String getName()
        {
            return mName;
        }

        public int getOrdinal()
        {
            return mOrdinal;
        }

        @Override
        public String toString()
        {
            return "PendingPreviewPurchaseReminder{" +
                    "mGuideId=" + mGuideId +
                    ", mTripId=" + mTripId +
                    ", mLanguage=" + mLanguage +
                    ", mName='" + mName + '\'' +
                    ", mOrdinal=" + mOrdinal +
                    '}';
        }

        /**
         * Equality covers guide id, trip id and language and leaves out name and ordinal, so two
         * steps of a reminder for the same guide count as one entry.
         */
        @Override
        public boolean equals(final Object o)
        {
            if( this == o )
            {
                return true;
            }
            if( o == null || getClass() != o.getClass() )
            {
                return false;
            }

            final PendingPreviewPurchaseReminder that = (PendingPreviewPurchaseReminder) o;

            if( mGuideId != that.mGuideId )
            {
                return false;
            }
            if( mTripId != that.mTripId )
            {
                return false;
            }
            return mLanguage == that.mLanguage;
        }

        /**
         * Combines the same three fields that equals compares with the usual 31 multiplier, so
         * equal reminders always share a hash.
         */
        @Override
        public int hashCode()
        {
            int result = mGuideId;
            result = 31 * result + mTripId;
            result = 31 * result + mLanguage.hashCode();
            return result;
        }
    }

    /**
     * Keeps the pending set and the summary in step after a reminder is added (isAdd true) or
     * removed (isAdd false).
     */
    public void updateSummaryNotification(final Context context,
                                          final NotificationManagerCompat notificationManager,
                                          final boolean isAdd,
                                          final PendingPreviewPurchaseReminder newPendingReminder)
    {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
        {
            return; // Summary is not needed on older versions
        }

        final boolean showSummary;
        final boolean showSingle;

        // On add, the first reminder already has its single notification, so nothing else happens;
        // from the second on, the summary is built again.
        if( isAdd )
        {
            PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.add(newPendingReminder);
            if( PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.size() == 1 )
            {
                return; // Changes in single notifications already handled when calling
            }
            showSummary = true;
            showSingle = false;
        }
        else
        {
            // On remove, say with A and B pending and A dismissed, one is left: the summary is
            // cancelled and B is posted again on its own. Two or more left rebuild the summary,
            // and none left just cancels it.
            PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.remove(newPendingReminder);
            final int remainingNotificationCount = PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.size();
            showSummary = remainingNotificationCount > 1;
            showSingle = remainingNotificationCount == 1;
        }

        if( showSummary )
        {
            final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // One inbox line per pending reminder name, in the set's order.
            for( PendingPreviewPurchaseReminder pendingReminder : PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS )
            {
                inboxStyle.addLine(pendingReminder.getName());
            }

            final Intent launchIntent = new Intent(context.getApplicationContext(), Main.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchIntent.setAction(CrmNotificationType.PREVIEW_PURCHASE_REMINDER.name());
            launchIntent.addCategory(TwNotificationManager.class.getName());
            launchIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
            // The summary carries the reminder passed to this call, so a click still finds a
            // reminder in the extras; with more than one pending, the click opens the guides tab.
            launchIntent.putExtra(KEY_PENDING_PREVIEW_PURCHASE_REMINDER, newPendingReminder);
            launchIntent.addCategory(TwNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER);
            // pn_id marks this as the summary, which onNotificationDismissed checks before
            // clearing the whole group.
            launchIntent.putExtra("pn_id", SUMMARY_NOTIFICATION_ID);

            final PendingIntent contentIntent = PendingIntent.getActivity(
                    context.getApplicationContext(),
                    (int) System.currentTimeMillis(),
                    launchIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            final TwNotificationChannel channel = ChannelTemplate.MY_GUIDES.build(context);

            // The delete intent reuses the launch intent's action and extras, so dismissing the
            // summary hands onNotificationDismissed both the reminder and the summary id.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channel.id)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(NotificationDismissedHandlerActivity.newDismissIntent(
                            context,
                            launchIntent.getAction(),
                            null,
                            launchIntent.getExtras()))
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.preview_reminder_group_title))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setStyle(inboxStyle.setBigContentTitle(context.getString(R.string.preview_reminder_group_title)).setSummaryText(context.getString(R.string.preview_restricted_upgrade_button)))
                    .setGroup(NOTIFICATION_GROUP_KEY_PREVIEW_REMINDER)
                    .setColor(ContextCompat.getColor(context, R.color.color_primary))
                    .setGroupSummary(true);

            TwNotificationManager.show(
                    builder,
                    SUMMARY_NOTIFICATION_ID,
                    channel,
                    context);
        }
        else
        {
            // Covers the removal cases that leave fewer than two reminders.
            notificationManager.cancel(SUMMARY_NOTIFICATION_ID);
        }

        if( showSingle )
        {
            // The one remaining reminder is posted again through the normal single-notification
            // path.
            showSingleNotification(PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.iterator().next(), context, notificationManager);
        }
    }
}
