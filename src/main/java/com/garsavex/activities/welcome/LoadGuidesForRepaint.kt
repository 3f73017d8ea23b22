/*
 * Suspend extension that passes all four arguments unchanged to the fragment's loadGuides and
 * returns its result.
 */
package com.garsavex.activities.welcome

import com.garsavex.models.Language

suspend fun WelcomeAccountFragment.loadGuidesForRepaint(
    lastOpenedGuideIds: List<Int>,
    userId: Long,
    language: Language,
    singleGuideId: Int
) = loadGuides(lastOpenedGuideIds, userId, language, singleGuideId)
