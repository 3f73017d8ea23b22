/*
 * Builds the add-review view on demand and wires its send button to pass the typed text, the
 * signed-in user and the fragment's place detail to sendReviewAsync.
 */
package com.garsavex.activities.placedetail.poi

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.garsavex.R
import com.garsavex.account.UserAccountManager

internal class AddReviewViewFactory(private val fragment: PoiDetailFragmentB) : Function0<View> {
    override fun invoke(): View {
        val layoutInflater = fragment.layoutInflater
        // With attach set to false, the view gets layout params from the content view but is not
        // added to it.
        val reviewView = layoutInflater.inflate(R.layout.poi_add_review_view, fragment.mContentView as ViewGroup, false)
        reviewView.findViewById<View>(R.id.action_send).setOnClickListener {
            // The text is read at click time, so it holds what the user typed.
            val review = reviewView.findViewById<EditText>(R.id.review)!!.text.toString()
            val instance = UserAccountManager.getInstance()!!
            fragment.sendReviewAsync(review, instance.signedInUser, fragment.poiDetail)
        }

        return reviewView
    }
}
