/*
 * Gathers the data a map screen needs for one guide and posts it as a single MapDataLoadedEvent on
 * the default EventBus. run() calls the loaders in a fixed order: points of interest, GPS tracks
 * and waypoints, trip-planner lists, then nearby facilities. Between stages it checks the cancel
 * flag, and a cancelled task stops without posting. Each loader widens the shared
 * mAllMarkersBoundingBox through updateBoundingBoxNoRefresh, and run() finalises that box once at
 * the end. cleanUp() nulls the task's references after posting or cancelling. After that the task
 * cannot run again, because hasFullOfflineMap dereferences the nulled guide.
 */
package com.garsavex.map;

import android.location.Location;
import android.util.SparseArray;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.DestinationVotesComparator;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.PairTransform;
import com.garsavex.helpers.TimedLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.TwPair;
import com.garsavex.helpers.filtering.FacilityTypeFilterOption;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.filtering.TripFilterOption;
import com.garsavex.location.LocationManager;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeGroupLabel;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

/**
 * One instance holds the inputs for a single load. Fields filled during run() (trip maps, My Pins
 * list, home bases, marker box) are read back only when the event is built.
 */
public class LazyLoadMapDataTask implements Runnable
{
    /**
     * Cap on how many POIs, and separately how many facilities, end up in the event. A selected
     * location or facility takes one of these slots before the queries run.
     */
    private static final int MAX_LOCATION_COUNT = 35;

    /**
     * Extreme values that Math.min/Math.max in updateBoundingBoxNoRefresh overwrite with the first
     * real point. run() compares the task's box against this constant to detect that no point was
     * added. Each task builds its own BoundingBox from it, because the task's box is mutated.
     */
    private static final BoundingBox CALCULATION_BOUNDING_BOX =
            new BoundingBox(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);

    private ServerSideChapter mParentChapter;
    private ServerSideChapter mCurrentChapter;
    /**
     * When non-empty, POIs are loaded for exactly these ids instead of being ranked per type
     * group.
     */
    private List<Integer> mLocationIds;
    /**
     * Values above zero put this location at the head of the POI list.
     */
    private int mSelectedLocationId;
    /**
     * Values above zero load this facility first, even when its type is not enabled by the filter.
     */
    private int mSelectedFacilityId;
    /**
     * Together with mOpenedFromDetail, restricts trip items to the one whose id equals this value.
     */
    private final UUID selectedItemId;
    private LocationManager mLocationManager;
    private boolean mOpenedFromDetail;
    private boolean mShowAllTracksOnTopLevel;
    private boolean mShowParentTracksOnDetail;
    /**
     * May be null. When set, it limits the database queries to this area and centres the facility
     * distance ordering.
     */
    private BoundingBox mTargetBoundingBox;
    /**
     * Facility types whose minZoomLevel exceeds this value are left out of the query.
     */
    private float mTargetZoomLevel;
    private final boolean mLoadFacilities;
    /**
     * Null means no filtering. When non-null, it restricts location types, trips, days and
     * facility types to the options it lists.
     */
    private final PlaceFilterOptions mFilterOptions;
    /**
     * Maps each trip item to every list containing it, in the order the lists were read. Lookups
     * rely on PlaceListItem equality.
     */
    private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
    /**
     * Maps each shown list to its kept items, in mapping order. A list whose items were all
     * skipped still gets an empty entry.
     */
    private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
    /**
     * Only location items get an entry; the value tells whether a category mapping exists for that
     * location.
     */
    private HashMap<PlaceListItem, Boolean> mItemHasLocationMap;
    private PlaceList mMyPinsTrip;
    /**
     * Accumulates the extent of every kept POI, trip item, track point and waypoint across the
     * loaders.
     */
    private BoundingBox mAllMarkersBoundingBox;
    /**
     * Keyed by the id of the separator mapping that starts a day; the value is that day's home
     * base item.
     */
    private LinkedHashMap<UUID, PlaceListItem> dayIdToHomeBase;

    /**
     * Set by cancel() and polled throughout run() and the loaders.
     */
    private boolean mCancelled;
    private Guide mGuide;

    public LazyLoadMapDataTask(Guide guide,
    						   ServerSideChapter parentChapter,
                               ServerSideChapter currentChapter,
                               List<Integer> locationIds,
                               int locationId,
                               int facilityId,
                               UUID selectedItemId,
                               LocationManager locationManager,
                               boolean openedFromDetail,
                               boolean showAllTracksOnTopLevel,
                               boolean showParentTracksOnDetail,
                               BoundingBox targetBoundingBox,
                               float zoomLevel,
                               PlaceFilterOptions filterOptions,
                               boolean loadFacilities)
    {
    	mGuide                     = guide;
    	mParentChapter             = parentChapter;
        mCurrentChapter            = currentChapter;
        mLocationIds               = locationIds;
        mSelectedLocationId        = locationId;
        mSelectedFacilityId        = facilityId;
        this.selectedItemId = selectedItemId;
        mLocationManager           = locationManager;
        mOpenedFromDetail          = openedFromDetail;
        mShowAllTracksOnTopLevel   = showAllTracksOnTopLevel;
        mShowParentTracksOnDetail  = showParentTracksOnDetail;
        mTargetBoundingBox         = targetBoundingBox;
        mTargetZoomLevel           = zoomLevel;
        mFilterOptions = filterOptions;

        mLoadFacilities            = loadFacilities;

        // Starts from the sentinel extent so the first added point defines the box.
        mAllMarkersBoundingBox = new BoundingBox(CALCULATION_BOUNDING_BOX);
    }

    @Override
    public void run()
    {
    	//preload data
    	loadGuideRestrictions();
    	
        TimedLogger logger = new TimedLogger(getClass())
                .message("Started loading map data...");

        /*
         * Check offline availability
         */
        logger.message("Checking if offline map is available...");
        // Runs first and does not depend on the loaders; a database error yields false.
        final boolean offlineMap = hasFullOfflineMap(mGuide);
        logger.progress("Checked offline map available: " + offlineMap);

        /*
         * Load POIs
         */
        logger.message("Loading all POIs...");
        List<GuideLocation> pois;
        try
        {
            // Also widens the marker box with each kept POI.
            pois = loadMapPois();
            logger.progress("Loaded " + pois.size() + " POIs");
            if(isCancelled())
            {
                cleanUp();
                return;
            }
        }
        catch (SQLException e)
        {
            // A database failure still lets the map open, just without POIs.
            pois = new ArrayList<>();
            TwLog.e(getClass(), "Could not read POIs from the database!");
            e.printStackTrace();
        }

        if(isCancelled())
        {
            cleanUp();
            return;
        }

        /*
         * Load map tracks
         */
        logger.message("Loading MapTracks...");
        List<MapTrack> mapTracks;
        List<MapWayPoint> mapWayPoints;
        try
        {
            // Read once and shared by track and waypoint extraction, which each pick their own
            // fact type.
            List<Fact> gpsTrackFacts = loadFactsForGPSDataExtraction();
            if(isCancelled())
            {
                cleanUp();
                return;
            }

            mapTracks = extractMapTracks(gpsTrackFacts);
            if(isCancelled())
            {
                cleanUp();
                return;
            }

            logger.progress("Loaded " + mapTracks.size() + " tracks");

            /*
             * Load map waypoints
             */
            logger.message("Loading MapWayPoints...");
            mapWayPoints = extractMapWayPoints(gpsTrackFacts);
            logger.progress("Loaded " + mapWayPoints.size() + " MapWayPoints");
        }
        catch (JSONException e)
        {
            // A JSON error in any fact drops both lists, including tracks that were already
            // parsed.
            TwLog.w(getClass(), "Could not load map tracks and waypoints!", e);
            mapTracks = new ArrayList<>();
            mapWayPoints = new ArrayList<>();
        }

        if(isCancelled())
        {
            cleanUp();
            return;
        }

        logger.message("Loading trip planner data...");
        try
        {
			// If the place lists cannot be read, the trip maps stay null and are passed to the
			// event as null.
			loadTripPlannerData();
			logger.progress("Loaded trip planner data for " + mListItemMap.keySet().size() + " trips");
		}
        catch (SQLException e)
        {
			TwLog.w(getClass(), "Could not load Trip Planner data!");
		}

        if(isCancelled())
        {
            cleanUp();
            return;
        }

        /*
         * Load facilities
         */
        logger.message("Loading facilities...");
        // Handles its own database errors and returns what it gathered, so no catch is needed
        // here.
        final List<Facility> facilities = loadMapFacilities();
        logger.progress("Loaded " + facilities.size() + " facilities");

        if(isCancelled())
        {
            cleanUp();
            return;
        }

        // No point widened the box, so a default BoundingBox is sent instead of the extreme
        // sentinel values. Otherwise the spans and centre skipped by the NoRefresh setters are
        // computed now, once for all points.
        if(mAllMarkersBoundingBox.equals(CALCULATION_BOUNDING_BOX))
        {
            mAllMarkersBoundingBox = new BoundingBox();
        }
        else
        {
            mAllMarkersBoundingBox.refreshSpansAndCenter();
        }

        // Decides which location the event carries: the user's last known fix when the user is
        // inside the guide, otherwise the guide's own location.
        boolean userLocationInGuide = mLocationManager.isUserLocationInGuide(mGuide);
        logger.total("Loaded all map data");

        EventBus eventBus = EventBus.getDefault();
        MapDataLoadedEvent event = new MapDataLoadedEvent(pois,
                                                          mapWayPoints,
                                                          mapTracks,
                                                          facilities,
                                                          mItemListMap,
                                                          mListItemMap,
                                                          mItemHasLocationMap,
														  mMyPinsTrip,
                                                          dayIdToHomeBase,
                                                          mAllMarkersBoundingBox,
                                                          userLocationInGuide ? mLocationManager.getLastKnownLocation() : mGuide.getAndroidLocation(),
                                                          offlineMap,
                                                          userLocationInGuide,
                                                          mTargetBoundingBox,
                                                          mTargetZoomLevel);
        eventBus.post(event);
        // The event has already been built from these objects; only the task's own references are
        // dropped.
        cleanUp();
    }

    /**
     * Reloads when nothing is loaded yet, or when the loaded restrictions belong to a different
     * guide.
     */
    private void loadGuideRestrictions()
    {
     	PreviewRestrictionManager prManager = PreviewRestrictionManager.getInstance();
    	
        if(!prManager.areGuideRestrictionsLoaded() || !prManager.isCurrentGuide(mGuide))
        {
        	prManager.loadGuideRestrictions(mGuide);
        }		
	}

	/**
	 * Lets the task object stop referencing the guide, chapters, location manager and trip data
	 * once it has finished or been cancelled.
	 */
	private void cleanUp()
    {
        mGuide = null;
    	mParentChapter                 = null;
        mCurrentChapter                = null;
        mLocationIds                   = null;
        mLocationManager               = null;
        mListItemMap                   = null;
        mItemListMap                   = null;
		mMyPinsTrip					   = null;
        mAllMarkersBoundingBox         = null;
    }

    /**
     * Loads up to a maximum of 35 {@link com.garsavex.models.GuideLocation}s of all location types, which are relevant for the map.<br>
     * <br>
     * GuideLocations are distributed equally by Type (in a round-robin fashion) to provide a diverse selection of POIs
     *
     * @return List of GuideLocations sorted in reverse order of destination votes. If there is no data for some of the
     * location types, the remaining POIs will be of other relevant types
     */
    private List<GuideLocation> loadMapPois() throws SQLException
    {
        // The LinkedHashSet removes duplicate locations but keeps the ranking order. For example,
        // a selected location that a type query also returned appears once.
        Set<GuideLocation> resultPois = new LinkedHashSet<>(loadAllGuidePois(mGuide));
        if(isCancelled())
        {
            return Collections.emptyList();
        }

        for(Iterator<GuideLocation> iterator = resultPois.iterator(); iterator.hasNext();)
        {
            if(isCancelled())
            {
                return Collections.emptyList();
            }

            GuideLocation poi = iterator.next();

            // A POI without valid coordinates would break the marker and the box, so it is removed
            // from the set.
            if(!poi.hasValidCoordinates())
            {
                TwLog.w(getClass(), "Skipping GuideLocation with invalid coordinates: " + poi);
                iterator.remove();
                continue;
            }

            // The guide's own location is the area the map shows, not a marker.
            if (poi.getLocationId() == mGuide.getLocationId())
            {
                TwLog.i(getClass(), "Skipping guide POI itself.");
                iterator.remove();
                continue;
            }

            // Only POIs that survive both checks widen the box.
            updateBoundingBoxNoRefresh(poi.getLatitude(), poi.getLongitude());
        }

        return new ArrayList<>(resultPois);
    }

    private List<GuideLocation> loadAllGuidePois(Guide guide) throws SQLException
    {
        if(isCancelled())
        {
            return Collections.emptyList();
        }

        // Indexes the enabled options by type id. If a type id appears twice, the later option
        // wins.
        Map<Integer, LocationTypeFilterOption> filterOptionsByLocationId = new HashMap<>();
        if(mFilterOptions != null)
        {
            for(LocationTypeFilterOption option : mFilterOptions.locationTypeFilterOptions)
            {
                filterOptionsByLocationId.put(option.locationTypeId, option);
            }
        }

        // if we are filtering locations, but no location type is enabled, return empty list
        if(mFilterOptions != null && filterOptionsByLocationId.isEmpty())
        {
            return Collections.emptyList();
        }

        final List<GuideLocation> result = new ArrayList<>(MAX_LOCATION_COUNT);

        int limit = MAX_LOCATION_COUNT;

        final int remainingCount;

        // The selected location is added regardless of type filters and uses up one of the 35
        // slots.
        if (mSelectedLocationId > 0)
        {
            GuideLocation guideLocation = DBHelperFactory.getHelper(guide.getGuideId(),
            														DatabaseType.GUIDES)
            											 .getGuideLocationDao()
            											 .getGuideLocationWithId(mGuide, mSelectedLocationId);
            result.add(guideLocation);
            limit -= 1;
        }

        // load selected guide locations
        if(mLocationIds != null && !mLocationIds.isEmpty())
        {
            // The limit already accounts for the selected location, so 34 ids at most come back
            // when one is selected.
            List<GuideLocation> optimisationLocationList = DBHelperFactory.getHelper(guide.getGuideId(),
                                                                                     DatabaseType.GUIDES)
                                                                          .getGuideLocationDao()
                                                                          .getGuideLocationsForIds(guide, mLocationIds,
                                                                                                   filterOptionsByLocationId.keySet(),
                                                                                                   limit, mTargetBoundingBox);
            result.addAll(optimisationLocationList);
            // Returns before the vote sort below, so this path keeps the DAO's order after the
            // selected location.
            return result;
        }
        else
        {
            if(isCancelled())
            {
                return Collections.emptyList();
            }

            // For example, 35 with nothing selected, or 34 after a selected location.
            remainingCount = MAX_LOCATION_COUNT - result.size();

            Set<LocationTypeFilterOption> typeOptions;
            LocationTypeIdFilterOptionMapper mapper = new LocationTypeIdFilterOptionMapper();
            // One predicate instance is reused; setLocationTypes retargets it to each group's type
            // ids before filtering.
            LocationTypeLoadingPredicate predicate = new LocationTypeLoadingPredicate(null);

            // Each group is removed from this map as it is handled, so the "others" step below
            // sees only types from groups not handled by name.
            Map<Integer, Set<Integer>> typeGroupMapping = getTypeGroupToTypeIds();

            //DESTINATIONS
            Set<Integer> destinationTypeIds = typeGroupMapping.remove(Integer.valueOf(LocationTypeGroupLabel.DESTINATIONS.id));
            predicate.setLocationTypes(destinationTypeIds);

            // With a filter, keeps only the enabled options whose type id is in this group.
            // Without one, every type in the group becomes an option.
            if(mFilterOptions != null)
            {
                typeOptions = new HashSet<>(CollectionUtils.filter(filterOptionsByLocationId, predicate).values());
            }
            else
            {
                typeOptions = CollectionUtils.mapUnique(destinationTypeIds, mapper);
            }

            // Destinations are taken directly, up to the whole remaining count, ahead of every
            // other group.
            final List<GuideLocation> destinationList = loadRankedGuideLocations(guide, typeOptions, remainingCount, mTargetBoundingBox);
            if(isCancelled())
            {
                return Collections.emptyList();
            }
            result.addAll(destinationList);

            int missingCount = MAX_LOCATION_COUNT - result.size();
            // For example, if the destination query returned 35 items with nothing selected, no
            // other group is queried.
            if(missingCount == 0)
            {
                return result;
            }


            if(isCancelled())
            {
                return Collections.emptyList();
            }

            //ATTRACTIONS
            Set<Integer> attractionTypeIds =  typeGroupMapping.remove(Integer.valueOf(LocationTypeGroupLabel.ATTRACTIONS.id));
            predicate.setLocationTypes(attractionTypeIds);

            if(mFilterOptions != null)
            {
                typeOptions = new HashSet<>(CollectionUtils.filter(filterOptionsByLocationId, predicate).values());
            }
            else
            {
                typeOptions = CollectionUtils.mapUnique(attractionTypeIds, mapper);
            }

            // Every remaining group is queried with the full missingCount, so any single group
            // could fill the gap alone; the round-robin step below decides how many each actually
            // contributes.
            final List<GuideLocation> attractionList = loadRankedGuideLocations(guide, typeOptions, missingCount, mTargetBoundingBox);
            if(isCancelled())
            {
                return Collections.emptyList();
            }

            //ACCOMMODATIONS
            Set<Integer> accommodationTypeIds = typeGroupMapping.remove(Integer.valueOf(LocationTypeGroupLabel.ACCOMMODATIONS.id));
            predicate.setLocationTypes(accommodationTypeIds);

            if(mFilterOptions != null)
            {
                typeOptions = new HashSet<>(CollectionUtils.filter(filterOptionsByLocationId, predicate).values());
            }
            else
            {
                typeOptions = CollectionUtils.mapUnique(accommodationTypeIds, mapper);
            }

            final List<GuideLocation> accomondationList = loadRankedGuideLocations(guide, typeOptions, missingCount, mTargetBoundingBox);
            if(isCancelled())
            {
                return Collections.emptyList();
            }

            //GASTRONOMY
            Set<Integer> gastronomyTypeIds = typeGroupMapping.remove(Integer.valueOf(LocationTypeGroupLabel.GASTRONOMY.id));
            predicate.setLocationTypes(gastronomyTypeIds);

            if(mFilterOptions != null)
            {
                typeOptions = new HashSet<>(CollectionUtils.filter(filterOptionsByLocationId, predicate).values());
            }
            else
            {
                typeOptions = CollectionUtils.mapUnique(gastronomyTypeIds, mapper);
            }

            final List<GuideLocation> gastronomyList = loadRankedGuideLocations(guide, typeOptions, missingCount, mTargetBoundingBox);
            if(isCancelled())
            {
                return Collections.emptyList();
            }

            //NIGHTLIFE
            Set<Integer> nightlifeTypeIds = typeGroupMapping.remove(Integer.valueOf(LocationTypeGroupLabel.NIGHTLIFE.id));
            predicate.setLocationTypes(nightlifeTypeIds);

            if(mFilterOptions != null)
            {
                typeOptions = new HashSet<>(CollectionUtils.filter(filterOptionsByLocationId, predicate).values());
            }
            else
            {
                typeOptions = CollectionUtils.mapUnique(nightlifeTypeIds, mapper);
            }

            final List<GuideLocation> nightlifeList = loadRankedGuideLocations(guide, typeOptions, missingCount, mTargetBoundingBox);
            if(isCancelled())
            {
                return Collections.emptyList();
            }

            //SHOPPING
            Set<Integer> shoppingTypeIds = typeGroupMapping.remove(Integer.valueOf(LocationTypeGroupLabel.SHOPPING.id));
            predicate.setLocationTypes(shoppingTypeIds);

            if(mFilterOptions != null)
            {
                typeOptions = new HashSet<>(CollectionUtils.filter(filterOptionsByLocationId, predicate).values());
            }
            else
            {
                typeOptions = CollectionUtils.mapUnique(shoppingTypeIds, mapper);
            }

            final List<GuideLocation> shoppingList = loadRankedGuideLocations(guide, typeOptions, missingCount, mTargetBoundingBox);
            if(isCancelled())
            {
                return Collections.emptyList();
            }

            //others
            Set<Integer> otherTypeIdSet = new HashSet<>(CollectionUtils.flattenValues(typeGroupMapping));
            predicate.setLocationTypes(otherTypeIdSet);

            if(mFilterOptions != null)
            {
                typeOptions = new HashSet<>(CollectionUtils.filter(filterOptionsByLocationId, predicate).values());
            }
            else
            {
                typeOptions = CollectionUtils.mapUnique(otherTypeIdSet, mapper);
            }

            final List<GuideLocation> otherList = loadRankedGuideLocations(guide, typeOptions, missingCount, mTargetBoundingBox);
            if(isCancelled())
            {
                return Collections.emptyList();
            }

            /*
             * Add POIs from the remaining categories in round-robin order
             */
            addUnfilteredPoisRoundRobin(attractionList, accomondationList, gastronomyList,
                                        nightlifeList, shoppingList, otherList, result);

        }

        if(isCancelled())
        {
            return Collections.emptyList();
        }
        /*
         * Sort POIs in reverse order of destination votes
         */
        Collections.sort(result, Collections.reverseOrder(new DestinationVotesComparator()));
        //TODO use loaded tracks to get only relevant locations above tracks

        return result;
    }

    /**
     * Reads every location type and groups the type ids by their type-group id, giving for example
     * group id → {type ids}.
     */
    private Map<Integer, Set<Integer>> getTypeGroupToTypeIds() throws SQLException
    {
        List<LocationType> typeGroupMappings = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES)
                                                              .getLocationTypeDao()
                                                              .queryForAll();
        return CollectionUtils.groupUnique(typeGroupMappings, new PairTransform<LocationType, Integer, Integer>()
        {
            @Override
            public TwPair<Integer, Integer> apply(LocationType type)
            {
                return TwPair.of(type.getLocationTypeGroupId(), type.getLocationTypeId());
            }
        });

    }

    /**
     * One pass takes up to three attractions, then one item each from accommodations, gastronomy,
     * nightlife, shopping and others. It stops as soon as result holds 35 entries. A pass that is
     * neither full nor finished with every list empty recurses. For example, starting at 30 with 4
     * attractions and 3 gastronomy items: the first pass adds three attractions and one gastronomy
     * item (34), and the second pass adds the fourth attraction and stops at 35.
     */
    private void addUnfilteredPoisRoundRobin(List<GuideLocation> attractionList,
                                              List<GuideLocation> accomondationList,
                                              List<GuideLocation> gastronomyList,
                                              List<GuideLocation> nightlifeList,
                                              List<GuideLocation> shoppingList,
                                              List<GuideLocation> otherList,
                                              List<GuideLocation> result)
    {
        if(!attractionList.isEmpty())
        {
            result.add(attractionList.remove(0));
        }
        if(result.size() == MAX_LOCATION_COUNT)
        {
            return;
        }
        if(!attractionList.isEmpty())
        {
            result.add(attractionList.remove(0));
        }
        if(result.size() == MAX_LOCATION_COUNT)
        {
            return;
        }
        if(!attractionList.isEmpty())
        {
            result.add(attractionList.remove(0));
        }
        if(result.size() == MAX_LOCATION_COUNT)
        {
            return;
        }
        if(!accomondationList.isEmpty())
        {
            result.add(accomondationList.remove(0));
        }
        if(result.size() == MAX_LOCATION_COUNT)
        {
            return;
        }
        if(!gastronomyList.isEmpty())
        {
            result.add(gastronomyList.remove(0));
        }
        if(result.size() == MAX_LOCATION_COUNT)
        {
            return;
        }
        if(!nightlifeList.isEmpty())
        {
            result.add(nightlifeList.remove(0));
        }
        if(result.size() == MAX_LOCATION_COUNT)
        {
            return;
        }
        if(!shoppingList.isEmpty())
        {
            result.add(shoppingList.remove(0));
        }
        if(result.size() == MAX_LOCATION_COUNT)
        {
            return;
        }
        if(!otherList.isEmpty())
        {
            result.add(otherList.remove(0));
        }
        if(result.size() == MAX_LOCATION_COUNT)
        {
            return;
        }
        // if all point lists are empty, there are no more points
        else if(attractionList.isEmpty() &&
                 accomondationList.isEmpty() &&
                  gastronomyList.isEmpty() &&
                   nightlifeList.isEmpty() &&
                    shoppingList.isEmpty() &&
                     otherList.isEmpty())
        {
            return;
        }

        // repeat
        addUnfilteredPoisRoundRobin(attractionList,
                                     accomondationList,
                                      gastronomyList,
                                       nightlifeList,
                                        shoppingList,
                                         otherList,
                                         result);
    }

    /**
     * An empty option set skips the database and returns a mutable empty list. The round-robin
     * step calls remove(0) on these lists.
     */
    private List<GuideLocation> loadRankedGuideLocations(Guide guide,
                                                          Set<LocationTypeFilterOption> ids,
                                                          int limit, BoundingBox boundingBox) throws SQLException
    {
        final List<GuideLocation> guideLocationList;

        if(!ids.isEmpty())
        {
            guideLocationList = DBHelperFactory.getHelper(guide.getGuideId(),
                                                          DatabaseType.GUIDES)
                                                          .getGuideLocationDao()
                                                          .getRankedGuideLocationsForTypes(guide,
                                                                                           ids,
                                                                                           true,
                                                                                           limit, boundingBox);
        }
        else
        {
            guideLocationList = new ArrayList<>();
        }

        return guideLocationList;
    }

    private void loadTripPlannerData() throws SQLException
    {
		// The signed-in user's id selects whose place lists are read.
		long myTripId = UserAccountManager.getInstance().getSignedInUserId();

		List<PlaceList> tripList = TripPlannerDataHelper.getAllPlaceLists(mGuide.getGuideId(), myTripId);

		int mapSize = tripList.size();
		// The maps are created before the first cancel check, so a cancelled run still leaves
		// non-null maps behind.
		mListItemMap          = new LinkedHashMap<>(mapSize);
		mItemListMap          = new LinkedHashMap<>();
        dayIdToHomeBase       = new LinkedHashMap<>();
		mItemHasLocationMap   = new HashMap<>();

        if (isCancelled())
            return;

        // Collects the trip ids and day ids the filter enables; these are only consulted when
        // mFilterOptions is non-null.
        Set<UUID> enabledDayIds = new HashSet<>();
        Set<UUID> enabledTripIds = new HashSet<>();
        if (mFilterOptions != null)
        {
            for (TripFilterOption tripFilterOption : mFilterOptions.tripFilterOptions)
            {
                enabledTripIds.add(tripFilterOption.placeListId);
                enabledDayIds.addAll(tripFilterOption.dayIds);
            }
        }

        // TODO cache guideLocations for trips and location mappings
        CategoryLocationMappingDao categoryLocationMappingDao =
                                                    DBHelperFactory.getHelper(mGuide.getGuideId(),
                                                                              DatabaseType.GUIDES)
                                                                   .getCategoryLocationMappingDao();

		for (int i = 0; i < mapSize; i++)
            {
                if (isCancelled())
                    return;
            PlaceList placeList = tripList.get(i);

            // My Pins is recorded before the trip filter, so the event carries it even when that
            // list is filtered out.
            if (placeList.isMyPinsList())
            {
                mMyPinsTrip = placeList;
            }

            if (mFilterOptions != null && !enabledTripIds.contains(placeList.getPlaceListId()))
            {
                continue;
            }

			// Mappings come from the CORE database in stored order, which is what makes the
			// separator → day tracking below work.
			List<PlaceListToPlaceListItem> placeListToPlacesList = DBHelperFactory.getHelper(DatabaseType.CORE)
                                                                                  .getPlaceListToPlaceListItemDao()
                                                                                  .getPlaceListItemMappingsOrdered(placeList);

            List<PlaceListItem> placeListItemList = new ArrayList<>(placeListToPlacesList.size());

            // separators start a new day and carry that day's home base
            UUID dayId = null;
            UUID homeBaseId = null;
            for (PlaceListToPlaceListItem placeToList : placeListToPlacesList)
			{
                if (isCancelled())
                    return;

				PlaceListItem placeListItem = placeToList.getPlaceListItem();

                // A separator is not itself shown. It switches dayId and homeBaseId for every item
                // until the next separator. Items before the first separator have a null dayId,
                // which passes the day filter only if null is among the enabled day ids.
                if (placeListItem.isSeparator())
                {
                    dayId = placeToList.getPlaceListToPlaceListItemId();
                    homeBaseId = placeToList.getPlaceListItem().getUuidData(PlaceListItemDataType.HOME_BASE_ID);
                    continue;
                }
                // filter day if it is not My Pins
                else if (!placeList.isMyPinsList()
                          && mFilterOptions != null
                           && !enabledDayIds.contains(dayId))
                {
                    TwLog.i(getClass(), "Skipping item from disabled day: " + placeListItem);
                    continue;
                }

                // Items of an unknown type are skipped because the map has no marker kind for
                // them.
                if (placeListItem.isUnknownType())
                {
                    TwLog.i(getClass(), "Skipping PlaceListItem of unknown type: " + placeListItem);
                    continue;
                }

                if(!placeListItem.hasValidCoordinates())
                {
                    TwLog.i(getClass(), "Skipping PlaceListItem with invalid coordinates: " + placeListItem);
                    continue;
                }

                // The home base is matched by mapping id, not item id. It is recorded before the
                // selected-item check, so a day's home base is known even when only one other item
                // is shown.
                boolean homeBaseEntry = placeToList.getPlaceListToPlaceListItemId().equals(homeBaseId);
                if(homeBaseEntry)
                {
                    // make sure we set the correct day
                    dayIdToHomeBase.put(dayId, placeListItem);
                }

                // Opened from a detail view with an item id, only that one item is kept and widens
                // the box.
                if (mOpenedFromDetail && selectedItemId != null
                    && !placeListItem.getPlaceListItemId().equals(selectedItemId))
                {
                    TwLog.i(getClass(), "Skipping PlaceListItem which is not the selected one: " + placeListItem);
                    continue;
                }

				placeListItemList.add(placeListItem);
                updateBoundingBoxNoRefresh(placeListItem.getDoubleData(PlaceListItemDataType.LATITUDE),
                                           placeListItem.getDoubleData(PlaceListItemDataType.LONGITUDE));

                if(placeListItem.isLocation())
                {
                    // load for item mappings
                    Boolean guideCategoryExists;
                    try
                    {
                        // A database error counts as "no mapping", so every kept location item
                        // still gets an entry in mItemHasLocationMap.
                        guideCategoryExists =
                                    categoryLocationMappingDao.
                                                locationMappingExists(placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID),
                                                                      mGuide.getGuideId(),
                                                                      mGuide.getTripId(),
                                                                      mGuide.getLanguage());
                    }
                    catch (SQLException sqlEx)
                    {
                        guideCategoryExists = Boolean.FALSE;
                        TwLog.w(getClass(), "Could not check for location mapping!", sqlEx);
                    }
                    mItemHasLocationMap.put(placeListItem, guideCategoryExists);
                }

				// The same item can sit in several lists, so its list of lists grows in the order
				// the lists are read.
				List<PlaceList> listList = mItemListMap.get(placeListItem);
				if (listList == null)
				{
					listList = new ArrayList<>();
					listList.add(placeList);
					mItemListMap.put(placeListItem, listList);
				}
				else
				{
					listList.add(placeList);
				}
			}

			mListItemMap.put(placeList, placeListItemList);
		}
	}

	/**
	 * Returns facilities ordered by distance from a centre point, capped at 35 including a
	 * selected facility. Each returned facility gets its FacilityType attached.
	 */
	private List<Facility> loadMapFacilities()
    {
	    // Callers that do not want facilities get an empty list without any database access.
	    if(!mLoadFacilities) return Collections.emptyList();

        // Picks the centre for distance ordering: the target box centre if given, else the current
        // chapter when it is a POI, else the guide's location.
        final Location location = (mTargetBoundingBox != null) ? mTargetBoundingBox.getCenterLocation()
                                                                  : (mCurrentChapter.isPoi())
                                                                    ? mCurrentChapter.getAndroidLocation()
                                                                     : mGuide.getAndroidLocation();


        // initialise list of facility types to be filtered on
        final List<Integer> facilityTypeIds;
        // Without filter options no type is enabled, so only a selected facility can appear.
        if(mFilterOptions != null)
        {
            facilityTypeIds = CollectionUtils.map(mFilterOptions.facilityTypeFilterOptions,
                                                  new Mapper<FacilityTypeFilterOption, Integer>()
            {
                @Override
                public Integer apply(FacilityTypeFilterOption item)
                {
                    return item.facilityTypeId;
                }
            });
        }
        else
        {
            facilityTypeIds = new ArrayList<>();
        }

        // if no facility types are enabled and no facility is selected, return empty list
        if(facilityTypeIds.isEmpty() && mSelectedFacilityId <= 0)
        {
            return Collections.emptyList();
        }

        final List<Facility> result = new ArrayList<>();
        // Maps type id to FacilityType so each loaded facility can be linked to its type without
        // another query.
        final SparseArray<FacilityType> facilityTypeMap = new SparseArray<>(facilityTypeIds.size());
        try
        {
            DatabaseHelper helper = DBHelperFactory.getHelper(mGuide.getGuideId(),
            												  DatabaseType.FACILITIES);
            FacilityDao facilityDao = helper.getFacilityDao();

            Facility selectedFacility = null;
            boolean selectedInList = true;
            int maxLocationCount = MAX_LOCATION_COUNT;

            // The selected facility is always included. If its type is not enabled, that type is
            // added only so its FacilityType gets loaded with the others.
            if(mSelectedFacilityId > 0)
            {
                //load facility from DB
                selectedFacility = facilityDao.queryForId(mSelectedFacilityId);
                selectedInList = facilityTypeIds.contains(selectedFacility.getFacilityTypeId());
                if(!selectedInList)
                {
                    facilityTypeIds.add(selectedFacility.getFacilityTypeId());
                }

                result.add(selectedFacility);
                maxLocationCount -= 1;
            }

            // Keeps types in the chapter's language, among the requested ids, and visible at the
            // target zoom. For example, at zoom 12 a type with minZoomLevel 14 is excluded.
            List<FacilityType> facilityTypeList = helper.getFacilityTypeDao()
                                                              .queryBuilder()
                                                              .where().eq("language",
                                                                          mCurrentChapter.getLanguage())
                                                              .and().in("facilityTypeId",
                                                                        facilityTypeIds)
                                                              .and().le("minZoomLevel",
                                                                        mTargetZoomLevel)
                                                              .query();
            // if there are no enabled facility types left
            if(facilityTypeList.isEmpty()) return result;

            for (FacilityType facilityType : facilityTypeList)
            {
                facilityTypeMap.put(facilityType.getTypeId(), facilityType);
            }

            //TODO put facility wrapped into other object into list
            if(selectedFacility != null && !selectedInList)
            {
                facilityTypeList.remove(facilityTypeMap.get(selectedFacility.getFacilityTypeId()));
            }

			//Load facilities
            final List<Facility> list = facilityDao.getOrderedByDistance(facilityTypeList , mGuide, location, mTargetBoundingBox, maxLocationCount);
            result.addAll(list);

            if(isCancelled())
            {
                return Collections.emptyList();
            }

            // Also checks the selected facility. Facilities whose type was not loaded get a null
            // type from the SparseArray.
            for(ListIterator<Facility> iterator = result.listIterator(); iterator.hasNext();)
            {
                if(isCancelled())
                {
                    return Collections.emptyList();
                }

                Facility facility = iterator.next();
                if(!facility.hasValidCoordinates())
                {
                    TwLog.w(getClass(), "Skipping Facility with invalid coordinates: " + facility);
                    iterator.remove();
                    continue;
                }

                facility.setFacilityType(facilityTypeMap.get(facility.getFacilityTypeId()));
            }
        }
        catch (SQLException e)
        {
            // Returns whatever was collected before the failure, possibly just the selected
            // facility.
            TwLog.e(getClass(), "failed to fetch facilities", e);
        }

        return result;
    }

    /**
     * Chooses which facts hold GPS data. At top level with the "all tracks" flag, all track and
     * waypoint facts in the given locationId range are queried for the chapter's guide and
     * language. Opened from a detail view with the parent flag, the parent chapter's facts are
     * used. Otherwise the current chapter's facts are used, and the extractors filter those by
     * type. The IllegalArgumentException is not caught here or in run(), so it ends the task
     * without posting an event.
     */
    private List<Fact> loadFactsForGPSDataExtraction()
    {
        List<Fact> list;

        try
        {
            if(mShowAllTracksOnTopLevel && isTopLevelGuide())
            {
                list = DBHelperFactory.getHelper(mGuide.getGuideId(),
                                                 DatabaseType.GUIDES)
                                      .getFactDao()
                                      .queryBuilder()
                                      .where()
                                            .eq("language", mCurrentChapter.getLanguage())
                                      .and()
                                            .eq("guideId", mCurrentChapter.getGuideId())
                                      .and()
                                            .ge("locationId", 1200000000)
                                      .and()
                                            .lt("locationId", 1300000000)
                                      .and()
                                            .in("typeId",
                                                FactType.MAP_TRACK.id,
                                                FactType.MAP_WAY_POINT.id)
                                      .query();
            }
            else
            {
                if(mShowParentTracksOnDetail && mOpenedFromDetail)
                {
                    if(mParentChapter == null)
                    {
                        throw new IllegalArgumentException("Must pass parent parent chapter when opening map from Detail!");
                    }

                    list = mParentChapter.getFacts(mParentChapter.getLanguage());
                }
                else
                {
                    list = mCurrentChapter.getFacts(mCurrentChapter.getLanguage());
                }

            }
        }
        catch (SQLException e)
        {
            TwLog.e(getClass(), "Failed to extract hardfacts for gps tracks", e);
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * The current chapter is the top level when it points at the guide's own location.
     */
    private boolean isTopLevelGuide()
    {
        return mCurrentChapter.getLocationId() == mGuide.getLocationId();
    }

    /**
     * Parses each MAP_TRACK fact's JSON value. A track is dropped whole if any one of its points
     * is invalid. The box is widened only after all facts are handled, so a cancel during parsing
     * leaves it untouched. A JSONException from one fact aborts the whole extraction.
     */
    private List<MapTrack> extractMapTracks(List<Fact> facts) throws JSONException
    {
        final List<MapTrack> mapTracks = new ArrayList<>();
        final List<MapPoint> allTrackPoints = new ArrayList<>();

        for (Fact fact : facts)
        {
            if(isCancelled())
            {
                return Collections.emptyList();
            }

            if(fact.getTypeEnum() == FactType.MAP_TRACK)
            {
                MapTrack mapTrack = MapTrackDataFactory.getTrackFromJson(fact.getValue());

                boolean showTrack = true;
                List<MapPoint> trackPoints = mapTrack.getPoints();
                for(MapPoint point : trackPoints)
                {
                    if(!point.hasValidCoordinates())
                    {
                        showTrack = false;
                        break;
                    }
                }

                //don't show tracks with any point having invalid coordinates
                if(!showTrack)
                {
                    TwLog.w(getClass(), "Skipping MapTrack with invalid coordinates: " + mapTrack);
                    continue;
                }

                allTrackPoints.addAll(trackPoints);
                mapTracks.add(mapTrack);
            }
        }

        for(MapPoint point : allTrackPoints)
        {
            updateBoundingBoxNoRefresh(point.getLatitude(), point.getLongitude());
        }

        return mapTracks;
    }

    /**
     * Collects waypoints from every MAP_WAY_POINT fact. After each fact, the validity pass runs
     * over everything collected so far. Revisiting a kept point changes nothing, since min/max
     * folding is idempotent.
     */
    private List<MapWayPoint> extractMapWayPoints(List<Fact> facts) throws JSONException
    {
        final List<MapWayPoint> result = new ArrayList<>();

        for (Fact fact : facts)
        {
            if(isCancelled())
            {
                return Collections.emptyList();
            }

            if(fact.getTypeEnum() == FactType.MAP_WAY_POINT)
            {
                result.addAll(MapTrackDataFactory.getWayPointsFromJson(fact.getValue()));
            }

            for(ListIterator<MapWayPoint> iterator = result.listIterator(); iterator.hasNext();)
            {
                if(isCancelled())
                {
                    return Collections.emptyList();
                }

                MapWayPoint wayPoint = iterator.next();

                if(!wayPoint.hasValidCoordinates())
                {
                    TwLog.w(getClass(), "Skipping MapWayPoint with invalid coordinates: " + wayPoint);
                    iterator.remove();
                    continue;
                }

                updateBoundingBoxNoRefresh(wayPoint.getLatitude(), wayPoint.getLongitude());
            }
        }

        return result;
    }

    /**
     * Static so it can be called without a task. The guide id serves as the location id for the
     * lookup. It returns true on the first downloaded entry whose location id matches, and false
     * when none does or the read fails.
     */
    public static boolean hasFullOfflineMap(Guide guide)
    {
        int locationId = guide.getGuideId();
        try
        {
            DatabaseHelper core = DBHelperFactory.getHelper(DatabaseType.CORE);
            List<LocationMapEntry> mapEntries = core.getLocationMapEntryDao().getDownloaded(locationId);

            for (LocationMapEntry mapEntry : mapEntries)
            {
                if (mapEntry.getLocationId() == locationId)
                {
                    return true;
                }
            }
        }
        catch (SQLException e)
        {
            TwLog.w(LazyLoadMapDataTask.class, "Could not load LocationMapEntries for guide: " + guide, e);
        }

        return false;
    }
    
    /**
     * Folds one point into the running extent. For example, a box spanning latitudes 47 to 48 and
     * a point at 48.5 becomes 47 to 48.5. The NoRefresh setters leave spans and centre stale until
     * run() calls refreshSpansAndCenter.
     */
    private void updateBoundingBoxNoRefresh(double lat, double lon)
    {
        mAllMarkersBoundingBox.setMinimumLatitudeNoRefresh(Math.min(lat, mAllMarkersBoundingBox.getMinimumLatitude()));
        mAllMarkersBoundingBox.setMaximumLatitudeNoRefresh(Math.max(lat, mAllMarkersBoundingBox.getMaximumLatitude()));
        mAllMarkersBoundingBox.setMinimumLongitudeNoRefresh(Math.min(lon, mAllMarkersBoundingBox.getMinimumLongitude()));
        mAllMarkersBoundingBox.setMaximumLongitudeNoRefresh(Math.max(lon, mAllMarkersBoundingBox.getMaximumLongitude()));
    }

    /**
     * Cooperative: run() notices the flag at its next check, cleans up and posts nothing.
     */
    public void cancel()
    {
        mCancelled = true;
    }

    public boolean isCancelled()
    {
        return mCancelled;
    }

    /**
     * Used when no filter is set, turning each type id of a group into an option so every type in
     * that group is loaded.
     */
    private static final class LocationTypeIdFilterOptionMapper implements Mapper<Integer, LocationTypeFilterOption>
    {
        @Override
        public LocationTypeFilterOption apply(Integer item)
        {
            return new LocationTypeFilterOption(item.intValue());
        }
    }

    /**
     * Tests whether a type id belongs to the current group. It is created with null, so
     * setLocationTypes must be called before apply.
     */
    private static final class LocationTypeLoadingPredicate implements Predicate<Integer>
    {
        private Set<Integer> locationTypes;

        LocationTypeLoadingPredicate(Set<Integer> locationTypes)
        {
            this.locationTypes = locationTypes;
        }

        void setLocationTypes(Set<Integer> locationTypes)
        {
            this.locationTypes = locationTypes;
        }

        @Override
        public boolean apply(Integer locationTypeId)
        {
            return locationTypes.contains(locationTypeId);
        }
    }
}
