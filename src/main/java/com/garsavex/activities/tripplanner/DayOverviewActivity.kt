/*
 * Hosts DayOverviewFragment as the single fragment of this activity. newIntent lets the fragment
 * build the intent with its extras, then retargets it to this activity.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import android.content.Intent

import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.models.Guide
import com.garsavex.models.PlaceList

class DayOverviewActivity : SingleFragmentActivity() {

    override val fragmentClass: Class<DayOverviewFragment> = DayOverviewFragment::class.java

    companion object {
        @JvmStatic
        fun newIntent(tripDay: TripDay, placeList: PlaceList, fallbackName: String, guide: Guide, context: Context): Intent {
            val intent = DayOverviewFragment.newIntent(tripDay, placeList, fallbackName, guide)
            // setClass keeps the extras set by the fragment and only changes the target component.
            intent.setClass(context, DayOverviewActivity::class.java)
            return intent
        }
    }

}
