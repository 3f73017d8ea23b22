package com.garsavex.activities.tripplanner

import android.view.View
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.view.post
import com.garsavex.helpers.TwLog
import com.garsavex.models.PlaceListDataType
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListToPlaceListItem
import com.garsavex.models.Tour
import java.util.ArrayList
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Runs the database reads on the calling coroutine's thread and posts every view change to the
 * main dispatcher, so the caller should not run it on the main thread.
 */
internal suspend fun TripOverviewFragment.refreshListCoroutine()
{
    val placeList = this.placeList
    val helper = DBHelperFactory.getHelper(DatabaseType.CORE)

    //Refresh the trip if it exists in the database,
    //if it is not the case, abort loading data
    val refreshedRecordsCount = helper.placeListDao.refresh(placeList)
    // A count of zero means the trip row is gone, so the overview is not rebuilt and only the
    // missing-trip handler runs.
    if (refreshedRecordsCount == 0) {
        TwLog.i(javaClass, "Trip $placeList does not exist anymore!")
        GlobalScope.launch(Dispatchers.Main) {
            //Continue on the UI thread
            refreshListFinish()
        }
        return
    }

    //Notify the UI on the main thread
    if(!isViewDestroyed)
    {
        GlobalScope.launch(Dispatchers.Main)
        {
            refreshListUpdatePlaces()
        }
    }

    //Load the pins list only if it is not loaded yet
    val newMyPinsList = this.myPinsList
    if (newMyPinsList == null) {
        this.myPinsList = helper.placeListDao.getMyPinsList(guide, placeList.userId)
    }

    //Retrieve the trip start date
    this.startDate = helper.placeListDataDao.getDateData(placeList, PlaceListDataType.TRIP_START_DATE)

    //Calculate the trip end date from the start date
    this.bookingEndDate = startDate?.let {
        //Offset by the number of separators minus one, or by one day if there is a single separator
        val separatorChildCount = helper.placeListToPlaceListItemDao.getSeparatorChildCount(placeList)
        // With three separators the end date is start plus two days. With one separator it is
        // start plus one day. With zero separators the offset is minus one day.
        Date(it.time + TimeUnit.MILLISECONDS.convert(if (separatorChildCount != 1)  separatorChildCount - 1L else 1L, TimeUnit.DAYS))
    }

    val tripPlaces = helper.placeListToPlaceListItemDao.getPlaceListItemMappingsOrdered(placeList)
    val tripPlacesById = HashMap<UUID, PlaceListToPlaceListItem>()

    //Create a temporary dictionary between the days of the trip
    //and the corresponding list of trip places
    val tripDays = LinkedHashMap<PlaceListToPlaceListItem, List<PlaceListToPlaceListItem>>()

    //End index (exclusive) of the places belonging to the current day
    var tripPlaceEndIndex = tripPlaces.size

    //Set the current number of places with valid coordinates to 0
    this.itemsWithCoordinates = 0

    //Full tour ids of the trip places
    val tripKeys: MutableList<String> = ArrayList()

    //Break the list of trip places into a dictionary between matching days
    var tripPlaceStartIndex = tripPlaceEndIndex - 1
    // The list is walked backwards, so each separator closes the range of items that lie after it.
    // Items before the first separator belong to no day.
    for (i in tripPlaces.indices.reversed())
    {
        val tripPlace = tripPlaces[i]
        val tripPlaceItem = tripPlace.placeListItem

        val isSeparator = tripPlaceItem.isSeparator
        if (isSeparator)
        {
            //Initialize a sublist
            //Make sure we have elements to fill the sublist
            val tripPlaceRange: List<PlaceListToPlaceListItem> = if (tripPlaceStartIndex + 1 < tripPlaceEndIndex) {
                //The day's places are the items after this separator up to the next separator
                //Filter the sublist for items that are not listed as unknown type and
                //therefore are not valid items in the list
                val range = tripPlaces.subList(tripPlaceStartIndex + 1, tripPlaceEndIndex)
                // Unknown-type items are dropped from the day's children but still count toward
                // the index range.
                range.filter { !(it.placeListItem.isUnknownType) }
            } else {
                //Create an empty list
                emptyList()
            }
            // Keys go in from last day to first. The LinkedHashMap keeps that order so the later
            // reversal gives list order.
            tripDays[tripPlace] = tripPlaceRange

            //Move the pointer backwards to mark the end of the next trip range
            tripPlaceEndIndex = tripPlaceStartIndex
        }
        else
        {
            // Only known-type items can be looked up as home bases, have tours fetched or count
            // toward itemsWithCoordinates.
            if (!tripPlaceItem.isUnknownType)
            {
                //Save a mapping between the tripPlace id and its object
                tripPlacesById[tripPlace.placeListToPlaceListItemId] = tripPlace

                //Populate the full tour ids
                val fullTourId = tripPlace.placeListItem.getStringData(PlaceListItemDataType.FULL_TOUR_ID)
                if (fullTourId != null)
                {
                    tripKeys.add(fullTourId)
                }

                //Increase the number of places with valid coordinates
                if (tripPlace.placeListItem.hasValidCoordinates())
                {
                    itemsWithCoordinates++
                }
            }
        }

        //Decrease the initial trip place index to find the next range
        tripPlaceStartIndex--
    }

    //Get a list of full tours and build a dictionary between the existing tours and their id
    val tourList = helper.tourDao.find(tripKeys, language)
    // Tours missing from the database have no key, so their places get a null tour below.
    val tripTours: MutableMap<String, Tour?> = tourList.associateBy { it.fullTourId }.toMutableMap()

    //Check if the trip has a single day
    val shouldShowInitialPlace = tripDays.size == 1

    //Initialize the trip overview with the trip days that have a range
    val data: MutableList<Any> = ArrayList()

    //Add the trip date range card
    val startDateCopy = this.startDate
    if (startDateCopy != null)
    {
        val tripId = this.placeList.placeListId
        val tripDaysCount = tripDays.size
        val tripDateRangeCard = TripDateRangeCardModel(tripId, startDateCopy, tripDaysCount)
        data.add(tripDateRangeCard)
    }

    //The days were collected from last to first, reverse them into list order
    val sortedTripDays = tripDays.keys.reversed()
    // Index zero is the first day. Its date is the start date, index one is the next day, and so
    // on. The day number shown is the index plus one.
    val tripDaysListSorted = sortedTripDays.mapIndexed { index, separator ->
        val tripPlaceChildren = tripDays[separator]!!

        //Initialize the date
        val dayDate: Date? = startDate?.let {
            Date(it.time + TimeUnit.MILLISECONDS.convert(index.toLong(), TimeUnit.DAYS))
        }
        val tripPlaceChildrenModels = tripPlaceChildren.map { tripPlace ->
            val tripTour = tripPlace.placeListItem.getStringData(PlaceListItemDataType.FULL_TOUR_ID)
            // If the item has no tour id, or its tour was not found, the tour here is null.
            val models = TripPlace(tripPlace, null, tripTours[tripTour], false)
            return@map models
        }

        //Find the home base place
        val separatorDayHomeBaseId = separator.placeListItem.getUuidData(PlaceListItemDataType.HOME_BASE_ID)
        // This is null when the separator has no home base or the id is not a known-type place of
        // this trip.
        val separatorDayHomeBasePlaceId = separatorDayHomeBaseId?.let {
            tripPlacesById[it]
        }

        //Build the trip day model
        TripDay(index + 1, dayDate, separator, separatorDayHomeBasePlaceId,
            tripPlaceChildrenModels, !shouldShowInitialPlace || tripPlaceChildrenModels.isNotEmpty())

    }
    data.addAll(tripDaysListSorted)

    val tripOverviewString = data.joinToString("\n")
    TwLog.i(TripOverviewFragment::class.java, "Refreshed the trip overview:\n$tripOverviewString")

    //Update the current trip overview list and request an update on the recycler view
    val tripOverviewController = this
    if (!isViewDestroyed)
    {
        GlobalScope.launch(Dispatchers.Main)
        {
            // The view can be destroyed between the launch and the time this block runs on the
            // main thread, so it is checked again here.
            if(isViewDestroyed)
            {
                return@launch
            }

            loadingIndicator.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = false
            // The old size and last item are read before setData replaces the adapter contents,
            // and they are used for the scroll decision below.
            val oldSize = tripOverviewController.adapter.itemCount
            val newSize = data.size
            val oldLastItem = tripOverviewController.adapter.items.lastOrNull()
            val newLastItem = data.lastOrNull()
            tripOverviewController.adapter.setData(data)

            //Request an update on the recycler view
            adapter.notifyDataSetChanged()

            //Invalidate the options menu
            activity!!.invalidateOptionsMenu()

            //Show the tutorial
            recyclerView.post(1000L) {
                showAddDayTutorialIfNeeded()
            }

            //Scroll to the bottom if the list grew and its last item changed
            if(newLastItem != null && oldLastItem != null && newLastItem != oldLastItem && newSize > oldSize)
            {
                recyclerView.post(500L) {
                    recyclerView.scrollToPosition(adapter.itemCount - 1)
                }
            }
        }
    }
}
