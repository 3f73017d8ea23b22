/*
 * Renders a duration-range filter item as a range bar that steps in one-hour ticks, with a text
 * label showing the chosen bounds. Each bind restyles the bar, loads the item's limits and
 * selection, and then installs a listener. That listener refreshes the label and reports the new
 * bounds in seconds through onRangeChanged.
 */
package com.garsavex.helpers.filtering

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.color
import com.garsavex.helpers.DecorationHelper

import kotlin.math.max
import kotlin.math.min

/**
 * The callback receives the item and the selected lower and upper bounds in seconds, clamped to
 * the item's limits.
 */
class DurationRangeFactItemPlugin(
  private val onRangeChanged: (DurationRangeFactFilterItem, min: Long, max: Long) -> Unit
) : ItemPlugin<RangeHolder, DurationRangeFactFilterItem> {

  override val layoutResId = R.layout.range_item

  override fun newHolder(view: View) = RangeHolder(view)

  override fun isFor(item: Any) = item is DurationRangeFactFilterItem

  override fun isFor(holder: RecyclerView.ViewHolder) = holder is RangeHolder

  override fun onBindHolder(holder: RangeHolder, item: DurationRangeFactFilterItem) {
    val appContext = holder.itemView.context.applicationContext
    with (holder.rangeBar) {
      val color = appContext.color(R.color.color_accent)
      selectorColor = color
      connectingLineColor = color
      setPinColor(color)
      isDrawTicks = false
      // The listener is detached first so the reconfiguration below cannot deliver events to the
      // previously bound item's listener.
      setOnRangeBarChangeListener(null)
      // tickStart is set first when it stays below the current tickEnd, so tickEnd is never
      // checked against the previous item's tickStart.
      if (item.minSeconds.toFloat() < tickEnd) tickStart = item.minSeconds.toFloat()
      tickEnd = item.maxSeconds.toFloat()
      tickInterval = 3600f // Jump one hour at a time.
      // tickStart is set again after tickEnd so the new start is applied even when the guarded
      // assignment above was skipped.
      tickStart = item.minSeconds.toFloat()
      setPinTextFormatter { " " }
      setFormatter { " " }
      setRangePinsByValue(item.selectedMin.toFloat(), item.selectedMax.toFloat())
      // Shows the initial selection using the pin indices the bar holds after setRangePinsByValue.
      updateRangeLabel(holder, item, leftIndex, rightIndex, 3600, appContext)
      setOnRangeBarChangeListener { _, leftPinIndex, rightPinIndex, _, _ ->
        updateRangeLabel(holder, item, leftPinIndex, rightPinIndex, 3600, appContext)
        // A pin index converts to seconds as minSeconds + index * 3600; with limits 0..10000,
        // indices 1 and 3 give 3600 and min(10800, 10000) = 10000.
        onRangeChanged(
            item,
            max(item.minSeconds + (leftPinIndex * 3600), item.minSeconds),
            min(item.minSeconds + (rightPinIndex * 3600), item.maxSeconds)
        )
      }
    }
  }

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
  }

  /**
   * Spans the whole row.
   */
  override fun getSpanSize(spanCount: Int) = spanCount

  private fun updateRangeLabel(holder: RangeHolder, item: DurationRangeFactFilterItem, leftPinIndex: Int, rightPinIndex: Int, seconds: Long, appContext: Context) {
    with (holder.rangeLabel) {
      text = RANGE_LABEL_PATTERN.format(
          DecorationHelper.getDurationText(appContext.resources, max(item.minSeconds + (leftPinIndex * seconds), item.minSeconds), false, false),
          DecorationHelper.getDurationText(appContext.resources, min(item.minSeconds + (rightPinIndex * seconds), item.maxSeconds), false, false)
      )
    }
  }

  companion object {
    private const val RANGE_LABEL_PATTERN = "%s - %s"
  }

}
