package com.garsavex.billing;

import java.util.List;

/**
 * Listener of info and data regarding in-app billing.
 * 
 */
public interface BillingListener {

	/**
	 * When there is an issue with the purchase result, notification of error is given.
	 */
	void onPurchaseError();

	/**
	 * When there is an issue with the purchase result, notification of error is given with an error string.
	 * 
	 * @param errorString
	 *            the error string.
	 */
	void onPurchaseError(String errorString);

	/**
	 * The in-app purchase service is not supported on this device.
	 */
	void onBillingNotSupported();

	/**
	 * The purchase was successful for the item with the given key.
	 * 
	 * @param inAppProductId
	 *            the unique ID of the purchased per user item in the billing environment
	 */
	void onSuccessfulPurchase(String inAppProductId);

	/**
	 * The purchase was successful for the item with the given key.
	 * 
	 * @param inAppProductId
	 *            the unique ID of the purchased per user item in the billing environment
	 * @param orderId
	 *            unique transaction ID with the billing provider
	 * @param purchaseToken
	 *            may be required for on-line verification or consumption
	 */
	@SuppressWarnings("UnusedParameters")
	void onSuccessfulPurchase(String inAppProductId, String orderId, String purchaseToken);

	/**
	 * The user cancelled the purchase.
	 */
	void onPurchaseCancelled();

	/**
	 * The details of the in-app purchases have been retrieved.
	 * 
	 * @param inAppPurchaseDetail
	 *            the details of the in-app purchases.
	 */
	void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppPurchaseDetail);

	/**
	 * The item has already been purchased on this account.
	 * 
	 * @param inAppPurchaseId
	 *            the unique ID of the item that has been already purchased.
	 */
	void onItemAlreadyPurchased(String inAppPurchaseId);

	/**
	 * The purchase failed because the specified inAppProductId is not known.
	 */
	void onInvalidInAppPurchaseId();

	/**
	 * This method is called when one or more previously purchased items have been consumed. Notifies the listeners of
	 * the consumed purchases.
	 * 
	 * @param consumedPurchaseTokens
	 *            the list of consumed purchases.
	 * @param success
	 *            if the consumption requests were handled successfully.
	 * 
	 */
	void onPurchasesConsumeResult(List<String> consumedPurchaseTokens, boolean success);
}
