/*
 * Supplies AdMob configuration to the provider: the ads-enabled flag from a boolean resource, and
 * the ad unit id for each ad type from string-array resources, chosen by A/B test variant. It also
 * builds the AdRequest, which carries guide details and the test-ads switch as AdMob network
 * extras. All methods are static and keep no state; they only read resources, preferences and the
 * A/B config.
 */
package com.garsavex.ads.admob;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.ads.AdType;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import java.util.HashMap;
import java.util.Map;

public class AdsHelper {

    static boolean areAdsEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.admob_ads_enabled);
    }

    /**
     * A null guide gives a request without guide keys. The guide_id key carries the guide's
     * location id, not getGuideId(), and that id is also what gets logged.
     */
    static AdRequest getAdRequestWithAdditionalParams(Guide guide) {
        Bundle bundle = new Bundle();

        if (guide != null) {
            bundle.putString("guide_id", String.valueOf(guide.getLocationId()));
            bundle.putString("guide_name", String.valueOf(guide.getName()));

            String locationId = String.valueOf(guide.getLocationId());
            TwLog.i(AdsHelper.class, "guide_id:" + locationId);
        }

        // The test-ads switch comes from user preferences on every call, so toggling it affects
        // the next request without rebuilding anything.
        if (DataController.getInstance().getUserSharedPreferences().shouldShowTestAds()) {
            bundle.putString("test_ads", "1");
            TwLog.i(AdsHelper.class, "test_ads=1 added to ad request: ");
        }

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                .build();
    }

    /**
     * Each array entry has the form key:unitId. Entries that do not split into exactly two parts
     * are skipped, and a repeated key keeps its last value. Lookup tries
     * bannerVsNativeAds2-<variant> first, then the entry with an empty key. Example: entries
     * "bannerVsNativeAds2-b:U1" and ":U0" give U1 for variant b and U0 for any other variant.
     */
    public static String getAdUnit(Context context, AdType adType) {
        String[] idList = context.getResources().getStringArray(getAdUnitArrayResId(adType));
        Map<String, String> adUnitIdPerVariant = new HashMap<>();

        for (String s : idList) {
            String[] adUnitIdExperimentSplit = s.split(":");

            if (adUnitIdExperimentSplit.length != 2) continue;

            adUnitIdPerVariant.put(adUnitIdExperimentSplit[0], adUnitIdExperimentSplit[1]);
        }

        String abTestPostfix = "bannerVsNativeAds2-" + AbTestConfig.get().getVariant("bannerVsNativeAds2");

        String adUnitId = adUnitIdPerVariant.get(abTestPostfix);

        if (adUnitId == null) { //if no find id for such ab test variant
            adUnitId = adUnitIdPerVariant.get(""); //return normal
        }

        // When nothing matches, for example because BILLBOARD maps to the empty array, the problem
        // is sent to the crash logger and an empty unit id is returned instead of throwing.
        if (adUnitId == null) {
            String errMessage = "No ads of type " + adType + " configured for this app!";
            IllegalStateException e = new IllegalStateException(errMessage);

            TwLog.i(AdsHelper.class, "Error when determining adUnitId!", e);
            CrashLogger.getInstance().logException(e);

            return "";
        }

        return adUnitId;
    }

    private static String getGuideAccessModelAbTestPostfixString() {
        return "";
    }

    /**
     * Types that have no ad units of their own, and any type not listed, map to the empty string
     * array, which makes getAdUnit fall through to its empty result.
     */
    private static int getAdUnitArrayResId(AdType adType) {
        switch (adType) {
            case INTERSTITIAL:
                return R.array.interstitial_ad_unit_ids;
            case BANNER:
                return R.array.ad_banner_unit_ids;
            case BILLBOARD:
                return R.array.empty_string_array;
            case NATIVE_CARD:
                return R.array.native_ad_card_unit_ids;
            case NATIVE_BANNER:
                return R.array.native_ad_banner_unit_ids;
            default:
                return R.array.empty_string_array;
        }
    }
}
