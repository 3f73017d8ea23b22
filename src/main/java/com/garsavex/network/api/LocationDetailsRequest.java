/*
 * Requests details for one location, using the location id as the object id. Optional tag, chapter
 * common name and flags are added as query parameters only when present, and the reply is parsed
 * into a LocationDetailsResponse.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocationDetailsRequest extends ApiRequest<LocationDetailsResponse> {

  public enum Flag {
    FORCE_HOTELS
  }

  private int mLocationId;

  private static final long serialVersionUID = -1668092833546640178L;


  /*
  Object id: (locationId) ID of location

   [&tag=tag_name]
   Optional tag param.

   [&chapter_common_name=location_name]
   Optional chapter common name.

   [&flags=flag1,flag2,...]
   Optional lower-cased, comma-separated flags.
   */
  public LocationDetailsRequest(final Context context, final Language locale, final int
    locationId, final String tagName, final String chapterCommonName,
                                @Nullable final Set<Flag> flags) {
    super(context, locale, String.valueOf(locationId));

    mLocationId = locationId;
    // A null or empty tag or chapter name is left out of the query.
    if (!TextUtils.isEmpty(tagName)) {
      addQueryParam("tag", tagName);
    }

    if (!TextUtils.isEmpty(chapterCommonName)) {
      addQueryParam("chapter_common_name", chapterCommonName);
    }

    if (flags != null && !flags.isEmpty()) {
      // Flags are joined in the set's iteration order and lower-cased with Locale.US. For example,
      // {FORCE_HOTELS} gives "force_hotels".
      addQueryParam("flags", StringUtils.join(flags, ',').toLowerCase(Locale.US));
    }
  }

  /**
   * Kept so that the response can name the location in its log messages.
   */
  public int getLocationId() {
    return mLocationId;
  }

  @NotNull
  @Override
  public LocationDetailsResponse buildResponse(@Nullable TwHttpResponse response,
                                              @Nullable Exception error) {
    return new LocationDetailsResponse(this, response, error);
  }

  @Override
  protected int getMethodNameResourceId() {
    return R.string.network_api_get_location_details;
  }

}
