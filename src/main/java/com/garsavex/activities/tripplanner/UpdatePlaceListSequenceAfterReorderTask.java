/*
 * Background task that passes a place-list reorder to TripPlannerDataHelper. The reorder is given
 * by guide and user, the moved list's id, the first and last affected sequence and the increment
 * flag. An SQLException is only logged, so the caller gets no failure signal.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.UUID;

public class UpdatePlaceListSequenceAfterReorderTask extends AsyncTask<Object, Void, Void> {

    private int mGuideId;
    private long mUserId;
    private UUID mMovedId;
    private int mFirstAffectedSequence;
    private int mLastAffectedSequence;
    private boolean mIncrement;

    /**
     * All inputs are captured here because doInBackground ignores its varargs parameters.
     */
    public UpdatePlaceListSequenceAfterReorderTask(int guideId,
                                                   long userId,
                                                   UUID movedId,
                                                   int firstAffectedSequence,
                                                   int lastAffectedSequence,
                                                   boolean increment) {
        mGuideId = guideId;
        mUserId = userId;
        mMovedId = movedId;
        mFirstAffectedSequence = firstAffectedSequence;
        mLastAffectedSequence = lastAffectedSequence;
        mIncrement = increment;
    }

    @Override
    protected Void doInBackground(Object... params) {
        try {
            TripPlannerDataHelper.updatePlaceListSequenceAfterReorder(mGuideId,
                    mUserId,
                    mMovedId,
                    mFirstAffectedSequence,
                    mLastAffectedSequence,
                    mIncrement);
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not update sequence for PlaceLists!", e);
        }

        // Fields are reset after the update, so a finished task keeps no reorder state.
        mGuideId = 0;
        mUserId = 0;
        mMovedId = null;
        mFirstAffectedSequence = 0;
        mLastAffectedSequence = 0;
        mIncrement = false;

        return null;
    }
}
