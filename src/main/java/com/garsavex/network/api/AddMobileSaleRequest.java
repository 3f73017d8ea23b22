/*
 * Builds the form-encoded POST body for recording a mobile sale and parses its reply into
 * AddMobileSaleResponse. Callers fill a Builder, either from scratch with a fresh UUID or from a
 * PendingMobileSale that keeps its stored request id, then call build(). The private constructor
 * turns the values into form parameters and a SHA-256 digest. That digest covers a prefix from
 * ApiManager, several ids and the device's UA hash. The same values are kept in fields for the
 * getters.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.guide.PendingMobileSale;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.network.TextBody;
import com.garsavex.network.TwHttpResponse;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TripCloud method addMobileSale.
 *
 */
public class AddMobileSaleRequest extends ApiRequest<AddMobileSaleResponse> implements Serializable {

  private static final long serialVersionUID = 2015442189180514164L;

  /**
   * the request ID, used to identify this sale when retrying it.
   */
  private final UUID mRequestId;

  /**
   * These copies only back the getters; the request body is fixed once the constructor has run.
   */
  private float mPricePoint;
  private Boolean mIsBillable;
  private Boolean mIsUpgrade;
  private int mDiscountCouponId;
  private String mOrderId;
  private String mPurchaseToken;
  private String mInAppPurchaseId;

  private int mContentPartnerProductId;
  private String mIsoCurrency;
  private int mCouponId;
  private int mLocationId;
  private MobilePurchaseType mMobilePurchaseType;
  private Location mLocation;
  private long mUserId;
  private long mVoucherId;


  /**
   * Private, so the Builder is the only way to create an instance.
   */
  private AddMobileSaleRequest(@NotNull Context context, @Nullable Language language, UUID requestId, float pricePoint,
                               Boolean isBillable, Boolean isUpgrade, int discountCouponId, String orderId,
                               String purchaseToken, String inAppPurchaseId, int contentPartnerProductId,
                               String isoCurrency, int couponId, int locationId,
                               MobilePurchaseType mobilePurchaseType, Location location,
                               long userId, long voucherId) {
    super(context, language);

    mRequestId = requestId;
    mPricePoint = pricePoint;
    mIsBillable = isBillable;
    mIsUpgrade = isUpgrade;
    mDiscountCouponId = discountCouponId;
    mOrderId = orderId;
    mPurchaseToken = purchaseToken;
    mInAppPurchaseId = inAppPurchaseId;
    mContentPartnerProductId = contentPartnerProductId;
    mIsoCurrency = isoCurrency;
    mCouponId = couponId;
    mLocationId = locationId;
    mMobilePurchaseType = mobilePurchaseType;
    mLocation = location;
    mUserId = userId;
    mVoucherId = voucherId;

    // The UA hash goes only into the digest input, not into the form parameters.
    String user_agent = DeviceInfo.getInstance().getUaHash();
    Map<String, Object> params = new HashMap<>();
    params.put("device_model", Build.MODEL);

    // Digest input starts with ApiManager's value, and each id that is included is appended as
    // decimal text with no separator.
    StringBuilder stringBuilder = new StringBuilder(ApiManager.getInstance().getAss());

    // Zero counts as "not set" here: the id is left out of both the parameters and the digest
    // input.
    if (locationId != 0) {
      params.put("location_id", locationId);
      stringBuilder.append(locationId);
    }

    // linked_user_id is always sent, as an empty string when there is no user. Only a non-zero id
    // reaches the digest input.
    if (userId != 0)
    {
      params.put("linked_user_id", userId);
      stringBuilder.append(userId);
    }
    else {
      params.put("linked_user_id", "");
    }

    if (mobilePurchaseType != null) {
      params.put("mobile_purchase_type_id", mobilePurchaseType.getId());
      stringBuilder.append(mobilePurchaseType.getId());
    }

    if (couponId != 0) {
      params.put("coupon_id", couponId);
      stringBuilder.append(couponId);
    }

    // The UA hash is appended after all ids; a different order or a different set of included ids
    // gives a different digest.
    stringBuilder.append(user_agent);

    // Latitude and longitude, like all parameters below, are sent but not hashed.
    if (location != null) {
      params.put("latitude", location.getLatitude());
      params.put("longitude", location.getLongitude());
    }

    if (discountCouponId != 0) {
      params.put("discount_coupon_id", discountCouponId);
    }

    if (isoCurrency != null) {
      params.put("currency_id", isoCurrency);
    }

    if (pricePoint != 0) {
      params.put("price_point", pricePoint);
    }

    // Boolean is tri-state: null omits the field, true sends 1, false sends 0.
    if (isBillable != null) {
      params.put("is_billable", (isBillable) ? 1 : 0);
    }

    if (isUpgrade != null) {
      params.put("is_upgrade", (isUpgrade) ? 1 : 0);
    }

    // An empty string is treated like null and omitted.
    if ((orderId != null) && !orderId.isEmpty()) {
      params.put("transaction_id", orderId);
    }

    if ((purchaseToken != null) && !purchaseToken.isEmpty()) {
      params.put("purchase_token", purchaseToken);
    }

    if ((inAppPurchaseId != null) && !inAppPurchaseId.isEmpty()) {
      params.put("product_id", inAppPurchaseId);
    }

    if (contentPartnerProductId != 0) {
      params.put("content_partner_product_id", contentPartnerProductId);
    }

    if (voucherId != 0) {
      params.put("voucher_id", voucherId);
    }

    // request_id is sent on every request and is outside the digest.
    params.put("request_id", requestId);
    try {
      // Example: prefix P, location 42, user 0, purchase type id 3, coupon 0 and UA hash U give
      // the input "P423U", whose SHA-256 digest in Base64 is sent as hmac.
      params.put("hmac", StringUtils.sha256_base64(stringBuilder.toString()));
    }
    catch (NoSuchAlgorithmException e) {
      // Rethrown unchecked, so build() fails instead of sending a body without hmac.
      throw new IllegalStateException("Could not generate hmac!", e);
    }

    // Parameters come from a HashMap, so their order in the body is not fixed.
    setRequestBody(TextBody.formBody(params));
}

  public float getPricePoint() {
    return mPricePoint;
  }

  public Boolean getIsBillable() {
    return mIsBillable;
  }

  public Boolean getIsUpgrade() {
    return mIsUpgrade;
  }

  public int getDiscountCouponId() {
    return mDiscountCouponId;
  }

  public String getOrderId() {
    return mOrderId;
  }

  public String getPurchaseToken() {
    return mPurchaseToken;
  }

  public String getInAppPurchaseId() {
    return mInAppPurchaseId;
  }

  public int getContentPartnerProductId() {
    return mContentPartnerProductId;
  }

  public String getIsoCurrency() {
    return mIsoCurrency;
  }

  public int getCouponId() {
    return mCouponId;
  }

  public int getLocationId() {
    return mLocationId;
  }

  public MobilePurchaseType getMobilePurchaseType() {
    return mMobilePurchaseType;
  }

  public Location getLocation() {
    return mLocation;
  }

  public long getUserId() {
    return mUserId;
  }

  public long getVoucherId() {
    return mVoucherId;
  }

  public UUID getRequestId() {
    return mRequestId;
  }

  @Override
  @NotNull
  public AddMobileSaleResponse buildResponse(@Nullable TwHttpResponse stream, @Nullable Exception exception) {
    // The response keeps a reference to this request, so its getters stay available when handling
    // the reply.
    return new AddMobileSaleResponse(this, stream, exception);
  }

  @Override
  protected int getMethodNameResourceId() {
    return R.string.network_api_tripcloud_add_mobile_sale;
  }

  @NotNull
  @Override
  protected String getHttpMethod() {
    // POST, because the parameters travel in the form body rather than the query string.
    return "POST";
  }

  /**
   * Builds an instance of {@link AddMobileSaleRequest}.
   *
   */
  public static class Builder {

    /**
     * Fixed when the Builder is created, so every build() from one Builder carries the same
     * request id.
     */
    private final UUID mRequestId;
    private Context context;
    private Language language;

    private float mPricePoint;
    private Boolean mIsBillable;
    private Boolean mIsUpgrade;
    private int mDiscountCouponId;
    private String mOrderId;
    private String mPurchaseToken;
    private String mInAppPurchaseId;
    private int mContentPartnerProductId;
    private String mIsoCurrency;
    private int mCouponId;
    private int mLocationId;
    private MobilePurchaseType mMobilePurchaseType;
    private Location mLocation;
    private long mUserId;
    private long mVoucherId;

    public Builder(UUID requestId, Context context, Language language) {
      mRequestId = requestId;
      this.context = context;
      this.language = language;
    }

    public Builder(Context context, Language language) {
      // A new sale gets a random request id.
      this(UUID.randomUUID(), context, language);
    }

    /**
     * Copies every stored value and the stored request id from a pending sale, so a rebuilt
     * request repeats the same request_id.
     */
    public Builder(PendingMobileSale pendingMobileSale, Context context, Language language) {
      this(pendingMobileSale.getRequestId(), context, language);

      mPricePoint = pendingMobileSale.getPricePoint();
      mIsBillable = pendingMobileSale.getIsBillable();
      mIsUpgrade = pendingMobileSale.getIsUpgrade();
      mDiscountCouponId = pendingMobileSale.getDiscountCouponId();
      mOrderId = pendingMobileSale.getOrderId();
      mPurchaseToken = pendingMobileSale.getPurchaseToken();
      mInAppPurchaseId = pendingMobileSale.getInAppPurchaseId();
      mContentPartnerProductId = pendingMobileSale.getContentPartnerProductId();
      mIsoCurrency = pendingMobileSale.getIsoCurrency();
      mCouponId = pendingMobileSale.getCouponId();
      mLocationId = pendingMobileSale.getLocationId();
      mMobilePurchaseType = pendingMobileSale.getMobilePurchaseType();
      mLocation = pendingMobileSale.getLocation();
      mUserId = pendingMobileSale.getUserId();
      mVoucherId = pendingMobileSale.getVoucherId();
    }

    public Builder setMobilePurchaseType(MobilePurchaseType mobilePurchaseType) {
      mMobilePurchaseType = mobilePurchaseType;
      return this;
    }

    public Builder setLocationId(int locationId) {
      mLocationId = locationId;
      return this;
    }

    public Builder setCouponId(int couponId) {
      mCouponId = couponId;
      return this;
    }

    public Builder setCurrency(String currency) {
      mIsoCurrency = currency;
      return this;
    }

    public Builder setPricePoint(float pricePoint) {
      mPricePoint = pricePoint;
      return this;
    }

    /**
     * Takes a primitive, so once called the value can no longer be null; an unset flag stays null
     * and is omitted from the body.
     */
    public Builder setIsBillable(boolean isBillable) {
      mIsBillable = isBillable;
      return this;
    }

    public Builder setIsUpgrade(boolean isUpgrade) {
      mIsUpgrade = isUpgrade;
      return this;
    }

    public Builder setDiscountCouponId(int discountCouponId) {
      mDiscountCouponId = discountCouponId;
      return this;
    }

    public Builder setOrderId(String orderId) {
      mOrderId = orderId;
      return this;
    }

    public Builder setPurchaseToken(String purchaseToken) {
      mPurchaseToken = purchaseToken;
      return this;
    }

    public Builder setInAppPurchaseId(String inAppPurchaseId) {
      mInAppPurchaseId = inAppPurchaseId;
      return this;
    }

    public Builder setContentPartnerProductId(int contentPartnerProductId) {
      mContentPartnerProductId = contentPartnerProductId;
      return this;
    }

    public Builder setLocation(Location location) {
      mLocation = location;
      return this;
    }

    public Builder setUserId(long userId) {
      mUserId = userId;
      return this;
    }

    public Builder setVoucherId(long voucherId) {
      mVoucherId = voucherId;
      return this;
    }

    /**
     * Each call creates a new request and computes the digest again from the current ApiManager
     * and DeviceInfo values.
     */
    public AddMobileSaleRequest build() {
      return new AddMobileSaleRequest(context, language, mRequestId, mPricePoint, mIsBillable, mIsUpgrade,
          mDiscountCouponId, mOrderId, mPurchaseToken, mInAppPurchaseId, mContentPartnerProductId, mIsoCurrency,
          mCouponId, mLocationId, mMobilePurchaseType, mLocation, mUserId, mVoucherId);
    }
  }

}
