/*
 * Renders TourAvailabilityItem rows in a RecyclerView through the ItemPlugin contract. The two
 * isFor checks let a caller match items and holders to this plugin. It inflates
 * tour_availability_item, wraps the view in a holder, and binds each item to that holder.
 */
package com.garsavex.activities.placedetail.tour

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.PriceDecorationHelper

class TourAvailabilityItemPlugin(private val onClick: (TourAvailabilityItem) -> Unit) : ItemPlugin<TourAvailabilityItemPlugin.TourAvailabilityHolder, TourAvailabilityItem> {
    override val layoutResId: Int = R.layout.tour_availability_item
    override fun newHolder(view: View): TourAvailabilityHolder = TourAvailabilityHolder(view)

    override fun isFor(item: Any): Boolean = item is TourAvailabilityItem
    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is TourAvailabilityHolder

    override fun onBindHolder(holder: TourAvailabilityHolder, item: TourAvailabilityItem) {
        // The listener is replaced on every bind, so a recycled holder reports the item it now
        // shows.
        holder.checkAvailability.setOnClickListener { onClick(item) }
        // PriceDecorationHelper formats the euro price, which goes into the price teaser string;
        // the first letter is then capitalized.
        holder.fromPrice.text = holder.itemView.context.getString(R.string.accommodation_booking_price_teaser,
            PriceDecorationHelper.formatEuroPriceAsLocal(item.priceEuros, holder.itemView.context, false)).capitalize()
    }

    class TourAvailabilityHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fromPrice: TextView = view.findViewById(R.id.from_price)
        val checkAvailability: View = view.findViewById(R.id.check_availability)
    }
}
