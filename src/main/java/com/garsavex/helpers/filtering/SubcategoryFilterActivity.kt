/*
 * Puts the subcategory tab on a screen of its own: SingleFragmentActivity's fragment comes from
 * fragmentClass, newIntent carries the fragment's arguments as intent extras, and title changes
 * from the fragment become the activity title.
 */
package com.garsavex.helpers.filtering

import android.content.Context
import android.content.Intent
import com.garsavex.activities.SingleFragmentActivity
import com.garsavex.activities.fragments.AbstractFragment

/**
 * Hosts [SubcategoryFilterTabFragment] for one location type group or facility type group; the
 * fragment sets the result, which the caller reads with SubcategoryFilterTabFragment.getResult.
 */
class SubcategoryFilterActivity : SingleFragmentActivity(), PlaceFilterPresenterTitleChangeListener {

    override val fragmentClass: Class<out AbstractFragment>
        get() = SubcategoryFilterTabFragment::class.java

    override fun onTitleChanged(presenter: FilterOptionsPresenter, title: String) {
        // The presenter's title replaces the screen title, as a tab label would change on the full
        // filter screen.
        setTitle(title)
    }

    companion object {
        /**
         * Both group ids default to 0 when not given; the extras are the bundle
         * SubcategoryFilterTabFragment.newArgs builds from the options, whitelist and config.
         */
        fun newIntent(
                context: Context,
                options: PlaceFilterOptions,
                whitelistedOptions: PlaceFilterOptions?,
                config: PlaceFilterConfig,
                locationTypeGroupId: Int = 0,
                facilityGroupId: Int = 0) =
                Intent(context, SubcategoryFilterActivity::class.java).putExtras(SubcategoryFilterTabFragment.newArgs(
                        options, whitelistedOptions, config, locationTypeGroupId, facilityGroupId))
    }
}
