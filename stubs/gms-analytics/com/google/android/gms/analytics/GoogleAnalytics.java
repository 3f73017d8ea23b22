// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics v4 for Android,
// play-services-analytics): nothing is sent anywhere; the hits that the trackers send are kept in an
// in-memory list that tests read with getSentHits(), unless the app has opted out.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mSentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile boolean mAppOptOut;
    private volatile String mCampaignReferrer;

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here, while the library's getInstance keeps the application context
     * for its work.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** Nothing is dispatched, so the period has no effect. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /** Nothing is dispatched, so dry run has no effect; hits are kept either way. */
    public void setDryRun(boolean dryRun) {
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    void record(Map<String, String> hit) {
        if (!mAppOptOut) {
            mSentHits.add(hit);
        }
    }

    /** For tests: the hits sent so far, each as its parameter map. */
    public List<Map<String, String>> getSentHits() {
        synchronized (mSentHits) {
            return new ArrayList<>(mSentHits);
        }
    }

    void setCampaignReferrer(String referrer) {
        mCampaignReferrer = referrer;
    }

    /** For tests: the referrer of the last install broadcast given to CampaignTrackingReceiver. */
    public String getCampaignReferrer() {
        return mCampaignReferrer;
    }
}
