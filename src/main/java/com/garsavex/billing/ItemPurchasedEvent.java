package com.garsavex.billing;

/**
 * Holder for data of a successful purchase.
 * 
 */
public class ItemPurchasedEvent {
	String mInAppProductId;
	Class<? extends PurchasableItem> mType;

	public ItemPurchasedEvent(String key, Class<? extends PurchasableItem> type) {
		mInAppProductId = key;
		mType = type;
	}

	public String getInAppProductId() {
		return mInAppProductId;
	}

	public Class<? extends PurchasableItem> getType() {
		return mType;
	}

	/**
	 * Returns a value indicating if this holder contains data for the event of a purchase of <code>item</code>.
	 * 
	 * @param item
	 *            the item of a supposed successful purchase
	 * @return true if <code>item</code> is of the same type and has the same SKU as this event
	 */
	public <S extends PurchasableItem> boolean isForItem(S item) {
		// Both the SKU and the runtime class must match; an item of a subclass of mType still
		// matches because isInstance accepts subclasses. Throws if the stored product ID is null.
		return mInAppProductId.equals(item.getInAppProductId()) && mType.isInstance(item);
	}
}
