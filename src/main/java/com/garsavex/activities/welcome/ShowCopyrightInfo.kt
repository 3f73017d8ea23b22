package com.garsavex.activities.welcome

import android.content.Context

import com.garsavex.R
import com.garsavex.guide.GuideDataModel
import com.garsavex.models.Language
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.GetImageInfoRequest
import com.garsavex.network.api.GetImageInfoResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WelcomeAccountFragment.showCopyrightInfo(guide: GuideDataModel, context: Context, language: Language) {
    // The image info request runs off the main thread
    val getImageResponse: GetImageInfoResponse? = withContext(Dispatchers.IO) {
        NetworkManager.getInstance().executeSuspendable(GetImageInfoRequest(guide.guideId, context, language))
    }

    // The null check comes first, so isApiStatusOK is never read on a missing response; a null
    // response and a non-OK status both go to the toast.
    if (getImageResponse != null && getImageResponse.isApiStatusOK) {
        dialogManager.showInfo(getString(R.string.common_copyright), getImageResponse.author)
    } else {
        showGenericErrorToast()
    }
}
