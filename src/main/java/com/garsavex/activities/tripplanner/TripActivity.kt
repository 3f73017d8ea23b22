/*
 * Hosts TripFragment in a single-fragment activity. newIntent validates its arguments and stores
 * them as extras under fixed string keys, which must match the keys used to read them back.
 */
package com.garsavex.activities.tripplanner

import android.app.Activity
import android.content.Intent
import android.text.TextUtils

import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList

class TripActivity : SingleFragmentActivity() {

    override val fragmentClass: Class<TripFragment> = TripFragment::class.java

    companion object {

        @JvmStatic
        fun newIntent(placeList: PlaceList?, fallbackName: String, guide: Guide?, caller: Activity): Intent {
            // The parameters are nullable, but a null place list or guide, or an empty
            // fallbackName, throws IllegalArgumentException before any Intent is built.
            if (placeList == null) {
                throw IllegalArgumentException("PlaceList must not be null!")
            }

            if (TextUtils.isEmpty(fallbackName)) {
                throw IllegalArgumentException("Fallback name must not be empty or null!")
            }

            if (guide == null) {
                throw IllegalArgumentException("Guide must not be null!")
            }

            return Intent(caller, TripActivity::class.java).apply {
                putExtra("PLACE_LIST", placeList)
                putExtra("FALLBACK_NAME", fallbackName)
                putExtra("KEY_GUIDE", guide)
            }
        }
    }
}
