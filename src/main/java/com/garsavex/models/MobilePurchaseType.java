/*
 * Purchase kinds, each bound to a fixed integer id that getId returns, numbered 1 through 7 in
 * declaration order.
 */
package com.garsavex.models;

public enum MobilePurchaseType {
    PREVIEW(1),
    PREMIUM(2),
    BASIC_FREE(3),
    BASIC_PAID(4),
    PACKAGE(5),
    GIFT_PACKAGE(6),
    PHRASEBOOK_PACKAGE(7);

    private final int mId;

    MobilePurchaseType(int mId) {
        this.mId = mId;
    }

    public int getId() {
        return mId;
    }
}
