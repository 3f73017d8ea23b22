/*
 * Hosts TripOverviewFragment as the screen of a single-fragment activity, and builds its launch
 * Intent from the Intent that TripOverviewFragment.newIntent makes from the place list, fallback
 * name and guide.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import android.content.Intent

import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList

class TripOverviewActivity : SingleFragmentActivity() {

    override val fragmentClass: Class<TripOverviewFragment> = TripOverviewFragment::class.java

    companion object {

        @JvmStatic
        fun newIntent(placeList: PlaceList, fallbackName: String, guide: Guide, context: Context): Intent {
            val intent = TripOverviewFragment.newIntent(placeList, fallbackName, guide)
            // Retargets the fragment-built Intent at this activity, so whatever it carries arrives
            // here.
            intent.setClass(context, TripOverviewActivity::class.java)
            return intent
        }
    }
}
