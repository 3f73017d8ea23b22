/*
 * Plugin that inflates the phrasebook search layout and binds a PhrasebookSearchItem into it: the
 * title text, a circle-cropped location photo and a circle-cropped flag, both loaded with Glide
 * and cross-faded in. The adapter uses the two isFor checks to match items and holders to this
 * plugin, newHolder to wrap inflated views, and onBindHolder on each bind, which also wires the
 * row click to the constructor callback.
 */
package com.garsavex.activities.phrasebook

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.image.PhotoManager

class PhrasebookSearchItemPlugin(private val onClick: (PhrasebookSearchItem) -> Unit) : ItemPlugin<PhrasebookSearchItemPlugin.PhrasebookSearchItemHolder, PhrasebookSearchItem> {
  class PhrasebookSearchItemHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val locationImage = view.findViewById<ImageView>(R.id.location_image)!!
    val flagImage = view.findViewById<ImageView>(R.id.flag_image)!!
    val title = view.findViewById<TextView>(R.id.title)!!
  }

  /**
   * Read once per plugin instance, so every row builds its location path with the same format.
   */
  private val locationImageFormat = PhotoManager.getInstance().standardCardImageFormat

  override val layoutResId = R.layout.phrasebook_search_item
  override fun newHolder(view: View) = PhrasebookSearchItemHolder(view)
  override fun isFor(item: Any) = item is PhrasebookSearchItem
  override fun isFor(holder: RecyclerView.ViewHolder) = holder is PhrasebookSearchItemHolder

  override fun onBindHolder(holder: PhrasebookSearchItemHolder, item: PhrasebookSearchItem) {
    val context = holder.itemView.context.applicationContext
    // The listener is replaced on every bind so a recycled row reports the item it shows now, not
    // the one it was first bound to.
    holder.itemView.setOnClickListener {
      onClick(item)
    }
    holder.title.text = item.title
    holder.locationImage.also {
      Glide.with(it)
        .load(PhotoManager.getLocationImagePath(context, item.locationId, locationImageFormat))
        .apply(RequestOptions().circleCrop())
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(it)
    }
    holder.flagImage.also {
      Glide.with(it)
        .load(PhotoManager.getFlagImagePath(context, item.countryCode))
        .apply(RequestOptions().circleCrop())
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(it)
    }
  }
}
