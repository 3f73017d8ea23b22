package com.garsavex.notification;

import android.content.Context;

/**
 * Provides registration with a push notification service.
 */
public interface PushNotificationProvider
{
    /**
     * Get the ID of the current push provider.
     */
    public int getPushPlatformId();

    /**
     * Registers device with the push notifications service provider.
     * @return Push notification service provider registration ID
     */
    String registerForPushNotifications(Context context);
}
