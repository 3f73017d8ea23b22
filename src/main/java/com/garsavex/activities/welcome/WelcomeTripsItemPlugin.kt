/*
 * Renders a welcome row that holds a nested three-column grid of mini place-list cards.
 * onBindHolder copies the item's trips and card models into the holder, and the holder's own inner
 * adapter draws the cards through one PlaceListPlugin. A card click yields a PlaceListCardModel,
 * which is matched by id against the stored trips and only then passed to onClick as a PlaceList.
 */
package com.garsavex.activities.welcome

import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.activities.tripplanner.PlaceListCardModel
import com.garsavex.activities.tripplanner.PlaceListPlugin
import com.garsavex.adapters.ItemPlugin
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.models.PlaceList
import com.garsavex.view.GridSpacingItemDecoration

class WelcomeTripsItemPlugin(private val onClick: (PlaceList) -> Unit) :
    ItemPlugin<WelcomeTripsItemPlugin.WelcomeTripsHolder, WelcomeTripsItem> {
    override val layoutResId: Int = R.layout.welcome_trips_item

    override fun newHolder(view: View): WelcomeTripsHolder {
        return WelcomeTripsHolder(onClick, view)
    }

    override fun isFor(item: Any): Boolean {
        return item is WelcomeTripsItem
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is WelcomeTripsHolder
    }

    override fun onBindHolder(holder: WelcomeTripsHolder, item: WelcomeTripsItem) {
        // Set before the cards so that a click resolves its id against the current trips.
        holder.trips = item.trips
        holder.adapter.setData(item.cardModels)
        // setData only replaces the list, so the inner grid must be told to redraw.
        holder.adapter.notifyDataSetChanged()
    }

    class WelcomeTripsHolder(onClick: (PlaceList) -> Unit, view: View) :
        RecyclerView.ViewHolder(view) {
        var trips: List<PlaceList> = emptyList()

        val plugin = PlaceListPlugin(
            { model: PlaceListCardModel ->
                trips.find { it.placeListId == model.id }?.let(onClick)
            },
            null,
            R.layout.place_list_card_mini
        )

        val adapter = RecyclerViewItemPluginAdapter(view.context, plugin)
        val recyclerView: RecyclerView =
            view.findViewById<RecyclerView>(R.id.recycler_view).apply {
                layoutManager = GridLayoutManager(context, 3)
                adapter = this@WelcomeTripsHolder.adapter
                addItemDecoration(
                    GridSpacingItemDecoration(
                        3,
                        context.dimensionPx(R.dimen.grid_view_item_divider),
                        false
                    )
                )
            }
    }
}
