package com.garsavex.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.garsavex.activities.AbstractFragmentActivity;

/**
 * Each CrmNotificationType creates one implementation of this interface, calling the no-argument
 * constructor by reflection. Implementations therefore need a public no-argument constructor and
 * must not depend on state set up in a constructor with arguments.
 */
public interface CrmNotificationHandler {
    /**
     * Called when a notification of the specified type is about to be created.
     * @param context Context in which the notification will be created.
     * @param intent CRM notification intent which has triggered the notification.
     * @param notificationCompat NotificationCompat instance
     */
    void onCreateNotification(Context context, Intent intent, NotificationManagerCompat notificationCompat);

    /**
     * Called when the user has clicked on the CRM notification of the given type.
     * @param activity Activity that is being resumed by the notification
     * @param notificationData Data that the notification has passed to the activity
     */
    void onNotificationClicked(AbstractFragmentActivity activity, Bundle notificationData);

    /**
     * Called when the user has dismissed (closed, swiped away) the CRM notification of the given
     * type.
     * @param context Context in which the dismissal is handled.
     * @param intent CRM notification intent which has triggered the dismissal.
     * @param notificationCompat NotificationCompat instance
     */
    void onNotificationDismissed(Context context, Intent intent, NotificationManagerCompat notificationCompat);
}
