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

class EmbeddedGalleryImageItemPlugin(private val onImageClickListener: (GalleryImage, Int) -> Unit, private val onCopyrightClickListener : (GalleryImage) -> Unit) : ItemPlugin<EmbeddedGalleryImageItemPlugin.EmbeddedGalleryImageHolder, GalleryImage> {
    override val layoutResId: Int get() = R.layout.embedded_gallery_image

    override fun newHolder(view: View) = EmbeddedGalleryImageHolder(view)

    override fun isFor(item: Any) = item is GalleryImage

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is EmbeddedGalleryImageHolder

    override fun onBindHolder(holder: EmbeddedGalleryImageHolder, item: GalleryImage) {
        // Set in both branches because a recycled holder keeps its previous item's badge state.
        if (item.copyrightPresenter != null) {
            holder.copyrightContainer.visibility = View.VISIBLE
            holder.copyrightContainer.setOnClickListener { onCopyrightClickListener(item) }
        } else {
            holder.copyrightContainer.visibility = View.GONE
        }

        holder.primaryTapDetector.setOnClickListener {
            // The position is read at tap time, so it reflects moves since binding; it is
            // NO_POSITION (-1) if the holder has lost its adapter item.
            onImageClickListener(item, holder.adapterPosition)
        }

        // A failure on an earlier bind leaves the error icon shown and the image hidden, so both
        // are restored first.
        holder.imageError.visibility = View.GONE
        holder.image.visibility = View.VISIBLE

        // Loads item.path with a 300 ms cross-fade; returning false from both callbacks leaves
        // Glide's own result and error handling in place.
        Glide.with(holder.image).load(item.path).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                TwLog.e(EmbeddedGalleryImageItemPlugin::class.java, "Gallery image $item loading failed!")

                // Hides the image, then fades the error icon from alpha 0 to 1 over 400 ms.
                holder.image.post {
                    holder.image.visibility = View.GONE
                    holder.imageError.visibility = View.VISIBLE
                    holder.imageError.alpha = 0f
                    holder.imageError.setImageResource(R.drawable.ic_image_white_large)
                    holder.imageError.animate().alpha(1f).setDuration(400).start()
                    holder.loadingIndicator.visibility = View.GONE
                }
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                TwLog.i(EmbeddedGalleryImageItemPlugin::class.java, "Gallery image $item loading completed!")

                // Only the indicator is hidden here; Glide still sets the drawable because false
                // is returned.
                holder.loadingIndicator.visibility = View.GONE

                return false
            }
        }).transition(DrawableTransitionOptions.withCrossFade(300)).into(holder.image)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder !is GalleryImageItemPlugin.GalleryImageHolder) return

        val context = holder.itemView.context
        Glide.with(context.applicationContext).clear(holder.image)
    }

    /**
     * Each image fills an entire grid row.
     */
    override fun getSpanSize(spanCount: Int): Int = spanCount

    class EmbeddedGalleryImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.gallery_image)
        val imageError: ImageView = view.findViewById(R.id.gallery_image_error)
        val loadingIndicator: View = view.findViewById(R.id.loading_indicator)
        val copyrightContainer: View = view.findViewById(R.id.copyright_info)
        val primaryTapDetector: View = view.findViewById(R.id.primary_tap_detector)
    }
}
