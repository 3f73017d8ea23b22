/*
 * Holds the views of one gallery page for ViewRecyclerPagerAdapter: a zoomable image limited to
 * 10x scale, an error image and a loading indicator, each required by !! to exist in the layout.
 */
package com.garsavex.activities.gallery

import android.view.View
import android.widget.ImageView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.garsavex.R
import com.garsavex.adapters.ViewRecyclerPagerAdapter

class GalleryImageViewHolder(view: View)
  : ViewRecyclerPagerAdapter.ViewHolder(view) {

  val image = view.findViewById<SubsamplingScaleImageView>(R.id.gallery_image)!!.apply {
    maxScale = 10f
  }
  val imageError = view.findViewById<ImageView>(R.id.gallery_image_error)!!
  val loadingIndicator = view.findViewById<View>(R.id.loading_indicator)!!
}
