/*
 * Turns coupon request callbacks into HasValidCompletedEvent posts on the default EventBus.
 * Finishing and failing each post one event. Starting and cancelling post nothing, so a cancelled
 * request produces no event for subscribers.
 */
package com.garsavex.network.api;

import androidx.annotation.NonNull;

import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;

import de.greenrobot.event.EventBus;

public final class HasValidEventBusListener implements ConnectionListener<CouponResponse> {

  public HasValidEventBusListener() { }

  @Override
  public void onStart(@NonNull Request<CouponResponse> request) { }

  @Override
  public void onFinish(@NonNull Request<CouponResponse> request, @NonNull CouponResponse response) {
    // success is true only when both the HTTP status and the API status are OK.
    EventBus.getDefault().post(new HasValidCompletedEvent(
        response.getApiResponseCode(),
        response.getUserMessage(),
        response.isHttpStatusOk() && response.isApiStatusOK(),
        response.getCouponId(),
        response.getCode(),
        response.getLocationId(),
        response.getProductId(),
        response.getDiscountProductId(),
        response.isNeverRedeem()
    ));
  }

  @Override
  public void onCancel(@NonNull Request<CouponResponse> request) { }

  @Override
  public void onError(@NonNull Request<CouponResponse> request, Exception exception) {
    // An error posts response code -1, success false, zero ids and null strings in place of
    // response data.
    EventBus.getDefault().post(new HasValidCompletedEvent(-1, null, false, 0, null, 0, null, null,
      false));
  }
}
