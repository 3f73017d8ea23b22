/*
 * Builds card models for the given trips by creating a CreatePlaceListCardModelsTask and returning
 * what its call gives back.
 */
package com.garsavex.activities.welcome

import android.content.Context

import com.garsavex.activities.tripplanner.CreatePlaceListCardModelsTask
import com.garsavex.models.Language
import com.garsavex.models.PlaceList

suspend fun createTripCardModelsForRepaint(
    trips: List<PlaceList>,
    context: Context,
    language: Language
) = CreatePlaceListCardModelsTask(trips, context, language).call()
