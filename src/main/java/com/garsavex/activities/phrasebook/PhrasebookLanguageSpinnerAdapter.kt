/*
 * Spinner adapter over a fixed string array that shows the closed spinner with a dark item layout
 * and recolors each drop-down row's text to a near-opaque black.
 */
package com.garsavex.activities.phrasebook

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.garsavex.R
import com.garsavex.extensions.android.context.color

class PhrasebookLanguageSpinnerAdapter(context: Context, initialData: Array<String>) : ArrayAdapter<String>(context, R.layout.simple_spinner_item_dark, initialData) {
  private val dropDownTextColor = context.color(R.color.black_near_opaque)

  override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
    // The cast relies on the dark item layout's root being a TextView; the color is set on every
    // call so recycled rows get it too.
    val view = super.getDropDownView(position, convertView, parent) as TextView
    view.setTextColor(dropDownTextColor)
    return view
  }
}
