/*
 * Shows a pin's notes as a full-width row under a fixed notes header; a tap anywhere on the row
 * passes the bound PinNoteItem to onClick.
 */
package com.garsavex.activities.placedetail.pin

import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class PinNoteItemPlugin(private val onClick: (PinNoteItem) -> Unit) : ItemPlugin<PinNoteItemPlugin.PinNoteItemHolder, PinNoteItem> {

  @LayoutRes override val layoutResId = R.layout.pin_note_item

  override fun newHolder(view: View) = PinNoteItemHolder(view)
  override fun isFor(item: Any) = item is PinNoteItem
  override fun isFor(holder: RecyclerView.ViewHolder) = holder is PinNoteItemHolder

  override fun onBindHolder(holder: PinNoteItemHolder, item: PinNoteItem) {
    // The listener is replaced on every bind, so a recycled holder reports the item it now shows.
    holder.itemView.setOnClickListener { onClick(item) }
    holder.notes.text = item.notes
  }

  override fun getSpanSize(spanCount: Int) = spanCount
  override fun onViewRecycled(holder: RecyclerView.ViewHolder) = Unit

  class PinNoteItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The header text never changes, so it is set once when the holder is created rather than on
     * each bind.
     */
    val header: TextView = view.findViewById<TextView>(R.id.header)!!.apply { setText(R.string.pin_detail_title_notes) }
    val notes: TextView = view.findViewById<TextView>(R.id.notes)!!
  }
}
