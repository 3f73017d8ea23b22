/*
 * Binds Guide items into a RecyclerView row showing the guide's name and a circular location
 * image, and reports row taps through the supplied callback. The adapter finds this plugin by the
 * isFor checks, builds a holder with newHolder and then fills it through onBindHolder.
 */
package com.garsavex.activities.guide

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
import com.garsavex.models.Guide
import com.garsavex.network.api.ImageFormat

class CompactGuideItemPlugin(private val onClick: (Guide) -> Unit) : ItemPlugin<CompactGuideItemPlugin.CompactGuideItemHolder, Guide> {

    override val layoutResId = R.layout.compact_guide_item

    private val locationImageFormat: ImageFormat

    init {
        // Read once per plugin instance, so every bound row asks for the same image size.
        locationImageFormat = PhotoManager.getInstance().smallCardImageFormat
    }

    override fun isFor(item: Any) = item is Guide

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is CompactGuideItemHolder

    override fun onBindHolder(holder: CompactGuideItemHolder, item: Guide) {
        // Set again on each bind so a recycled row reports its current Guide, not an earlier one.
        holder.itemView.setOnClickListener { onClick(item) }

        holder.title.text = item.name

        // Loading into the same ImageView replaces any earlier Glide request on that recycled
        // view.
        Glide.with(holder.image)
                .load(PhotoManager.getLocationImagePath(holder.itemView.context.applicationContext, item.locationId, locationImageFormat))
                .apply(RequestOptions().circleCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.image)
    }

    override fun newHolder(view: View) = CompactGuideItemHolder(view)

    class CompactGuideItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        // The !! makes a layout without this id fail when the holder is created.
        val image: ImageView = view.findViewById<ImageView>(R.id.image)!!
        val title: TextView = view.findViewById<TextView>(R.id.title)!!
    }
}
