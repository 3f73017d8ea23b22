package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.account.IdentityProvider
import com.garsavex.models.Language
import com.garsavex.network.TwHttpResponse
import com.garsavex.notification.fcm.FcmPushNotificationProvider

/**
 * This request sends the type of upsell intent of the current user, together
 * with the push platform and market of this device, to the API.
 *
 */
class SetUpsellIntentRequest(
        context: Context,
        language: Language,
        upsellGuideId: Int,
        identityProvider: IdentityProvider?,
        upsellIntentType: UpsellIntentType) : AbstractDeviceInfoRequest<SetUpsellIntentResponse>(context,
        language, null) {

    /**
     * The push platform ID always comes from the FCM provider, whatever provider the device
     * actually uses.
     */
    init {
        addQueryParam("mobile_notification_platform_id",
                FcmPushNotificationProvider().pushPlatformId)
        // The market ID is read from an integer resource, so it can change per build variant.
        addQueryParam("market_id",
                context.resources.getInteger(R.integer.market_id))
        // Fixed string, independent of the running package name.
        addQueryParam("app_identifier", "com.garsavex")
        addQueryParam("upsell_intent_location_id", upsellGuideId)
        addQueryParam("upsell_intent_type", upsellIntentType.typeId)
        // The provider parameter is left out entirely when none is given, rather than sent empty.
        if (identityProvider != null) {
            addQueryParam("upsell_intent_provider", identityProvider.uniqueProviderName)
        }
    }


    override fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): SetUpsellIntentResponse {
        return SetUpsellIntentResponse(this, httpResponse, exception)
    }


    override fun getMethodNameResourceId(): Int {
        return R.string.network_api_set_upsell_intent
    }

    /**
     * Helper enum; contains the types of upsell intent together with the
     * type-IDs used by the API.
     *
     */
    enum class UpsellIntentType(val typeId: Int) {
        /**
         * The typeId values are the IDs the API uses; changing or reusing them changes what the
         * server records.
         */
        NONE(0),
        GUIDE_UPSELL(1),
        SIGN_IN(2),
        UNLIMITED_UPSELL(3),
        DECOY_PACKAGE_UPSELL(4),
        PHRASEBOOK_PACKAGE_UPSELL(5);

        companion object {

            /**
             * This method should return the enum option from the ID.
             *
             * @param typeId
             * ID of the API to return an option for
             * @return Enum option for the given ID, may be UpsellIntentType.NONE
             * if there exists no enum option for the given ID
             */
            @JvmStatic
            fun valueOf(typeId: Int): UpsellIntentType {
                // A linear scan suits six entries; IDs with no match fall back to NONE rather than
                // throwing.
                for (option in UpsellIntentType.entries) {
                    if (option.typeId == typeId) {
                        return option
                    }
                }
                return NONE
            }

            /**
             * Helper method which returns the type for the given coupon.
             *
             * @param couponId
             * Coupon to check
             * @param context
             * Context
             * @return Upsell intent type for the given coupon.
             */
            @JvmStatic
            fun getTypeForCouponId(couponId: Int, context: Context): UpsellIntentType {
                // Resource coupon IDs are checked in this order, so if two resources held the same
                // value the earlier type would win.
                if (couponId == context.resources.getInteger(R.integer.unlimited_package_coupon_id)) {
                    return UNLIMITED_UPSELL
                } else if (couponId == context.resources.getInteger(R.integer.decoy_package_coupon_id)) {
                    return DECOY_PACKAGE_UPSELL
                } else if (couponId == context.resources.getInteger(R.integer.phrasebook_unlimited_coupon_id)) {
                    return PHRASEBOOK_PACKAGE_UPSELL
                } else {
                    return NONE
                }
            }

            /**
             * Returns the coupon ID for the given type, or -1 if the type has no coupon.
             */
            @JvmStatic
            fun getCouponIdForType(type: UpsellIntentType, context: Context): Int {
                // Mirrors getTypeForCouponId; NONE, GUIDE_UPSELL and SIGN_IN have no coupon and
                // return -1.
                when (type) {
                    UNLIMITED_UPSELL -> return context.resources.getInteger(R.integer.unlimited_package_coupon_id)

                    DECOY_PACKAGE_UPSELL -> return context.resources.getInteger(R.integer.decoy_package_coupon_id)

                    PHRASEBOOK_PACKAGE_UPSELL -> return context.resources.getInteger(R.integer.phrasebook_unlimited_coupon_id)

                    else -> return -1
                }
            }
        }
    }

    companion object {
        /**
         * Kept fixed so serialized instances of this request stay compatible.
         */
        private const val serialVersionUID = 2015442189180514164L
    }
}
