package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.helpers.TwPair;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

/**
 * Abstract class for all api requests that collect device information and submit
 * these information with the request.
 *
 */
public abstract class AbstractDeviceInfoRequest<T extends ApiResponse> extends ApiRequest<T> {

  private static final long serialVersionUID = 9131808797655168539L;

  public AbstractDeviceInfoRequest(Context context, Language language, String methodName) {
    super(context, language, methodName);

    // The current time in milliseconds is sent on every request built from this class.
    addQueryParam("timestamp", Long.toString(System.currentTimeMillis()));

    // add the data of our device info singleton
    DeviceInfo deviceInfo = DeviceInfo.getInstance();
    TwPair<String, String> id2nameForCarrier = deviceInfo.newMostCompleteOperatorIdAndNamePair();
    // Carrier fields are optional: each half of the pair is sent only when it is present.
    if (id2nameForCarrier.first != null) {
      addQueryParam("carrier_id", id2nameForCarrier.first);
    }
    if (id2nameForCarrier.second != null) {
      addQueryParam("carrier_name", id2nameForCarrier.second);
    }

    addQueryParam("ua_hash", deviceInfo.getUaHash());
    // Sends the same value as ua_hash under the idfa key.
    addQueryParam("idfa", deviceInfo.getUaHash());  // is always ua_hash
  }

}
