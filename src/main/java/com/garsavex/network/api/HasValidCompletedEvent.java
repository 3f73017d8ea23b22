/*
 * Immutable result of a coupon check, posted on the event bus so that subscribers read the
 * response code, message, success flag and coupon details from its public final fields.
 */
package com.garsavex.network.api;

public final class HasValidCompletedEvent {

  // API response code
  public final int responseCode;
  // User message is response text
  public final String userMessage;

  // Whether the operation was successful
  public final boolean success;

  // CouponResponse fields
  public final int couponId;
  public final String couponCode;
  public final int locationId;
  public final String productId;
  public final String discountProductId;
  public final boolean neverRedeem;

  /**
   * Package-private, so only code in this package, such as the event-bus listener, builds these
   * events.
   */
  HasValidCompletedEvent(final int responseCode, final String userMessage, final boolean success,
						 final int couponId, final String couponCode,
						 final int locationId, final String productId,
						 final String discountProductId,
						 final boolean neverRedeem) {
    this.responseCode = responseCode;
    this.userMessage = userMessage;
    this.success = success;
    this.couponId = couponId;
    this.couponCode = couponCode;
    this.locationId = locationId;
    this.productId = productId;
    this.discountProductId = discountProductId;
    this.neverRedeem = neverRedeem;
  }
}
