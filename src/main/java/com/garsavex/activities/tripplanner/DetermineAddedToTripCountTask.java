/*
 * Asks TripPlannerDataHelper to determine how often one item has been added to trips for a guide
 * and user, keyed either by a PlaceListItem id or by a location id. The constructor used decides
 * which helper overload runs. The task returns nothing itself; the helper's call is all it does.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.UUID;

/**
 * This task is used to determine how often a specific POI has been added to all Trips.
 */
public class DetermineAddedToTripCountTask extends AsyncTask<Void, Void, Void> {

    private UUID mPlaceListItemId;

    private int mLocationId;

    private int mGuideId;

    private long mUserId;

    /**
     * Private, so each task is built with one of the two keys.
     */
    private DetermineAddedToTripCountTask(final int guideId, final long userId) {
        mGuideId = guideId;
        mUserId = userId;
    }

    public DetermineAddedToTripCountTask(final UUID placeListItemId, final int guideId, final long userId) {
        this(guideId, userId);
        mPlaceListItemId = placeListItemId;
    }

    public DetermineAddedToTripCountTask(final int locationId, final int guideId, final long userId) {
        this(guideId, userId);
        mLocationId = locationId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A non-null item id takes precedence; otherwise the location id is used, which stays
            // 0 if the UUID constructor was given null.
            if (mPlaceListItemId != null) {
                TripPlannerDataHelper.determineAddedToTripCount(mPlaceListItemId, mGuideId, mUserId);
            } else {
                TripPlannerDataHelper.determineAddedToTripCount(mLocationId, mGuideId, mUserId);
            }
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not determine added to trip count for "
                    + (mPlaceListItemId == null ? mLocationId : mPlaceListItemId) + ".", e);
        }

        // The fields are zeroed after the call, whether it succeeded or failed.
        mLocationId = 0;
        mPlaceListItemId = null;
        mGuideId = 0;
        mUserId = 0;
        return null;
    }

}
