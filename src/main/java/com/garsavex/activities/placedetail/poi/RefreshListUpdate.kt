/*
 * Applies freshly loaded place data to a PoiDetailFragmentB when run, working entirely through the
 * fragment's own fields and methods. It hides the loading indicator and feeds the list and gallery
 * adapters. It creates the trip panel and the photo upload helper on the fragment only while those
 * fields are still null, so later runs reuse them. It then fires any pending start action and
 * re-syncs the snapped position.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.activities.tripplanner.LocationPlaceListItemProvider
import com.garsavex.activities.tripplanner.TripManagementPanel

class RefreshListUpdate(
        private val fragment: PoiDetailFragmentB,
        private val items: ArrayList<Any>,
        private val galleryImages: List<Any>
) : Runnable {

    override fun run() {
        // Returns early when the view is destroyed or the fragment is detached, because every step
        // below touches views or the hosting activity.
        if (fragment.isViewDestroyed || !fragment.isAdded) {
            return
        }

        fragment.apply {
            loadingIndicator.visibility = View.GONE
            onAddedToTripCountChange()

            adapter.setData(items)
            adapter.notifyDataSetChanged()

            // This runs only for a nonzero locationId and only once: after tripPanel is set, later
            // runs skip this whole block, including show().
            if (locationId != 0 && tripPanel == null) {
                tripPanel = TripManagementPanel(guide,
                        PlaceLocationPredicate(locationId),
                        LocationPlaceListItemProvider(locationId, guide.guideId, language),
                        tripPanelView,
                        Runnable {
                            // refresh count
                            onAddedToTripCountChange()
                        }
                        )

            tripPanelView.findViewById<View>(R.id.shadow1)?.visibility = View.GONE
            tripPanelView.findViewById<View>(R.id.shadow2)?.visibility = View.GONE

            with(tripPanelView.findViewById<RecyclerView>(R.id.recycler_view)) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                requestLayout()
                isNestedScrollingEnabled = true
            }

            tripPanel!!.show()
            }

            if (userVisibleHint) {
                activity?.invalidateOptionsMenu()
            }

            galleryAdapter.setData(galleryImages)
            galleryAdapter.notifyDataSetChanged()

            // if the fragment is added initialize the photo upload helper
            if (isAdded && photoUploadHelper == null) {
                photoUploadHelper = PoiPhotoUploadHelper(
                        locationId,
                        language,
                        activity as AbstractFragmentActivity,
                        (this as AbstractFragment),
                        photoUploadedCallback(),
                        circleMargin = 2,
                        circleSize = 3,
                        circleBorderWidth = 2)

                // When restore returns true, the gallery scrolls to its last position, itemCount -
                // 1.
                if (photoUploadHelper!!.restore(savedInstanceState)) {
                    // after restoring, scroll to the last position
                    galleryPager.scrollToPosition(galleryAdapter.itemCount - 1)
                }
            }

            // A pending review request takes precedence, and addPhotoOnStart is checked only when
            // sendReviewOnStart is false.
            if (sendReviewOnStart) {
                onAddReviewClick(PoiDetailFragmentB.ADD_REVIEW_ITEM)
            } else if (photoUploadHelper?.addPhotoOnStart == true) {
                photoUploadHelper?.onAddPhotoClick()
            }

            onSnap(snapDetector.selectedPosition)
        }
    }
}
