/*
 * Opens the map screen from a pin's detail view, packing the fragment's guide, selected trip item
 * and route request into an Intent for MapActivity. When the fragment has a parent place list, a
 * place filter limited to that one list and its day ids is attached too; a SQLException while
 * reading day ids is logged and the map still opens, just without that filter. The activity is
 * started from a main-thread coroutine, and only while the fragment is still added.
 */
package com.garsavex.activities.placedetail.pin

import android.content.Intent
import com.garsavex.activities.MapActivity
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.TripFilterOption
import java.sql.SQLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun PinDetailFragmentB.openMapFromDetail(scope: CoroutineScope, route: Boolean) = with(scope) {
  val intent = Intent(activity,
                      MapActivity::class.java
                     )
  intent.putExtra("current_guide", guide)
  intent.putExtra("OPENED_FROM_DETAIL", true)
  intent.putExtra("preselected_place_list_item", tripItem)
  intent.putExtra("route_to_selected_on_open", route)

  try {
    // Copied into a local so the null check holds for the later reads of its properties.
    val placeList = parentPlaceList
    if (placeList != null) intent.putExtra("key_place_filter_options",
                    PlaceFilterOptions.Builder()
                      .setTripFilterOptions(HashSet(listOf(TripFilterOption(placeList.placeListId,
                                                                            placeList.isMyPinsList,
                                                                            TripPlannerDataHelper.getPlaceListDayIds(placeList)
                                                                           )
                                                          )
                                                   )
                                           )
                      .build())
  } catch (e: SQLException) {
    // Inside with(scope), this@with is the CoroutineScope, so the log is tagged with the scope's
    // class rather than the fragment's.
    TwLog.e(this@with.javaClass, "Could not load day Ids", e)
  }

  intent.putExtra("current_guide", guide)

  GlobalScope.launch(Dispatchers.Main) {
    //Launch on the main thread
    if (isAdded) {
      startActivity(intent)
    }
  }
}
