/*
 * Binds section header rows: the holder shows the model's name and a show-more control. That
 * control is visible only when the model's showMore flag is set, and it passes the model to
 * onShowMoreClick.
 */
package com.garsavex.activities.guide

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE

import androidx.recyclerview.widget.RecyclerView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class SectionHeaderItemPlugin(
    private val onShowMoreClick: (SectionHeaderCardModel) -> Unit
): ItemPlugin<SectionHeaderViewHolder, SectionHeaderCardModel> {

  override val layoutResId = R.layout.section_header

  override fun newHolder(view: View) = SectionHeaderViewHolder(view)

  override fun isFor(item: Any): Boolean = item is SectionHeaderCardModel

  override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is SectionHeaderViewHolder

  override fun onBindHolder(holder: SectionHeaderViewHolder, item: SectionHeaderCardModel) {
    with(holder) {
      mName.text = item.name
      showMore.visibility = if (item.showMore) VISIBLE else GONE
      // The listener is set even while showMore is GONE, and each bind replaces the one left on a
      // recycled holder.
      showMore.setOnClickListener {
        onShowMoreClick(item)
      }
    }
  }
}
