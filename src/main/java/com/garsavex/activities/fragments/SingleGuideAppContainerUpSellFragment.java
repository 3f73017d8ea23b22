/*
 * Purchase screen in which a guide's buy action starts the container app upsell for that guide's
 * location instead of store billing. Every other item goes through the inherited store billing.
 */
package com.garsavex.activities.fragments;

import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.purchase.UniversalPurchaseFragment;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.models.Guide;
import com.garsavex.network.api.SetUpsellIntentRequest;

/**
 * The purchase screen of a guide that a single-guide app does not sell itself: instead of the
 * store billing, buying hands the user over to the container app.
 */
public class SingleGuideAppContainerUpSellFragment extends UniversalPurchaseFragment {

	@Override
	protected void startMarketBilling(PurchasableItem item) {
		// Only guides are handed over. Other purchasable items keep the store flow of
		// UniversalPurchaseFragment.
		if (!(item instanceof Guide)) {
			super.startMarketBilling(item);
			return;
		}
		// The guide is named by its location id, with the guide upsell intent type.
		MiniappContainerUnlimitedUpsellActivity.startContainerUpsell(getActivity(), ((Guide) item).getLocationId(),
				SetUpsellIntentRequest.UpsellIntentType.GUIDE_UPSELL);
	}
}
