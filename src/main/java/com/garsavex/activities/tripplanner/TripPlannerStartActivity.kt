/*
 * Names the fragment that the single-fragment host shows, and builds the intent that carries the
 * guide.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import android.content.Intent

import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.models.Guide

import java.io.Serializable

/**
 * The trip planner's start screen of a guide, hosting
 * [TripPlannerStartFragment], which reads the guide from the intent's extras.
 */
class TripPlannerStartActivity : SingleFragmentActivity() {

    override val fragmentClass: Class<TripPlannerStartFragment> = TripPlannerStartFragment::class.java

    companion object {

        @JvmStatic
        fun newIntent(guide: Guide, context: Context): Intent =
                Intent(context, TripPlannerStartActivity::class.java)
                        .putExtra(TripPlannerStartFragment.KEY_GUIDE, guide as Serializable)
    }
}
