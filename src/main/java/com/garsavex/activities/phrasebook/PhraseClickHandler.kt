package com.garsavex.activities.phrasebook

/**
 * Proxy that forwards invocation to [PhrasebookActivity.onPhraseClick].
 */
class PhraseClickHandler(private val activity: PhrasebookActivity) : Function1<PhraseItem, Unit> {
    /**
     * Lets the activity's click method be passed wherever a (PhraseItem) -> Unit callback is
     * expected.
     */
    override fun invoke(p1: PhraseItem) {
        activity.onPhraseClick(p1)
    }
}
