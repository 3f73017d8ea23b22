/*
 * Opens a tapped location either as a sub-guide or as a swipeable POI detail page. run() first
 * checks whether the location qualifies as a sub-guide and, if so, looks up its POI chapter in the
 * guide database. A found chapter starts GuideStartActivity, while no chapter or a database error
 * falls through to PlaceDetailActivity with the given POIs as pages. The calling activity is held
 * only weakly, and each opening path does nothing if the activity is gone or its fragment manager
 * is destroyed.
 */
package com.garsavex.activities.placedetail.poi;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.Location;
import com.garsavex.models.ServerSideChapter;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public final class OpenPoiAsync implements Runnable {

    private WeakReference<FragmentActivity> caller;
    private Location location;
    private int currentViewId;
    private final String sscPath;
    private Guide guide;
    private ServerSideChapter chapter;
    private List<? extends Location> allPois;
    private final int primaryColor;

    private final boolean limitedPlaceDetail;

    public OpenPoiAsync(FragmentActivity caller,
                        Location location,
                        int currentViewId,
                        String sscPath,
                        Guide guide,
                        ServerSideChapter chapter,
                        List<? extends Location> allPois,
                        int primaryColor,
                        boolean limitedPlaceDetail) {
        // Weak reference so a pending runnable does not keep a finished activity alive.
        this.caller = new WeakReference<>(caller);
        this.location = location;
        this.currentViewId = currentViewId;
        this.sscPath = sscPath;
        this.guide = guide;
        this.chapter = chapter;
        this.allPois = allPois;
        this.primaryColor = primaryColor;
        this.limitedPlaceDetail = limitedPlaceDetail;
    }

    @Override
    public void run() {
        // The sub-guide is tried first; every path that does not return inside this block ends in
        // openAsPoi.
        if (shouldOpenAsSubGuide()) {
            try {
                ServerSideChapter poiChapter = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES)
                        .getServerSideChapterDao()
                        .findPoiChapterWithChildren(location.getLocationId(), guide.getGuideId(), guide.getLanguage());
                // A null chapter means the destination has no sub-guide, so it opens as a normal
                // POI.
                if (poiChapter != null) {
                    openAsSubGuide(poiChapter);
                    return;
                }
            } catch (SQLException e) {
                // Lookup errors are logged and not rethrown, so the location still opens as a POI.
                TwLog.e(getClass(), "Could not determine whether this POI is available as a sub-guide!");
            }
        }

        openAsPoi();
    }

    // destinations open as sub-guide, except when coming from view id 1000000101
    private boolean shouldOpenAsSubGuide() {
        return !limitedPlaceDetail && location.isDestination() && currentViewId != 1000000101;
    }


    /**
     * Linear search returning the first position whose id matches, or -1 for a null list or no
     * match; the result becomes the pager start page.
     */
    private static int indexOfLocationId(final int locationId, final List<? extends Location> all) {
        if (all == null) {
            return -1;
        }

        for (int i = 0, size = all.size(); i < size; ++i) {
            if (all.get(i).getLocationId() == locationId) {
                return i;
            }
        }
        return -1;
    }

    private void openAsPoi() {
        final FragmentActivity activity = caller.get();

        if (activity != null && activity.getSupportFragmentManager() != null && !activity.getSupportFragmentManager().isDestroyed()) {
            List<? extends Location> localAllPois;
            // With a null or empty POI list, the pager shows only this location, which then sits
            // at index 0.
            if (allPois != null && !allPois.isEmpty()) {
                localAllPois = allPois;
            } else {
                localAllPois = Collections.singletonList(location);
            }

            final List<PlaceDetailItem<?>> items = PlaceDetailItem.newItemListFromLocations(localAllPois);
            // Null is passed for the parent place list, and the start index is this location's
            // position in the list, for example the third of five POIs opens at index 2.
            final Intent intent = PlaceDetailActivity.newPlaceDetailIntent(activity, guide, chapter, null, items, indexOfLocationId(location.getLocationId(), localAllPois), primaryColor, this.limitedPlaceDetail);

            // A zero color is treated as unset and is not added to the intent.
            if (primaryColor != 0) {
                ActivityHelper.addPrimaryColorToIntent(primaryColor, intent);
            }
            activity.startActivity(intent);
        }
    }

    private void openAsSubGuide(final ServerSideChapter chapter) {
        final FragmentActivity activity = caller.get();
        if (activity != null && !activity.getSupportFragmentManager().isDestroyed()) {
            // The sub-guide opens at the POI chapter found in run(), together with the stored
            // sscPath.
            final Intent intent = GuideStartActivity.newIntent(guide, chapter, sscPath, activity);
            if (primaryColor != 0) {
                ActivityHelper.addPrimaryColorToIntent(primaryColor, intent);
            }
            activity.startActivity(intent);
        }
    }

}
