/*
 * Runs a guide-wide place search in the place search layout, on top of SscActivity's chapter
 * extras. The longer newIntent also presets filter options and check-in and check-out dates.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.TopLevelGuidePoiSearchFragment;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

import java.util.Date;

public class TopLevelGuidePoiSearchActivity extends SscActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return TopLevelGuidePoiSearchFragment.class;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_place_search;
	}

	public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, String sscPath, Activity activity) {
		return newIntent(guide, parentChapter, sscPath, activity, TopLevelGuidePoiSearchActivity.class);
	}
	
	public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, String sscPath,
								   PlaceFilterOptions defaultFilterOptions, PlaceFilterOptions filterOptions,
	                               PlaceFilterOptions whitelistFilterOptions, Date arrivalDate, Date departureDate, Activity activity) {
		// Starts from the standard chapter extras and adds the default, current and whitelist
		// filter options plus the two dates. These literal key strings must match the ones the
		// fragment reads, and a null date is stored as a null extra.
		Intent intent = newIntent(guide, parentChapter, sscPath, activity, TopLevelGuidePoiSearchActivity.class);
		intent.putExtra("STATE_DEFAULT_PLACE_FILTER_OPTIONS", defaultFilterOptions);
		intent.putExtra("STATE_PLACE_FILTER_OPTIONS", filterOptions);
		intent.putExtra("KEY_PLACE_FILTER_OPTIONS_WHITELIST", whitelistFilterOptions);
		intent.putExtra("KEY_ACCOMMODATION_BOOKING_FORM_CHECK_IN_DATE", arrivalDate);
		intent.putExtra("KEY_ACCOMMODATION_BOOKING_FORM_CHECK_OUT_DATE", departureDate);

		return intent;
	}
}
