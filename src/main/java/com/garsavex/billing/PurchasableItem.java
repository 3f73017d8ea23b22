/*
 * Describes a store item by its billing ids, display texts, price, payload and partner codes.
 * Because it is Serializable, it can travel as an intent extra, as PurchaseActivity passes it.
 */
package com.garsavex.billing;

import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Something the user can buy in the store's in-app billing: a guide or a package deal.
 */
public interface PurchasableItem extends Serializable {

    /**
     * The suffix that an A/B test adds to a product's in-app id, such as "_ab2"; the id without it
     * is the item's base in-app id.
     */
    Pattern AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN = Pattern.compile("_ab\\d+$");

    /**
     * @return the product id (SKU) in the store's billing
     */
    String getInAppProductId();

    /**
     * @return the in-app id without its A/B testing suffix
     */
    String getBaseInAppId();

    String getTitle();

    /**
     * Not null for the app's Kotlin callers, which pass it on as a name; a Java override that marks
     * it nullable is read by Kotlin as of unknown nullability.
     */
    @NotNull
    String getCommonName();

    /**
     * @return the developer payload sent with a purchase
     */
    String getPayload();

    String getFormattedPrice();

    String getDiscountText();

    String getMarketProductCode();

    int getContentPartnerProductId();
}
