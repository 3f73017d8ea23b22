/*
 * Keeps the trip planner's local tables in the CORE database consistent. These tables are place
 * lists, list data rows, items, item data rows and the mappings that place items in lists. The
 * same class also synchronises those tables with a server. Most writes run inside
 * helper.doInTransactionIfSupported, and EventBus events are posted only after that call returns,
 * so listeners see committed state. Within a list, mappings carry a sequence: a separator item
 * starts a day, and the following mappings up to the last sequence in that day belong to it.
 * Inserts and removals shift the sequences of later mappings. syncTrips sends rows whose modified
 * date is set, writes the server's rows back with triggers dropped, then fetches missing tours and
 * prunes data rows, guarded by one static flag.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.database.dao.TourDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.Holder;
import com.garsavex.helpers.KeySelector;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Tour;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.ApiResponse;
import com.garsavex.network.api.SyncTripsRequest;
import com.garsavex.network.api.SyncTripsResponse;
import com.garsavex.network.api.TourDataRequest;
import com.garsavex.network.api.TourDataResponse;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.garsavex.database.DatabaseType.CORE;
import static com.garsavex.database.DatabaseType.GUIDES;
import static com.garsavex.helpers.CollectionUtils.associateBy;
import static com.garsavex.helpers.CollectionUtils.map;
import static com.garsavex.helpers.CollectionUtils.mapNotNull;
import static com.garsavex.models.PlaceListDataType.TRIP_START_DATE;
import static com.garsavex.models.PlaceListItemDataType.ADDRESS;
import static com.garsavex.models.PlaceListItemDataType.AUTO_GENERATED_DAY;
import static com.garsavex.models.PlaceListItemDataType.FULL_TOUR_ID;
import static com.garsavex.models.PlaceListItemDataType.GUIDE_ID;
import static com.garsavex.models.PlaceListItemDataType.HOME_BASE_ID;
import static com.garsavex.models.PlaceListItemDataType.LATITUDE;
import static com.garsavex.models.PlaceListItemDataType.LOCATION_ID;
import static com.garsavex.models.PlaceListItemDataType.LOCATION_TYPE_ID;
import static com.garsavex.models.PlaceListItemDataType.LONGITUDE;
import static com.garsavex.models.PlaceListItemDataType.NAME;
import static com.garsavex.models.PlaceListItemDataType.NOTES;
import static com.garsavex.models.PlaceListItemDataType.PIN_TYPE_ID;
import static com.garsavex.models.PlaceListItemType.PIN;
import static com.garsavex.models.PlaceListItemType.TOUR;
import static com.garsavex.models.PlaceListItemType.GARSAVEX_LOCATION;
import static com.garsavex.models.PlaceListType.STANDARD_LIST;

/** Manages the client-side Trip Planner database state. */
public class TripPlannerDataHelper {
    /**
     * Guard for syncTrips: compareAndSet(false, true) at its start lets only one sync run, and a
     * concurrent call returns false at once without touching the database or network. Each return
     * path of syncTrips sets it back to false. The retry paths reset it before calling syncTrips
     * again, so the nested call can acquire it.
     */
    private static final AtomicBoolean TRIP_SYNC_IN_PROGRESS = new AtomicBoolean(false);

    /**
     * Only static members are used, so instances are never needed and the constructor is closed
     * off.
     */
    private TripPlannerDataHelper() {}

    /** Sets a PlaceList and its relationships as deleted. */
    public static boolean setDeleted(final PlaceList list) {
        // The list, its mappings and possibly its pins are flagged inside one transaction. Events
        // are only collected there and posted after the commit. On an SQLException, false is
        // returned and the collected events are dropped, so listeners are never told about a
        // deletion that did not persist.
        final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);

        final PlaceListDao listDao;
        final PlaceListItemDao itemDao;
        // Filled from inside the callable and read after it returns, which is why it is a final
        // local rather than being posted directly from within the transaction.
        final List<Object> events = new ArrayList<>();
        final PlaceListToPlaceListItemDao mappingDao;
        try {
            listDao = helper.getPlaceListDao();
            itemDao = helper.getPlaceListItemDao();
            mappingDao = helper.getPlaceListToPlaceListItemDao();
            helper.doInTransactionIfSupported(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The list row is flagged first, and then the list DAO adjusts sequences
                    // relative to it through updateSequenceAfterDeleted. Both run in the same
                    // transaction as the mapping changes below, so a failure anywhere leaves all
                    // of them unapplied.
                    listDao.setDeleted(list);
                    listDao.updateSequenceAfterDeleted(list);
                    if (list.isMyPinsList()) {
                        // Removes every pin of this list from all lists it belongs to.
                        List<PlaceListToPlaceListItem> allMappings = mappingDao.getAllFor(list);
                        // For each mapping of the My Pins list, removePinInternal flags the pin in
                        // every list that holds it. Each mapping yields its own
                        // ItemRemovedFromPlaceListsEvent, which carries the pin, a null POI and
                        // the lists the pin was removed from.
                        for (PlaceListToPlaceListItem mapping : allMappings) {
                            List<PlaceList> lists = removePinInternal(mapping.getPlaceListItem(), itemDao, listDao, mappingDao);
                            events.add(new ItemRemovedFromPlaceListsEvent(mapping.getPlaceListItem(), null, lists));
                        }
                    }
                    else {
                        // For any other list, only this list's mappings are flagged. Afterwards,
                        // every item left without a live mapping is flagged as well, so items that
                        // other lists still use stay intact.
                        mappingDao.setDeletedFor(list);
                        mappingDao.setItemDeletedWhereAllMappingsDeleted();
                    }
                    events.add(new PlaceListDeletedEvent(list));
                    // Saved filter options for the guide are cleared whenever the set of lists
                    // changes; createPlaceListInternal does the same after creating a list.
                    PlaceFilterActivity.deleteSavedOptions(list.getGuideId());
                    return null;
                }
            });
        }
        catch (SQLException e) {
            // Logs and reports failure; nothing has been posted yet at this point.
            TwLog.e(TripPlannerDataHelper.class, "Failed to delete PlaceList " + list, e);
            return false;
        }
        // Make sure we only fire events after the transaction has been committed!
        EventBus bus = EventBus.getDefault();
        for (Object event : events) {
            bus.post(event);
        }
        return true;
    }

    /** Creates a new PlaceList and, for standard lists, a separator for day 1. */
    public static PlaceList createPlaceList(final PlaceListType type, final String name, final int color, final int guideId, final long userId,
                                            final Language language, final Date startDate, boolean skipTransaction) throws SQLException {
        // The callable is run directly when skipTransaction is true, which suits a caller that
        // already holds a transaction; otherwise it is wrapped in one. It passes assignImmediately
        // false, so the day 1 separator of a new standard list gets no AUTO_GENERATED_DAY data
        // row.
        final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        Callable<PlaceList> callable = new Callable<PlaceList>() {
            @Override
            public PlaceList call() throws Exception {
                return createPlaceListInternal(type, name, color, guideId, userId, language,
                        startDate, false, helper.getPlaceListDao(), helper.getPlaceListItemDao(),
                        helper.getPlaceListToPlaceListItemDao(), helper.getPlaceListItemDataDao());
            }
        };
        final PlaceList placeList;
        try {
            placeList = skipTransaction
                ? callable.call()
                : helper.doInTransactionIfSupported(callable);
        }
        catch (Exception e) {
            // Any exception from either path, checked or unchecked, reaches the caller as an
            // SQLException wrapping the cause.
            throw new SQLException(e);
        }
        // Only post after the transaction has been closed!
        EventBus.getDefault().post(new PlaceListCreatedEvent(placeList));
        // Analytics and the PlaceListCreatedEvent both happen only once the list has been written.
        // createMyDestinationList does not log this analytics call.
        AnalyticsManager.getInstance().logTripCreated(GuideManager.getInstance().getCachedServerListedGuide(guideId, language));
        return placeList;
    }

    /** Do not call this method on its own, use {@link #createPlaceList} instead! */
    private static PlaceList createPlaceListInternal(PlaceListType type, String name, int color, int guideId,
                                                     long userId, Language language, Date startDate, boolean assignImmediately,
                                                     PlaceListDao listDao, PlaceListItemDao itemDao,
                                                     PlaceListToPlaceListItemDao mappingDao,
                                                     PlaceListItemDataDao itemDataDao) throws SQLException {
        // The list takes the sequence that the list DAO reports as next available for this guide
        // and user. All inserts go through the DAOs handed in, so they share whatever transaction
        // the caller opened.
        PlaceList placeList = new PlaceList();
        placeList.setType(type);
        placeList.setName(name);
        placeList.setColor(color);
        placeList.setGuideId(guideId);
        placeList.setUserId(userId);
        placeList.setLanguage(language);
        placeList.setSequence(listDao.getNextAvailableSequence(guideId, userId));
        listDao.create(placeList);

        if (startDate != null) {
            // The start date is stored as whole epoch seconds in a string; integer division
            // truncates, so a Date of 90500 ms is stored as "90". The list must already be
            // created, because the data row references it.
            PlaceListData startDateData = new PlaceListData(placeList, TRIP_START_DATE, String.valueOf(startDate.getTime() / 1000L));
            // This DAO is fetched from the CORE helper here instead of being passed in like the
            // others; it is the same database, so the write still joins the caller's transaction
            // on that helper.
            DBHelperFactory.getHelper(CORE).getPlaceListDataDao().create(startDateData);
        }

        // A standard list starts with one separator mapped at sequence 1, so its first day begins
        // the list. MY_PINS_LIST and other types get no separator at all.
        if (type == STANDARD_LIST) { // Only standard lists have a day 1
            PlaceListItem firstDay = new PlaceListItem();
            firstDay.setType(PlaceListItemType.SEPARATOR);
            itemDao.create(firstDay);
            // The My Destinations and My Pins factories pass true and tag this separator as day
            // "1" right away, while createPlaceList passes false. createOrUpdate is used, so an
            // existing row with the same identity would be replaced rather than duplicated.
            if (assignImmediately) {
                PlaceListItemData day = new PlaceListItemData(firstDay, AUTO_GENERATED_DAY, "1");
                itemDataDao.createOrUpdate(day);
            }
            PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(placeList, firstDay);
            mapping.setSequence(1);
            mappingDao.create(mapping);
        }

        PlaceFilterActivity.deleteSavedOptions(guideId);

        return placeList;
    }

    /** Creates 'My Destinations' {@link PlaceList} for the given guide, user and language. */
    public static PlaceList createMyDestinationList(final int guideId, final long userId,
                                                    final String guideName, final Language language,
                                                    final Context context,
                                                    boolean useTransaction) throws SQLException {
        // useTransaction has the opposite sense of createPlaceList's skipTransaction. With a
        // transaction, an SQLException propagates unchanged. Without one, any exception is wrapped
        // into an SQLException. The creation event is posted only after either path has returned a
        // list.
        final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        Callable<PlaceList> callable = new Callable<PlaceList>() {
            @Override
            public PlaceList call() throws Exception {
                return createMyDestinationListInternal(guideId, userId, guideName, language,
                        context, helper.getPlaceListDao(), helper.getPlaceListItemDao(),
                        helper.getPlaceListToPlaceListItemDao(), helper.getPlaceListItemDataDao());
            }
        };
        PlaceList placeList;
        if (useTransaction) {
            placeList = helper.doInTransactionIfSupported(callable);
        }
        else {
            try {
                placeList = callable.call();
            }
            catch (Exception e) {
                throw new SQLException(e);
            }
        }
        EventBus.getDefault().post(new PlaceListCreatedEvent(placeList));
        return placeList;
    }

    /** Do not call this method on its own, use {@link #createMyDestinationList} instead! */
    private static PlaceList createMyDestinationListInternal(int guideId, long userId,
                                                             String guideName, Language language,
                                                             Context context, PlaceListDao listDao,
                                                             PlaceListItemDao itemDao,
                                                             PlaceListToPlaceListItemDao mappingDao,
                                                             PlaceListItemDataDao itemDataDao)
            throws SQLException {
        // The name comes from a string resource formatted with the guide name. The colour is
        // chosen by getLeastUsedColor from an empty list of existing lists. assignImmediately true
        // tags the day 1 separator with AUTO_GENERATED_DAY "1".
        return createPlaceListInternal(
                STANDARD_LIST,
                context.getString(R.string.trip_planner_my_destination_trip_name, guideName),
                TripPlannerDecorationHelper.getLeastUsedColor(Collections.emptyList()),
                guideId,
                userId,
                language,
                null /* startDate */,
                true /* assignImmediately */,
                listDao,
                itemDao,
                mappingDao,
                itemDataDao);
    }

    /**
     * Besides returning the ordered lists, it posts PlaceListsLoadedEvent. This is the only way
     * getAllPlaceListsAsync delivers its result.
     */
    public static List<PlaceList> getAllPlaceLists(int guideId, long userId) throws SQLException {
        List<PlaceList> placeLists =
                DBHelperFactory.getHelper(CORE).getPlaceListDao().getAllOrdered(guideId, userId);
        EventBus.getDefault().post(new PlaceListsLoadedEvent(placeLists));
        return placeLists;
    }

    /**
     * The load runs through Asyncer. A failure is only logged; no event is posted, so listeners
     * waiting for PlaceListsLoadedEvent receive nothing.
     */
    static void getAllPlaceListsAsync(final int guideId, final long userId) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    getAllPlaceLists(guideId, userId);
                }
                catch (SQLException e) {
                    TwLog.e(TripPlannerDataHelper.class, "Could not load placeLists!", e);
                }
            }
        });
    }

    /**
     * Thin pass-through to the mapping DAO's query on the CORE database.
     */
    public static PlaceListToPlaceListItem getFirstNonSeparatorChild(PlaceList placeList)
            throws SQLException {
        PlaceListToPlaceListItemDao dao =
                DBHelperFactory.getHelper(CORE).getPlaceListToPlaceListItemDao();
        return dao.getFirstNonSeparatorChild(placeList);
    }

    /**
     * Counts the list's mappings whose items are not separators, as computed by the mapping DAO.
     */
    public static int getNonSeparatorChildCount(PlaceList placeList) throws SQLException {
        PlaceListToPlaceListItemDao dao =
                DBHelperFactory.getHelper(CORE).getPlaceListToPlaceListItemDao();
        return dao.getNonSeparatorChildCount(placeList);
    }

    /** Removes the given mapping and updates overall trip. */
    public static boolean removeMappingFromDay(final PlaceListToPlaceListItem mapping, final PlaceListToPlaceListItem daySeparator) {
        // The day separator's HOME_BASE_ID data row is read before the transaction and parsed as a
        // UUID. A separator without that row gives a null id, and the home-base branch below is
        // then skipped, because UUID.equals(null) is false. Returns false only on SQLException.
        try {
            final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
            final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
            final PlaceListItemData homeBaseIdData = daySeparator.getPlaceListItem().getData(HOME_BASE_ID, false);
            final UUID homeBaseId = homeBaseIdData != null ? UUID.fromString(homeBaseIdData.getValue()) : null;
            helper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The order of steps matters. The mapping is flagged first, then later
                    // mappings are shifted by updateSequenceAfterDelete from the removed mapping's
                    // position, and finally any item whose mappings are now all deleted is
                    // flagged.
                    mappingDao.setDeleted(mapping);
                    mappingDao.updateSequenceAfterDelete(mapping);
                    mappingDao.setItemDeletedWhereAllMappingsDeleted();
                    // If the removed mapping is the day's home base, the separator's HOME_BASE_ID
                    // row is flagged too, so the day no longer points at a deleted mapping.
                    if (mapping.getPlaceListToPlaceListItemId().equals(homeBaseId)) {
                        helper.getPlaceListItemDataDao().updateDeleted(homeBaseIdData);
                    }
                    // Resets the stored last optimized day for this list to 0 in user preferences.
                    // The reset happens within the callable, alongside the database changes.
                    UserSharedPreferences.get().setLastOptimizedDay(mapping.getPlaceList().getPlaceListId(), 0L);
                    return null;
                }
            });
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to remove mapping: " + mapping, e);
            return false;
        }
        return true;
    }
    
    /** Adds a new item to the {@link PlaceList} on the given day separator. */
    public static boolean addItemToDay(final PlaceList placeList,
                                       final PlaceListToPlaceListItem daySeparator,
                                       final PlaceListItem item) {
        // The day's last sequence is looked up before the transaction, from the separator's list
        // id and sequence. Inside the transaction, the day is marked modified, every mapping after
        // that sequence moves up by one, and the new mapping fills the gap. For example, with a
        // separator at 4, items at 5 and 6, and the next separator at 7, lastDaySequence is 6, the
        // old 7 becomes 8, and the item lands at 7.
        try {
            DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
            final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
            final int lastDaySequence = mappingDao.getLastSequenceInDay(daySeparator.getPlaceList().getPlaceListId(), daySeparator.getSequence());
            Callable<Void> callable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    mappingDao.updateModified(placeList.getPlaceListId(), daySeparator.getSequence(), lastDaySequence);
                    mappingDao.incrementSequenceAfter(placeList, lastDaySequence, 1);
                    PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(placeList, item);
                    mapping.setSequence(lastDaySequence + 1);
                    mappingDao.create(mapping);
                    return null;
                }
            };
            helper.doInTransactionIfSupported(callable);
            // Analytics are logged only after the transaction succeeds. Each type reports a
            // different key: a location reports its type label from LOCATION_TYPE_ID, a tour
            // reports its FULL_TOUR_ID, and a pin reports the item itself. Any other type logs
            // nothing.
            switch (item.getType()) {
                case GARSAVEX_LOCATION:
                    AnalyticsManager.getInstance().logAddedToTrip(LocationTypeLabel.fromId(item.getIntData(LOCATION_TYPE_ID)));
                    break;
                case TOUR:
                    AnalyticsManager.getInstance().logAddedToTrip(item.getStringData(FULL_TOUR_ID));
                    break;
                case PIN:
                    AnalyticsManager.getInstance().logAddedToTrip(item);
                    break;
            }
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to add item " + item + " to day " + daySeparator, e);
            return false;
        }
        return true;
    }

    /** Adds multiple places to a PlaceList after the given sequence. */
    public static boolean addPlacesToToDay(final PlaceList placeList,
                                           final PlaceListToPlaceListItem daySeparator,
                                           final int sequence, Language lang,
                                           List<PlaceId> placeIds) {
        // All lookups happen before the transaction, in batches. Guide locations come from the
        // guide's GUIDES database and tours from the CORE tour DAO. Existing non-deleted items are
        // fetched by location id, and items for non-location places by item id. Each result is
        // indexed in a map, so the loop inside the transaction only does map lookups and inserts.
        try {
            DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
            final PlaceListItemDao itemDao = helper.getPlaceListItemDao();
            final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
            final PlaceListItemDataDao dataDao = helper.getPlaceListItemDataDao();

            List<Integer> locationIds = new ArrayList<>();
            List<String> tourIds = new ArrayList<>();
            // Only location and tour ids are collected here. Pins contribute nothing, because they
            // are resolved through their item id further down.
            for (PlaceId placeId : placeIds) {
                switch (placeId.type) {
                    case GARSAVEX_LOCATION:
                        locationIds.add(placeId.locationId);
                        break;
                    case TOUR:
                        tourIds.add(placeId.tourId);
                        break;
                }
            }

            // Keyed by location id, so each new location item can copy its name, category,
            // latitude and longitude from the guide database.
            final Map<Integer, GuideLocation> guideLocations =
                    associateBy(
                            DBHelperFactory.getHelper(placeList.getGuideId(), GUIDES)
                                    .getGuideLocationDao().getForLocationIds(placeList.getGuideId(), lang, locationIds),
                            new KeySelector<GuideLocation, Integer>() {
                                @Override
                                public Integer apply(GuideLocation guideLocation) {
                                    return guideLocation.getLocationId();
                                }
                            });
            final Map<String, Tour> tours =
                    associateBy(helper.getTourDao().find(tourIds, lang),
                            new KeySelector<Tour, String>() {
                                @Override
                                public String apply(Tour tour) {
                                    return tour.fullTourId;
                                }
                            });

            // Keyed by each item's LOCATION_ID data, so a location that already has a live item
            // reuses it instead of getting a second item.
            final Map<Integer, PlaceListItem> locationItems =
                    associateBy(itemDao.getNonDeletedItemsForPois(locationIds),
                            new KeySelector<PlaceListItem, Integer>() {
                                @Override
                                public Integer apply(PlaceListItem placeListItem) {
                                    return placeListItem.getIntData(LOCATION_ID);
                                }
                            });

            // mapNotNull drops the nulls returned for location places. Only the item ids of tours,
            // pins and other non-location places are queried.
            final Map<UUID, PlaceListItem> itemItems =
                    associateBy(itemDao.getNonDeletedItemsForIds(mapNotNull(placeIds, new Mapper<PlaceId, UUID>() {
                        @Override
                        public UUID apply(PlaceId placeId) {
                            return placeId.type != GARSAVEX_LOCATION ? placeId.itemId : null;
                        }
                    })),
                            new KeySelector<PlaceListItem, UUID>() {
                                @Override
                                public UUID apply(PlaceListItem placeListItem) {
                                    return placeListItem.getPlaceListItemId();
                                }
                            });

            helper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Later mappings are shifted once by the full count before any insert, and
                    // place i always goes to sequence + 1 + i. For example, with sequence 6 and
                    // three places, existing mappings after 6 move up by 3 and the new mappings
                    // take 7, 8 and 9.
                    int count = placeIds.size();
                    mappingDao.updateModified(placeList.getPlaceListId(), daySeparator.getSequence(), sequence);
                    mappingDao.incrementSequenceAfter(placeList, sequence, count);
                    PlaceListItem item = null;
                    boolean shouldAdd = true;
                    int startSequence;
                    for (int i = 0; i < count; i++) {
                        startSequence = 1 + sequence + i;
                        PlaceId placeId = placeIds.get(i);
                        // Locations and tours first look for an existing item in locationItems,
                        // using the place's location id as the key.
                        if (placeId.type == GARSAVEX_LOCATION || placeId.type == TOUR) {
                            item = locationItems.get(placeId.locationId);
                            if (item == null) {
                                // No item exists yet for this place, create one.
                                GuideLocation location = guideLocations.get(placeId.locationId);
                                // A missing item is created with the place's type. Location items
                                // get guide, location, name, type and coordinate data rows, and
                                // tour items get name and tour id rows. The item row is created
                                // first, because each data row references it.
                                Tour tour = tours.get(placeId.tourId);

                                item = new PlaceListItem();
                                item.setType(placeId.type);
                                itemDao.create(item);

                                if (item.isLocation()) {
                                    PlaceListItemData guideData = new PlaceListItemData(item, GUIDE_ID, String.valueOf(placeList.getGuideId()));
                                    dataDao.create(guideData);
                                    PlaceListItemData data = new PlaceListItemData(item, LOCATION_ID, String.valueOf(location.getLocationId()));
                                    dataDao.create(data);
                                    data = new PlaceListItemData(item, NAME, location.getName());
                                    dataDao.create(data);
                                    data = new PlaceListItemData(item, LOCATION_TYPE_ID, String.valueOf(location.getCategorySubId()));
                                    dataDao.create(data);
                                    data = new PlaceListItemData(item, LATITUDE, String.valueOf(location.getLatitude()));
                                    dataDao.create(data);
                                    data = new PlaceListItemData(item, LONGITUDE, String.valueOf(location.getLongitude()));
                                    dataDao.create(data);

                                    // Only new location items log analytics inside this branch;
                                    // the existing-item branches below log for both locations and
                                    // tours.
                                    AnalyticsManager.getInstance().logAddedToTrip(location.getLocationTypeLabel());
                                }
                                else if (item.isTour()) {
                                    PlaceListItemData data = new PlaceListItemData(item, NAME, tour.name);
                                    dataDao.create(data);
                                    data = new PlaceListItemData(item, FULL_TOUR_ID, tour.fullTourId);
                                    dataDao.create(data);
                                }
                                else {
                                    shouldAdd = false;
                                }
                            }
                            else if (item.isLocation()) {
                                AnalyticsManager.getInstance().logAddedToTrip(LocationTypeLabel.fromId(item.getIntData(LOCATION_TYPE_ID)));
                            }
                            else if (item.isTour()) {
                                AnalyticsManager.getInstance().logAddedToTrip(item.getStringData(FULL_TOUR_ID));
                            }
                            else {
                                shouldAdd = false;
                            }
                        }
                        else if (placeId.type == PIN) {
                            // Pins reuse their stored item; an id not found in itemItems leaves
                            // item null, and the null check below then skips the mapping.
                            item = itemItems.get(placeId.itemId);
                            AnalyticsManager.getInstance().logAddedToTrip(item);
                        }
                        else {
                            // Unsupported place type
                            shouldAdd = false;
                        }
                        // Creates the mapping at the slot reserved for position i.
                        if (shouldAdd && item != null) {
                            PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(placeList, item);
                            mapping.setSequence(startSequence);
                            mappingDao.create(mapping);
                        }
                    }
                    return null;
                }
            });
        }
        catch (Exception e) {
            CrashLogger.getInstance().logException(e);
            TwLog.e(TripPlannerDataHelper.class, "Failed to add POIs " + placeIds +
                    " after sequence " + sequence +
                    " in PlaceList " + placeList, e);
            return false;
        }
        return true;
    }

    /** Removes the given PlaceListItem from the given PlaceList. */
    public static boolean removeItemFromPlaceList(final PlaceListItem item, final PlaceList list, final Language language) {
        // A Holder carries the event out of the callable, so it is posted only after the
        // transaction returns. For a custom pin removed from My Pins, the pin is deleted from
        // every list. Otherwise, only this list's mappings of the item are flagged, and the event
        // carries whichever of POI or tour matches the item's type.
        final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        try {
            final PlaceListDao listDao = helper.getPlaceListDao();
            final PlaceListItemDao itemDao = helper.getPlaceListItemDao();
            final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
            final Holder<ItemRemovedFromPlaceListsEvent> holder = new Holder<>();
            helper.doInTransactionIfSupported(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    if (list.isMyPinsList() && item.isCustomPin()) {
                        List<PlaceList> lists = removePinInternal(
                                item, itemDao, listDao, mappingDao);
                        holder.set(new ItemRemovedFromPlaceListsEvent(item, null, lists));
                    }
                    else {
                        // The first mapping is fetched before the flags are set, so its sequence
                        // can drive updateSequenceAfterDelete once the mappings are flagged.
                        PlaceListToPlaceListItem mapping = mappingDao.getFirstMapping(list, item);
                        mappingDao.setDeletedFor(item, list);
                        mappingDao.updateSequenceAfterDelete(mapping);
                        mappingDao.setItemDeletedWhereAllMappingsDeleted();
                        holder.set(new ItemRemovedFromPlaceListsEvent(item,
                                getPoiForItem(item, list.getGuideId(), language),
                                getTourForItem(item, language),
                                list));
                    }
                    return null;
                }
            });
            EventBus.getDefault().post(holder.get());
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to remove item from placelist: " + item + ", " + list, e);
            return false;
        }
        return true;
    }

    /** Removes the {@link PlaceListItem} of the given POI from the given {@link PlaceList}. */
    public static void removePoiFromPlaceList(final ServerSideChapter poi, final PlaceList list) throws SQLException {
        // Same steps as the non-pin branch of removeItemFromPlaceList, with the item resolved from
        // the POI. Errors propagate as SQLException instead of returning false, and the event
        // carries the POI directly.
        final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        final PlaceListItemDao itemDao = helper.getPlaceListItemDao();
        final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
        final Holder<ItemRemovedFromPlaceListsEvent> holder = new Holder<>();
        helper.doInTransactionIfSupported(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                PlaceListItem item = itemDao.getNonDeletedItemForPoi(poi);
                PlaceListToPlaceListItem mapping = mappingDao.getFirstMapping(list, item);
                mappingDao.setDeletedFor(item, list);
                mappingDao.updateSequenceAfterDelete(mapping);
                mappingDao.setItemDeletedWhereAllMappingsDeleted();
                holder.set(new ItemRemovedFromPlaceListsEvent(item, poi, null, list));
                return null;
            }
        });
        EventBus.getDefault().post(holder.get());
    }

    /**
     * Thin pass-through returning the POI's live item, as the item DAO finds it.
     */
    public static PlaceListItem getNonDeletedItemForPoi(ServerSideChapter poi) throws SQLException {
        DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        PlaceListItemDao dao = helper.getPlaceListItemDao();
        return dao.getNonDeletedItemForPoi(poi);
    }

    /**
     * Returns null for any item that is not a location. It also returns null, with a warning, when
     * LOCATION_ID data is missing. Otherwise it looks the chapter up in the guide's own GUIDES
     * database.
     */
    public static ServerSideChapter getPoiForItem(PlaceListItem item, int guideId, Language language) throws SQLException {
        if (item.getType() != GARSAVEX_LOCATION) {
            return null; // Fail silently
        }
        Integer locationId = item.getIntData(LOCATION_ID);
        if (locationId == null) {
            TwLog.w(TripPlannerDataHelper.class, "Could not find location ID for item: " + item);
            return null;
        }
        DatabaseHelper helper = DBHelperFactory.getHelper(guideId, GUIDES);
        return helper.getServerSideChapterDao().findServerSideChapter(guideId, 0, language, locationId);
    }

    /**
     * Returns null for non-tour items, and for tours without a FULL_TOUR_ID after logging a
     * warning. Tours themselves live in the CORE database.
     */
    public static Tour getTourForItem(PlaceListItem item, Language language) throws SQLException {
        if (item.getType() != TOUR) {
            return null; // Fail silently
        }
        String fullTourId = item.getStringData(FULL_TOUR_ID);
        if (fullTourId == null) {
            TwLog.w(TripPlannerDataHelper.class, "Could not find tour ID for item: " + item);
            return null;
        }
        DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        return helper.getTourDao().find(fullTourId, language);
    }

    /**
     * Adds the given POI to the given PlaceList, creating an item for the POI if none exists yet.
     *
     * @return the 
     *          {@link PlaceListToPlaceListItem} object that was created and added to the given list.
     */
    public static PlaceListToPlaceListItem addPoiToPlaceList(final ServerSideChapter poi, final PlaceList list) throws SQLException {
        // Reuses the POI's live item when one exists, so one place is shared by every list that
        // holds it. Otherwise it creates one with createItemForPoi. The mapping is appended at the
        // list's next available sequence, and the event is posted after commit.
        DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        final PlaceListItemDao itemDao = helper.getPlaceListItemDao();
        final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
        PlaceListToPlaceListItem mapping = helper.doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
            @Override
            public PlaceListToPlaceListItem call() throws Exception {
                PlaceListItem item = itemDao.getNonDeletedItemForPoi(poi);
                if (item == null) {
                    item = createItemForPoi(poi, itemDao);
                }
                PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(list, item);
                mapping.setSequence(mappingDao.getNextAvailableSequence(list));
                mappingDao.create(mapping);
                return mapping;
            }
        });
        EventBus.getDefault().post(new ItemAddedToPlaceListEvent(mapping, list, mapping.getPlaceListItem(), poi));
        return mapping;
    }

    /**
     * The item must already exist. It is appended at the next available sequence, and the event
     * carries a null POI.
     */
    public static PlaceListToPlaceListItem addItemToPlaceList(final PlaceListItem item, final PlaceList list) throws SQLException {
        DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
        PlaceListToPlaceListItem mapping = helper.doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
            @Override
            public PlaceListToPlaceListItem call() throws Exception {
                PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(list, item);
                mapping.setSequence(mappingDao.getNextAvailableSequence(list));
                mappingDao.create(mapping);
                return mapping;
            }
        });
        EventBus.getDefault().post(new ItemAddedToPlaceListEvent(mapping, list, item, null));
        return mapping;
    }

    /**
     * Adds a pin for the given coordinates to the user's My Pins list. If the list does not yet
     * exist, it is created. The list is immediately saved to the database.
     */
    public static PlaceListToPlaceListItem createCustomPin(final PlaceItemPinType pinType,
                                                           final String name,
                                                           final double latitude,
                                                           final double longitude,
                                                           final String address,
                                                           final String notes,
                                                           final Guide guide,
                                                           final long userId,
                                                           final Context context,
                                                           final boolean fromAnnotationPopover)
            throws SQLException {
        // At most two events arise, PlaceListCreatedEvent and ItemAddedToPlaceListEvent, and both
        // are posted after commit. Creating the list is queued first, so listeners learn about the
        // list before the pin added to it.
        final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        final PlaceListDao listDao = helper.getPlaceListDao();
        final PlaceListItemDao itemDao = helper.getPlaceListItemDao();
        final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
        final PlaceListItemDataDao itemDataDao = helper.getPlaceListItemDataDao();
        final List<Object> events = new ArrayList<>(2);
        PlaceListToPlaceListItem mapping = helper.doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
            @Override
            public PlaceListToPlaceListItem call() throws Exception {
                PlaceListItem item = new PlaceListItem();
                item.setType(PlaceListItemType.PIN);
                // The item row must exist before its data rows. assignEmptyForeignCollection
                // attaches an ORMLite foreign collection, so each add() below inserts a data row
                // for this item.
                itemDao.create(item);

                itemDao.assignEmptyForeignCollection(item, "mItemsData");
                ForeignCollection<PlaceListItemData> itemData = item.getItemsData();
                itemData.add(new PlaceListItemData(item, GUIDE_ID, String.valueOf(guide.getGuideId())));
                itemData.add(new PlaceListItemData(item, PIN_TYPE_ID, String.valueOf(pinType.getId())));
                itemData.add(new PlaceListItemData(item, NAME, name));
                itemData.add(new PlaceListItemData(item, LATITUDE, String.valueOf(latitude)));
                itemData.add(new PlaceListItemData(item, LONGITUDE, String.valueOf(longitude)));
                // A null address or null notes are stored as empty strings, so both rows always
                // exist.
                itemData.add(new PlaceListItemData(item, ADDRESS, address != null ? address : ""));
                itemData.add(new PlaceListItemData(item, NOTES, notes != null ? notes : ""));

                // The My Pins list is created on demand inside the same transaction. A failure
                // later in the callable therefore also rolls back a list created here.
                PlaceList list =  getMyPinsList(guide, userId, listDao);
                if (list == null) {
                    list = createMyPinsListInternal(guide.getGuideId(), userId, guide.getLanguage(), 
                            context, listDao, itemDao, mappingDao, itemDataDao);
                    events.add(new PlaceListCreatedEvent(list));
                }

                PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(list, item);
                mapping.setSequence(mappingDao.getNextAvailableSequence(list));
                mappingDao.create(mapping);

                events.add(new ItemAddedToPlaceListEvent(mapping, mapping.getPlaceList(), mapping.getPlaceListItem(), null));

                return mapping;
            }
        });

        EventBus bus = EventBus.getDefault();
        for (Object event : events) {
            bus.post(event);
        }

        // Pin analytics run after the events; the flag records whether the pin came from the
        // annotation popover.
        AnalyticsManager.getInstance().logPinCreated(fromAnnotationPopover);

        return mapping;
    }

    /**
     * Resolves the user's My Pins list for the guide through the list DAO; null means it does not
     * exist yet.
     */
    private static PlaceList getMyPinsList(Guide guide, long userId, PlaceListDao listDao) throws SQLException {
        return listDao.getMyPinsList(guide, userId);
    }

    /** Creates 'My Pins' {@link PlaceList} for the given guide, user and language. */
    private static PlaceList createMyPinsListInternal(int guideId, long userId,
                                                      Language language, Context context,
                                                      PlaceListDao listDao, PlaceListItemDao itemDao,
                                                      PlaceListToPlaceListItemDao mappingDao,
                                                      PlaceListItemDataDao dataDao)
            throws SQLException {
        // MY_PINS_LIST is not STANDARD_LIST, so createPlaceListInternal adds no day separator, and
        // the assignImmediately flag has no effect. The list is always black and named from a
        // fixed string resource.
        return createPlaceListInternal(
                PlaceListType.MY_PINS_LIST,
                context.getString(R.string.trip_planner_my_pins_name),
                Color.BLACK,
                guideId,
                userId,
                language,
                null,
                true,
                listDao,
                itemDao,
                mappingDao,
                dataDao);
    }

    /**
     * Removes the given pin from any {@link PlaceList} it belongs to.
     *
     * @return the {@link PlaceList}s from which the pin was removed.
     */
    private static List<PlaceList> removePinInternal(PlaceListItem pinItem, PlaceListItemDao itemDao, PlaceListDao listDao, PlaceListToPlaceListItemDao mappingDao) throws SQLException{
        // The affected lists are read first. Then all of the pin's mappings and the pin item
        // itself are flagged deleted. Sequences are fixed per list afterwards, and the lists are
        // returned for the removal event.
        DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        PlaceListItemDataDao itemDataDao = helper.getPlaceListItemDataDao();
        List<PlaceList> lists = listDao.getAllWithItem(pinItem);
        mappingDao.setDeletedFor(pinItem);
        itemDao.setDeleted(pinItem);
        for (PlaceList list : lists) {
            List<PlaceListToPlaceListItem> mappings =
                    mappingDao.getPlaceListItemMappingsOrdered(list, pinItem);
            for (int i = 0, count = mappings.size(); i < count; i++) {
                PlaceListToPlaceListItem mapping = mappings.get(i);
                // Each earlier removal in the same list has already shifted later rows down by one
                // in the database, but not in these objects, so the i-th mapping is corrected by
                // i. For example, with the pin at 3 and 7, the first call closes the gap at 3,
                // making the second pin 6 in the database, and 7 - 1 = 6 matches that.
                mapping.setSequence(mapping.getSequence() - i);
                mappingDao.updateSequenceAfterDelete(mapping);
                // HOME_BASE_ID rows whose value is this mapping's id are flagged, so no day keeps
                // a home base pointing at the removed pin.
                itemDataDao.updateDeleted(HOME_BASE_ID, mapping.getPlaceListToPlaceListItemId().toString());
            }
        }
        return lists;
    }

    private static PlaceListItem createItemForPoi(ServerSideChapter poi,
                                                  PlaceListItemDao itemDao)
            throws SQLException {
        // Builds a location item from a server POI. The item row is written before the foreign
        // collection is attached, because each added data row is inserted immediately and
        // references it.
        PlaceListItem item = new PlaceListItem();
        item.setType(GARSAVEX_LOCATION);
        itemDao.create(item);

        itemDao.assignEmptyForeignCollection(item, "mItemsData");
        ForeignCollection<PlaceListItemData> itemData = item.getItemsData();
        itemData.add(new PlaceListItemData(item, GUIDE_ID, String.valueOf(poi.getGuideId())));
        itemData.add(new PlaceListItemData(item, LOCATION_ID, String.valueOf(poi.getLocationId())));
        itemData.add(new PlaceListItemData(item, LOCATION_TYPE_ID, String.valueOf(poi.getLocationTypeLabel().id)));
        itemData.add(new PlaceListItemData(item, LATITUDE, String.valueOf(poi.getLatitude())));
        itemData.add(new PlaceListItemData(item, LONGITUDE, String.valueOf(poi.getLongitude())));
        itemData.add(new PlaceListItemData(item, NAME, poi.getTitle()));

        return item;
    }

    /**
     * Reports whether the guide and user have any lists, as the list DAO determines.
     */
    public static boolean hasAnyPlaceLists(int guideId, long userId) throws SQLException {
        PlaceListDao dao = DBHelperFactory.getHelper(CORE).getPlaceListDao();
        return dao.hasAny(guideId, userId);
    }

    /**
     * Next free mapping sequence within one list; the add methods use it to append at the end.
     */
    public static int getNextAvailableSequence(PlaceList placeList) throws SQLException {
        PlaceListToPlaceListItemDao dao = DBHelperFactory.getHelper(CORE).getPlaceListToPlaceListItemDao();
        return dao.getNextAvailableSequence(placeList);
    }

    /**
     * Next free list sequence for a guide and user; it is the same value createPlaceListInternal
     * assigns to a new list.
     */
    public static int getNextAvailableSequence(int guideId, long userId) throws SQLException {
        PlaceListDao dao = DBHelperFactory.getHelper(CORE).getPlaceListDao();
        return dao.getNextAvailableSequence(guideId, userId);
    }

    /**
     * Counts trips holding the location and broadcasts the count. The three overloads differ only
     * by key type: location id, tour id, or pin UUID.
     */
    public static int determineAddedToTripCount(int guideId, int locationId, long userId) throws SQLException {
        PlaceListDao dao = DBHelperFactory.getHelper(CORE).getPlaceListDao();
        int count = dao.getAddedToTripCount(guideId, locationId, userId);
        EventBus.getDefault().post(
                new DeterminedAddedToTripCountEvent(guideId, locationId, userId, count));
        return count;
    }

    /**
     * The tour variant's event is built without the guide id, unlike the location and pin
     * variants.
     */
    public static int determineAddedToTripCount(String tourId, int guideId, long userId) throws SQLException {
        PlaceListDao dao = DBHelperFactory.getHelper(CORE).getPlaceListDao();
        int count = dao.getAddedToTripCount(tourId, guideId, userId);
        EventBus.getDefault().post(new DeterminedAddedToTripCountEvent(tourId, userId, count));
        return count;
    }

    public static int determineAddedToTripCount(UUID pinId, int guideId, long userId) throws SQLException {
        PlaceListDao dao = DBHelperFactory.getHelper(CORE).getPlaceListDao();
        int count = dao.getAddedToTripCount(pinId, guideId, userId);
        EventBus.getDefault().post(new DeterminedAddedToTripCountEvent(pinId, guideId, userId, count));
        return count;
    }

    /**
     * Delegates list reordering to the list DAO without a transaction or any event.
     */
    public static void updatePlaceListSequenceAfterReorder(int guideId, long userId, UUID movedPlaceId, int start, int end, boolean shift) throws SQLException {
        PlaceListDao dao = DBHelperFactory.getHelper(CORE).getPlaceListDao();
        dao.updateSequenceAfterReorder(guideId, userId, movedPlaceId, start, end, shift);
    }

    /**
     * The reorder runs in a transaction together with updateModified. updateModified receives
     * dayNumber in the slot where other callers pass a separator sequence, along with that day's
     * last sequence. Returns false on SQLException, which is logged without the exception.
     */
    public static boolean updatePlaceListItemSequenceAfterReorder(final UUID placeListId, final UUID movedItemId, final int dayNumber, final int start, final int end, final boolean shift) {
        try {
            final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
            final PlaceListToPlaceListItemDao dao = helper.getPlaceListToPlaceListItemDao();
            helper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    dao.updateSequenceAfterReorder(placeListId, movedItemId, start, end, shift);
                    dao.updateModified(placeListId, dayNumber, dao.getLastSequenceInDay(placeListId, dayNumber));
                    return null;
                }
            });
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to update PlaceListItemSequences!");
            return false;
        }
        return true;
    }

    /**
     * Reorders without a transaction and without marking any day modified.
     */
    public static boolean updatePlaceListItemSequenceAfterReorder(UUID placeListId, UUID movedPlaceId, int start, int end, boolean shift) {
        try {
            PlaceListToPlaceListItemDao dao = DBHelperFactory.getHelper(CORE).getPlaceListToPlaceListItemDao();
            dao.updateSequenceAfterReorder(placeListId, movedPlaceId, start, end, shift);
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to update PlaceListItemSequences!");
            return false;
        }
        return true;
    }

    /**
     * The caller changes the values on the item first. This writes back the existing row of each
     * listed type in one transaction, then posts PlaceListItemDataUpdatedEvent with the types.
     */
    public static void updatePlaceListItemData(final PlaceListItem item, final List<PlaceListItemDataType> updatedData) throws SQLException {
        DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        final PlaceListItemDataDao dao = helper.getPlaceListItemDataDao();
        helper.doInTransactionIfSupported(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (PlaceListItemDataType type : updatedData) {
                    PlaceListItemData data = item.getData(type, false);
                    dao.update(data);
                }
                return null;
            }
        });
        PlaceListItemDataUpdatedEvent event = new PlaceListItemDataUpdatedEvent(item, updatedData);
        EventBus.getDefault().post(event);
    }

    /**
     * A user id of 0 means no user, so there is nothing to link lists to.
     */
    public static void onUserChanged(long userId) {
        if (userId == 0) {
            // No user, nothing to link
            return;
        }
        linkUnlinkedPlaceLists(userId);
    }

    /**
     * Returns the ids of lists the list DAO reports as having unsynced changes for this guide and
     * user.
     */
    public static Set<UUID> getUnsyncedPlaceListIds(int guideId, long userId) throws SQLException {
        DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        PlaceListDao dao = helper.getPlaceListDao();
        return dao.getIdsWithUnsyncedChanges(guideId, userId);
    }

    /**
     * Posts a success event after linking and a failure event on SQLException. A failure returns
     * 0, the same value as when nothing needed linking.
     */
    public static int linkUnlinkedPlaceLists(long userId) {
        try {
            DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
            PlaceListDao dao = helper.getPlaceListDao();
            int linked = dao.linkUnlinkedToUser(userId);
            EventBus.getDefault().post(new PlaceListLinkingSuccessfulEvent());
            return linked;
        }
        catch (SQLException e) {
            EventBus.getDefault().post(new PlaceListLinkingFailedEvent());
        }
        return 0;
    }

    /**
     * Reads the last-sync value kept in user preferences per user and guide, stored in
     * milliseconds.
     */
    public static long getTripsLastSyncedSeconds(long userId, int guideId) {
        return UserSharedPreferences.get().getTripsLastSyncedMilliseconds(userId, guideId);
    }

    /**
     * Stores the per-user, per-guide last-sync value; syncTrips sends it in the next request.
     */
    public static void setTripsLastSyncedSeconds(long userId, long lastSyncedMilliseconds, int guideId) {
        UserSharedPreferences.get().setTripsLastSyncedMilliseconds(userId, lastSyncedMilliseconds, guideId);
    }

    /**
     * Clears the stored last-sync values for every user and guide at once.
     */
    public static void resetAllTripsLastSyncedSeconds() {
        DataController.getInstance().getUserSharedPreferences().resetAllTripsLastSyncedMilliseconds();
    }

    /**
     * Wraps the internal version and turns an SQLException into a logged false.
     */
    public static boolean markAllTripPlannerRowsAsUnsynced(Context context) {
        try {
            markAllTripPlannerRowsAsUnsyncedInternal(context);
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not mark all trip rows as unsynced!", e);
            return false;
        }
        return true;
    }

    private static void markAllTripPlannerRowsAsUnsyncedInternal(Context context) throws SQLException {
        String sqlTransaction = context.getString(R.string.mark_all_trip_planner_rows_as_unsynced_transaction);

        // Split the transaction into its single statements:
        String statements[] = sqlTransaction.split("===STMT_DELIMITER===");

        // Execute each statement:
        PlaceListDao dao = DBHelperFactory.getHelper(CORE).getPlaceListDao();
        // The SQL script is kept in a string resource, split on the delimiter, and each statement
        // is executed as raw SQL through the list DAO, in order.
        for (String statement : statements) {
            dao.executeRaw(statement);
        }
    }

    private static void markGuideTripPlannerRowsAsUnsyncedInternal(final long userId, final int guideId) throws SQLException {
        // The same Date object is used for all entities.
        final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        // Every list, item, mapping and item data row of this guide and user gets the same
        // modified Date. syncTrips treats a non-null modified date as a pending change, so after
        // this every such row is sent on the next sync. The item data update is keyed by item ids.
        helper.doInTransactionIfSupported(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Date currentDate = new Date();

                PlaceListDao placeListDao = helper.getPlaceListDao();
                List<UUID> placeListIds = placeListDao.getAllPlaceListIdsForGuideAndUser(guideId, userId);
                placeListDao.updateLastModified(placeListIds, currentDate);

                PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
                List<PlaceListToPlaceListItem> mappings = mappingDao.getAllForPlaceLists(placeListIds);
                List<UUID> mappingIds = new ArrayList<>(mappings.size());
                List<UUID> placeListItemIds = new ArrayList<>(mappingIds.size());
                for (PlaceListToPlaceListItem mapping : mappings) {
                    mappingIds.add(mapping.getPlaceListToPlaceListItemId());
                    placeListItemIds.add(mapping.getPlaceListItem().getPlaceListItemId());
                }

                PlaceListItemDao placeListItemDao = helper.getPlaceListItemDao();
                placeListItemDao.updateLastModified(placeListItemIds, currentDate);

                mappingDao.updateLastModified(mappingIds, currentDate);

                PlaceListItemDataDao placeListItemDataDao = helper.getPlaceListItemDataDao();
                placeListItemDataDao.updateLastModified(placeListItemIds, currentDate);

                return null;
            }
        });
    }

    /** Performs a sync of trip planner data with the server. */
    public static boolean syncTrips(final long userId, boolean syncEverything, final Context context,
                                    Language language, boolean pushTriggered, int guideId) {
        // A resource flag can disable sync entirely. In that case the call returns false before
        // the guard is taken.
        if (!context.getResources().getBoolean(R.bool.enable_trip_sync)) {
            TwLog.i(TripPlannerDataHelper.class, "Aborting trip-sync. Trip sync is disabled for this application.");
            return false;
        }
        if (!TRIP_SYNC_IN_PROGRESS.compareAndSet(false, true)) {
            return false;
        }
        final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        long timerStart = System.currentTimeMillis();

        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        // A full sync first marks every row of the guide as modified, then stores 0 as the
        // last-synced time. The request then sends all rows, with 0 as the starting point.
        if (syncEverything) {
            try {
                markGuideTripPlannerRowsAsUnsyncedInternal(userId, guideId);
            }
            catch (SQLException e) {
                TwLog.e(TripPlannerDataHelper.class, "Could not mark all guide trip rows as unsynced for guide " + guideId, e);
                EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
                TRIP_SYNC_IN_PROGRESS.set(false);
                return false;
            }
            userSharedPreferences.setTripsLastSyncedMilliseconds(userId, 0, guideId);
        }

        final PlaceListDao placeListDao;
        final PlaceListDataDao placeListDataDao;
        final PlaceListToPlaceListItemDao mappingDao;
        final PlaceListItemDao itemDao;
        final PlaceListItemDataDao itemDataDao;
        try {
            placeListDao = helper.getPlaceListDao();
            placeListDataDao = helper.getPlaceListDataDao();
            mappingDao = helper.getPlaceListToPlaceListItemDao();
            itemDao = helper.getPlaceListItemDao();
            itemDataDao = helper.getPlaceListItemDataDao();
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access trip planner tables for sync!", e);
            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
            TRIP_SYNC_IN_PROGRESS.set(false);
            return false;
        }

        // Get PlaceLists of guide for user only
        List<PlaceList> placeList;
        // Every table is handled the same way. All rows linked to the previous level are read, so
        // their ids can drive the next query, and only rows with a modified date are kept for
        // upload. Any read failure posts TripSyncFailedEvent(0, null), releases the guard and
        // returns false.
        try {
            placeList = placeListDao.getAllForGuideAndUser(guideId, userId);
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceList table for sync!", e);
            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
            TRIP_SYNC_IN_PROGRESS.set(false);
            return false;
        }

        // Only entries with a modified date have pending changes
        Set<UUID> placeListIds = new HashSet<>(placeList.size());
        // placeListIds collects all list ids, not just those of modified lists, because data and
        // mappings are queried for every list of the guide and user.
        List<PlaceList> modifiedPlaceLists = new ArrayList<>(placeList.size());
        for (int i = 0, length = placeList.size(); i < length; i++) {
            PlaceList list = placeList.get(i);
            placeListIds.add(list.getPlaceListId());
            if (list.getModifiedDate() != null) {
                modifiedPlaceLists.add(list);
            }
        }

        // Get PlaceListData
        List<PlaceListData> placeListData;
        try {
            placeListData = placeListDataDao.getForItemIds(placeListIds);
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListData table for sync!", e);
            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
            TRIP_SYNC_IN_PROGRESS.set(false);
            return false;
        }
        List<PlaceListData> modifiedPlaceListData = new ArrayList<>(placeListData.size());
        for (int i = 0, length = placeListData.size(); i < length; i++) {
            PlaceListData data = placeListData.get(i);
            if (data.getModifiedDate() != null) {
                modifiedPlaceListData.add(data);
            }
        }

        // Get PlaceListToPlaceListItems
        List<PlaceListToPlaceListItem> mappings;
        try {
            mappings = mappingDao.getForPlaceLists(placeListIds);
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListToPlaceListItem table for sync!", e);
            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
            TRIP_SYNC_IN_PROGRESS.set(false);
            return false;
        }
        List<PlaceListToPlaceListItem> modifiedMappings = new ArrayList<>(mappings.size());
        Set<UUID> placeListItemIds = new HashSet<>(mappings.size());
        // Item ids come from every mapping, modified or not, so items and item data are read for
        // every item in these lists.
        for (int i = 0, length = mappings.size(); i < length; i++) {
            PlaceListToPlaceListItem mapping = mappings.get(i);
            placeListItemIds.add(mapping.getPlaceListItem().getPlaceListItemId());
            if (mapping.getModifiedDate() != null) {
                modifiedMappings.add(mapping);
            }
        }

        // Get PlaceListItems
        List<PlaceListItem> items;
        try {
            items = itemDao.getItemsForIds(placeListItemIds);
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListItem table for sync!", e);
            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
            TRIP_SYNC_IN_PROGRESS.set(false);
            return false;
        }
        List<PlaceListItem> modifiedItems = new ArrayList<>(items.size());
        for (int i = 0, length = items.size(); i < length; i++) {
            PlaceListItem item = items.get(i);
            if (item.getModifiedDate() != null) {
                modifiedItems.add(item);
            }
        }

        // Get PlaceListItemData
        List<PlaceListItemData> placeListItemData;
        try {
            placeListItemData = itemDataDao.getForItemIds(placeListItemIds);
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListItemData table for sync!", e);
            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
            TRIP_SYNC_IN_PROGRESS.set(false);
            return false;
        }
        List<PlaceListItemData> modifiedPlaceListItemData = new ArrayList<>(placeListItemData.size());
        for (int i = 0, length = placeListItemData.size(); i < length; i++) {
            PlaceListItemData data = placeListItemData.get(i);
            if (data.getModifiedDate() != null) {
                modifiedPlaceListItemData.add(data);
            }
        }

        // Subtracting the current time leaves the negated elapsed time, which the log prints as
        // -timerStart. For example, a start of 1000 and a current time of 1250 give -250, logged
        // as 250 milliseconds. The same trick times the network call below.
        timerStart -= System.currentTimeMillis(); // Get elapsed milliseconds

        int modifiedPlaceListCount = modifiedPlaceLists.size();
        int modifiedPlaceListDataCount = modifiedPlaceListData.size();
        int modifiedPlaceListItemCount = modifiedItems.size();
        int modifiedPlaceListItemDataCount = modifiedPlaceListItemData.size();
        int modifiedMappingCount = modifiedMappings.size();

        TwLog.i(TripPlannerDataHelper.class,
                "Prepared data for trip sync, " +
                modifiedPlaceListCount + " PlaceLists, " +
                modifiedPlaceListDataCount + " PlaceListData, " +
                modifiedPlaceListItemCount + " PlaceListItems, " +
                modifiedPlaceListItemDataCount + " PlaceListItemData and " +
                modifiedMappingCount + " PlaceListToPlaceListItems in " + (-timerStart) + " milliseconds.");

        // Push local changes to and pull remote changes from the server
        timerStart = System.currentTimeMillis();

        SyncTripsRequest request;
        NetworkManager networkManager = NetworkManager.getInstance();
        // The socket timeout is raised to 60 for this single request and reset right after execute
        // returns.
        networkManager.setSocketTimeoutOverride(60);
        // The request carries only modified rows, plus the stored last-synced value, which is 0
        // after a full-sync reset, along with the push flag, language and guide.
        request = new SyncTripsRequest(modifiedPlaceLists, modifiedPlaceListData,
                modifiedItems, modifiedMappings, modifiedPlaceListItemData,
                userSharedPreferences.getTripsLastSyncedMilliseconds(userId, guideId), pushTriggered,
                context, language, guideId);
        final SyncTripsResponse response = networkManager.execute(request);
        networkManager.resetSocketTimeout();

        timerStart -= System.currentTimeMillis(); // Get elapsed milliseconds
        TwLog.i(TripPlannerDataHelper.class, "Completed trip sync request in " + (-timerStart) + " milliseconds.");

        // Check for successful response code
        if (response != null && response.isApiStatusOK() && response.isApiStatusOK()) {
            // Clean error message
            userSharedPreferences.setTripSyncErrorUserMessage(userId, "", guideId);
        }
        else {
            // Code 1018 on an incremental sync releases the guard and retries as a full sync. The
            // nested call passes syncEverything true, so it can never retry again. This call
            // returns false whatever the retry achieves.
            if (!syncEverything && response != null && response.getApiResponseCode() == 1018) {
                // Retry by pushing EVERYTHING
                TwLog.e(TripPlannerDataHelper.class, "Received TRIP_SYNC_FAILED error from the server, retrying by syncing EVERYTHING...");
                TRIP_SYNC_IN_PROGRESS.set(false);
                syncTrips(userId, true, context, language, pushTriggered, guideId);
                return false;
            }
            else if (response != null && response.getApiResponseCode() == 1019) {
                // Keep the server's message for the user
                userSharedPreferences.setTripSyncErrorUserMessage(userId, response.getUserMessage(), guideId);
            }
            else if (response != null && response.getApiResponseCode() == 1001) {
                // Invalidate the session and clear the error message
                UserAccountManager.getInstance().invalidateSession();
                // Code 1001 invalidates the user session and clears the stored error message. Code
                // 1019 stores the server's message for the user instead.
                userSharedPreferences.setTripSyncErrorUserMessage(userId, "", guideId);
            }

            // Every failure branch that does not retry ends here. The failed event gets the
            // response code and message through ApiResponse helpers that accept a null response,
            // and the guard is released.
            TwLog.e(TripPlannerDataHelper.class, "Sync request failed!");
            EventBus.getDefault().post(
                    new TripSyncFailedEvent(ApiResponse.getResponseCode(response),
                                            ApiResponse.getUserMessage(response)));

            TRIP_SYNC_IN_PROGRESS.set(false);

            return false;
        }

        // Triggers are dropped while the synced rows are saved and recreated afterwards
        final String dropTriggersSqlTransaction = context.getString(R.string.drop_trip_planner_triggers);
        // Both trigger scripts are read and split before the transaction, so the callable only
        // executes statements. The drop runs first and the re-create runs last, in the same
        // transaction as the row writes.
        final String dropTriggersStatements[] = dropTriggersSqlTransaction.split("===STMT_DELIMITER===");

        final String createTriggersSqlTransaction = context.getString(R.string.create_trip_planner_triggers);
        final String createTriggersStatements[] = createTriggersSqlTransaction.split("===STMT_DELIMITER===");

        try {
            helper.doInTransactionIfSupported(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    long mTimerStart = System.currentTimeMillis();

                    for (String statement : dropTriggersStatements) {
                        placeListDao.executeRaw(statement);
                    }

                    // First, save PlaceList entries
                    int listInsertCount = 0, listUpdateCount = 0;
                    // The server rows are written in a fixed order. Lists and their data come
                    // first, then items and their data, and mappings last, because mappings
                    // reference both a list and an item. ORMLite's createOrUpdate status tells
                    // inserts from updates; the counters feed only the log line.
                    for (PlaceList list : response.getPlaceLists()) {
                        if (placeListDao.createOrUpdate(list).isCreated()) {
                           listInsertCount++;
                        }
                        else {
                            listUpdateCount++;
                        }
                    }

                    // Second, save PlaceListData entries
                    int listDataInsertCount = 0, listDataUpdateCount = 0;
                    for (PlaceListData data : response.getListDataList()) {
                        if (placeListDataDao.createOrUpdate(data).isCreated()) {
                            listDataInsertCount++;
                        }
                        else {
                            listDataUpdateCount++;
                        }
                    }

                    // Third, save PlaceListItems
                    int itemInsertCount = 0, itemUpdateCount = 0;
                    for (PlaceListItem item : response.getPlaceListItems()) {
                        if (itemDao.createOrUpdate(item).isCreated()) {
                            itemInsertCount++;
                        }
                        else {
                            itemUpdateCount++;
                        }
                    }

                    // Fourth, save PlaceListItemData
                    int itemDataInsertCount = 0, itemDataUpdateCount = 0;
                    for (PlaceListItemData data : response.getItemDataList()) {
                        if (itemDataDao.createOrUpdate(data).isCreated()) {
                            itemDataInsertCount++;
                        }
                        else {
                            itemDataUpdateCount++;
                        }
                    }

                    // Fifth, save the PlaceListToPlaceListItems
                    int mappingInsertCount = 0, mappingUpdateCount = 0;
                    for (PlaceListToPlaceListItem mapping : response.getMappings()) {
                        if (mappingDao.createOrUpdate(mapping).isCreated()) {
                            mappingInsertCount++;
                        }
                        else {
                            mappingUpdateCount++;
                        }
                    }

                    // Recreate the triggers for trip planner tables
                    for (String statement : createTriggersStatements) {
                        // The triggers are recreated before commit, so an exception from any write
                        // rolls back the dropped triggers along with the rows.
                        placeListDao.executeRaw(statement);
                    }

                    // Here the elapsed time is computed directly as current time minus start.
                    long mTimerNow = (-mTimerStart) + System.currentTimeMillis();
                    TwLog.i(TripPlannerDataHelper.class,
                            "Completed trip sync database update: PlaceLists created/updated - " + listInsertCount + "/" + listUpdateCount + ", " +
                            "PlaceListData created/updated - " + listDataInsertCount + "/" + listDataUpdateCount + ", " +
                            "PlaceListItems created/updated - " + itemInsertCount + "/" + itemUpdateCount + ", " +
                            "PlaceListItemData created/updated - " + itemDataInsertCount + "/" + itemDataUpdateCount + ", " +
                            "PlaceListToPlaceListItems created/updated - " + mappingInsertCount + "/" + mappingUpdateCount + " in " +
                             (mTimerNow) + " milliseconds.");

                    return null;
                }
            });
        }
        catch (SQLException e) {
            // Saving the synced rows failed => retry with a full sync
            if (!syncEverything) {
                // A failure to save the server's rows during an incremental sync releases the
                // guard and retries once as a full sync. During a full sync, it posts the failure
                // and stops.
                TwLog.e(TripPlannerDataHelper.class, "Received invalid rows from the server, retrying by syncing EVERYTHING for the guide...", e);
                TRIP_SYNC_IN_PROGRESS.set(false);
                syncTrips(userId, true, context, language, pushTriggered, guideId);

                return false;
            }

            TwLog.e(TripPlannerDataHelper.class, "Failed saving the synced trips!", e);
            EventBus.getDefault().post(new TripSyncFailedEvent(0, null));

            TRIP_SYNC_IN_PROGRESS.set(false);
            return false;
        }

        // Tours are not part of the sync, fetch all missing ones.
        try {
            // Tour fetching happens after the rows are saved, and its failures are only logged.
            // Sync still counts as successful without the tours.
            fetchMissingTours(helper, networkManager, context, language);
        }
        catch (Exception e) {
            TwLog.e(TripPlannerDataHelper.class,
                    "Failed to fetch missing trip planner tours from server!", e);
        }

        // Store the last synced time received from the server for the next sync
        long lastSyncedMilliseconds = response.getLastSyncedMilliseconds();
        // The server's last-synced time is stored only after its rows were saved. Every earlier
        // failure returns before this point, so the next sync reuses the old value.
        userSharedPreferences.setTripsLastSyncedMilliseconds(userId, lastSyncedMilliseconds, guideId);

        // Success is announced before pruning. A pruning failure goes to the crash logger and the
        // log, but the method still returns true.
        EventBus.getDefault().post(new TripSyncSuccessfulEvent());

        // Remove data rows of deleted lists and items
        try {
            pruneTripPlannerTables(helper, placeListDataDao, itemDataDao);
        }
        catch (SQLException e) {
            CrashLogger.getInstance().logException(e);
            TwLog.e(TripPlannerDataHelper.class, "Failed to prune trip planner tables after sync: ");
        }

        TRIP_SYNC_IN_PROGRESS.set(false);
        return true; // Success!
    }

    /** Fetches the {@link Tour}s referenced by trip planner items that are missing locally. */
    private static void fetchMissingTours(
            final DatabaseHelper helper, final NetworkManager networkManager,
            final Context context, final Language lang) throws SQLException {
        // 1. Gather all missing tour IDs.
        List<String> tourIds = new ArrayList<>();
        // Every item data row of type FULL_TOUR_ID is read, and its tour id is queued when the
        // tour DAO has no tour for that id in this language. If none are missing, no request is
        // sent.
        List<PlaceListItemData> itemsData =
                helper.getPlaceListItemDataDao().getForTypeId(FULL_TOUR_ID);
        TourDao dao = helper.getTourDao();
        for (PlaceListItemData data : itemsData) {
            String fullTourId = data.getValue();
            if (!dao.exists(fullTourId, lang)) {
                tourIds.add(fullTourId);
            }
        }
        if (tourIds.isEmpty()) {
            TwLog.i(TripPlannerDataHelper.class, "No missing trip planner tours found.");
            return;
        }

        // 2. Fetch missing tours.
        TourDataRequest tourRequest =
                new TourDataRequest(tourIds, false, context, lang);
        // A null response or a non-OK status is logged with the response's exception, when there
        // is one, and nothing is saved.
        TourDataResponse response = networkManager.execute(tourRequest);
        if (response == null || !response.isApiStatusOK()) {
            Exception exc = response != null ? response.getException() : null;
            TwLog.e(TripPlannerDataHelper.class,
                    "Request to fetch missing trip planner tours from server failed!", exc);
            return;
        }
        List<Tour> tours = response.getTours();

        // 3. Save them to the database.
        if (!tours.isEmpty()) {
            // Returned tours are inserted in one create call. An empty reply is logged with the
            // requested ids, one per line.
            dao.create(tours);
        }
        else {
            TwLog.e(TripPlannerDataHelper.class,
                    "No tours returned from server for missing trip planner ids: " +
                            StringUtils.join(tourIds, '\n'), response.getException());
        }
    }

    /** Prunes the trip planner data tables after a sync has been performed. */
    private static void pruneTripPlannerTables(final DatabaseHelper helper,
                                               final PlaceListDataDao placeListDataDao,
                                               final PlaceListItemDataDao placeListItemDataDao)
            throws SQLException {
        // Deletes data rows that belong to deleted lists and deleted items. Both steps share one
        // transaction, so either both happen or neither does.
        helper.doInTransactionIfSupported(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                placeListDataDao.deleteForDeletedPlaceLists();
                placeListItemDataDao.deleteForDeletedPlaceListItems();
                return null;
            }
        });
    }

    /** Asynchronously syncs pending changes in the Trip Planner with the server. */
    public static void syncTripsAsync(final long userId, final boolean syncEverything, final Context context, final Language language, final boolean pushTriggered, final int guideId) {
        // Runs syncTrips through Asyncer; its boolean result is dropped, so callers learn the
        // outcome only from the sync events.
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                syncTrips(userId, syncEverything, context, language, pushTriggered, guideId);
            }
        });
    }

    /**
     * Picks the first number from 1 up whose formatted template name is unused. For example, if
     * the names for 1 and 2 exist, the name for 3 is returned. The exception is only reached if
     * every number up to Integer.MAX_VALUE - 1 is taken.
     */
    public static String getNextPlaceListFallbackName(List<PlaceList> currentPlaceLists, Context context) {
        final int count = currentPlaceLists.size();
        final List<String> currentNames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            currentNames.add(currentPlaceLists.get(i).getName());
        }
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            String name = context.getString(R.string.trip_fallback_name_template, i);
            if (!currentNames.contains(name)) {
                return name;
            }
        }
        throw new IllegalStateException("Could not find suitable fallback name!");
    }

    /**
     * Same scan as for list names, applied to the pins' NAME data with the pin template.
     */
    public static String getNextAvailablePinName(List<PlaceListItem> currentPins, Context context) {
        final int count = currentPins.size();
        final List<String> currentNames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            currentNames.add(currentPins.get(i).getStringData(NAME));
        }
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            String name = context.getString(R.string.trip_planner_new_pin_template, i);
            if (!currentNames.contains(name)) {
                return name;
            }
        }
        throw new IllegalStateException("Could not find suitable fallback name!");
    }

    /**
     * The number of days equals the number of separator mappings in the list.
     */
    public static int getPlaceListDayCount(PlaceList placeList) throws SQLException {
        DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
        return mappingDao.getSeparatorChildCount(placeList);
    }

    /**
     * Returns the list's separator mappings, one per day, as the mapping DAO returns them.
     */
    public static List<PlaceListToPlaceListItem> getPlaceListDays(PlaceList placeList)  throws SQLException {
        DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
        return mappingDao.getSeparators(placeList);
    }

    /**
     * Maps each separator mapping to its mapping id, not its item id.
     */
    public static List<UUID> getPlaceListDayIds(PlaceList placeList)  throws SQLException {
        DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
        List<PlaceListToPlaceListItem> daySeparators = mappingDao.getSeparators(placeList);
        return map(daySeparators, new Mapper<PlaceListToPlaceListItem, UUID>() {
            @Override
            public UUID apply(PlaceListToPlaceListItem mapping) {
                return mapping.getPlaceListToPlaceListItemId();
            }
        });
    }
    
    public static boolean addDayToPlaceList(final PlaceList placeList) {
        final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
        // Always add to end of item list
        PlaceListItem daySeparator = new PlaceListItem();
        // A new day is always the last one: the separator item is created, then mapped at the
        // list's next available sequence. No transaction is used and no event is posted.
        daySeparator.setType(PlaceListItemType.SEPARATOR);
        try {
            final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
            final PlaceListItemDao itemDao = helper.getPlaceListItemDao();
            itemDao.create(daySeparator);
            PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(placeList, daySeparator);
            int sequence = mappingDao.getNextAvailableSequence(placeList);
            mapping.setSequence(sequence);
            mappingDao.create(mapping);
            return true;
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not add day to trip " + placeList, e);
            return false;
        }
    }

    public static boolean removeDay(final List<PlaceListToPlaceListItem> mappings) {
        // Precondition: the mappings form one day of one list, with the separator first and in
        // sequence order. The list id is taken from the first mapping and the day's top sequence
        // from the last, and an empty list throws before any database work.
        final UUID placeListId = mappings.get(0).getPlaceList().getPlaceListId();
        final int maxSequence = mappings.get(mappings.size() - 1).getSequence();
        final int count = mappings.size();
        try {
            final DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
            helper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
                    UUID homeBaseId = null;
                    // Each mapping of the day is flagged. While doing so, the HOME_BASE_ID of the
                    // separator in the batch is remembered, so the data rows pointing at the day's
                    // home base mapping can be flagged too.
                    for (PlaceListToPlaceListItem mapping : mappings) {
                        mappingDao.setDeleted(mapping);
                        if (mapping.getPlaceListItem().isSeparator()) {
                            homeBaseId = mapping.getPlaceListItem().getUuidData(HOME_BASE_ID);
                        }
                    }
                    if (homeBaseId != null) {
                        helper.getPlaceListItemDataDao()
                                .updateDeleted(HOME_BASE_ID, homeBaseId.toString());
                    }
                    // Items left without live mappings are flagged. Then every live mapping above
                    // the removed day moves down by the number removed. For example, a day at 5 to
                    // 8 has count 4, so the mapping at 9 becomes 5.
                    mappingDao.setItemDeletedWhereAllMappingsDeleted();
                    UpdateBuilder<PlaceListToPlaceListItem, UUID> updateBuilder = mappingDao.updateBuilder();
                    updateBuilder.updateColumnExpression(
                            "sequence",
                            "sequence - " + count).where()
                            .eq("placeListId", placeListId).and()
                            .eq("isDeleted", false).and()
                            .gt("sequence", maxSequence);
                    updateBuilder.update();
                    return null;
                }
            });
            return true;
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not delete trip day: " + mappings, e);
            return false;
        }
    }

    public static boolean updateHomeBase(final PlaceList placeList,
                                         final PlaceListToPlaceListItem dayMapping,
                                         final PlaceListToPlaceListItem currentHomebase,
                                         final PlaceId newHomeBaseId,
                                         final Guide guide) {
        // Everything runs in one CORE transaction. The current home base is removed from the day
        // if one is given, and a null new id ends the call there after flagging the day's home
        // base data. Otherwise the new home base item is resolved or created. Finally a mapping of
        // it is placed right after the given day's separator and after every separator that has no
        // home base.
        try {
            final DatabaseHelper coreHelper = DBHelperFactory.getHelper(CORE);
            final DatabaseHelper guideHelper = DBHelperFactory.getHelper(guide.getGuideId(), GUIDES);
            coreHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    final PlaceListToPlaceListItemDao mappingDao = coreHelper.getPlaceListToPlaceListItemDao();

                    // 1. Remove the current home base from the day
                    int lastSequence = mappingDao.getLastSequenceInDay(placeList.getPlaceListId(), dayMapping.getSequence());
                    // The day is marked modified before anything moves. Removing the old home base
                    // flags its mapping, shifts later mappings and flags orphaned items. It also
                    // keeps the separator's HOME_BASE_ID row, so that row can be deleted or
                    // re-pointed later.
                    mappingDao.updateModified(placeList.getPlaceListId(), dayMapping.getSequence(), lastSequence);
                    PlaceListItemData currentHomeBaseData = null;
                    if (currentHomebase != null) {
                        mappingDao.setDeleted(currentHomebase);
                        mappingDao.updateSequenceAfterDelete(currentHomebase);
                        mappingDao.setItemDeletedWhereAllMappingsDeleted();
                        currentHomeBaseData = dayMapping.getPlaceListItem().getData(HOME_BASE_ID, false);
                    }

                    // 2. Create/Get item
                    final PlaceListItemDataDao dataDao = coreHelper.getPlaceListItemDataDao();
                    if (newHomeBaseId == null) {
                        // Delete last home base data
                        if (currentHomeBaseData != null) {
                            dataDao.updateDeleted(currentHomeBaseData);
                        }
                        return null;
                    }

                    // 2a. Create PlaceListItem, if new
                    PlaceListItem newHomeBaseItem = null;
                    final PlaceListItemDao itemDao = coreHelper.getPlaceListItemDao();
                    if (newHomeBaseId.type == GARSAVEX_LOCATION) {
                        // A location reuses its live item, or a new one is created from the guide
                        // database's GuideLocation with the same data rows used elsewhere. Any
                        // other type loads the existing item by id, so it must exist.
                        newHomeBaseItem = itemDao.getNonDeletedItemForPoi(newHomeBaseId.locationId);
                        if (newHomeBaseItem == null) {
                            GuideLocation guideLocation = guideHelper.getGuideLocationDao().getGuideLocationWithId(guide, newHomeBaseId.locationId);
                            newHomeBaseItem = new PlaceListItem();
                            newHomeBaseItem.setType(GARSAVEX_LOCATION);
                            itemDao.create(newHomeBaseItem);

                            dataDao.createOrUpdate(
                                    new PlaceListItemData(newHomeBaseItem, GUIDE_ID, String.valueOf(guide.getGuideId())));
                            dataDao.createOrUpdate(
                                    new PlaceListItemData(newHomeBaseItem, LOCATION_ID, String.valueOf(guideLocation.getLocationId())));
                            dataDao.createOrUpdate(
                                    new PlaceListItemData(newHomeBaseItem, NAME, guideLocation.getName()));
                            dataDao.createOrUpdate(
                                    new PlaceListItemData(newHomeBaseItem, LOCATION_TYPE_ID, String.valueOf(guideLocation.getCategorySubId())));
                            dataDao.createOrUpdate(
                                    new PlaceListItemData(newHomeBaseItem, LATITUDE, String.valueOf(guideLocation.getLatitude())));
                            dataDao.createOrUpdate(
                                    new PlaceListItemData(newHomeBaseItem, LONGITUDE, String.valueOf(guideLocation.getLongitude())));

                            // Reload the newly created item from the database
                            itemDao.refresh(newHomeBaseItem);
                        }
                    }
                    else {
                        // The analytics label is the lowercased location type name for a location,
                        // or null when the type cannot be found. For other items, it is the
                        // lowercased item type name.
                        newHomeBaseItem = itemDao.queryForId(newHomeBaseId.itemId);
                    }
                    if (newHomeBaseItem.getType() == GARSAVEX_LOCATION) {
                        Language language = guide.getLanguage();
                        LocationType type = guideHelper.getLocationTypeDao()
                                .getTypeForTypeId(newHomeBaseItem.getIntData(LOCATION_TYPE_ID), language);
                        String locationTypeName = type != null ? type.getName().toLowerCase() : null;
                        AnalyticsManager.getInstance().logHomeBaseSet(locationTypeName);
                    }
                    else {
                        AnalyticsManager.getInstance().logHomeBaseSet(newHomeBaseItem.getType().name().toLowerCase());
                    }

                    // 3. Set the home base on the given day and on all days without one
                    List<PlaceListToPlaceListItem> daySeparators = mappingDao.getSeparatorsWithoutHomeBase(placeList);

                    // The given day is added to the separators that have no home base, and all are
                    // sorted by sequence. The LinkedHashSet drops entries equal to an earlier one
                    // while keeping that order.
                    daySeparators.add(dayMapping);
                    Collections.sort(daySeparators,
                            new Comparator<PlaceListToPlaceListItem>() {
                                @Override
                                public int compare(PlaceListToPlaceListItem lhs, PlaceListToPlaceListItem rhs) {
                                    return lhs.getSequence() - rhs.getSequence();
                                }
                            });

                    int uncheckedNewIndexDelta = 0;
                    LinkedHashSet<PlaceListToPlaceListItem> daySeparatorSet = new LinkedHashSet<>(daySeparators);

                    for (PlaceListToPlaceListItem daySeparator : daySeparatorSet) {

                        // Shift by the number of mappings inserted so far
                        int newSequence = daySeparator.getSequence() + uncheckedNewIndexDelta;
                        // Each inserted home base mapping shifts all later rows by one in the
                        // database but not in these objects, so the stored sequence is corrected
                        // by the inserts so far. For example, with separators at 1 and 5,
                        // inserting at 2 makes the second separator 6, which is 5 + 1.
                        daySeparator.setSequence(newSequence);

                        // Find the home base mapping of this day, if any exists
                        UUID homeBaseItemId = newHomeBaseItem.getPlaceListItemId();
                        // Looks for a live mapping of the new home base item between this
                        // separator and the day's last sequence.
                        PlaceListToPlaceListItem existingHomeBaseMapping =
                            mappingDao.queryBuilder()
                                  .where()
                                  .eq("placeListId", dayMapping.getPlaceList().getPlaceListId())
                                  .and()
                                  .eq("isDeleted", false)
                                  .and()
                                  .eq("placeListItemId", homeBaseItemId)
                                  .and()
                                  .between(
                                          "sequence",
                                          daySeparator.getSequence(),
                                          mappingDao.getLastSequenceInDay(placeList.getPlaceListId(), daySeparator.getSequence()))
                                  .queryForFirst();

                        // An existing mapping that is not directly after the separator is moved
                        // there through the reorder routine, so no new row is added and the delta
                        // stays unchanged.
                        if (existingHomeBaseMapping != null) {
                            if (existingHomeBaseMapping.getSequence() != newSequence + 1) {
                                // Move the home base right after the day separator
                                UUID id = daySeparator.getPlaceList().getPlaceListId();
                                mappingDao.updateSequenceAfterReorder(id,
                                        existingHomeBaseMapping.getPlaceListToPlaceListItemId(),
                                        newSequence + 1,
                                        existingHomeBaseMapping.getSequence(),
                                        true);
                            }
                        }
                        else {
                            mappingDao.updateModified(placeList.getPlaceListId(),
                                    daySeparator.getSequence() + uncheckedNewIndexDelta,
                                    mappingDao.getLastSequenceInDay(placeList.getPlaceListId(), daySeparator.getSequence()));

                            // Make room for homebase item
                            existingHomeBaseMapping = new PlaceListToPlaceListItem(placeList, newHomeBaseItem);
                            // Otherwise, every live mapping after the separator moves up by one.
                            // The new mapping then takes the freed slot right after the separator,
                            // and the delta grows for the days that follow.
                            existingHomeBaseMapping.setSequence(newSequence + 1);
                            UpdateBuilder<PlaceListToPlaceListItem, UUID> update =
                                    mappingDao.updateBuilder();
                            update.updateColumnExpression("sequence", "sequence + 1").where()
                                    .eq("placeListId", placeList.getPlaceListId())
                                    .and()
                                    .eq("isDeleted", false)
                                    .and()
                                    .gt("sequence", newSequence);
                            update.update();
                            mappingDao.create(existingHomeBaseMapping);

                            ++uncheckedNewIndexDelta;
                        }

                        // Set home base on data entry
                        if (daySeparator.equals(dayMapping) && currentHomeBaseData != null) {
                            currentHomeBaseData.setValue(
                                    existingHomeBaseMapping.getPlaceListToPlaceListItemId().toString());
                            dataDao.update(currentHomeBaseData);
                        }
                        dataDao.createOrUpdate(new PlaceListItemData(daySeparator.getPlaceListItem(),
                                HOME_BASE_ID, existingHomeBaseMapping.getPlaceListToPlaceListItemId().toString()));
                    }
                    return null;
                }
            });
            return true;
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Could not update home base from " + currentHomebase + " to location with ID " + newHomeBaseId, e);
            return false;
        }
    }

    public static boolean clearAllTripPlannerData() {
        try {
            DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
            final SQLiteDatabase database = helper.getWritableDatabase();
            return helper.doInTransactionIfSupported(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Hard-deletes every row of the five trip planner tables, for all users and
                    // guides, inside one transaction. Data and mapping tables are cleared before
                    // the item and list tables they reference.
                    database.execSQL("DELETE FROM PlaceListItemData");
                    database.execSQL("DELETE FROM PlaceListData");
                    database.execSQL("DELETE FROM PlaceListToPlaceListItem");
                    database.execSQL("DELETE FROM PlaceListItem");
                    database.execSQL("DELETE FROM PlaceList");
                    return true;
                }
            });
        }
        catch (SQLException e) {
            TwLog.e(TripPlannerDataHelper.class, "Failed to clear all trip planner data!", e);
            return false;
        }
    }

    /** Sets all trips as unlinked. Returns false on error. */
    public static boolean unlinkAllTrips() {
        // Unlike most methods here, any exception yields false without being logged.
        try {
            DatabaseHelper helper = DBHelperFactory.getHelper(CORE);
            helper.getPlaceListDao().unlinkAll();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
