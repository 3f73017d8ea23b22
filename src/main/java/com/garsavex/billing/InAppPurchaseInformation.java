package com.garsavex.billing;

import com.garsavex.helpers.TwLog;

import java.util.Comparator;
import java.util.Date;

/**
 * Generic data container to hold simplified information for items that might be
 * purchased. 
 * 
 */
public class InAppPurchaseInformation {

	/**
	 * Pattern used for string representation.
	 */
	private static final String TO_STRING_FORMAT = "%s:%s";

	private String mInAppProductId;
	private String mTitle;
	private String mDescription;
	private String mPrice;
	/**
	 * Stays 0.0 until setUnformattedprice is called, because the constructor does not set it.
	 */
	private double mUnformattedPrice;
	private String mCurrencyCode;
	private boolean mIsNewlyPurchased;
	private String mOrderId;
	/**
	 * The token that uniquely identifies this purchase and can be used for
	 * consuming it.
	 */
	private String mPurchaseToken;

	private Date mPurchaseDate;

	/**
	 * @return A new instance of this class that is only used for purposes of
	 *         storing the {@link #mInAppProductId} in order to transmit it
	 *         later to the provider for consumption.
	 */
	public static InAppPurchaseInformation getNoPurchaseInstance() {
		// Every field is null, including the product ID; callers are expected to fill it in
		// through setInAppProductId before use.
		return new InAppPurchaseInformation(null, null, null, null);
	}

	/**
	 * The constructor of this class.
	 * 
	 * @param inAppProductId
	 *            the unique ID of the per user item in the billing environment
	 * @param title
	 * @param description
	 * @param price
	 */
	public InAppPurchaseInformation(String inAppProductId, String title,
			String description, String price) {
		mInAppProductId = inAppProductId;
		mTitle = title;
		mDescription = description;
		mPrice = price;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getInAppProductId() {
		return mInAppProductId;
	}

	public void setInAppProductId(String inAppProductId) {
		mInAppProductId = inAppProductId;
	}

	public double getUnformattedPrice() {
		return mUnformattedPrice;
	}

	public void setUnformattedprice(double unformattedprice) {
		mUnformattedPrice = unformattedprice;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		mCurrencyCode = currencyCode;
	}

	public boolean isNewlyPurchased() {
		return mIsNewlyPurchased;
	}

	public void setIsNewlyPurchased(boolean isNewlyPurchased) {
		mIsNewlyPurchased = isNewlyPurchased;
	}

	public String getOrderId() {
		// Null and empty order IDs are both only logged as a warning; the value is still returned
		// unchanged, so callers must handle null themselves.
		if (mOrderId == null || mOrderId.isEmpty()) {
			TwLog.w(getClass(),
					"USING EMPTY TRANSACTION ID FOR PURCHASE: " + mInAppProductId);
		}
		return mOrderId;
	}

	public void setOrderId(String transactionId) {
		mOrderId = transactionId;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}

	public void setPurchaseToken(String purchaseToken) {
		mPurchaseToken = purchaseToken;
	}

	public void setPurchaseDate(Date mPurchaseDate) {
		this.mPurchaseDate = mPurchaseDate;
	}

	public Date getPurchaseDate() {
		return mPurchaseDate;
	}

	/**
	 * A {@link Comparator} used for sorting purchases by date in an ascending
	 * order. <br />
	 * <code>a > b => 1, a < b => -1, a == b => 0</code> <br />
	 * Example: <code>a</code> is older than <code>b</code>, will return
	 * <code>-1</code>.
	 */
	public static final Comparator<InAppPurchaseInformation> IN_APP_PURCHASE_INFORMATION_DATE_COMPARATOR_ASCENDING = new Comparator<InAppPurchaseInformation>() {

		@Override
		public int compare(InAppPurchaseInformation purchase1,
				InAppPurchaseInformation purchase2) {
			// Both purchases must have a non-null purchase date, otherwise compare throws a
			// NullPointerException. Purchases with equal dates compare as 0.
			return purchase1.getPurchaseDate().compareTo(
					purchase2.getPurchaseDate());
		}
	};

	@Override
	public String toString() {
		// Date, order ID and purchase token are shown only as "non-null" or null, so their values
		// never reach the log output.
		return "InAppPurchaseInformation{" + "mInAppProductId='"
				+ mInAppProductId + '\'' + ", mTitle='" + mTitle + '\''
				+ ", mDescription='" + mDescription + '\'' + ", mPrice='"
				+ mPrice + '\'' + ", mPurchaseDate="
				+ (mPurchaseDate != null ? "non-null" : null)
				+ ", mUnformattedPrice=" + mUnformattedPrice
				+ ", mCurrencyCode='" + mCurrencyCode + '\''
				+ ", mIsNewlyPurchased=" + mIsNewlyPurchased + ", mOrderId='"
				+ (mOrderId != null ? "non-null" : null) + '\''
				+ ", mPurchaseToken='"
				+ (mPurchaseToken != null ? "non-null" : null) + '\'' + '}';
	}
}
