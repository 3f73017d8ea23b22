package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.UUID;

/**
 * This event is posted when a {@link PlaceListItem} is added to a {@link PlaceList},
 * as well as the POI (if this item references a POI).
 * Note that POI is just a convenience, this event can also be determined using the PlaceListItem,
 * and since it is not guaranteed that {@link #mPoi} is not <b>null</b>, you have to either check
 * {@link PlaceListItem#getType()} or {@link #getPoi()} before using the POI.
 *
 */
public class ItemAddedToPlaceListEvent {

    private PlaceList mPlaceList;

    private PlaceListToPlaceListItem mMapping;

	private PlaceListItem mPlaceListItem;

	private ServerSideChapter mPoi;

	public ItemAddedToPlaceListEvent(final PlaceListToPlaceListItem mapping,
	                                 final PlaceList placeList,
	                                 final PlaceListItem placeListItem,
	                                 final ServerSideChapter poi) {
        this.mMapping = mapping;
        this.mPlaceList = placeList;
		this.mPlaceListItem = placeListItem;
		this.mPoi = poi;
	}

	public PlaceList getPlaceList() {
		return mPlaceList;
	}

	public PlaceListItem getPlaceListItem() {
		return mPlaceListItem;
	}

    public PlaceListToPlaceListItem getMapping() {
        return mMapping;
    }

	public ServerSideChapter getPoi() {
		return mPoi;
	}

	/**
	 * mPlaceList must not be null, or this throws; the constructor does not check it.
	 */
	public boolean isFor(final PlaceList placeList) {
		return mPlaceList.equals(placeList);
	}

	public boolean isFor(final PlaceListItem placeListItem) {
		return mPlaceListItem.equals(placeListItem);
	}

	/**
	 * Returns false when either POI is null, so item events without a POI never match.
	 */
	public boolean isFor(final ServerSideChapter POI) {
		return mPoi != null && POI != null && mPoi.equals(POI);
	}

	public boolean isFor(final int locationId) {
		return mPoi != null && mPoi.getLocationId() == locationId;
	}

    /**
     * The parameter is compared with the item id, not a location; a null item id would throw.
     */
    public boolean isFor(final UUID locationId) {
        return mPlaceListItem != null && mPlaceListItem.getPlaceListItemId().equals(locationId);
    }

}
