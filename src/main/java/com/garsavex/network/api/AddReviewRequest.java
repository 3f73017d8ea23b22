/*
 * Sends a review text for one POI, with the method name coming from a string resource.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TripCloud method addReview
 */
public class AddReviewRequest extends ApiRequest<AddReviewResponse> {

  private static final long serialVersionUID = 7093669817731244426L;

  public AddReviewRequest(Context context, Language language, int poiId, String reviewText) {
    // The POI id is passed as the string argument of the three-argument ApiRequest constructor,
    // and the text goes in the "review" query parameter.
    super(context, language, Integer.toString(poiId));
    addQueryParam("review", reviewText);
  }

  @Override
  protected int getMethodNameResourceId() {
    return R.string.network_api_add_review;
  }

  @Override
  @NotNull
  public AddReviewResponse buildResponse(@Nullable TwHttpResponse stream, @Nullable Exception exception) {
    // The caller reads the new review's id from the returned AddReviewResponse.
    return new AddReviewResponse(this, stream, exception);
  }
}
