package com.garsavex.activities.welcome

import android.content.Context

import com.garsavex.activities.tripplanner.CreatePlaceListCardModelsTask
import com.garsavex.models.Language

/**
 * Runs the place list card task directly through call() and returns its result.
 */
suspend fun createTripCardModelsForRepaint(
    trips: List<Trip>,
    context: Context,
    language: Language
) = CreatePlaceListCardModelsTask(trips, context, language).call()
