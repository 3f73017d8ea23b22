/*
 * Background task that writes the chosen data types of one PlaceListItem through
 * TripPlannerDataHelper, and logs an SQLException rather than rethrowing it.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UpdatePlaceListItemDataTask extends AsyncTask<Void, Void, Void> {

    private PlaceListItem mPlaceListItem;
    private List<PlaceListItemDataType> mUpdatedTypes;

    public UpdatePlaceListItemDataTask(PlaceListItem placeListItem,
                                       List<PlaceListItemDataType> updatedTypes) {
        mPlaceListItem = placeListItem;
        // The type list is copied, so later changes to the caller's list do not affect the write.
        mUpdatedTypes = new ArrayList<>(updatedTypes);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            TripPlannerDataHelper.updatePlaceListItemData(mPlaceListItem,
                    mUpdatedTypes);
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not update data for " + mPlaceListItem + "!", e);
        }

        // References are dropped after the write, so the finished task no longer holds the item.
        mPlaceListItem = null;
        mUpdatedTypes = null;

        return null;
    }
}
