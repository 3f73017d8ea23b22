/*
 * Sends a user's review to the server and, once the server accepts it, records it in the local
 * database and in the fragment's place detail. run must be called from a coroutine, and it does
 * its network and database work on the caller's dispatcher; only the fragment callbacks are posted
 * to the main thread. Each outcome leads to at most one of onReviewRequestFailed,
 * onReviewSaveFailed or onReviewSent. Each callback is given this task, so the fragment can tell
 * which request finished.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.account.User
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.TwLog
import com.garsavex.models.Review
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.AddReviewRequest
import java.sql.SQLException
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class PoiDetailFragmentBSendReviewAsync(
        private val fragment: PoiDetailFragmentB,
        private val reviewText: String,
        private val poiDetail: PoiDetail,
        private val user: User
) {
    internal suspend fun run(scope: CoroutineScope) {
        // The request is keyed by the fragment's locationId, while the stored review takes its
        // location from poiDetail's guideLocation.
        val response = NetworkManager.getInstance().executeSuspendable(AddReviewRequest(
                fragment.applicationContext, fragment.language, fragment.locationId, reviewText))

        // A null response and a non-OK API status are both treated as failure, and nothing is
        // saved locally.
        if (response == null || !response.isApiStatusOK) {
            TwLog.e(scope.javaClass, "Add review request failed!")

            // UI callbacks are posted to the main thread only while the fragment's view still
            // exists, in every branch.
            if (!fragment.isViewDestroyed) {
                GlobalScope.launch(Dispatchers.Main) {
                    fragment.onReviewRequestFailed(this@PoiDetailFragmentBSendReviewAsync)
                }
            }
        } else {
            val guideLocation = poiDetail.guideLocation

            val newReview = Review()
            newReview.authorId = user.id
            newReview.authorName = user.username
            // Stamped with the device clock when the server reply arrives, not with a server time.
            newReview.creationTime = Review.CREATION_TIME_FORMAT.format(Date())
            newReview.locationId = guideLocation.locationId
            newReview.guideId = guideLocation.guideId
            newReview.reviewText = reviewText
            newReview.reviewId = response.reviewId

            // The review is stored locally only after the server accepted it, using the server's
            // reviewId.
            try {
                // The review goes into the guides database of the location's guide.
                val helper = DBHelperFactory.getHelper(guideLocation.guideId, DatabaseType.GUIDES)
                helper.getReviewDao().create(newReview)
            } catch (e: SQLException) {
                TwLog.e(scope.javaClass, "Failed inserting review into local database!", e)

                if (!fragment.isViewDestroyed) {
                    GlobalScope.launch(Dispatchers.Main) {
                        fragment.onReviewSaveFailed(this@PoiDetailFragmentBSendReviewAsync)
                    }
                }
                // Returning here keeps the in-memory reviews unchanged when the local insert
                // failed.
                return
            }

            // Builds a new list ordered by the formatted creationTime string rather than adding to
            // the existing list.
            val reviews = (poiDetail.reviews + newReview).sortedBy { it.creationTime }

            // Replaces fragment.poiDetail using this task's own snapshot, so any changes made to
            // the fragment's poiDetail after the task was created are overwritten. The assignment
            // runs on the calling thread, before onReviewSent is posted.
            fragment.poiDetail = poiDetail.copy(reviews = reviews)

            if (!fragment.isViewDestroyed) {
                GlobalScope.launch(Dispatchers.Main) {
                    fragment.onReviewSent(this@PoiDetailFragmentBSendReviewAsync)
                }
            }
        }
    }
}
