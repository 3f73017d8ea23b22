/*
 * Forwards publisher logo clicks to the fragment. It also adds a suspending fragment extension
 * that fetches content-source info for an author on the IO dispatcher, then shows the result in a
 * dialog or shows a generic error toast.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Publisher
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.GetContentSourceInfoRequest
import com.garsavex.network.api.GetContentSourceInfoResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PublisherLogoClick(private val fragment: PoiDetailFragmentB) : Function1<Publisher, Unit> {
    override fun invoke(p1: Publisher) {
        fragment.onPublisherLogoClick(p1)
    }
}

internal suspend fun PoiDetailFragmentB.showPublisherInfo(authorId: Int) {
    // The request goes to the IO dispatcher so the network call does not block the caller's
    // thread.
    val resp: GetContentSourceInfoResponse? = withContext(Dispatchers.IO) {
        NetworkManager.getInstance().executeSuspendable(GetContentSourceInfoRequest(
                authorId,
                guide.guideId,
                applicationContext,
                language
        ))
    }

    // The request can finish after the fragment's view is destroyed, so the function returns
    // without showing anything then.
    if (isViewDestroyed) {
        return
    }

    when {
        // A null response, a status that is not OK or an empty description all lead to the generic
        // error toast.
        resp?.isApiStatusOK == true && resp.description.isNotEmpty() -> dialogManager.showInfo(resp.title, resp.description)
        else -> showGenericErrorToast()
    }
}
