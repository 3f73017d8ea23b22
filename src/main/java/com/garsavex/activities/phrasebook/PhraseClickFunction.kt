/*
 * Function object that passes each clicked PhraseItem to the activity's onPhraseClick.
 */
package com.garsavex.activities.phrasebook

internal class PhraseClickFunction(private val activity: PhraseSearchActivity) : (PhraseItem) -> Unit {
    override fun invoke(p1: PhraseItem) {
        activity.onPhraseClick(p1)
    }
}
