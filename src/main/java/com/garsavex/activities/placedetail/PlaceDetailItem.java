/*
 * Pairs the payload a place detail page needs with the fragment class that shows it, so a pager
 * can build its pages from a plain list of these items. The constructor and both setters are
 * private, so the static factories are the only way to build one. Tours carry a
 * TourPlaceDetailItem, locations and facilities an Integer id, and place list locations and pins a
 * UUID. PlaceDetailPagerAdapter instantiates getPageClass() and hands the whole item to the new
 * fragment as a serializable argument. Two items are equal when both the payload and the page
 * class are equal.
 */
package com.garsavex.activities.placedetail;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.placedetail.pin.PinDetailFragment;
import com.garsavex.activities.placedetail.pin.PinDetailFragmentB;
import com.garsavex.activities.placedetail.poi.PoiDetailFragmentB;
import com.garsavex.activities.placedetail.tour.TourDetailFragment;
import com.garsavex.activities.placedetail.tour.TourPlaceDetailItem;
import com.garsavex.analytics.TourEventLabel;
import com.garsavex.models.Facility;
import com.garsavex.models.Location;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.Tour;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Generic class for all items with place detail pages.
 * Holds the detail page data and type, which other classes can use to implement view state handling.
 *
 * @param <T> Type of detail page data
 */
public class PlaceDetailItem<T extends Serializable> implements Serializable {

    /**
     * Explicit serial id, so the id stays fixed instead of being computed from the class shape,
     * which matters because items are serialized into fragment argument bundles.
     */
    private static final long serialVersionUID = -467133989834743141L;

    /**
     * Payload for the detail page; its runtime type depends on which factory built the item, for
     * example an Integer location id or a UUID place list item id.
     */
    private T mData;
    /**
     * Fragment class the pager instantiates reflectively for this item, so it needs an accessible
     * no-argument constructor.
     */
    private Class<? extends AbstractFragment> mPageClass;

    /**
     * Private so items only come from the factories below, each of which sets the data.
     */
    private PlaceDetailItem() {
    }

    public T getData() {
        return mData;
    }

    public Class<? extends AbstractFragment> getPageClass() {
        return mPageClass;
    }

    // Factory methods

    public static PlaceDetailItem<TourPlaceDetailItem> newItem(final String fullTourId, final TourEventLabel tourEventLabel) {
        // Tour pages are keyed by the full tour id together with the analytics label, both wrapped
        // in one TourPlaceDetailItem.
        PlaceDetailItem<TourPlaceDetailItem> item = new PlaceDetailItem<>();
        item.setData(new TourPlaceDetailItem(fullTourId, tourEventLabel));
        item.setPageClass(TourDetailFragment.class);
        return item;
    }

    public static PlaceDetailItem<Integer> newItem(final Location location) {
        PlaceDetailItem<Integer> item = new PlaceDetailItem<>();
        // Only the numeric id is kept from the Location, not the Location object itself.
        item.setData(location.getLocationId());
        // The page class is picked from the new_poi_detail_screen_enabled boolean resource, read
        // through the AppState singleton, so this needs application resources to be available.
        boolean useNewLayout = AppState.getInstance().getResources().getBoolean(R.bool.new_poi_detail_screen_enabled);
        Class<? extends AbstractFragment> poiDetailFragmentClass;
        if (useNewLayout) {
            poiDetailFragmentClass = PoiDetailFragmentB.class;
        } else {
            poiDetailFragmentClass = PoiDetailFragmentB.class;
        }
        item.setPageClass(poiDetailFragmentClass);
        return item;
    }

    /**
     * Same as the Location overload, for callers that only have the id; newItemListFromLocationIds
     * builds its items through this one.
     */
    public static PlaceDetailItem<Integer> newItem(final int locationId) {
        PlaceDetailItem<Integer> item = new PlaceDetailItem<>();
        item.setData(locationId);
        boolean useNewLayout = AppState.getInstance().getResources().getBoolean(R.bool.new_poi_detail_screen_enabled);
        Class<? extends AbstractFragment> poiDetailFragmentClass;
        if (useNewLayout) {
            poiDetailFragmentClass = PoiDetailFragmentB.class;
        } else {
            poiDetailFragmentClass = PoiDetailFragmentB.class;
        }
        item.setPageClass(poiDetailFragmentClass);
        return item;
    }

    public static PlaceDetailItem<Integer> newItem(final Facility facility) {
        PlaceDetailItem<Integer> item = new PlaceDetailItem<>();
        // Only the facility id is stored as the payload.
        item.setData(facility.getId());
        return item;
    }

    /**
     * Returns null for any type other than GARSAVEX_LOCATION, PIN or TOUR, so callers must handle
     * a null item.
     */
    public static PlaceDetailItem<?> newItem(final PlaceListItem item) {
        PlaceDetailItem<?> detailItem = null;
        // The item's type decides payload and page: location and pin items carry the place list
        // item UUID, while tour items carry a TourPlaceDetailItem built from the FULL_TOUR_ID
        // string data.
        switch (item.getType()) {
            case GARSAVEX_LOCATION:
                PlaceDetailItem<UUID> locationItem = new PlaceDetailItem<>();
                boolean useNewLayout = AppState.getInstance().getResources().getBoolean(R.bool.new_poi_detail_screen_enabled);
                Class<? extends AbstractFragment> poiDetailFragmentClass;
                if (useNewLayout) {
                    poiDetailFragmentClass = PoiDetailFragmentB.class;
                } else {
                    poiDetailFragmentClass = PoiDetailFragmentB.class;
                }
                locationItem.setPageClass(poiDetailFragmentClass);
                locationItem.setData(item.getPlaceListItemId());
                detailItem = locationItem;
                break;
            case PIN:
                PlaceDetailItem<UUID> placeListItem = new PlaceDetailItem<>();
                // Pins read the same resource flag as POIs and choose PinDetailFragmentB when it
                // is true and PinDetailFragment when it is false.
                boolean useNewLayout2 = AppState.getInstance().getResources().getBoolean(R.bool.new_poi_detail_screen_enabled);
                Class<? extends AbstractFragment> pinFragmentClass;
                if (useNewLayout2) {
                    pinFragmentClass = PinDetailFragmentB.class;
                } else {
                    pinFragmentClass = PinDetailFragment.class;
                }
                placeListItem.setPageClass(pinFragmentClass);
                placeListItem.setData(item.getPlaceListItemId());
                detailItem = placeListItem;
                break;
            case TOUR:
                PlaceDetailItem<TourPlaceDetailItem> tourItem = new PlaceDetailItem<>();
                tourItem.setPageClass(TourDetailFragment.class);
                // Tours opened through this factory are always tagged TRIP_PLANNER_ITEM_TOUR,
                // whatever screen the place list item came from.
                tourItem.setData(new TourPlaceDetailItem(item.getStringData(PlaceListItemDataType.FULL_TOUR_ID), TourEventLabel.TRIP_PLANNER_ITEM_TOUR));
                detailItem = tourItem;
                break;
        }
        return detailItem;
    }

    public static List<PlaceDetailItem> newItemListFromLocationIds(final List<Integer> locationIds) {
        // Pre-sized to the input and filled in input order, so index i of the result matches index
        // i of the ids, which lets a caller use a list index as the pager start position.
        final List<PlaceDetailItem> ret = new ArrayList<>(locationIds.size());
        // Each Integer is unboxed into the int loop variable, so the list must not contain null.
        for (final int locationId : locationIds) {
            ret.add(newItem(locationId));
        }
        return ret;
    }

    public static List<PlaceDetailItem<?>> newItemListFromLocations(final List<? extends Location> locations) {
        // Same order-preserving mapping as above, one item per Location through the Location
        // factory.
        final List<PlaceDetailItem<?>> ret = new ArrayList<>(locations.size());
        for (final Location location : locations) {
            ret.add(newItem(location));
        }
        return ret;
    }

    public static List<PlaceDetailItem<?>> newItemListFromTours(final List<Tour> tours, final TourEventLabel tourEventLabel) {
        final List<PlaceDetailItem<?>> ret = new ArrayList<>(tours.size());
        for (final Tour tour : tours) {
            // Every tour in the list gets the same event label.
            ret.add(newItem(tour.fullTourId, tourEventLabel));
        }
        return ret;
    }

    private void setData(T data) {
        mData = data;
    }

    private void setPageClass(Class<? extends AbstractFragment> pageClass) {
        mPageClass = pageClass;
    }

    @Override
    public boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        // Raw instanceof accepts items of any payload type; a mismatch in payload type then shows
        // up as mData.equals returning false.
        if (!(that instanceof PlaceDetailItem)) {
            return false;
        }

        final PlaceDetailItem thatPlaceDetailItem = (PlaceDetailItem) that;
        // Both the payload and the page class must match, so the same id shown with two different
        // fragment classes counts as two items; both fields must be non-null here.
        if (!mData.equals(thatPlaceDetailItem.mData)) {
            return false;
        }
        if (!mPageClass.equals(thatPlaceDetailItem.mPageClass)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination of the same two fields that equals compares, keeping
        // hashCode consistent with equals.
        int result = mData.hashCode();
        result = 31 * result + mPageClass.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "PlaceDetailItem{" +
                "mData=" + mData +
                ", mPageClass=" + mPageClass +
                '}';
    }
}
