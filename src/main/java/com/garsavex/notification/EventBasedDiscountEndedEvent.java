/*
 * Immutable message carrying the product ID whose event-based discount ended.
 */
package com.garsavex.notification;

public class EventBasedDiscountEndedEvent {
    public final String productId;

    public EventBasedDiscountEndedEvent(String productId) {
        this.productId = productId;
    }
}
