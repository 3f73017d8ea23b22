/*
 * Common state for API replies: status, error code, messages and an expired flag. Subclasses fill
 * these through the package and protected setters while parsing. The context and language are
 * taken from the originating request. isApiStatusOK() combines them with any transport exception
 * into one success check.
 */
package com.garsavex.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garsavex.models.Language;
import com.garsavex.network.Response;
import com.garsavex.network.TwHttpResponse;

/**
 * Base class for all API responses.
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class ApiResponse extends Response {

  private static final int RESPONSE_CODE_OK = 0;

  protected static final String ELEMENT_RESPONSE = "response";

  static final String FIELD_STATUS = "status";
  static final String FIELD_RESPONSE_CODE = "err_code";
  static final String FIELD_MESSAGE = "message";
  static final String FIELD_EXPIRED = "expired";
  static final String FIELD_USER_MESSAGE = "user_message";
  static final String FIELD_ERROR_STRING = "err_string";

  private static final String STATUS_OK = "OK";
  private static final String STATUS_FAIL = "FAIL";

  /**
   * Holds the application context rather than the request's own context; transient keeps it out of
   * Java serialization.
   */
  private transient Context mContext;

  private Language mLanguage;
  private String mStatus;
  private int mResponseCode;
  private String mMessage;
  private boolean expired;
  private String userMessage;
  private String errorString;

  protected ApiResponse(ApiRequest<? extends ApiResponse> request, TwHttpResponse response, Exception exception) {
    super(request, response, exception);
    mContext = (request.getContext() != null) ? request.getContext().getApplicationContext() : null;
    mLanguage = request.getLanguage();
    // -1 marks "no code parsed", so a reply with neither status nor code is not treated as OK.
    mResponseCode = -1;
  }


  /**
   * Success needs no exception, a status other than FAIL, and either status OK or code 0. For
   * example, status null with code 0 passes, but status FAIL with code 0 fails.
   */
  public boolean isApiStatusOK() {
    return (getException() == null) && !STATUS_FAIL.equals(mStatus) && (STATUS_OK.equals(mStatus) || (mResponseCode == RESPONSE_CODE_OK));
  }

  protected void setStatus(String status) {
    mStatus = status;
  }

  protected void setMessage(String message) {
    mMessage = message;
  }

  protected void setUserMessage(String userMessage) {
    this.userMessage = userMessage;
  }

  public String getUserMessage() {
    return userMessage;
  }

  void setErrorString(String errorString) {
    this.errorString = errorString;
  }

  public String getErrorString() {
    return errorString;
  }

  void setResponseCode(int responseCode) {
    mResponseCode = responseCode;
  }

  public String getStatus() {
    return mStatus;
  }

  public String getMessage() {
    return mMessage;
  }

  public int getApiResponseCode() {
    return mResponseCode;
  }

  public boolean isExpired() {
    return expired;
  }

  void setExpired(boolean expired) {
    this.expired = expired;
  }

  @Override
  @NonNull
  public String toString() {
    return "ApiResponse{" +
        "mStatus='" + mStatus + '\'' +
        ", mResponseCode=" + mResponseCode +
        ", mMessage='" + mMessage + '\'' +
        ", mExpired=" + expired +
        ", mUserMessage='" + userMessage + '\'' +
        ", mErrorString='" + errorString + '\'' +
        "} " + super.toString();
  }

  public static String getUserMessage(ApiResponse response) {
    return (response != null) ? response.getUserMessage() : null;
  }

  public static int getResponseCode(ApiResponse response) {
    // A null response yields 0, the same value as the OK code.
    return (response != null) ? response.getApiResponseCode() : 0;
  }

  public ApiRequest getApiRequest() {
    // Unchecked cast; it relies on the constructor only taking ApiRequest instances.
    return (ApiRequest)getRequest();
  }

  public Context getContext() {
    return mContext;
  }

  public Language getLanguage() {
    return mLanguage;
  }
}
