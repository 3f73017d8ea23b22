/*
 * Shows one gallery image per RecyclerView item, using a zoomable subsampling view, an error image
 * and a loading indicator. On bind, the holder's views are reset to the loading state, and Glide
 * decodes the item's path into a full-size bitmap. The bitmap goes to a hand-written Target, which
 * is stored on the holder. Success puts the bitmap into the zoomable view and fades it in. Failure
 * fades in the error drawable instead. On recycling, that stored target is cleared through Glide.
 */
package com.garsavex.activities.gallery

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.view.post
import com.garsavex.helpers.TwLog

class GalleryImageItemPlugin
  : ItemPlugin<GalleryImageItemPlugin.GalleryImageHolder, GalleryImage> {

  override val layoutResId: Int = R.layout.gallery_image

  override fun newHolder(view: View) = GalleryImageHolder(view)

  override fun isFor(item: Any) = item is GalleryImage

  override fun isFor(holder: RecyclerView.ViewHolder) = holder is GalleryImageHolder

  override fun onBindHolder(holder: GalleryImageHolder, item: GalleryImage) {
    // Reset view states
    holder.imageError.visibility = GONE
    holder.loadingIndicator.visibility = VISIBLE
    // INVISIBLE rather than GONE keeps the image view's space in the layout while it waits for the
    // bitmap.
    holder.image.visibility = INVISIBLE
    holder.image.maxScale = 10f

    // Load image using Glide
    val view = holder.image
    val path = item.path
    // The target is kept on the holder so that onViewRecycled can clear this holder's current
    // load.
    holder.target = Glide.with(view)
      .asBitmap()
      .load(path)
      .apply(RequestOptions().error(R.drawable.ic_image_white_large))
      .into(object : Target<Bitmap> {
        // Holds the request Glide hands over through setRequest, so getRequest returns it and
        // clear(holder.target) can cancel or release it.
        var REQUEST: Request? = null

        override fun onLoadCleared(placeholder: Drawable?) {
          // When Glide clears this target, for example from onViewRecycled, the zoomable view's
          // image is recycled so a reused holder starts empty.
          holder.image.recycle()
        }

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
          TwLog.i(GalleryImageItemPlugin::class.java, "Gallery image $item loading completed!")
          holder.image.post {
            holder.image.setImage(ImageSource.cachedBitmap(resource))
            // The second post, with 500, comes between setImage and the reveal. The view then goes
            // from alpha 0 to 1 over 400 ms, while the indicator is hidden at once.
            holder.image.post(500) {
              holder.image.alpha = 0f
              holder.image.visibility = VISIBLE
              holder.image.animate()
                .alpha(1f)
                .setDuration(400)
                .start()
              holder.loadingIndicator.visibility = GONE
            }
          }
        }

        override fun onLoadStarted(placeholder: Drawable?) {}

        // errorDrawable is the ic_image_white_large drawable set through RequestOptions.error
        // above.
        override fun onLoadFailed(errorDrawable: Drawable?) {
          TwLog.e(GalleryImageItemPlugin::class.java, "Gallery image $item loading failed!")
          holder.image.post {
            holder.image.visibility = GONE
            holder.imageError.visibility = VISIBLE
            holder.imageError.alpha = 0f
            holder.imageError.setImageDrawable(errorDrawable)
            holder.imageError.animate()
              .alpha(1f)
              .setDuration(400)
              .start()
            holder.loadingIndicator.visibility = GONE
          }
        }

        override fun getSize(cb: SizeReadyCallback) {
          // SIZE_ORIGINAL for both sides makes Glide decode at the image's own dimensions and
          // leaves zooming to SubsamplingScaleImageView.
          cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
        }

        override fun onStop() {}

        // Nothing to remove, since getSize answers the callback immediately.
        override fun removeCallback(cb: SizeReadyCallback) {}

        override fun setRequest(request: Request?) {
          REQUEST = request
        }

        override fun onStart() {}

        override fun getRequest(): Request? = REQUEST

        override fun onDestroy() {}
      })
  }

  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    // The adapter passes any ViewHolder, so only gallery image holders have a target to clear.
    if (holder is GalleryImageHolder) {
      // Clearing cancels or releases the request the target keeps in REQUEST, and Glide then calls
      // onLoadCleared.
      Glide.with(holder.itemView.context.applicationContext)
        .clear(holder.target)
      holder.target = null
    }
  }

  // Returning the full span count makes each image take a whole grid row.
  override fun getSpanSize(spanCount: Int) = spanCount

  class GalleryImageHolder(view: View)
    : RecyclerView.ViewHolder(view) {

    val image = view.findViewById<SubsamplingScaleImageView>(R.id.gallery_image)!!.apply {
      maxScale = 10f
    }
    val imageError = view.findViewById<ImageView>(R.id.gallery_image_error)!!
    val loadingIndicator = view.findViewById<View>(R.id.loading_indicator)!!
    /**
     * Target of the load started in the latest bind; it is null before the first bind and after
     * recycling.
     */
    var target: Target<Bitmap>? = null
  }
}
