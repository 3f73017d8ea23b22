/*
 * Looks up, in the background, the ids of PlaceLists with unsynced changes for a guide and user,
 * and posts them in a PlaceListSyncStateDeterminedEvent.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;

/**
 * Determines which {@link PlaceList}s have unsynced changes.
 *
 */
public final class DeterminePlaceListSyncStateTask extends AsyncTask<Void, Void, Void> {

    private final int mGuideId;

    private final long mUserId;

    public DeterminePlaceListSyncStateTask(final int guideId, final long userId) {
        this.mGuideId = guideId;
        this.mUserId = userId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Set<UUID> unsynced = TripPlannerDataHelper.getUnsyncedPlaceListIds(mGuideId, mUserId);
            EventBus.getDefault().post(new PlaceListSyncStateDeterminedEvent(unsynced));
        } catch (SQLException e) {
            // On a database error only a log entry is written and no event is posted, so
            // subscribers receive nothing rather than an empty set.
            TwLog.e(getClass(), "Could not determine PlaceListSyncStates!", e);
        }
        return null;
    }

}
