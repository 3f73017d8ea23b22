/*
 * Hosts EditTripFragment as its single fragment. Both newIntent factories delegate to
 * EditTripFragment.newIntent with this activity's class: one takes an existing PlaceList and a
 * guide title, the other a trip name, guide id, Guide and user id.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;

public class EditTripActivity extends SingleFragmentActivity {

    public static Intent newIntent(PlaceList placeList, String guideTitle, Context packageContext) {
        return EditTripFragment.newIntent(placeList, guideTitle, EditTripActivity.class, packageContext);
    }

    public static Intent newIntent(String tripName, int guideId, Guide guide, long userId, Context packageContext) {
        return EditTripFragment.newIntent(tripName, guideId, guide, userId, EditTripActivity.class, packageContext);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return EditTripFragment.class;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every menu item without calling super, so no item is handled at the
        // activity level.
        return false;
    }
}
