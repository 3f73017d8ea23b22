/*
 * Binds trip place cards for the plugin adapter. The isFor methods claim TripPlace items and their
 * holders, and onBindHolder fills the title, subtitle and hero image and wires the taps.
 * onViewRecycled cancels the image load. Because color is a var, a new trip color shows on cards
 * as they are bound again.
 */
package com.garsavex.activities.tripplanner

import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.ColorManager
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType

/**
 * The card of one [TripPlace] in the day overview. A tap
 * on the card goes to [onPlaceTap], an entry of its menu to [onPlaceOptionTap] with the entry's id;
 * the card is tinted with the trip's [color].
 */
class TripPlaceCardPlugin(
        var color: Int,
        private val onPlaceTap: (TripPlace) -> Unit,
        private val onPlaceOptionTap: (TripPlace, Int) -> Unit
) : ItemPlugin<TripPlaceCardPlugin.TripPlaceCardHolder, TripPlace> {

    override val layoutResId: Int = R.layout.trip_place_card

    override fun newHolder(view: View) = TripPlaceCardHolder(view)

    override fun isFor(item: Any) = item is TripPlace

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is TripPlaceCardHolder

    override fun onBindHolder(holder: TripPlaceCardHolder, item: TripPlace) {
        val context = holder.itemView.context
        val placeListItem = item.mapping.placeListItem
        // Read on every bind, at alpha 0.75, so a changed color appears once the cards rebind.
        holder.contentContainer.setBackgroundColor(ColorManager.getWithAlpha(color, 0.75f))
        // A name stored on the list item wins over the place's own name; with neither, the title
        // is blank.
        holder.title.text = placeListItem.getStringData(PlaceListItemDataType.NAME) ?: item.poi?.name
        // Pins show a fixed label, tours their price text, and other types the place's category
        // subname.
        holder.subtitle.text = when (placeListItem.type) {
            PlaceListItemType.PIN -> context.getString(R.string.common_pin)
            PlaceListItemType.TOUR -> TripPlannerDecorationHelper.getPriceText(item, context)
            else -> item.poi?.categorySubName
        }
        // With no path, the fallback resource is shown directly; with a path, Glide loads it and
        // shows the same resource on error.
        val path = TripPlannerDecorationHelper.getHeroImagePath(item, item.mapping.placeList.guideId, context.applicationContext)
        if (path != null) {
            Glide.with(context.applicationContext)
                    .load(path)
                    .apply(RequestOptions().error(TripPlannerDecorationHelper.getHeroImageResId(placeListItem)))
                    .into(holder.heroImage)
        } else {
            holder.heroImage.setImageResource(TripPlannerDecorationHelper.getHeroImageResId(placeListItem))
        }
        // Listeners are set on every bind, so a recycled holder always reports the item it shows
        // now.
        holder.itemView.setOnClickListener { onPlaceTap(item) }
        holder.menu.setOnClickListener {
            // The popup is built on each tap; the chosen entry's id goes out with the item, and
            // the click always counts as handled.
            val popup = PopupMenu(context, holder.menu)
            popup.menuInflater.inflate(R.menu.menu_card_place_list_item, popup.menu)
            popup.setOnMenuItemClickListener { menuItem ->
                onPlaceOptionTap(item, menuItem.itemId)
                true
            }
            popup.show()
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is TripPlaceCardHolder) {
            // Clearing stops a slow load from landing in a holder that already shows another
            // place.
            Glide.with(holder.itemView.context.applicationContext).clear(holder.heroImage)
        }
    }

    class TripPlaceCardHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * With the !!, a layout that lacks one of these ids fails when the holder is created
         * rather than during bind.
         */
        val contentContainer = view.findViewById<View>(R.id.content_container)!!
        val heroImage = view.findViewById<ImageView>(R.id.hero_image)!!
        val title = view.findViewById<TextView>(R.id.title)!!
        val subtitle = view.findViewById<TextView>(R.id.subtitle)!!
        val menu = view.findViewById<ImageView>(R.id.menu)!!
    }
}
