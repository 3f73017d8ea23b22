/*
 * Declares only which fragment the single-fragment host shows, and offers a launcher marked
 * JvmStatic so Java callers can reach it without the Companion.
 */
package com.garsavex.activities.phrasebook

import android.app.Activity
import android.content.Intent
import com.garsavex.activities.SingleFragmentActivity

/**
 * Entry to the phrasebooks once the unlimited phrasebook package is owned: hosts the phrasebook
 * search, from which a phrasebook is downloaded and opened.
 */
class PhrasebookIntroActivity : SingleFragmentActivity() {

    /**
     * The host creates this class as the screen's only fragment.
     */
    override val fragmentClass: Class<SearchPhrasebooksFragment> = SearchPhrasebooksFragment::class.java

    companion object {

        /**
         * Starts this screen from [activity]; false when there is no activity to start it from.
         */
        @JvmStatic
        fun show(activity: Activity?): Boolean {
            if (activity == null) return false
            activity.startActivity(Intent(activity, PhrasebookIntroActivity::class.java))
            return true
        }
    }
}
