/*
 * Immutable message carrying the product ID whose event-based discount started.
 */
package com.garsavex.notification;

public class EventBasedDiscountStartedEvent {
    public final String productId;

    public EventBasedDiscountStartedEvent(String productId) {
        this.productId = productId;
    }
}
