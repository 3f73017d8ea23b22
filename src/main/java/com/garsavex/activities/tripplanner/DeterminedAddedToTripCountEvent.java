/*
 * Carries an added-to-trip count for one key (a PlaceListItem id, a location id or a full tour id)
 * along with the guide and user it was computed for. Receivers call the isFor overload that
 * matches their own key to tell whether the event concerns them.
 */
package com.garsavex.activities.tripplanner;

import java.util.UUID;

public class DeterminedAddedToTripCountEvent {

    private UUID mPlaceListItemId;

	private int mLocationId;

    private int mGuideId;

    private long mUserId;

    private int mAddedToTripCount;

    private String mFullTourId;

    private DeterminedAddedToTripCountEvent(final int guideId, final long userId, final int addedToTripCount) {
        mGuideId = guideId;
        mUserId = userId;
        mAddedToTripCount = addedToTripCount;
    }

    public DeterminedAddedToTripCountEvent(final UUID placeListItemId, final int guideId, final long userId, final int addedToTripCount) {
        this(guideId, userId, addedToTripCount);
        mPlaceListItemId = placeListItemId;
    }

    public DeterminedAddedToTripCountEvent(final int locationId, final int guideId, final long userId, final int addedToTripCount) {
        this(guideId, userId, addedToTripCount);
        mLocationId = locationId;
    }

    public DeterminedAddedToTripCountEvent(final String fullTourId, final long userId, final int addedToTripCount) {
        // The guide id is set to 0 for this key; isFor(String, long) compares only the tour id and
        // the user.
        this(0, userId, addedToTripCount);
        mFullTourId = fullTourId;
    }

    public int getAddedToTripCount() {
        return mAddedToTripCount;
    }

    /**
     * Requires a matching guide and user and a non-null stored item id equal to the argument;
     * events built from a location or tour id never match here.
     */
    public boolean isFor(final UUID placeListItemId, final int guideId, final long userId) {
        if (mGuideId == guideId && mUserId == userId) {
            return mPlaceListItemId != null && mPlaceListItemId.equals(placeListItemId);
        } else {
            return false;
        }
    }

    public boolean isFor(final int locationId, final int guideId, final long userId) {
        // Location ids are compared directly, so an event built from a UUID has location id 0 and
        // matches a call with locationId 0 when guide and user agree.
        return mGuideId == guideId && mUserId == userId && mLocationId == locationId;
    }

    public boolean isFor(final String fullTourId, final long userId) {
        return mFullTourId != null && mFullTourId.equals(fullTourId) && mUserId == userId;
    }

}
