/*
 * Asks the server which maps exist for a guide. The guide id is sent as the string argument of the
 * request, and the map provider id and map version are sent as query parameters.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TripCloud method getAvailableMaps.
 *
 */
public class AvailableMapsRequest extends ApiRequest<AvailableMapsResponse> {

  private static final long serialVersionUID = 6482376087751722861L;

  private int mGuideId;

  public AvailableMapsRequest(Context context, Language language, int guideId, int mapProviderId, String mapVersion) {
    super(context, language, String.valueOf(guideId));
    // Stored so the guide id can be read back from the request after it has been built.
    mGuideId = guideId;
    addQueryParam("map_provider_id", mapProviderId);
    addQueryParam("map_version", mapVersion);
  }

  @Override
  @NotNull
  public AvailableMapsResponse buildResponse(@Nullable TwHttpResponse stream, @Nullable Exception exception) {
    // The response gets this request, so a handler can call getGuideId() to tell which guide the
    // reply is for.
    return new AvailableMapsResponse(this, stream, exception);
  }

  public int getGuideId() {
    return mGuideId;
  }

  @Override
  protected int getMethodNameResourceId() {
    return R.string.network_api_get_available_maps;
  }
}
