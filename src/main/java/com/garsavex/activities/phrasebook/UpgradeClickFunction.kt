/*
 * Function object that calls the activity's onUpgradeClick when it is invoked.
 */
package com.garsavex.activities.phrasebook

internal class UpgradeClickFunction(private val activity: PhraseSearchActivity) : () -> Unit {
    override fun invoke() {
        activity.onUpgradeClick()
    }
}
