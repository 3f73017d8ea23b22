/*
 * Holds a tag item's background image and text views; both lookups assert non-null, so the layout
 * must contain both ids.
 */
package com.garsavex.helpers.filtering

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R

class FilterTagHolder(view: View, highlightColor: Int) : RecyclerView.ViewHolder(view) {

  /**
   * MULTIPLY tints the drawable with highlightColor.
   */
  val background = view.findViewById<ImageView>(R.id.background)!!
    .apply { colorFilter = PorterDuffColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY) }
  val text = view.findViewById<TextView>(R.id.text)!!

}
