/*
 * Feeds FcmListenerService hand-built push messages and checks what each pn_type leads to. Type 1
 * posts a notification whose id is pn_id and records that id as pending. Type 2 in the background
 * records a trip sync for guide_id, and type 3 records a guide sync. The shadow of the
 * notification manager lists what was posted.
 */
package com.garsavex.notification.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.garsavex.AppState;
import com.garsavex.helpers.UserSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {

    private FcmListenerService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // setupService creates the service and runs onCreate, as the system would before
        // delivering a message.
        service = Robolectric.setupService(FcmListenerService.class);
        Context context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aMessagePushShowsItsNotification() {
        service.onMessageReceived(push("pn_type", "1", "pn_id", "42", "message", "New guides are out"));

        // The notification id is pn_id from the data, 42.
        Notification notification = notifications.getNotification(42);
        assertNotNull(notification);
        assertEquals("New guides are out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(UserSharedPreferences.get().getPendingPushNotificationIds().contains(42));
    }

    @Test
    public void aBlankMessageShowsNothing() {
        // A message of only spaces counts as blank, so nothing at all is posted.
        service.onMessageReceived(push("pn_type", "1", "pn_id", "43", "message", "  "));

        assertEquals(0, notifications.size());
    }

    @Test
    public void aTripSyncPushInTheBackgroundKeepsTheSyncForThatGuide() {
        // The test depends on the app not being in the foreground, so it checks that first.
        assertFalse(AppState.getInstance().isInForeground());

        service.onMessageReceived(push("pn_type", "2", "guide_id", "7"));

        assertTrue(UserSharedPreferences.get().isPendingPushToSyncTrips(7));
        // Only guide 7 is marked; any other guide id stays unmarked.
        assertFalse(UserSharedPreferences.get().isPendingPushToSyncTrips(8));
    }

    @Test
    public void aGuideSyncPushInTheBackgroundKeepsTheSync() {
        service.onMessageReceived(push("pn_type", "3"));

        assertTrue(UserSharedPreferences.get().isPendingPushToSyncGuides());
    }

    /**
     * Keys and values alternate, and all are put as strings, as FCM data values are; RemoteMessage
     * wraps the bundle as its data.
     */
    private static RemoteMessage push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }
}
