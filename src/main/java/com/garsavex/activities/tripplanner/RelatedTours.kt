package com.garsavex.activities.tripplanner

import android.content.Context

import com.garsavex.models.Language
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.RelatedToursRequest

/**
 * Requests related tours for the map's location id keys; the values are not sent.
 */
internal suspend fun Map<Int, *>.fetchRelatedTours(
    context: Context, language: Language) =
    NetworkManager.getInstance().executeSuspendable(
        RelatedToursRequest(keys.toList(), context, language))
