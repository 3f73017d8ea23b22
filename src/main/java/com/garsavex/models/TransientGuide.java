/*
 * Guide subclass that adds store and catalogue data to the base guide fields: texts for one
 * language, formatted price, discount text, market product code, bookshelf image URL, keywords,
 * two location counts, partner product id, a major-update date and a common name. The class can be
 * filtered by name and keywords and offered as a purchasable item. Instances are either created
 * empty and filled through setters or created by fromGuideDataModel, which sets only the base
 * identity fields.
 */
package com.garsavex.models;

import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.helpers.FilterHelper;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransientGuide extends Guide implements FilterHelper.Filterable, PurchasableItem, Serializable, Cloneable {

    private static final long serialVersionUID = 7214680751599867420L;
    /**
     * Holds texts for a single language only, so a request for any other language gets null from
     * getTexts.
     */
    private @Nullable Texts mTexts = null;
    private @Nullable String mPrice = null;
    private @Nullable String mDiscountText = null;
    private @Nullable String mMarketProductCode = null;
    private @Nullable String mBookshelfImageUrl = null;
    private @Nullable String mKeywords = null;
    /**
     * Both location counts start at 0 and change only through their setters.
     */
    private int mNumberOfLocations = 0;
    private int mCommunicatedNumberOfLocations = 0;
    private int mContentPartnerProductId;
    private @Nullable Date mMajorUpdate;
    private @Nullable String mCommonName;


    public void setTexts(@Nullable Texts texts) {
        this.mTexts = texts;
    }

    /**
     * Returns the copy made by the instance clone(); if that throws CloneNotSupportedException,
     * the stack trace is printed and null is returned, so callers must handle null.
     */
    public static @Nullable TransientGuide clone(TransientGuide guide) {
        try {
            return (TransientGuide) guide.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public @Nullable Texts getTexts(Language language) {
        // Language is compared with ==, and nothing falls back to another language: texts stored
        // for one language and a request for another return null.
        return (mTexts != null && mTexts.getLanguage() == language) ? mTexts : null;
    }

    @Override
    public @Nullable String getFormattedPrice() {
        return mPrice;
    }

    public void setFormattedPrice(@Nullable String price) {
        mPrice = price;
    }

    @Override
    public @Nullable String getMarketProductCode() {
        return mMarketProductCode;
    }

    @Override
    public void setMarketProductCode(@Nullable String marketProductCode) {
        mMarketProductCode = marketProductCode;
    }

    @NotNull
    @Override
    public Publisher getMainPublisher() {
        // Resolves the publisher from the base class's main publisher id on each call instead of
        // storing it.
        return Publisher.fromPublisherId(getMainPublisherId());
    }

    public int getNumberOfLocations() {
        return mNumberOfLocations;
    }

    public void setNumberOfLocations(int numberOfLocations) {
        mNumberOfLocations = numberOfLocations;
    }

    public int getCommunicatedNumberOfLocations() {
        return mCommunicatedNumberOfLocations;
    }

    public void setCommunicatedNumberOfLocations(int communicatedNumberOfLocations) {
        mCommunicatedNumberOfLocations = communicatedNumberOfLocations;
    }

    public @Nullable String getBookShelfImageURL() {
        return mBookshelfImageUrl;
    }

    public void setBookShelfImageURL(@Nullable String bookshelfImageUrl) {
        mBookshelfImageUrl = bookshelfImageUrl;
    }

    public @Nullable String getKeywords() {
        return mKeywords;
    }

    public void setKeywords(@Nullable String keywords) {
        mKeywords = keywords;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public @NotNull String getFilterString() {
        //noinspection ConstantConditions
        return getName().toLowerCase();
    }

    @Nullable
    @Override
    public String getSecondaryFilterString() {
        // Keywords serve as the secondary filter string, which is null when none were set.
        return getKeywords();
    }

    public void setDiscountText(@Nullable String discountText) {
        mDiscountText = discountText;
    }

    @Nullable
    @Override
    public String getDiscountText() {
        return mDiscountText;
    }

    @Override
    public int getContentPartnerProductId() {
        return mContentPartnerProductId;
    }

    public void setContentPartnerProductId(int contentPartnerProductId) {
        mContentPartnerProductId = contentPartnerProductId;
    }

    @Nullable
    public Date getMajorUpdate() {
        return mMajorUpdate;
    }

    public void setMajorUpdate(@Nullable Date majorUpdate) {
        mMajorUpdate = majorUpdate;
    }

    public boolean hasMajorUpdate() {
        // True whenever a major-update date has been set, whatever that date is.
        return mMajorUpdate != null;
    }

    public void setCommonName(@Nullable String commonName) {
        this.mCommonName = commonName;
    }

    @Nullable
    @Override
    public String getCommonName() {
        return mCommonName;
    }

    /**
     * Copies the id, the category sub id (taken from the location type label's id), language,
     * product type and name; every other field keeps its default, so price is null and both
     * location counts are 0.
     */
    public static @NotNull TransientGuide fromGuideDataModel(@NotNull GuideDataModel guide) {
        TransientGuide newGuide = new TransientGuide();
        newGuide.setGuideId(guide.getGuideId());
        newGuide.setCategorySubId(guide.getLocationTypeLabel().id);
        newGuide.setLanguage(guide.getLanguage());
        newGuide.setProductType(guide.getProductType());
        newGuide.setName(guide.getName());
        return newGuide;
    }
}
