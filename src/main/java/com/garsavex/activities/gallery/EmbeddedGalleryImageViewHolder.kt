/*
 * Caches the views of one gallery page, found once by id when the holder is built; each lookup is
 * forced non-null, so a layout missing any of the five ids throws during construction.
 */
package com.garsavex.activities.gallery

import android.view.View
import android.widget.ImageView
import com.garsavex.R
import com.garsavex.adapters.ViewRecyclerPagerAdapter

class EmbeddedGalleryImageViewHolder(view: View) : ViewRecyclerPagerAdapter.ViewHolder(view) {

    val image: ImageView = view.findViewById<ImageView>(R.id.gallery_image)!!
    val imageError: ImageView = view.findViewById<ImageView>(R.id.gallery_image_error)!!
    val loadingIndicator: View = view.findViewById<View>(R.id.loading_indicator)!!
    val copyrightContainer: View = view.findViewById<View>(R.id.copyright_info)!!
    val primaryTapDetector: View = view.findViewById<View>(R.id.primary_tap_detector)!!
}
