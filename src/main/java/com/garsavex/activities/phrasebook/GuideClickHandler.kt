package com.garsavex.activities.phrasebook

import com.garsavex.models.Guide

/**
 * Proxy that forwards invocation to [PhrasebookActivity.onGuideClick].
 */
class GuideClickHandler(private val activity: PhrasebookActivity) : Function1<Guide, Unit> {
    /**
     * Lets the activity's guide click be passed wherever a (Guide) -> Unit callback is expected.
     */
    override fun invoke(p1: Guide) {
        activity.onGuideClick(p1)
    }
}
