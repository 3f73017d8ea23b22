/*
 * Logs each broadcast Intent it receives and passes the same Context and Intent to every receiver
 * in a fixed array, here only the Google Analytics CampaignTrackingReceiver.
 */
package com.garsavex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.garsavex.helpers.TwLog;

public class TwInstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TwLog.i(getClass(), "INSTALL_REFERRER broadcast received: " + intent);
        // Fresh receiver instances are built for each broadcast and called directly in order, so
        // adding a forwarding target only means adding it to this array.
        final BroadcastReceiver[] installReferrerReceivers = new BroadcastReceiver[]{
            new CampaignTrackingReceiver()
        };
        for (BroadcastReceiver installReferrerReceiver : installReferrerReceivers) {
            TwLog.i(getClass(), "Forwarding INSTALL_REFERRER broadcast to: " + installReferrerReceiver.getClass().getName());
            installReferrerReceiver.onReceive(context, intent);
        }
    }

}
