package com.garsavex.activities.tripplanner

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType.CORE
import com.garsavex.database.DatabaseType.GUIDES
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.PlaceListDataType.TRIP_START_DATE
import com.garsavex.models.PlaceListItemDataType.FULL_TOUR_ID
import com.garsavex.models.PlaceListItemDataType.HOME_BASE_ID
import com.garsavex.models.PlaceListItemDataType.LOCATION_ID
import com.garsavex.models.PlaceListToPlaceListItem
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Rebuilds the current day's timeline from the database and posts the result to the main thread.
 * Every UI call below is launched on Dispatchers.Main and guarded again, because the fragment can
 * be detached while the database work runs.
 */
internal suspend fun DayOverviewFragment.refreshListTask() {
    if (isViewDestroyed || !isAdded) {
        return
    }
    val task = RefreshListTask(this)
    val userLanguage = language
    val coreDbHelper = DBHelperFactory.getHelper(CORE)

    val refreshResult = coreDbHelper.placeListDao.refresh(placeList)
    // -1 from refresh means the trip row is gone. Nothing further can be loaded for it, so
    // processing stops here.
    if (refreshResult == -1) {
        TwLog.i(this::class.java, "Trip $placeList does not exist anymore!")

        GlobalScope.launch(Dispatchers.Main) {
            if (!isViewDestroyed && isAdded) {
                RefreshListFinish(task).invoke()
            }
        }
        return
    }

    if (!isViewDestroyed) {
        GlobalScope.launch(Dispatchers.Main) {
            RefreshListPlaceListUpdate(task).invoke()
        }
    }

    myPinsList = myPinsList ?: coreDbHelper.placeListDao.getMyPinsList(guide, placeList.userId)

    val userSettings = UserSharedPreferences.get()

    val mappings = coreDbHelper.placeListToPlaceListItemDao.getPlaceListItemMappingsOrdered(placeList)

    var currentDaySeparator = tripDay.separator
    var homeBaseId: UUID? = null
    var tripCounter = 0
    // Number of separators passed before the current day's separator
    var separatorCounter = 0
    var homeBase: PlaceListToPlaceListItem? = null

    val tripPlaces = mutableListOf<TripPlace>()
    val locationIds = mutableListOf<Int>()
    val fullTourIds = mutableListOf<String>()

    var nextSequence = tripDay.separator.sequence
    itemsWithCoordinates = 0

    // Walks the ordered mappings and collects only the items between the current day's separator
    // and the next separator. If the day's separator is not found, tripCounter stays 0.
    for (mapping in mappings) {
        if (mapping == currentDaySeparator) {
            homeBaseId = mapping.placeListItem.getUuidData(HOME_BASE_ID)
            // The day number is one-based: one more than the count of separators passed so far.
            // This assumes the first day's separator comes first in the list.
            tripCounter = separatorCounter + 1
            // Keeps the freshly loaded separator instance rather than the stale one held by
            // tripDay.
            currentDaySeparator = mapping

            continue
        }
        if (mapping.placeListItem.isSeparator) {
            separatorCounter += 1
        }
        if (tripCounter == 0) { //not on a day yet
            continue
        }
        if (mapping.placeListItem.isSeparator) { //done with current day
            break
        }

        // Ends up as the sequence of the day's last item, or as the separator's own sequence when
        // the day is empty.
        nextSequence = mapping.sequence

        if (!mapping.placeListItem.isUnknownType) {
            tripPlaces.add(
                    TripPlace(mapping, poi = null, tour = null, isHomeBase = false)
            )
            //Add location id and full tour id if found to list of fetched items
            val locationId = mapping.placeListItem.getIntData(LOCATION_ID)
            if (locationId != null) {
                locationIds.add(locationId)
            }
            val fullTourId = mapping.placeListItem.getStringData(FULL_TOUR_ID)
            if (fullTourId != null) {
                fullTourIds.add(fullTourId)
            }

            // The home base is only recognised when it sits on this same day. Otherwise homeBase
            // stays null.
            if (mapping.placeListToPlaceListItemId == homeBaseId) {
                homeBase = mapping
            }

            if (mapping.placeListItem.hasValidCoordinates()) {
                itemsWithCoordinates++
            }
        }
    }

    // Zero means this day's separator was not among the mappings, so the day has been deleted.
    if (tripCounter == 0) {
        TwLog.i(this::class.java, "Day $tripDay does not exist anymore!")

        GlobalScope.launch (Dispatchers.Main) {
            RefreshListFinish(task).invoke()
        }
        return
    }

    //Update start and end date of trip
    startDate = coreDbHelper.placeListDataDao.getDateData(placeList, TRIP_START_DATE)
    bookingEndDate = if (startDate != null) {
        val numberOfDaysInTrip = coreDbHelper.placeListToPlaceListItemDao.getSeparatorChildCount(placeList)
        // End date is start plus (days - 1), except that a one-day trip still gets one day added.
        // For example, a 5-day trip starting on the 1st ends on the 5th, while a 1-day trip ends
        // on the 2nd.
        Date(startDate!!.time + TimeUnit.MILLISECONDS.convert(if (numberOfDaysInTrip == 1) 1L else numberOfDaysInTrip - 1L, TimeUnit.DAYS))
    } else null
    val dayDate = if (startDate != null) {
        val daysFromStart = tripCounter - 1
        // The day's date is start plus (day number - 1). Day 1 falls on the start date.
        Date(startDate!!.time + TimeUnit.MILLISECONDS.convert(daysFromStart.toLong(), TimeUnit.DAYS))
    } else null

    //Update information on day
    tripDay = TripDay(tripCounter, dayDate, currentDaySeparator, homeBase, tripPlaces, false)

    val tripTimeline = mutableListOf<Any>(tripDay)

    // Retrieve information on each poi and tour, which is otherwise not linked to the underlying trip data
    val locations = DBHelperFactory.getHelper(guide.guideId, GUIDES)
            .guideLocationDao.getForLocationIds(guide.guideId, userLanguage, locationIds)
            .associateBy { it.locationId }
    val tours = coreDbHelper.tourDao.find(fullTourIds, userLanguage)
            .associateBy { it.fullTourId }

    //Update places with location, tour, and home base data
    val updatedPlaces = tripPlaces.map {
        // Places whose ids have no match in the lookups get a null poi or tour.
        it.copy(
                poi = locations[it.mapping.placeListItem.getIntData(LOCATION_ID)],
                tour = tours[it.mapping.placeListItem.getStringData(FULL_TOUR_ID)],
                isHomeBase = it.mapping.placeListToPlaceListItemId == homeBase?.placeListToPlaceListItemId
        )
    }

    //Check if tour recommendations is turned on for this day (global tour setting and tour day tips for this separator)
    val isRecommendedToursEnabled = userSettings.areTourRecommendationsEnabled()
                    && userSettings.areDayTourTipsEnabled(tripDay.separator.placeListToPlaceListItemId)

    //Do we have at least two non-accommodation places after day has been updated
    val isTourRecommendationTime = isRecommendedToursEnabled && updatedPlaces.count { it.poi != null && !it.poi.isAccommodation } >= 2

    //Add updated information to day overview
    if (tourTips != null && isTourRecommendationTime) {
        // The tour tips entry goes right after the day header and before the places.
        tripTimeline.add(tourTips!!)
    }
    tripTimeline.addAll(updatedPlaces)

    val overviewString = tripTimeline.joinToString(separator = "\n")
    TwLog.i(DayOverviewFragment::class.java, "Refreshed day overview:\n$overviewString")

    if (!isViewDestroyed && isAdded) {
        GlobalScope.launch(Dispatchers.Main) {
            RefreshListLoad(task, ArrayList(tripTimeline), Ref.IntRef().apply { element = nextSequence }, isTourRecommendationTime).invoke()
        }
    }
}

/**
 * The refresh of a [DayOverviewFragment]
 * (refreshListTask) as one object, through which its steps RefreshListLoad,
 * RefreshListPlaceListUpdate and RefreshListFinish reach the fragment.
 */
internal class RefreshListTask(val fragment: DayOverviewFragment)
