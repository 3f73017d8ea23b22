package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Tour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * This event is posted when a {@link PlaceListItem} is removed from one or more {@link PlaceList}s.
 * <p />
 * The Collection of PlaceLists can be received using {@link #newPlaceListsCopy()}.
 * <p />
 * Just as with {@link ItemAddedToPlaceListEvent}, the {@link #getPoi()} method might return null,
 * which is why you always have to check the type of the {@link PlaceListItem} before using it.
 *
 */
public class ItemRemovedFromPlaceListsEvent {

	private List<PlaceList> mPlaceLists;

	private PlaceListItem mPlaceListItem;

	private ServerSideChapter mPoi;

    private Tour mTour;

	public ItemRemovedFromPlaceListsEvent(final PlaceListItem placeListItem,
	                                      final ServerSideChapter poi,
	                                      final List<PlaceList> placeLists) {
		// The lists are copied here and again in newPlaceListsCopy, so changes by the caller or a
		// subscriber do not reach the event.
		mPlaceLists = new ArrayList<>(placeLists);
		mPlaceListItem = placeListItem;
		mPoi = poi;
	}

    public ItemRemovedFromPlaceListsEvent(final PlaceListItem placeListItem,
                                          final ServerSideChapter poi,
                                          final Tour tour,
                                          final PlaceList placeList) {
        // A null placeList is kept as a null element, so isFor(null) would then be true.
        mPlaceLists = new ArrayList<>(Collections.singletonList(placeList));
        mPlaceListItem = placeListItem;
        mPoi = poi;
        mTour = tour;
    }

	/**
	 * Returns a fresh copy each call; subscribers may change it freely.
	 */
	public List<PlaceList> newPlaceListsCopy() {
		return new ArrayList<>(mPlaceLists);
	}

	public PlaceListItem getPlaceListItem() {
		return mPlaceListItem;
	}

	public ServerSideChapter getPoi() {
		return mPoi;
	}

	public Tour getTour() {
		return mTour;
	}

	public boolean isFor(final PlaceList placeList) {
		return mPlaceLists.contains(placeList);
	}

	/**
	 * mPlaceListItem must not be null, or this throws.
	 */
	public boolean isFor(final PlaceListItem placeListItem) {
		return mPlaceListItem.equals(placeListItem);
	}

	public boolean isFor(final ServerSideChapter poi) {
		return mPoi != null && poi != null && mPoi.equals(poi);
	}

	public boolean isFor(final int locationId) {
		return mPoi != null && mPoi.getLocationId() == locationId;
	}

	/**
	 * mTour is only set by the single-list constructor; the multi-list one leaves it null and this
	 * returns false.
	 */
	public boolean isFor(final Tour tour) {
		return mTour != null && tour != null && mTour.equals(tour);
	}

    public boolean isFor(final UUID locationId) {
        return mPlaceListItem != null && mPlaceListItem.getPlaceListItemId().equals(locationId);
    }

}
