/*
 * Holds the range bar and its text label for a range row; the !! makes construction fail when the
 * layout lacks either view.
 */
package com.garsavex.helpers.filtering

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.appyvet.materialrangebar.RangeBar
import com.garsavex.R

class RangeHolder(view: View) : RecyclerView.ViewHolder(view) {

    val rangeBar: RangeBar = view.findViewById<RangeBar>(R.id.range_bar)!!
    val rangeLabel: TextView = view.findViewById<TextView>(R.id.range_label)!!
}
