package com.garsavex.network.api;

/**
 * Constants for the ApiResponseCode response field.
 *
 */
public final class ApiResponseCode {

  private ApiResponseCode() {
    // Constants holder; throws even when reached through reflection.
    throw new IllegalAccessError("This class must not be instantiated!");
  }

  /**
   * These codes lie in a separate 10000 range outside the 1xxx method errors.
   */
  static public final int LPOS_ERROR = 10003;
  static public final int LPOS_PROCESSING = 10004;


  /**
   * Matches RESPONSE_CODE_OK in ApiResponse; both must stay 0 for isApiStatusOK to agree with this
   * class.
   */
  static public final int OK = 0; // request OK, result follows

  // general errors
  static public final int SERVER_ERROR = 1; // general server error
  /**
   * The 1xxx codes are method and data errors the server reports in err_code. Values must match
   * the server and must not be renumbered.
   */
  static public final int SESSION_EXPIRED = 1001; // session expired

  // method + data errors
  static public final int USERNAME_ALREADY_TAKEN = 1002; // username already taken
  static public final int INVALID_USERNAME = 1003; // invalid username
  static public final int INVALID_PASSWORD = 1004; // invalid password
  static public final int INVALID_CREDENTIALS = 1005; // wrong username/password combination
  static public final int EMAIL_NOT_CONFIRMED = 1006; // email address not yet confirmed
  static public final int NO_EMAIL = 1007; // user account has no email address associated
  static public final int SIGNUP_NOT_COMPLETED = 1008; // signup process not yet completed
  static public final int TOO_MANY_LINKED_DEVICES = 1009; // too many devices already linked
  static public final int INVALID_EMAIL = 1010; // invalid email address
  static public final int EMAIL_ALREADY_REGISTERED = 1011;  // email already registered
  static public final int INVALID_VERIFICATION_CODE = 1012; // invalid verification code
  static public final int INCORRECT_OLD_PASSWORD = 1013; // old password was not correct
  static public final int INVALID_PRODUCT_PARAMETERS = 1014; // product parameters were missing or wrong
  /**
   * Returned when the hmac built in AddMobileSaleRequest does not match the server's. This happens
   * if the order of the hash inputs changes.
   */
  static public final int INVALID_HMAC = 1015;  // invalid hmac
  static public final int INVALID_MOBILE_SALE_ID = 1016;  // invalid mobile sale id
  static public final int MOBILE_SALE_ENTRY_NOT_CREATED = 1017;  // creation of mobile sale entry failed
  static public final int TRIP_SYNC_FAILED = 1018; // trip sync failed
  static public final int API_LEVEL_INCOMPATIBLE = 1019; // the requested API level is incompatible with one of the requested feature levels
  static public final int TRIP_OPTIMIZE_UNDO_FAILED = 1020; // undo of trip optimize has failed
  static public final int TRIP_OPTIMIZE_FAILED = 1021; // trip optimize has failed
  static public final int INVALID_PURCHASE_TOKEN = 1022; // purchase token is invalid
  static public final int IMAGE_REJECTED = 1023; // image rejected
  static public final int DEVICE_NOT_FOUND = 1024; // device_uuid not found
  static public final int UNKNOWN_CONSENT_TYPE = 1025; // unknown consent type
  static public final int APP_VERSION_MISSING = 1026; // app version missing in request
  static public final int INVALID_PARAMETERS = 1027; // invalid/incomplete parameters passed
  static public final int NO_SUCH_USER = 1028; // no such user in system
  /**
   * Coupon codes 1029 to 1033 refer to the coupon or discount coupon sent with a request.
   */
  static public final int COUPON_NOT_FOUND = 1029; // coupon not found
  static public final int COUPON_NEW_USER_ONLY = 1030; // discount coupon valid for new users only
  static public final int COUPON_ALREADY_REDEEMED = 1031;  // coupon already redeemed by this user
  static public final int COUPON_EXPIRED = 1032;     // coupon expired
  static public final int COUPON_NOT_VALID_FOR_THIS_LOCATION = 1033;  // coupon not valid for this location
}
