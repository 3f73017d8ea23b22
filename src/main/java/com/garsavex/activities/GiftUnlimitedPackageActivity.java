/*
 * Hosts GiftUnlimitedPackageFragment through SingleFragmentActivity and passes each activity
 * result on to it after the superclass has handled the result.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.GiftUnlimitedPackageFragment;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.models.PackageDeal;

public class GiftUnlimitedPackageActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return GiftUnlimitedPackageFragment.class;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded by hand so the child fragment also receives the result. The step is skipped
        // when no child fragment is present.
        AbstractFragment fragment = getChildFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds an explicit Intent for this activity with the deal and the purchase source stored
     * under KEY_GIFT_PACKAGE and KEY_PURCHASE_SOURCE.
     */
    public static Intent newIntent(final PackageDeal deal, final Context context, final PurchaseSource purchaseSource) {
        Intent intent = new Intent(context, GiftUnlimitedPackageActivity.class);
        intent.putExtra("KEY_GIFT_PACKAGE", deal);
        intent.putExtra("KEY_PURCHASE_SOURCE", purchaseSource);
        return intent;
    }
}
