package com.garsavex.activities.gallery

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.TwLog

class EmbeddedGalleryAddPhotoItemPlugin(private val onClick: (item: AddPhotoItem) -> Unit, private val onCopyrightClick: (item: GalleryImage) -> Unit) : ItemPlugin<EmbeddedGalleryAddPhotoItemPlugin.EmbeddedGalleryAddPhotoItemHolder, AddPhotoItem> {
    override val layoutResId: Int
        get() = R.layout.embedded_gallery_add_photo_item

    override fun newHolder(view: View) = EmbeddedGalleryAddPhotoItemHolder(view)

    override fun isFor(item: Any) = item is AddPhotoItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is EmbeddedGalleryAddPhotoItemHolder

    override fun onBindHolder(holder: EmbeddedGalleryAddPhotoItemHolder, item: AddPhotoItem) {

        val background = item.backgroundImage

        if (background?.copyrightPresenter != null) {
            holder.copyrightContainer.visibility = View.VISIBLE
            holder.copyrightContainer.setOnClickListener {
                // This branch is entered only with a non-null backgroundImage, and the property is
                // a val.
                onCopyrightClick(item.backgroundImage!!)
            }
        } else {
            holder.copyrightContainer.visibility = View.GONE
        }

        holder.primaryTapDetector.setOnClickListener {
            onClick(item)
        }

        // Restored because a failed load on an earlier bind of this recycled holder hides the
        // image.
        holder.image.visibility = View.VISIBLE

        // Without a background image no Glide request starts, so only the tap area and badge are
        // bound.
        if (item.backgroundImage == null) return

        // Both listener methods return false, so Glide still applies its own result or error
        // handling after logging.
        Glide.with(holder.image).load(item.backgroundImage!!.path).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                TwLog.e(EmbeddedGalleryImageItemPlugin::class.java, "Gallery image $item loading failed!")

                // Posted to the view's message queue instead of being changed directly inside the
                // Glide callback.
                holder.image.post {
                    holder.image.visibility = View.GONE
                }
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                TwLog.i(EmbeddedGalleryImageItemPlugin::class.java, "Gallery image $item loading completed!")

                return false
            }
        }).transition(DrawableTransitionOptions.withCrossFade(300)).into(holder.image)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val h = holder as EmbeddedGalleryAddPhotoItemHolder
    }

    /**
     * Returning the whole span count makes the tile fill an entire grid row.
     */
    override fun getSpanSize(spanCount: Int) = spanCount

    class EmbeddedGalleryAddPhotoItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.gallery_image)
        val copyrightContainer: View = view.findViewById(R.id.copyright_info)
        val primaryTapDetector: View = view.findViewById(R.id.primary_tap_detector)
    }
}
