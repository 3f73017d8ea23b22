package com.garsavex.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.DataController;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.notification.CrmNotificationType;
import com.garsavex.notification.TwNotificationManager;

/**
 * Receives paid download events.
 * <p>
 * When the corresponding event is received, we check if the purchased guide was
 * previously downloaded, and if it was, we log a CRM reminder conversion when the guide is
 * now accessible and a conversion is pending, and then we cancel any scheduled preview
 * purchase reminders for this guide.
 * </p>
 */
public class PaidDownloadBroadcastReceiver extends BroadcastReceiver {

    /** The intent action value for paid download events. */
    public static final String PAID_DOWNLOAD_INTENT_ACTION = "com.garsavex.intent.ACTION_PAID_DOWNLOAD";

    /**
     * Every missing or default extra ends handling silently: guide id 0, a null language and user
     * id -1 all count as absent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (null == extras || extras.isEmpty()) {
            TwLog.d(getClass(), "Empty bundle!");
            return;
        }
        // valid guide id ?
        final int guideId = intent.getIntExtra("guideId", 0);
        if (guideId == 0) {
            return;
        }
        // valid language ?
        Language language = (Language) intent.getSerializableExtra("language");
        if (language == null) {
            return;
        }
        // valid user id ?
        final long userId = intent.getLongExtra("userId", -1L);
        if (userId == -1L) {
            return;
        }
        // get DataModel
        GuideManager manager = GuideManager.getInstance();
        // Only guides already downloaded with a transient guide get the conversion logging and
        // reminder cancellation; anything else returns early.
        GuideDataModel model = manager.getCurrentGuideList().getGuideDataModel(guideId);
        TransientGuide guide = model != null ? model.getTransientGuide() : null;
        if (model == null || !model.isDownloaded() || guide == null) {
            // Was not downloaded before.
            TwLog.d(getClass(), "Empty resultSet!");
            return;
        }
        Context app = context.getApplicationContext();
        final DataController dataController = DataController.getInstance();
        final UserSharedPreferences userSharedPreferences = dataController.getUserSharedPreferences();
        // A conversion is logged only when the user can now access the guide and a preview
        // purchase reminder conversion is pending.
        if (model.isAccessible(userId) && userSharedPreferences.isPendingCrmReminderConversion(CrmNotificationType.PREVIEW_PURCHASE_REMINDER)) {
            AnalyticsManager.getInstance().logCrmReminderConverted(
                    app,
                    CrmNotificationType.PREVIEW_PURCHASE_REMINDER,
                    guide,
                    userSharedPreferences.getCrmPreviewUpgradeReminderNotificationCount(guide)
            );
        }
        // Runs whether or not a conversion was logged, so every received purchase of a downloaded
        // guide cancels its pending reminders.
        TwNotificationManager.cancelPreviewPurchaseReminders(
                app,
                guide,
                true
        );
    }

}
