/*
 * Activity shell that hosts the place feedback fragment; its intent is built by the fragment,
 * which is given this activity's class as the target.
 */
package com.garsavex.activities.placedetail.poi.feedback;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.Guide;

public class PoiFeedbackActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return PoiFeedbackFragment.class;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false without calling super, leaving every menu selection unconsumed here.
        return false;
    }

    public static Intent newIntent(Guide guide, int poiId, Context context) {
        return PoiFeedbackFragment.newIntent(guide, poiId, PoiFeedbackActivity.class, context);
    }
}
