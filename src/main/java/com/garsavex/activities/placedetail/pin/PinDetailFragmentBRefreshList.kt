/*
 * Rebuilds the pin detail screen from the fragment's trip item. On the calling thread it resolves
 * and caches the item, gathers the rows in display order, and may start a map snapshot load. On
 * the main dispatcher it then binds the map snapshot, hands the rows to the adapter, creates the
 * trip management panel once, and refreshes the options menu. The fields tripItemId, tripItem,
 * hasNote and tripPanel persist across calls.
 */
package com.garsavex.activities.placedetail.pin

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.activities.placedetail.MapSnapshotItem
import com.garsavex.activities.placedetail.PlaceListItemIdPredicate
import com.garsavex.activities.placedetail.poi.FactContactItem
import com.garsavex.activities.tripplanner.SimplePlaceListItemProvider
import com.garsavex.activities.tripplanner.TripManagementPanel
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.location.LocationManager
import com.garsavex.location.ElneViaSdkManager
import com.garsavex.map.provider.MapIcon
import com.garsavex.models.Fact
import com.garsavex.models.FactType
import com.garsavex.models.PlaceItemPinType
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.view.VerticalFullBleedDivider
import com.garsavex.view.VerticalSpaceItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun PinDetailFragmentB.refreshListTask() {
  // Stops early when the fragment is detached, because the next line needs a non-null context.
  if (!isAdded) return

  val ctx = context!!.applicationContext
  // Lookups run only while the cached values are null, and tripItem uses the id resolved just
  // above.
  this.tripItemId = tripItemId ?: getTripItemId()
  this.tripItem = tripItem ?: getTripItem(tripItemId)

  val items = mutableListOf<Any>()
  var pinType = PlaceItemPinType.DEFAULT
  val ld = LocationManager.getInstance().lastKnownLocation

  tripItem?.run {
    val note = getStringData(PlaceListItemDataType.NOTES)
    // An empty note counts as no note.
    hasNote = note != null && note.isNotEmpty()

    val pinTypeId = getIntData(PlaceListItemDataType.PIN_TYPE_ID)
    // A missing pin type id falls back to DEFAULT.
    pinType = PlaceItemPinType.getById(pinTypeId ?: PlaceItemPinType.DEFAULT.id)

    // Distance is 0.0 when there is no last known location or the item lacks valid coordinates, so
    // the title row always gets a number.
    val distance = if (ld == null || !hasValidCoordinates()) 0.0 else ld.distanceTo(androidLocation).toDouble()
    items.add(PinTitleItem(getStringData(PlaceListItemDataType.NAME) ?: "", distance))

    items.add(VerticalFullBleedDivider())
    pinIconsItem.pinType = pinType
    items.add(pinIconsItem)

    bannerItem?.run {
      items.add(VerticalFullBleedDivider())
      items.add(VerticalSpaceItem(ctx.dimensionPx(R.dimen.padding_regular)))
      items.add(this)
      items.add(VerticalSpaceItem(ctx.dimensionPx(R.dimen.padding_regular)))
    }

    val address = getStringData(PlaceListItemDataType.ADDRESS)
    items.add(VerticalFullBleedDivider())
    items.add(FactContactItem(Fact().apply {
      typeId = FactType.ADDRESS.id
      typeName = ctx.getString(R.string.common_address)
      // A null or empty address shows the hint string instead.
      value = if (address == null || address.isEmpty()) ctx.getString(R.string.pin_detail_hint_address) else address
    }))

    // The map link and the elnevia row need coordinates; a null reverse-geocode result just
    // leaves that row out.
    if (hasValidCoordinates()) {
      items.add(VerticalFullBleedDivider())
      items.add(PinDetailFragmentB.GOOGLE_MAPS_LINK_ITEM)

      items.add(VerticalFullBleedDivider())
      ElneViaSdkManager.getInstance().reverseGeocode(androidLocation)?.run {
        items.add(this)
      }
    }

    items.add(VerticalFullBleedDivider())
    items.add(PinNoteItem(getStringData(PlaceListItemDataType.NOTES) ?: ""))

    // A snapshot load starts only when no snapshot path is stored yet.
    if (mapSnapshotPath.isEmpty()) {
      loadMapSnapshotAsync(ctx, this)
    }
  } // End of tripItem?.run{...}

  // Rows are built even after the view is destroyed but are applied only while it exists;
  // GlobalScope work is not cancelled with the fragment.
  if (!isViewDestroyed) {
    GlobalScope.launch(Dispatchers.Main) {

      val mapIcon = MapIcon.getForCustomPin(pinType)

      mapItemPlugin.onBindHolder(
        mapItemHolder,
        MapSnapshotItem(
          mapSnapshotPath,
          mapIcon,
          ctx.color(MapIcon.getBackgroundColorResId(false)),
          parentPlaceList?.getColor() ?: ctx.color(mapIcon.getDefaultIconColorResId(false))
        )
      )

      onAddedToTripCountChange()

      adapter.setData(items)
      adapter.notifyDataSetChanged()

      // init trip management panel
      if (tripItemId != null && tripItem != null && tripPanel == null) {

        tripPanel = TripManagementPanel(
          guide,
          PlaceListItemIdPredicate(tripItemId),
          SimplePlaceListItemProvider(tripItem!!),
          tripPanelView,
          Runnable { onAddedToTripCountChange() }
        )

        tripPanelView.findViewById<View>(R.id.shadow1)?.visibility = View.GONE
        tripPanelView.findViewById<View>(R.id.shadow2)?.visibility = View.GONE

        // fill the parent and enable scrolling
        tripPanelView.findViewById<RecyclerView>(R.id.recycler_view).run {
          layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
          requestLayout()
          isNestedScrollingEnabled = true
        }

        tripPanel!!.show()
      }

      // The menu is rebuilt only while the fragment is marked visible to the user.
      if (userVisibleHint) {
        activity!!.invalidateOptionsMenu()
      }
    }
  }
}
