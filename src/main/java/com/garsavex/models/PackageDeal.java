/*
 * A purchasable package deal: a mutable bean filled through its setters that also answers the
 * PurchasableItem methods it overrides. Several of those answers are derived rather than stored.
 * The title and the payload both return the product title, and the display price falls back to
 * formatting price and currency. The base in-app id strips a pattern from the in-app id, and the
 * purchase type follows the package type. The static clone helper returns a shallow copy, so
 * nested objects such as the language and description stay shared with the source.
 */
package com.garsavex.models;

import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.PriceDecorationHelper;

import java.io.Serializable;
import java.math.RoundingMode;

public class PackageDeal implements Serializable, PurchasableItem, Cloneable {

    /**
     * Fixed so that instances serialized earlier still deserialize while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -7350419363226372970L;
    private int mCouponId;
    private String mCoverMediaAuthor;
    private long mCoverMediaId;
    private String mCommonName;
    private double mPrice;
    private String mCurrency;
    private Language mLanguage;
    private String mProductDescription;
    private int mContentPartnerProductId;
    private String mMarketProductCode;
    private String mFormattedPrice;
    private MobilePurchaseType mPurchaseType;
    private ProductDescription description;

    private int mUsesPerClient;
    private String mProductTitle;
    private String mProductSubtitle;
    private String mDiscountText;

    private String mProductButtonTitle;
    private String mInAppId;
    private PackageType mType;


    /**
     * Returns null instead of throwing when cloning fails.
     */
    public static PackageDeal clone(PackageDeal packageDeal) {
        try {
            // Object.clone copies field by field, so the copy shares the language, purchase type
            // and description objects with the source; a null argument throws
            // NullPointerException.
            return (PackageDeal)packageDeal.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getCouponId() {
        return mCouponId;
    }

    public void setCouponId(int couponId) {
        this.mCouponId = couponId;
    }

    public int getUsesPerClient() {
        return mUsesPerClient;
    }

    public void setUsesPerClient(int usesPerClient) {
        mUsesPerClient = usesPerClient;
    }

    public String getProductTitle() {
        return mProductTitle;
    }

    public void setProductTitle(String productTitle) {
        mProductTitle = productTitle;
    }

    public String getProductSubtitle() {
        return mProductSubtitle;
    }

    public void setProductSubtitle(String productSubtitle) {
        mProductSubtitle = productSubtitle;
    }

    @Override
    public String getDiscountText() {
        return mDiscountText;
    }

    public void setDiscountText(String discountText) {
        mDiscountText = discountText;
    }

    public void setProductButtonTitle(String productButtonTitle) {
        mProductButtonTitle = productButtonTitle;
    }

    public boolean isPromotedPackageDeal() {
        // Promoted only when a button title is set and non-empty; null and "" both count as not
        // promoted.
        return this.mProductButtonTitle != null && !this.mProductButtonTitle.isEmpty();
    }

    @Override
    public String getInAppProductId() {
        return mInAppId;
    }

    public void setInAppId(String inAppId) {
        mInAppId = inAppId;
    }

    @Override
    public String getPayload() {
        // The payload is the product title, the same value getTitle returns.
        return this.mProductTitle;
    }

    @Override
    public String getMarketProductCode() {
        return mMarketProductCode;
    }

    public void setMarketProductCode(String marketProductCode) {
        this.mMarketProductCode = marketProductCode;
    }

    @Override
    public String getFormattedPrice() {
        // A formatted price that was set explicitly is always returned as is. Otherwise a known
        // currency and a nonzero price are formatted on each call with FLOOR rounding, and the
        // result is not stored. With no formatted price, a null currency or a price of 0, the
        // method returns null.
        if (mFormattedPrice == null && mCurrency != null && mPrice != 0) {
            return PriceDecorationHelper.formatPrice(mPrice, mCurrency, RoundingMode.FLOOR, true);
        }

        return mFormattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.mFormattedPrice = formattedPrice;
    }

    @Override
    public String getTitle() {
       return getProductTitle();
    }

    public String getProductDescription() {
        return mProductDescription;
    }

    public void setProductDescription(String productDescription) {
        mProductDescription = productDescription;
    }

    public void setLanguage(Language language) {
        mLanguage = language;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    @Override
    public int getContentPartnerProductId() {
        return mContentPartnerProductId;
    }

    @Override
    public String getBaseInAppId() {
        // Removes every match of AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN from the in-app id; mInAppId
        // must be set first, since Pattern.matcher throws on null.
        return AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN.matcher(mInAppId).replaceAll("");
    }


    public void setContentPartnerProductId(int contentPartnerProductId) {
        mContentPartnerProductId = contentPartnerProductId;
    }

    @Override
    public String getCommonName() {
        return mCommonName;
    }

    public void setCommonName(String commonName) {
        this.mCommonName = commonName;
    }

    /**
     * A price of 0 turns off the fallback formatting in getFormattedPrice.
     */
    public void setPrice(double mPrice){
        this.mPrice = mPrice;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    public long getCoverMediaId() {
        return mCoverMediaId;
    }

    public void setCoverMediaId(long coverMediaId) {
        this.mCoverMediaId = coverMediaId;
    }

    public void setCoverMediaAuthor(String coverMediaAuthor) {
        this.mCoverMediaAuthor = coverMediaAuthor;
    }

    public String getCoverMediaAuthor() {
        return mCoverMediaAuthor;
    }

    public PackageType getType() {
        // An unset type reads as STANDARD, so callers never get null here.
        return mType == null ? PackageType.STANDARD : mType;
    }

    public void setType(PackageType packageType) {
        this.mType = packageType;
    }

    public void setPurchaseType(MobilePurchaseType purchaseType) {
        this.mPurchaseType = purchaseType;
    }

    public MobilePurchaseType getPurchaseType() {
        // Derived only from getType: GIFT_PACKAGE gives MobilePurchaseType.GIFT_PACKAGE, while
        // STANDARD, any other type or an unset type gives PACKAGE.
        return getType() == PackageType.GIFT_PACKAGE? MobilePurchaseType.GIFT_PACKAGE : MobilePurchaseType.PACKAGE;
    }

    public void setDescription(ProductDescription description) {
        this.description = description;
    }

    public ProductDescription getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Shows only the common name, which is null when none was set.
        return mCommonName;
    }
}
