/*
 * Builds the purchase screen's intent and its fragment. newPurchaseIntent stores the item and its
 * purchase source as extras. newFragment reads only the item back, under the same key, and passes
 * it to UniversalPurchaseFragment.newInstance.
 */
package com.garsavex.activities.purchase;

import android.content.Context;
import android.content.Intent;

import com.garsavex.R;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.PurchasableItem;

/**
 * The purchase screen of a guide or package: hosts the fragment that
 * {@link UniversalPurchaseFragment#newInstance} picks for the item, which sets up its own app bar.
 * Like the gift screen, it hands the billing flow's result on to the fragment.
 */
public class PurchaseActivity extends GiftUnlimitedPackageActivity {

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
    protected AbstractFragment newFragment() {
        // The key must match the one newPurchaseIntent writes; the purchase source extra is not
        // read here.
        return UniversalPurchaseFragment.newInstance((PurchasableItem) getIntent().getSerializableExtra("KEY_PURCHASABLE_ITEM"), this);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase;
    }
}
