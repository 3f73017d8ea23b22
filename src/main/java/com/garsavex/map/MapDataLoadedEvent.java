/*
 * Bundles everything a map screen uses after one data load: the POIs, way points, tracks,
 * facilities, place-list relations, day home bases, bounding boxes, start location, target zoom
 * and two flags. The constructor stores each argument as given. Accessors named new…Copy return
 * fresh shallow copies, so callers can add or remove entries without changing this event, while
 * the elements themselves stay shared. The remaining accessors return the stored references or
 * values directly.
 */
package com.garsavex.map;

import android.location.Location;

import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class MapDataLoadedEvent {
    private List<GuideLocation> mAllPois;
    private List<MapWayPoint> mWayPoints;
    private List<MapTrack> mTracks;
    private List<Facility> mFacilities;
    /**
     * Maps each item to the lists it belongs to, and mListItemMap is keyed the other way round.
     * Both are LinkedHashMaps, so their insertion order carries over into the copies.
     */
    private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
    private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
    private HashMap<PlaceListItem, Boolean> mItemHasLocationMap;
    private PlaceList mMyPinsTrip;
    /**
     * The only final field, and it has no copying accessor: getDayIdToHomeBase hands out this very
     * map.
     */
    private final LinkedHashMap<UUID, PlaceListItem> dayIdToHomeBase;
    private BoundingBox mAllMarkersBoundingBox;
    private Location mMapStartReferenceLocation;
    private boolean mIsFullOfflineMapAvailable;
    private boolean mIsUserLocationValid;
    private BoundingBox mTargetBoundingBox;
    private float mTargetZoomLevel;

    public MapDataLoadedEvent(
            List<GuideLocation> allPois,
            List<MapWayPoint> wayPoints,
            List<MapTrack> tracks,
            List<Facility> facilities,
            LinkedHashMap<PlaceListItem, List<PlaceList>> itemListMap,
            LinkedHashMap<PlaceList, List<PlaceListItem>> listItemMap,
            HashMap<PlaceListItem, Boolean> itemHasLocationMap,
            PlaceList myPinsTrip,
            LinkedHashMap<UUID, PlaceListItem> dayIdToHomeBase,
            BoundingBox allMarkersBoundingBox,
            Location mapStartReferenceLocation,
            boolean isFullOfflineMapAvailable,
            boolean isUserLocationValid,
            BoundingBox targetBoundingBox,
            float targetZoomLevel) {
        // No argument is copied here, so a caller that changes a list or map after construction
        // changes what this event later hands out.
        mAllPois = allPois;
        mWayPoints = wayPoints;
        mTracks = tracks;
        mFacilities = facilities;
        mItemListMap = itemListMap;
        mListItemMap = listItemMap;
        mItemHasLocationMap = itemHasLocationMap;
        mMyPinsTrip = myPinsTrip;
        this.dayIdToHomeBase = dayIdToHomeBase;
        mAllMarkersBoundingBox = allMarkersBoundingBox;
        mMapStartReferenceLocation = mapStartReferenceLocation;
        mIsFullOfflineMapAvailable = isFullOfflineMapAvailable;
        mIsUserLocationValid = isUserLocationValid;
        mTargetBoundingBox = targetBoundingBox;
        mTargetZoomLevel = targetZoomLevel;
    }

    public List<GuideLocation> newAllPoisCopy() {
        // ArrayList's copy constructor rejects null, so this throws NullPointerException if the
        // event was built with a null list. The same holds for the other list and map copies.
        return new ArrayList<>(mAllPois);
    }

    public List<MapWayPoint> newWayPointsCopy() {
        return new ArrayList<>(mWayPoints);
    }

    public List<MapTrack> newTracksCopy() {
        return new ArrayList<>(mTracks);
    }

    public List<Facility> newFacilitiesCopy() {
        return new ArrayList<>(mFacilities);
    }

    public LinkedHashMap<PlaceListItem, List<PlaceList>> newItemListMapCopy() {
        // The copy keeps key order, but the inner List<PlaceList> values are shared, so editing
        // one of them also edits the event's map.
        return new LinkedHashMap<>(mItemListMap);
    }

    public LinkedHashMap<PlaceList, List<PlaceListItem>> newListItemMapCopy() {
        return new LinkedHashMap<>(mListItemMap);
    }

    public HashMap<PlaceListItem, Boolean> newItemHasLocationMapCopy() {
        return new HashMap<>(mItemHasLocationMap);
    }

    public PlaceList getMyPinsTrip() {
        return mMyPinsTrip;
    }

    /**
     * Unlike the new…Copy accessors, this returns the live map, so changes made by a caller are
     * visible to every other holder of this event.
     */
    public LinkedHashMap<UUID, PlaceListItem> getDayIdToHomeBase() {
        return dayIdToHomeBase;
    }

    public Location newMapStartReferenceLocationCopy() {
        // Built with Android's Location copy constructor, so the caller gets its own Location
        // instance.
        return new Location(mMapStartReferenceLocation);
    }

    public BoundingBox newAllMarkersBoundingBoxCopy() {
        return new BoundingBox(mAllMarkersBoundingBox);
    }

    public boolean isFullOfflineMapAvailable() {
        return mIsFullOfflineMapAvailable;
    }

    public boolean isUserLocationValid() {
        return mIsUserLocationValid;
    }

    /**
     * Returns the stored BoundingBox itself, whereas newAllMarkersBoundingBoxCopy passes its box
     * to a BoundingBox constructor.
     */
    public BoundingBox getTargetBoundingBox() {
        return mTargetBoundingBox;
    }

    public float getTargetZoomLevel() {
        return mTargetZoomLevel;
    }
}
