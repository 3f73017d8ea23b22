/*
 * Holds the two text views of a section header row, looked up once when the holder is created.
 */
package com.garsavex.activities.guide

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R

import android.view.View

class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val mName: TextView = itemView.findViewById(R.id.text)
    val showMore: TextView = itemView.findViewById(R.id.show_more)
}
