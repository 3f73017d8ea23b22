/*
 * Renders a pin icon picker as one full-width list row: a header and a horizontal strip with one
 * icon for every PlaceItemPinType. Each bind rebuilds the strip from the bound PinIconsItem,
 * tinting its pin type and marking it selected while greying the rest. A tap on an icon is mapped
 * back from its drawable resource id to a pin type and passed to onClick. The plugin keeps no
 * selection of its own, so a new choice shows only after the caller rebinds with an updated item.
 */
package com.garsavex.activities.placedetail.pin

import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.dimensionPx
import com.garsavex.extensions.android.context.dpToPx
import com.garsavex.helpers.ImageItem
import com.garsavex.helpers.ImageItem.ResourceImageItem
import com.garsavex.helpers.ImageItemPlugin
import com.garsavex.models.PlaceItemPinType
import com.garsavex.view.GridSpacingItemDecoration

class PinIconsItemPlugin(private val selectedPinColor: Int,
                         private val onClick: (PlaceItemPinType) -> Unit,
                        ) : ItemPlugin<PinIconsItemPlugin.PinIconsItemHolder, PinIconsItem> {

  @LayoutRes override val layoutResId = R.layout.pin_icons_item

  override fun newHolder(view: View) = PinIconsItemHolder(view, ::onImageClick)
  override fun isFor(item: Any) = item is PinIconsItem
  override fun isFor(holder: RecyclerView.ViewHolder) = holder is PinIconsItemHolder
  @ColorInt private var unselectedColor = 0

  override fun onBindHolder(holder: PinIconsItemHolder, item: PinIconsItem) {
    // Loaded on the first bind, since the plugin has no Context before then; 0 means not loaded
    // yet.
    if (unselectedColor == 0) unselectedColor = holder.itemView.context.color(R.color.medium_grey)
    // Example: if item.pinType is the third enum value, the third icon gets selectedPinColor and
    // selected = true, and every other icon gets the grey tint.
    holder.adapter.setData(PlaceItemPinType.values()
      .map { ResourceImageItem(resId = it.drawableResId,
                               tint = if (it == item.pinType) selectedPinColor
                                      else unselectedColor,
                               selected = it == item.pinType,
                               scaleType = ImageView.ScaleType.CENTER_CROP,
                              )
           })
    // The whole inner list is replaced, so a full refresh is signalled instead of changes to
    // single items.
    holder.adapter.notifyDataSetChanged()
  }

  private fun onImageClick(item: ImageItem) {
    if (item is ResourceImageItem) {
      // Reverse lookup by drawable id: if two pin types shared a drawable, the first in enum order
      // would win, and an id with no match is ignored.
      PlaceItemPinType.values().find { it.drawableResId == item.resId }?.let { onClick(it) }
    }
  }

  /**
   * Returning spanCount makes this row take the full width of a grid parent.
   */
  override fun getSpanSize(spanCount: Int) = spanCount
  override fun onViewRecycled(holder: RecyclerView.ViewHolder) = Unit

  class PinIconsItemHolder(view: View,
                           onClick: (ImageItem) -> Unit,
                          ) : RecyclerView.ViewHolder(view) {

    val adapter = RecyclerViewItemPluginAdapter(view.context,
                                                ImageItemPlugin(dimensionsPx = view.context.dimensionPx(
                                                  R.dimen.square_size_list_item_thumbnail_small).let {
                                                  Pair(it, it)
                                                },
                                                                containerPadding = Rect(0, view.context.dpToPx(17f), 0, 0),
                                                                onClick = onClick,
                                                               ))

    val recyclerView: RecyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
      layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
      adapter = this@PinIconsItemHolder.adapter
      addItemDecoration(
        GridSpacingItemDecoration(1,
                                  context.dimensionPx(R.dimen.padding_half),
                                  false,
                                  2
                                 )
                       )
    }
    val header: TextView = view.findViewById<TextView>(R.id.header)!!.apply { setText(R.string.pin_detail_title_icon) }
  }
}
