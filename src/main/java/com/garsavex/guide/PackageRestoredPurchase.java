/*
 * Value holder for one restored package purchase: its language, name, the linked user's id and
 * email, a mobile sale id and the purchase date. Every field is final and set only in the
 * constructor. The getters return each value as stored, so getPurchaseDate hands back the same
 * mutable Date instance the caller passed in.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.Date;

public class PackageRestoredPurchase {

    private final Language mLanguage;
    private final String mName;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final long mMobileSaleId;
    private final Date mPurchaseDate;

    public PackageRestoredPurchase(Language language, String name, long linkedUserId, String linkedUserEmail, long mobileSaleId, Date purchaseDate) {
        mLanguage = language;
        mName = name;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmail = linkedUserEmail;
        mMobileSaleId = mobileSaleId;
        mPurchaseDate = purchaseDate;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public String getName() {
        return mName;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }

    public long getMobileSaleId() {
        return mMobileSaleId;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }
}
