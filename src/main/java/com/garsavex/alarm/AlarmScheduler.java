package com.garsavex.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

/**
 *
 * Abstraction for {@link AlarmManager}.
 *
 */
public class AlarmScheduler
{
    /**
     * Schedules the {@link AlarmBroadcastReceiver} to handle alarms. The
     * intent are pretty lax, but they must meet certain criteria if a valid
     * intent is needed to be created:
     *
     * 1) There must be at least one intent category passed into this method
     * and every category name should refer to a class that will handle the
     * broadcast.
     *
     * 2) The action is also required to be specified and should not be {@code
     * null}
     *
     * Nothing is scheduled if an alarm with the same request code and the same
     * intent is already scheduled.
     *
     * @param context
     *         The context.
     *
     * @param alarmRequestCode
     *         This is used as a request code for the {@link PendingIntent}
     *         that is created as well as the unique ID for the alarm.
     *
     * @param categories
     *         If this is not specified, an {@link IllegalArgumentException} is
     *         logged. Each category should map to the name of a class that
     *         will handle this intent.
     *
     * @param action
     *         If this is not specified, an {@link IllegalArgumentException} is
     *         logged.
     *
     * @param triggerOffset
     *         The first trigger occurs at this offset (in milliseconds).
     *
     * @param isWallClockTime
     *         Whether or not to trigger off the wall clock.
     *
     * @param repeatDuration
     *         If this is greater than {@code 0}, then the alarm is configured
     *         to repeat off this value.
     *
     * @param customExtras
     *         Optional extra data that should be included in the intent.
     *
     */
    @SuppressLint( "NewApi" )
    public static void scheduleAlarm( final Context context,
                                      final int alarmRequestCode,
                                      final String[] categories,
                                      final String action,
                                      final long triggerOffset,
                                      final boolean isWallClockTime,
                                      final long repeatDuration,
                                      final Bundle customExtras )
    {
        // Zero or negative offsets are rejected before any intent is built, so nothing is
        // scheduled or looked up.
        if( triggerOffset <= 0 )
        {
            TwLog.w( AlarmScheduler.class,
                     new IllegalArgumentException( "Trigger offset must be greater than 0!" ) );

            return;
        }

        final Intent targetIntent = newAlarmTargetIntent( context,
                                                          categories,
                                                          action,
                                                          customExtras );

        if( targetIntent == null )
        {
            return;
        }

        // PendingIntent matching compares action, component and categories but not extras. An
        // alarm already scheduled with different extras therefore counts as scheduled, and the new
        // extras are dropped.
        if( isAlarmScheduled( context,
                              alarmRequestCode,
                              targetIntent ) )
        {
            return;
        }

        // The clock must match the alarm type. RTC uses wall-clock time and ELAPSED_REALTIME uses
        // time since boot; mixing them would fire at the wrong moment.
        final int alarmType = isWallClockTime ? AlarmManager.RTC_WAKEUP : AlarmManager.ELAPSED_REALTIME_WAKEUP;
        final long currentTime = isWallClockTime ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
        // Flags of 0 reuse any matching PendingIntent unchanged. Here no match exists, because the
        // check above returned early.
        final PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast( context.getApplicationContext(),
                                                                             alarmRequestCode,
                                                                             targetIntent,
                                                                             0 );
        // Example: elapsed realtime 5000 plus an offset of 60000 triggers at 65000 on the same
        // clock.
        final long triggerTime = currentTime + triggerOffset;
        final AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );

        // From API 19 repeating alarms are inexact, so repeated triggers may drift from
        // repeatDuration.
        if( repeatDuration > 0 )
        {
            alarmManager.setRepeating( alarmType,
                                       triggerTime,
                                       repeatDuration,
                                       pendingAlarmIntent );
        }
        else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            alarmManager.setExact( alarmType,
                                   triggerTime,
                                   pendingAlarmIntent );
        }
        else
        {
            alarmManager.set( alarmType,
                              triggerTime,
                              pendingAlarmIntent );
        }
    }

    /**
     * Cancels a currently scheduled alarm.
     *
     * @param context
     *         The context.
     *
     * @param alarmRequestCode
     *         This is used as a request code for the {@link PendingIntent}
     *         that is created as well as a unique ID for the alarm.
     *
     * @param categories
     *         If this is not specified, an {@link IllegalArgumentException} is
     *         logged. Each category should map to the name of a class that
     *         will handle this intent.
     *
     * @param action
     *         If this is not specified, an {@link IllegalArgumentException} is
     *         logged.
     */
    public static void cancelAlarm( final Context context,
                                    final int alarmRequestCode,
                                    final String[] categories,
                                    final String action )
    {
        // Extras take no part in PendingIntent matching, so null extras still find an alarm
        // scheduled with extras.
        final Intent targetIntent = newAlarmTargetIntent( context,
                                                          categories,
                                                          action,
                                                          null );

        if( targetIntent == null )
        {
            return;
        }

        final PendingIntent pendingAlarmIntent = getExistingAlarmPendingIntent( context,
                                                                                alarmRequestCode,
                                                                                targetIntent );

        if( pendingAlarmIntent != null )
        {
            final AlarmManager alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );

            // The PendingIntent is cancelled as well, so a later FLAG_NO_CREATE lookup returns
            // null and isAlarmScheduled reports false.
            alarmManager.cancel( pendingAlarmIntent );

            pendingAlarmIntent.cancel();
        }
    }

    /***
     * Only returns {@code true} if an alarm by the same request code with the
     * same parameters is already scheduled.
     *
     * @param context
     *         The context.
     *
     * @param alarmRequestCode
     *         This is used as a request code for the {@link
     *         android.app.PendingIntent} that is created as well.
     *
     * @param category
     *         If this is not specified, an {@link IllegalArgumentException} is
     *         logged. Each category should map to the name of a class that
     *         will handle this intent.
     *
     * @param action
     *         If this is not specified, an {@link IllegalArgumentException} is
     *         logged.
     *
     * @return
     * Whether the alarm is scheduled.
     */
    public static boolean isAlarmScheduled( final Context context,
                                            final int alarmRequestCode,
                                            final String[] category,
                                            final String action )
    {
        final Intent targetIntent = newAlarmTargetIntent( context,
                                                          category,
                                                          action,
                                                          null );

        if( targetIntent == null )
        {
            // An invalid category or action yields false, the same result as no scheduled alarm.
            TwLog.e( AlarmScheduler.class,
                     "Could not create alarm intent!" );

            return false;
        }

        return isAlarmScheduled( context,
                                 alarmRequestCode,
                                 targetIntent );
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent when no matching one exists.
     */
    private static PendingIntent getExistingAlarmPendingIntent( final Context context,
                                                                final int alarmRequestCode,
                                                                final Intent targetIntent )
    {
        return PendingIntent.getBroadcast( context.getApplicationContext(),
                                           alarmRequestCode,
                                           targetIntent,
                                           PendingIntent.FLAG_NO_CREATE );
    }

    private static boolean isAlarmScheduled( final Context context,
                                             final int alarmRequestCode,
                                             final Intent targetIntent )
    {
        final PendingIntent pendingAlarmIntent = getExistingAlarmPendingIntent( context,
                                                                                alarmRequestCode,
                                                                                targetIntent );

        return pendingAlarmIntent != null;
    }

    /**
     * Returns null when categories are null or empty, or when action is null. Each failure is
     * logged with the inputs.
     */
    private static Intent newAlarmTargetIntent( final Context context,
                                                final String[] categories,
                                                final String action,
                                                final Bundle customExtras )
    {
        // The explicit component limits delivery to AlarmBroadcastReceiver, which dispatches on
        // the categories added below.
        final Intent targetIntent = new Intent( context,
                                                AlarmBroadcastReceiver.class );

        if( categories == null ||
            categories.length == 0 )
        {
            TwLog.w( AlarmScheduler.class,
                     new IllegalArgumentException( "At least one intent category is requred" ) );

            logUnableToCreateTargetIntent( categories,
                                           action,
                                           customExtras );

            return null;
        }

        for( final String category : categories )
        {
            targetIntent.addCategory( category );
        }

        if( action == null )
        {
            TwLog.w( AlarmScheduler.class,
                     new IllegalArgumentException( "An intent action is requred" ) );

            logUnableToCreateTargetIntent( categories,
                                           action,
                                           customExtras );

            return null;
        }

        targetIntent.setAction( action );

        if( customExtras != null )
        {
            targetIntent.putExtras( customExtras );
        }

        return targetIntent;
    }

    private static void logUnableToCreateTargetIntent( final String[] categories,
                                                       final String action,
                                                       final Bundle customExtras )
    {
        // Null categories or extras are logged as "null" rather than joined, which avoids a
        // NullPointerException while reporting the failure.
        final StringBuilder builder = new StringBuilder().append( "Could not create target intent" )
                                                         .append( ":\nCategories = " )
                                                         .append( categories != null?
                                                                  StringUtils.join( categories,
                                                                                                 ',' ) :
                                                                  null )
                                                         .append( "\nAction = " )
                                                         .append( action )
                                                         .append( "\nExtras = " )
                                                         .append( customExtras != null?
                                                                  customExtras.toString() :
                                                                  null );

        TwLog.e( AlarmScheduler.class,
                 builder.toString() );
    }
}
