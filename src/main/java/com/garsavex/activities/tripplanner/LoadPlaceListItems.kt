package com.garsavex.activities.tripplanner

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.guide.TextCardModel
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.PlaceListDataType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Stores the event's mappings, POI map and fallback chapter on the fragment before building cards,
 * so later code sees the newly loaded data.
 */
internal fun TripFragment.loadPlaceListItems(event: PlaceListItemsLoadedEvent, scope: CoroutineScope) {
  // Update the PlaceListItem mappings.
  mMappings = event.placeListItems

  // Grab a reference to the PlaceListItem id to POI map.
  mItemIdToPoiMap = event.itemIdToPoiMap

  // Update the fallback chapter.
  mFallbackChapter = event.fallbackChapter

  TwLog.i(scope.javaClass, "Loaded PlaceListItems:\n" + StringUtils.join(mMappings, '\n'))

  // Construct the list of card models.
  val cardModels = event.newPlaceListItemCardModels()

  // The sync, sign-in and date cards are only added when there is at least one item card; an empty
  // list gets none of them.
  if (!cardModels.isEmpty()) {
    val signedInUserId = UserAccountManager.getInstance().signedInUserId
    val preferences = UserSharedPreferences.get()
    val errorMessage = preferences.getTripSyncErrorUserMessage(UserAccountManager.getInstance().signedInUserId, mGuide!!.guideId)
    val tripsLastSyncedSeconds = TripPlannerDataHelper.getTripsLastSyncedSeconds(signedInUserId, mGuide!!.guideId)
    val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
    val startDateData = dbHelper.placeListDataDao.getDateData(mPlaceList, PlaceListDataType.TRIP_START_DATE)
    var messageAdded = false

    // If the user is signed in, show when their trip was last synced, or the sync
    // error - unless the trip was never synced and no error exists, in which case
    // no card is added.
    if (signedInUserId != 0L) {
      // A signed-in user with no recorded sync time and no error gets no message card.
      if (tripsLastSyncedSeconds == 0L && errorMessage.isEmpty()) {
        messageAdded = false
      } else {
        val message = if (errorMessage.isEmpty()) {
          TripPlannerDecorationHelper.getPlaceListsLastSyncedMessage(tripsLastSyncedSeconds, activity)
        } else {
          errorMessage
        }

        // Inserted at index 0 so the message sits above every item card.
        cardModels.add(0, TextCardModel("TEXT_CARD_TAG_LAST_SYNCED_MESSAGE", message))
        messageAdded = true
      }
    } else if (resources.getBoolean(R.bool.enable_trip_sync) && resources.getBoolean(R.bool.trip_planner_show_sign_in_prompt_card)) {
      // If the user isn't signed in and both trip sync and the prompt card are
      // enabled, add a card prompting the user to sign in.
      cardModels.add(0, SignInPromptCardModel(getString(R.string.common_trip_planner_sign_in_hint), R.color.color_accent, activity, language))
      messageAdded = true
    }

    if (startDateData != null) {
      // The date card goes directly below the message card when one was added (index 1), otherwise
      // at the top (index 0).
      cardModels.add(if (messageAdded) 1 else 0, TripDateRangeCardModel(mPlaceList!!.placeListId, startDateData, TripPlannerDataHelper.getPlaceListDayCount(mPlaceList)))
    }
  }

  // Bail if the view has already been destroyed.
  if (isViewDestroyed) {
    // Returns before any view is touched, so a destroyed view never receives the new data.
    return
  }

  // Spinner, adapter and visibility changes run on the main dispatcher.
  GlobalScope.launch(Dispatchers.Main) {
    // Stop the loading spinner.
    mSwipeRefreshLayout!!.isRefreshing = false

    // Show the PlaceListItems.
    mIsLoading = false
    mAdapter!!.setDataSource(cardModels)
    // The argument is true only until the first load has completed.
    showPlaceListItems(!mInitialLoadingCompleted)

    // Set that loading has completed - only the first time this occurs.
    setInitialLoadingCompleted(true)
  }
}
