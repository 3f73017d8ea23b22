/*
 * Posts a server-worded reminder to users who have no downloaded guide, and handles the later
 * click, opt-out and conversion. onCreateNotification stops early when any guide in the user's
 * list is downloaded, when the server config or its CRM strings are unavailable, or when the
 * intent has no step ordinal. Otherwise it posts one notification that opens Main and bumps a
 * shown counter. onNotificationClicked looks up the same step text again and shows it in an in-app
 * dialog whose checkbox opts the user out. The purchase and restore callbacks both cancel pending
 * reminders, and only the purchase logs a conversion.
 */
package com.garsavex.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.guide.SearchGuidesActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.ServerConfig;

import de.greenrobot.event.EventBus;

import java.util.Iterator;

public class NoGuideReminderHandler implements CrmNotificationHandler
{
    @Override
    public void onCreateNotification(final Context context,
                                     final Intent intent,
                                     final NotificationManagerCompat notificationManager)
    {
        // Scans the user's guide list and stops at the first downloaded guide; an empty list
        // leaves the flag false, so the reminder goes ahead.
        final Iterator<GuideDataModel> myGuides = GuideManager.getInstance().getCurrentGuideList().getImmutableMyGuidesList().iterator();
        boolean hasDownloadedGuide = false;
        while( myGuides.hasNext() )
        {
            if( myGuides.next().isDownloaded() )
            {
                hasDownloadedGuide = true;
                break;
            }
        }

        if( hasDownloadedGuide )
        {
            TwLog.i(getClass(), "The user has downloaded guides, skipping creating no-guide notifications");
            return;
        }

        // Creation reads the serialized server config, while the click path reads the one held by
        // AppState; both need an OK status and a non-null CRM string map before any text lookup.
        final ServerConfig serverConfig = ServerConfig.getSerialized();
        if( serverConfig == null ||
                !serverConfig.isStatusOK() ||
                serverConfig.getCrmNotificationStrings() == null )
        {
            return;
        }


        // Ordinal 0 is the fallback for a missing extra and means no reminder; valid steps are 1
        // to 3, as mapped by getMessageForOrdinal.
        final int ordinal = intent.getIntExtra("CRM_NOTIFICATION_ORDINAL", 0);
        if( ordinal == 0 )
        {
            return;
        }

        final String action = CrmNotificationType.NO_GUIDE_REMINDER.name();
        final String message = getMessageForOrdinal(
                serverConfig,
                ordinal);
        if( TextUtils.isEmpty(message) )
        {
            TwLog.w(getClass(), "No message defined for no guide reminder with ordinal: " + ordinal);
            return;
        }

        // The id depends only on the action name, so a later step replaces the earlier reminder in
        // the tray instead of stacking beside it.
        final int notificationId = action.hashCode();
        // Current time cut to int; it serves as the PendingIntent request code so each posting
        // gets its own intent, and is also copied into the launch extras.
        final int pn_id = (int) System.currentTimeMillis();

        final Intent launchIntent = new Intent(context.getApplicationContext(), Main.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.setAction(action);
        launchIntent.addCategory(TwNotificationManager.class.getName());
        launchIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
        // The incoming extras, including the ordinal, are forwarded so the click handler can look
        // up the same step text again.
        launchIntent.putExtras(intent.getExtras());
        launchIntent.putExtra("pn_id", pn_id);

        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent before the new one is made.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                context.getApplicationContext(),
                pn_id,
                launchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        final String title = serverConfig.getCrmNotificationStrings().get("mobile_crm_no_guide_title");
        final TwNotificationChannel channel = ChannelTemplate.MY_GUIDES.build(context);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channel.id)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setColor(ContextCompat.getColor(context, R.color.color_primary));
        // The title also comes from the server map; when it is missing or empty the notification
        // shows only the message.
        if( !TextUtils.isEmpty(title) )
        {
            builder.setContentTitle(title);
        }
        TwNotificationManager.show(
                builder,
                notificationId,
                channel,
                context);
        // The counter is incremented after the notification is posted, and the incremented value
        // is what gets logged.
        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        AnalyticsManager.getInstance().logCrmReminderShown(
                context,
                CrmNotificationType.NO_GUIDE_REMINDER,
                userSharedPreferences.incrementCrmNoGuideReminderNotificationCount());
    }

    @Override
    public void onNotificationClicked(final AbstractFragmentActivity activity,
                                      final Bundle extras)
    {
        if( activity == null )
        {
            return;
        }

        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        // The click is logged with the stored count before any extras check, so it is recorded
        // even when no dialog follows.
        final int notificationCount = userSharedPreferences.getCrmNoGuideReminderNotificationCount();
        analyticsManager.logCrmReminderClicked(
                activity,
                CrmNotificationType.NO_GUIDE_REMINDER,
                notificationCount);

        if( extras.isEmpty() )
        {
            return;
        }

        // Without a valid ordinal there is no step text to repeat, so no dialog is shown.
        final int ordinal = extras.getInt("CRM_NOTIFICATION_ORDINAL", 0);
        if( ordinal == 0 )
        {
            return;
        }

        final ServerConfig serverConfig = AppState.getInstance().getServerConfig();
        if( serverConfig == null ||
                !serverConfig.isStatusOK() ||
                serverConfig.getCrmNotificationStrings() == null )
        {
            return;
        }

        final String message = getMessageForOrdinal(
                serverConfig,
                ordinal);
        if( TextUtils.isEmpty(message) )
        {
            TwLog.w(getClass(), "No message defined for no guide reminder with ordinal: " + ordinal);
            return;
        }

        // signal to main activity to show the guides tab
        EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));

        // The dialog body repeats the step text the notification carried, and the layout's
        // checkbox decides the opt-out.
        final View dialogView = activity.getActivity().getLayoutInflater().inflate(R.layout.dialog_warning, null, false);
        final TextView dialogText = (TextView) dialogView.findViewById(R.id.Dialog_Warning_Text);
        dialogText.setText(message);
        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.Dialog_Warning_CheckBox);

        // Runs for either button. A checked box cancels the pending reminders, records the opt-out
        // date and logs it with the count read at click time. Only the positive button then opens
        // guide search.
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dlg, final int which) {
                if( checkBox.isChecked() )
                {
                    TwNotificationManager.cancelNoGuideReminders(
                            activity.getApplicationContext(),
                            false);
                    userSharedPreferences.updateNoGuideReminderOptOutDate(CrmNotificationType.NO_GUIDE_REMINDER);
                    analyticsManager.logCrmReminderOptOut(
                            activity,
                            CrmNotificationType.NO_GUIDE_REMINDER,
                            notificationCount);
                }
                if( which == DialogInterface.BUTTON_POSITIVE )
                {
                    activity.startActivity(new Intent(activity, SearchGuidesActivity.class));
                }
            }
        };

        // The title uses the same server key as the notification, and the two button labels come
        // from the search-guides and no-thanks strings.
        activity.getDialogManager()
                .showPromptUser(serverConfig.getCrmNotificationStrings().get("mobile_crm_no_guide_title"),
                        null,
                        dialogView,
                        activity.getString(R.string.input_hint_search_guides),
                        activity.getString(R.string.dialog_no_thanks),
                        null)
                .setOnClickListener(onClickListener);
    }

    /**
     * No reminder state is tracked by this handler, so dismissal needs no cleanup.
     */
    @Override
    public void onNotificationDismissed(final Context context,
                                        final Intent intent,
                                        final NotificationManagerCompat notificationManager)
    {

    }

    /**
     * Maps step 1, 2 or 3 to its server text key; any other ordinal is logged and yields null,
     * which callers treat like empty text and stop.
     */
    private static String getMessageForOrdinal(final ServerConfig serverConfig,
                                               final int ordinal)
    {
        switch( ordinal )
        {
            case 1:
                return serverConfig.getCrmNotificationStrings().get("mobile_crm_no_guide_notification_text_step_1");
            case 2:
                return serverConfig.getCrmNotificationStrings().get("mobile_crm_no_guide_notification_text_step_2");
            case 3:
                return serverConfig.getCrmNotificationStrings().get("mobile_crm_no_guide_notification_text_step_3");
            default:
                TwLog.e(NoGuideReminderHandler.class, "Invalid ordinal for preview reminder notification: " + ordinal);
                break;
        }
        return null;
    }

    /**
     * Logs a conversion with the current shown count, which is read here and not incremented, then
     * cancels the reminders.
     */
    public void onItemPurchased(final PurchasableItem item,
                                final Context context)
    {
        TwLog.i(getClass(), "Guide restored: " + item + "\nCancelling no guide push!");
        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        AnalyticsManager.getInstance().logCrmReminderConverted(
                context,
                CrmNotificationType.NO_GUIDE_REMINDER,
                item,
                userSharedPreferences.getCrmNoGuideReminderNotificationCount());
        TwNotificationManager.cancelNoGuideReminders(
                context,
                true);
    }

    /**
     * Cancels reminders the same way as a purchase but logs no conversion.
     */
    public void onItemRestored(final PurchasableItem item,
                               final Context context)
    {
        TwLog.i(getClass(), "Package deal restored: " + item + "\nCancelling no guide push!");
        TwNotificationManager.cancelNoGuideReminders(
                context,
                true);
    }
}
