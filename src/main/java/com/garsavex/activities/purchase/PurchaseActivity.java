package com.garsavex.activities.purchase;

import android.content.Context;
import android.content.Intent;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.PurchasableItem;

/**
 * The purchase screen of a guide or package: hosts {@link UniversalPurchaseFragment}, which sets up
 * its own app bar.
 */
public class PurchaseActivity extends SingleFragmentActivity {

    public static Intent newPurchaseIntent(PurchasableItem item, PurchaseSource purchaseSource, Context context) {
        Intent intent = new Intent(context, PurchaseActivity.class);
        // The keys PurchaseFragment reads its arguments under.
        intent.putExtra("KEY_PURCHASABLE_ITEM", item);
        intent.putExtra("KEY_PURCHASE_SOURCE", purchaseSource);
        return intent;
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return UniversalPurchaseFragment.class;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing flow's result comes to the activity; the fragment handles it.
        super.onActivityResult(requestCode, resultCode, data);
        AbstractFragment fragment = getChildFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
