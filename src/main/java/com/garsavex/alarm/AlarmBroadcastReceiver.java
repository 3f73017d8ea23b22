package com.garsavex.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsavex.helpers.TwLog;
import com.garsavex.notification.TwNotificationManager;

import java.util.Set;

/**
 * Listens for intent broadcasts that are triggered by {@link android.app.AlarmManager}.
 *
 * The intent categories must contain the class names of the components that
 * handle the alarm; they determine which method to invoke.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( final Context context,
                           final Intent intent )
    {
        // getCategories() returns null when the intent has no categories, so null and empty are
        // both rejected before dispatching.
        final Set< String > categories = intent.getCategories();

        if( categories == null ||
            categories.isEmpty() )
        {
            TwLog.w( getClass(),
                     new IllegalArgumentException( "An intent category is requred" ) );

            return;
        }

        // Each category names the handler class. Categories with no matching branch here are
        // silently ignored.
        if( categories.contains( TwNotificationManager.class.getName() ) )
        {
            TwNotificationManager.onAlarmTriggered( context,
                                                   intent );
        }
    }
}
