/*
 * Function object that passes each clicked Guide to the activity's onGuideClick.
 */
package com.garsavex.activities.phrasebook

import com.garsavex.models.Guide

internal class GuideClickFunction(private val phraseSearchActivity: PhraseSearchActivity) : (Guide) -> Unit {
    override fun invoke(p1: Guide) {
        phraseSearchActivity.onGuideClick(p1)
    }
}
