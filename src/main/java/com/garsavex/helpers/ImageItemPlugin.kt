/*
 * Binds ImageItem values into RecyclerView rows through the ItemPlugin contract. isFor matches
 * items and holders of this type, and layoutResId picks a circular or rectangular layout.
 * onBindHolder applies the configured padding and size to both image views, shows only the view
 * matching the item kind, and loads path items with Glide. onViewRecycled clears that load. An
 * empty drawable is fetched from the first bound holder's context and shared by all later binds.
 */
package com.garsavex.helpers

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.drawable

class ImageItemPlugin(
    private val dimensionsPx: Pair<Int, Int>,
    private val circular: Boolean = true,
    private val containerPadding: Rect = Rect(),
    private val imagePadding: Rect = Rect(),
    private val onClick: ((ImageItem) -> Unit)? = null,
    private val selectedForegroundDrawable: Drawable? = null,
    private val selectedBackgroundDrawable: Drawable? = null
) : ItemPlugin<ImageItemPlugin.ImageItemHolder, ImageItem> {
    /**
     * This is fixed at construction; circular also decides the resource scale type and the circle
     * cropping in onBindHolder.
     */
    override val layoutResId: Int = when (circular) {
        true -> R.layout.circular_image_item
        false -> R.layout.rectangular_image_item
    }
    /**
     * Filled lazily on the first bind, because a context is only available from a holder.
     */
    private var emptyDrawable: Drawable? = null

    override fun newHolder(view: View): ImageItemHolder {
        return ImageItemHolder(view)
    }

    override fun isFor(item: Any): Boolean {
        return item is ImageItem
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is ImageItemHolder
    }

    override fun onBindHolder(holder: ImageItemHolder, item: ImageItem) {
        if (emptyDrawable == null) {
            emptyDrawable = holder.itemView.context.drawable(R.drawable.empty)
        }
        holder.imageContainer.setPadding(containerPadding.left, containerPadding.top, containerPadding.right, containerPadding.bottom)

        // Selected items show selectedForegroundDrawable, or the empty drawable if it is null.
        // Unselected items always get the empty drawable, which overwrites what a reused holder
        // showed before.
        holder.selectedDrawable.setImageDrawable(if (item.selected) selectedForegroundDrawable ?: emptyDrawable else emptyDrawable)

        holder.pathImage.setPadding(imagePadding.left, imagePadding.top, imagePadding.right, imagePadding.bottom)
        // dimensionsPx is (width, height); for example, (120, 80) makes each image view 120px wide
        // and 80px tall.
        holder.pathImage.layoutParams.width = dimensionsPx.first
        holder.pathImage.layoutParams.height = dimensionsPx.second

        holder.resourceImage.setPadding(imagePadding.left, imagePadding.top, imagePadding.right, imagePadding.bottom)
        holder.resourceImage.layoutParams.width = dimensionsPx.first
        holder.resourceImage.layoutParams.height = dimensionsPx.second

        // Circular layouts keep their own scale type for resource images
        if (!circular) {
            holder.resourceImage.setScaleType(item.scaleType)
        }
        
        holder.pathImage.setScaleType(item.scaleType)

        // Handle click
        onClick?.let { click ->
            holder.primaryTapDetector.setOnClickListener { click(item) }
        }
        // onClick is fixed per plugin, so every row it binds is either clickable on both views or
        // on neither.
        val enabled = onClick != null
        holder.primaryTapDetector.isEnabled = enabled
        holder.selectedDrawable.isEnabled = enabled
        holder.primaryTapDetector.isClickable = enabled
        holder.selectedDrawable.isClickable = enabled

        // Handle image fetch/set
        when (item) {
            is ImageItem.ResourceImageItem -> {
                // Exactly one image view is visible per bind, so a reused holder never shows a
                // stale image of the other kind.
                holder.pathImage.visibility = View.GONE
                holder.resourceImage.visibility = View.VISIBLE
                // Without a tint the filter is cleared, since a reused view may still carry an
                // earlier item's tint.
                item.tint?.let { holder.resourceImage.setColorFilter(it) } ?: holder.resourceImage.clearColorFilter()
                holder.resourceImage.setImageResource(item.resId)
            }

            is ImageItem.PathImageItem -> {
                holder.resourceImage.visibility = View.GONE
                holder.pathImage.visibility = View.VISIBLE
                holder.pathImage.clearColorFilter()
                // Using the application context ties the request to the application's lifecycle
                // rather than to a screen.
                val glide = Glide.with(holder.pathImage.context.applicationContext).load(item.path)
                if (circular) {
                    // Circle cropping is requested only for circular plugins.
                    glide.apply(RequestOptions().circleCrop())
                }
                // Images cross-fade in, and a failed load shows the placeholder photo.
                glide
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions().error(R.drawable.placeholder_photo_white_48dp))
                    .into(holder.pathImage)
            }
        }

    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ImageItemHolder) {
            // Clears any pending or finished load on the path view, so a reused holder does not
            // receive a late image meant for its old item.
            Glide.with(holder.view.context.applicationContext).clear(holder.pathImage)
        }
    }

    override fun getSpanSize(spanCount: Int): Int {
        // Returning the full span count makes each image row take a whole grid row.
        return spanCount
    }

    /**
     * All five views are looked up once per holder, so both layouts must define every one of these
     * ids.
     */
    class ImageItemHolder(val view: View) : RecyclerView.ViewHolder(view)
    {
        val imageContainer: View = view.findViewById(R.id.image_container)
        val resourceImage: ImageView = view.findViewById(R.id.resource_image)
        val pathImage: ImageView = view.findViewById(R.id.path_image)
        val primaryTapDetector: View = view.findViewById(R.id.primary_tap_detector)
        val selectedDrawable: ImageView = view.findViewById(R.id.selected_foreground_drawable)

    }
}
