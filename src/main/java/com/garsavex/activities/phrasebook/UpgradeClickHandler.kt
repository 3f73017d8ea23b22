package com.garsavex.activities.phrasebook

/**
 * Proxy that forwards invocation to [PhrasebookActivity.onUpgradeClick].
 */
class UpgradeClickHandler(private val activity: PhrasebookActivity) : Function0<Unit> {
    /**
     * Lets the activity's upgrade method be passed wherever a () -> Unit callback is expected.
     */
    override fun invoke() {
        activity.onUpgradeClick()
    }
}
