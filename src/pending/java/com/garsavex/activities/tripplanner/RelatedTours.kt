package com.garsavex.activities.tripplanner

import android.content.Context

import com.garsavex.models.Language
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.RelatedToursRequest

/**
 * Requests related tours for the map's place keys; the TripPlace values are not sent.
 */
private suspend fun Map<Place, TripPlace>.fetchRelatedTours(
    context: Context, language: Language) =
    NetworkManager.instance.executeSuspendable(
        RelatedToursRequest(keys.toList(), context, language))
