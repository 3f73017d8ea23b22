/*
 * Binds a PriceRangeFactFilterItem to a RangeBar row: the bar runs from minEurocents to
 * maxEurocents in steps of 100 eurocents, its pins start at the item's selected bounds, and a
 * label shows both ends as local prices. When the user moves a pin, the label is refreshed and the
 * tick indices are turned back into clamped eurocent bounds, which go to onRangeChanged; the item
 * itself is not changed here.
 */
package com.garsavex.helpers.filtering

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.color
import com.garsavex.helpers.CurrencyConverter
import com.garsavex.helpers.PriceDecorationHelper
import java.math.BigDecimal

class PriceRangeFactItemPlugin(
        private val onRangeChanged: (PriceRangeFactFilterItem, Long, Long) -> Unit
) : ItemPlugin<RangeHolder, PriceRangeFactFilterItem> {

    /**
     * Scale used to turn eurocents into euros for price formatting.
     */
    private val euroFraction = CurrencyConverter.CURRENCY_EUR.defaultFractionDigits

    override val layoutResId = R.layout.range_item

    override fun newHolder(view: View) = RangeHolder(view)

    override fun isFor(item: Any) = item is PriceRangeFactFilterItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is RangeHolder

    override fun onBindHolder(holder: RangeHolder, item: PriceRangeFactFilterItem) {
        val context = holder.itemView.context.applicationContext

        val rangeBar = holder.rangeBar
        val color = context.color(R.color.color_accent)
        rangeBar.setSelectorColor(color)
        rangeBar.setConnectingLineColor(color)
        rangeBar.setPinColor(color)
        rangeBar.setDrawTicks(false)

        // Cleared before the bar is reconfigured, so setting ticks and pins cannot report changes
        // through a listener bound to an earlier item.
        rangeBar.setOnRangeBarChangeListener(null)

        // tickStart is set first when it stays below the current tickEnd, then tickEnd and the
        // interval; a pin position is tick index times 100 added to minEurocents.
        if (item.minEurocents.toFloat() < rangeBar.tickEnd) rangeBar.tickStart = item.minEurocents.toFloat()
        rangeBar.tickEnd = item.maxEurocents.toFloat()
        rangeBar.tickInterval = 100f
        rangeBar.tickStart = item.minEurocents.toFloat()
        // pin and tick texts are blanked, the range is shown in the label instead
        rangeBar.setPinTextFormatter { " " }
        rangeBar.setFormatter { " " }
        rangeBar.setRangePinsByValue(item.selectedMin.toFloat(), item.selectedMax.toFloat())

        // The label is drawn from the indices the bar settled on after placing the pins.
        updateRangeLabel(holder, item, rangeBar.leftIndex, rangeBar.rightIndex, 100L, context)

        rangeBar.setOnRangeBarChangeListener { _, leftIndex, rightIndex, _leftPinValue, _rightPinValue ->
            updateRangeLabel(holder, item, leftIndex, rightIndex, 100L, context)

            // Index to eurocents, clamped to the item's bounds: with minEurocents 500 and
            // maxEurocents 2050, rightIndex 16 gives 500 + 1600 = 2100, clamped to 2050, and
            // leftIndex 0 gives 500.
            val selectedMin = Math.max(item.minEurocents + leftIndex * 100, item.minEurocents)
            val selectedMax = Math.min(item.minEurocents + rightIndex * 100, item.maxEurocents)
            onRangeChanged(item, selectedMin, selectedMax)
        }
    }

    /**
     * Uses the same index conversion as the change listener; each bound is then scaled by
     * euroFraction, so with two fraction digits 1250 eurocents become 12.50 euros before local
     * formatting.
     */
    private fun updateRangeLabel(holder: RangeHolder, item: PriceRangeFactFilterItem, leftIndex: Int, rightIndex: Int, interval: Long, appContext: Context) {
        holder.rangeLabel.text = String.format(RANGE_LABEL_PATTERN,
                PriceDecorationHelper.formatEuroPriceAsLocal(BigDecimal.valueOf(Math.max(item.minEurocents + leftIndex * interval, item.minEurocents), euroFraction).toDouble(), appContext, false),
                PriceDecorationHelper.formatEuroPriceAsLocal(BigDecimal.valueOf(Math.min(item.minEurocents + rightIndex * interval, item.maxEurocents), euroFraction).toDouble(), appContext, false))
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    }

    /**
     * The range row spans the full grid width.
     */
    override fun getSpanSize(spanCount: Int) = spanCount

    companion object {
        private const val RANGE_LABEL_PATTERN = "%s - %s"
    }
}
