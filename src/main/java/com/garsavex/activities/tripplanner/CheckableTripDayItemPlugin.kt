/*
 * Binds each TripDay into a grid cell that shows a date badge: a filled circle when any of the
 * day's items passes checkedPredicate, otherwise a ring, both tinted with the current color. The
 * tinted drawables are built lazily on bind and cached per color. Changing color evicts the old
 * color's entries. Tapping the cell passes the day to primaryAction.
 */
package com.garsavex.activities.tripplanner

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.drawable
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.filtering.Predicate
import com.garsavex.models.PlaceListToPlaceListItem

import java.text.SimpleDateFormat

@SuppressLint("UseSparseArrays")
class CheckableTripDayItemPlugin(
        val checkedPredicate: Predicate<PlaceListToPlaceListItem>,
        color: Int,
        val primaryAction: (TripDay) -> Unit
) : ItemPlugin<CheckableTripDayItemPlugin.CheckableTripDayItemHolder, TripDay> {
    /**
     * The setter removes the previous color's cached drawables before switching, so stale tints
     * are dropped; the new color's drawables are created on the next bind.
     */
    var color = color
        set(color) {
            circleCache.remove(field)
            ringCache.remove(field)
            field = color
        }

    /**
     * Keyed by color int; one drawable instance per color is shared by every holder bound with
     * that color.
     */
    private val circleCache = HashMap<Int, Drawable>()
    private val ringCache = HashMap<Int, Drawable>()

    /**
     * Both formats use the app language locale read once at construction: "d" yields the day of
     * month (e.g. 5), "EEE" a short weekday name.
     */
    private val dayNumberFormat =
            SimpleDateFormat("d", LanguageManager.getInstance().appLanguage.locale)
    private val dayNameFormat =
            SimpleDateFormat("EEE", LanguageManager.getInstance().appLanguage.locale)

    override val layoutResId = R.layout.checkable_trip_day_item

    override fun newHolder(view: View) = CheckableTripDayItemHolder(view)

    override fun isFor(item: Any): Boolean {
        return item is TripDay
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is CheckableTripDayItemHolder
    }

    override fun onBindHolder(holder: CheckableTripDayItemHolder, item: TripDay) {
        val context = holder.view.context
        var circleDrawable: Drawable? = circleCache[color]
        if (circleDrawable == null) {
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // drawables loaded from the same resource.
            circleDrawable = context.drawable(R.drawable.bg_circle_tintable).mutate()
            circleDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            circleCache[color] = circleDrawable
        }

        var ringDrawable = ringCache[color]
        if (ringDrawable == null) {
            ringDrawable = context.drawable(R.drawable.bg_ring_tintable).mutate()
            // The circle uses SRC_IN, which fills its opaque pixels with the color, while the ring
            // is multiplied by it.
            ringDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
            ringCache[color] = ringDrawable
        }

        // A day counts as checked if at least one item's mapping matches; a day with no items
        // shows the ring.
        val checked = item.items.any { checkedPredicate.apply(it.mapping) }

        holder.primaryAction.setOnClickListener { primaryAction(item) }
        holder.dateFrame.setImageDrawable(if (checked) circleDrawable else ringDrawable)
        // White text contrasts with the filled circle; unchecked text takes the color to match the
        // ring.
        holder.dateDay.setTextColor(if (checked) Color.WHITE else color)
        holder.dateMonth.setTextColor(if (checked) Color.WHITE else color)
        // Undated days show their ordinal (e.g. 3) above a capitalized "day" label.
        holder.dateDay.text =
                if (item.date != null) dayNumberFormat.format(item.date) else item.ordinal.toString()
        holder.dateMonth.text = if (item.date != null) dayNameFormat.format(
                item.date) else context.getString(R.string.day).capitalize()
    }

    override fun getSpanSize(spanCount: Int): Int {
        return 1
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // do nothing
    }

    class CheckableTripDayItemHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val dateFrame: ImageView = view.findViewById<View>(R.id.date_frame)!! as ImageView
        val primaryAction: View = view.findViewById<View>(R.id.primary_tap_detector)!!
        val dateDay: TextView = view.findViewById<View>(R.id.date_day)!! as TextView
        val dateMonth: TextView = view.findViewById<View>(R.id.date_month)!! as TextView
    }
}
