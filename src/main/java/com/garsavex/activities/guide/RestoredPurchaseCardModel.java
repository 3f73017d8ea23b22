package com.garsavex.activities.guide;

/**
 * A card of the restored purchases list: a restored guide, a restored package or a text card.
 */
public interface RestoredPurchaseCardModel {
}
