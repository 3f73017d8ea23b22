/*
 * Bundles a place list with its item links, a map from item UUID to ServerSideChapter, the
 * prepared grid card models and a fallback chapter. All fields are set in the constructor and only
 * read afterwards. isFor lets a receiver ignore an event that belongs to another place list.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Used to deliver the items of a place list together with their associated information.
 */
public class PlaceListItemsLoadedEvent {

    private PlaceList mPlaceList;
    private List<PlaceListToPlaceListItem> mPlaceListItems;
    private Map<UUID, ServerSideChapter> mItemIdToPoiMap;
    /**
     * The wildcard type accepts a list of any card model subtype. newPlaceListItemCardModels
     * copies it into a list of the base type, which the receiver may change.
     */
    private List<? extends PlaceListItemGridCardModel> mPlaceListCardModels;
    private ServerSideChapter mFallbackChapter;

    public PlaceListItemsLoadedEvent(PlaceList placeList,
                                     List<PlaceListToPlaceListItem> placeListItems,
                                     Map<UUID, ServerSideChapter> itemIdToPoiMap,
                                     List<? extends PlaceListItemGridCardModel> views,
                                     ServerSideChapter fallbackChapter) {
        mPlaceList = placeList;
        mPlaceListItems = placeListItems;
        mItemIdToPoiMap = itemIdToPoiMap;
        mPlaceListCardModels = views;
        mFallbackChapter = fallbackChapter;
    }

    /**
     * This returns the stored list itself, so a receiver that changes it changes what other
     * readers of this event see.
     */
    public List<PlaceListToPlaceListItem> getPlaceListItems() {
        return mPlaceListItems;
    }

    // Returns a new mutable copy of the card models.
    public List<PlaceListItemGridCardModel> newPlaceListItemCardModels() {
        return new ArrayList<>(mPlaceListCardModels);
    }

    public Map<UUID, ServerSideChapter> getItemIdToPoiMap() {
        return mItemIdToPoiMap;
    }

    public ServerSideChapter getFallbackChapter() {
        return mFallbackChapter;
    }

    /**
     * This compares with PlaceList.equals and needs the place list passed to the constructor to be
     * non-null.
     */
    public boolean isFor(PlaceList placeList) {
        return mPlaceList.equals(placeList);
    }
}
