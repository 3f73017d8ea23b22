// Stand-in for com.google.android.gms.analytics.CampaignTrackingReceiver (Google Analytics v4 for
// Android): keeps the install referrer of the broadcast in GoogleAnalytics (getCampaignReferrer()).
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleAnalytics.getInstance(context).setCampaignReferrer(intent.getStringExtra("referrer"));
    }
}
