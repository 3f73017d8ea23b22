/*
 * Holds a point-of-interest content-feedback submission as a Serializable value, built either
 * field by field or straight from a ContentFeedbackRequest.
 */
package com.garsavex.activities.placedetail.poi.feedback

import com.garsavex.models.Language
import com.garsavex.network.api.ContentFeedbackRequest
import java.io.Serializable

data class PendingPoiFeedback(val locationId: Int,
                              val guideId: Int,
                              val userEmail: String,
                              val items: List<PoiFeedbackItem>,
                              val language: Language?) : Serializable {
    /**
     * Copies the request's five fields in declaration order; language may stay null.
     */
    constructor(request: ContentFeedbackRequest) : this(
            request.locationId,
            request.guideId,
            request.userEmail,
            request.items,
            request.language)

    companion object {
        // Fixed stream version id, checked when a serialized instance is read back.
        private const val serialVersionUID = 1L
    }
}
