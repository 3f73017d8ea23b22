/*
 * Renders a TripDateRangeCardModel as a single clickable text card showing its start and end
 * dates. The adapter uses the two isFor checks to route items and holders here, builds holders
 * with newHolder, then calls onBindHolder to fill the text and attach the constructor callback as
 * the click handler. The date format is chosen on the first bind and reused afterwards.
 */
package com.garsavex.activities.tripplanner

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

import java.text.DateFormat

class TripDateRangeCardPlugin(
    private val onPrimaryAction: () -> Unit = {}
) : ItemPlugin<TripDateRangeCardPlugin.TripDateRangeCardHolder, TripDateRangeCardModel> {
    override val layoutResId = R.layout.place_list_date_range_card
    // One format is shared by every holder this plugin binds; a value assigned before the first
    // bind is kept instead of the system's medium format.
    var dateFormat: DateFormat? = null

    override fun isFor(item: Any) = item is TripDateRangeCardModel
    override fun isFor(holder: RecyclerView.ViewHolder) = holder is TripDateRangeCardHolder

    override fun newHolder(view: View) =
        TripDateRangeCardHolder(view)

    @SuppressLint("SetTextI18n")
    override fun onBindHolder(holder: TripDateRangeCardHolder, item: TripDateRangeCardModel) {
        val context = holder.view.context.applicationContext
        // The application context is used so the cached format does not hold on to an activity.
        dateFormat = dateFormat ?: android.text.format.DateFormat.getMediumDateFormat(context)

        // Setting the listener on each bind replaces any listener left on a recycled holder.
        holder.text.setOnClickListener { onPrimaryAction() }
        holder.text.text =
            "${context.getString(R.string.edit_trip_fragment_start_date_heading)} " +
                    "${dateFormat?.format(item.startDate)}" +
                    "  -  " +
                    "${context.getString(R.string.edit_trip_fragment_end_date_heading)} " +
                    "${dateFormat?.format(item.endDate)}"
    }

    open class TripDateRangeCardHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a layout without this id fail when the holder is created rather than at
         * bind time.
         */
        val text: TextView = view.findViewById<TextView>(R.id.place_list_date_range_card_text)!!
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {}
    // Returning the whole span count makes the card fill an entire grid row.
    override fun getSpanSize(spanCount: Int): Int = spanCount
}
