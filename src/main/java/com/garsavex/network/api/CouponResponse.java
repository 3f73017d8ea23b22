/*
 * Reads the coupon API's reply from the attributes of its response element into fields exposed
 * through getters. The location id, product id and code are not parsed; they are passed in from
 * the request. Callers therefore see both what was asked and what the server returned.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

public class CouponResponse extends XmlResponse {

    private static final String ATTR_BUTTON_TEXT = "button_text";
    private static final String ATTR_BUTTON_URL = "button_url";
    private static final String ATTR_COUPON_ID = "coupon_id";
    private static final String ATTR_NEVER_REDEEM = "never_redeem";
    private static final String ATTR_DISCOUNT_PRODUCT_ID = "discount_product_id";
    private static final String ATTR_CAMPAIGN_PARAMETERS = "campaign_parameters";
    private static final String ATTR_NOTIFICATION_PAGE = "notification_page";

    private final int mLocationId;
    private final String mProductId;
    private String mButtonText;
    private String mButtonUrl;
    private int mCouponId;
    private boolean mNeverRedeem;
    private String mDiscountProductId;
    private String mCode;
    private String mCampaignParameters;
    private String mPageUrl;

    CouponResponse(int locationId, String productId, String code, CouponRequest request, TwHttpResponse httpResponse, Exception error) {
        super(request, httpResponse, error);
        this.mLocationId = locationId;
        this.mProductId = productId;
        this.mCode = code;
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes) {
                // Only an element named "response" is read. If several appear, the last one's
                // attributes overwrite earlier values, and a missing attribute leaves its string
                // field null.
                switch (localName) {
                    case "response":
                        mButtonText = attributes.getValue(ATTR_BUTTON_TEXT);
                        mButtonUrl = attributes.getValue(ATTR_BUTTON_URL);
                        // 0 is given as the fallback coupon id.
                        mCouponId = parseInt(attributes.getValue(ATTR_COUPON_ID), 0);
                        // Only the exact string "1" counts as true, so "true", "0" or a missing
                        // attribute all give false.
                        mNeverRedeem = "1".equals(attributes.getValue(ATTR_NEVER_REDEEM));
                        mDiscountProductId = attributes.getValue(ATTR_DISCOUNT_PRODUCT_ID);
                        mCampaignParameters = attributes.getValue(ATTR_CAMPAIGN_PARAMETERS);
                        mPageUrl = attributes.getValue(ATTR_NOTIFICATION_PAGE);
                        break;
                }
            }
        };
    }

    public String getButtonText() {
        return mButtonText;
    }

    public String getButtonUrl() {
        return mButtonUrl;
    }

    public int getCouponId() {
        return mCouponId;
    }

    /**
     * Lets a caller replace the parsed coupon id after parsing.
     */
    public void setCouponId(int couponId) {
        mCouponId = couponId;
    }

    public boolean isNeverRedeem() {
        return mNeverRedeem;
    }

    public String getDiscountProductId() {
        return mDiscountProductId;
    }

    public String getCampaignParameters() {
        return mCampaignParameters;
    }

    public String getCode() {
        return mCode;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getPageUrl() {
        return mPageUrl;
    }
}
