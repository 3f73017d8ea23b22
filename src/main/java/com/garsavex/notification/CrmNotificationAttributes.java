/*
 * String constants naming the notification settings that the app reads from the server
 * configuration, grouped by flow: preview reminders, no-guide reminders, and the upsell or
 * event-based discount. Each flow has per-step keys. The two arrays at the end split every key
 * declared here into exactly one of two groups: text-like values (twelve keys) and numeric values
 * (ten keys). EventBasedDiscountHandler looks up the upsell text, product and coupon keys through
 * the config's string map.
 */
package com.garsavex.notification;

/**
 * Centralizes the names of all notification-related attributes that are received by the app from
 * the {@link com.garsavex.network.ServerConfig}.
 */
public final class CrmNotificationAttributes {
    // Preview period notification attributes
    public static final String CRM_PREVIEW_NOTIFICATION_TEXT_STEP_1 =
            "mobile_crm_preview_notification_text_step_1";
    public static final String CRM_PREVIEW_NOTIFICATION_TEXT_STEP_2 =
            "mobile_crm_preview_notification_text_step_2";
    public static final String CRM_PREVIEW_NOTIFICATION_TEXT_STEP_3 =
            "mobile_crm_preview_notification_text_step_3";
    /**
     * The hours keys are numeric, so they are listed in the integer array rather than the string
     * one.
     */
    public static final String CRM_PREVIEW_NOTIFICATION_HOURS_STEP_1 =
            "mobile_crm_preview_notification_hours_step_1";
    public static final String CRM_PREVIEW_NOTIFICATION_HOURS_STEP_2 =
            "mobile_crm_preview_notification_hours_step_2";
    public static final String CRM_PREVIEW_NOTIFICATION_HOURS_STEP_3 =
            "mobile_crm_preview_notification_hours_step_3";

    // No-guide notification attributes
    public static final String CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_1 =
            "mobile_crm_no_guide_notification_text_step_1";
    public static final String CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_2 =
            "mobile_crm_no_guide_notification_text_step_2";
    public static final String CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_3 =
            "mobile_crm_no_guide_notification_text_step_3";
    /**
     * There is a single no-guide title shared by all three steps, while each step has its own text
     * and timeout.
     */
    public static final String CRM_NO_GUIDE_TITLE = "mobile_crm_no_guide_title";
    /**
     * The no-guide flow uses timeout keys where the preview and upsell flows use hours keys.
     */
    public static final String CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_1 =
            "mobile_crm_no_guide_notification_timeout_step_1";
    public static final String CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_2 =
            "mobile_crm_no_guide_notification_timeout_step_2";
    public static final String CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_3 =
            "mobile_crm_no_guide_notification_timeout_step_3";

    // Upsell (event based discounts) attributes
    public static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_TEXT_STEP_1 =
            "mobile_crm_upsell_notification_text_step_1";
    public static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_1 =
            "mobile_crm_upsell_notification_hours_step_1";
    public static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_TEXT_STEP_2 =
            "mobile_crm_upsell_notification_text_step_2";
    public static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_2 =
            "mobile_crm_upsell_notification_hours_step_2";
    /**
     * Step 3 has an hours key but no text key. EventBasedDiscountHandler treats ordinal 3 as the
     * end of the discount and shows nothing for it.
     */
    public static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_3 =
            "mobile_crm_upsell_notification_hours_step_3";
    /**
     * Read by EventBasedDiscountHandler.getDiscountPromoText.
     */
    public static final String CRM_EVENT_BASED_DISCOUNT_PROMOTION_TEXT =
            "mobile_crm_upsell_promotion_text";
    /**
     * The handler needs both this product ID and the coupon code below before it shows any
     * discount notification or pre-applies a coupon.
     */
    public static final String CRM_EVENT_BASED_DISCOUNT_PRODUCT_ID =
            "mobile_crm_upsell_product_id";
    public static final String CRM_EVENT_BASED_DISCOUNT_PRODUCT_COUPON_CODE =
            "mobile_crm_upsell_product_coupon_code";

    /**
     * This key sits after the upsell keys but belongs to the no-guide flow, and it is grouped with
     * the integer attributes.
     */
    public static final String CRM_NO_GUIDE_NOTIFICATION_FINAL_REPEAT_INTERVAL =
            "mobile_crm_no_guide_notification_final_repeat_interval";

    /**
     * Text-valued keys. When a key is added above, it must also be added to exactly one of these
     * two arrays to keep the split complete.
     */
    public static final String[] CRM_NOTIFICATION_STRING_ATTRIBUTES = {
            CRM_PREVIEW_NOTIFICATION_TEXT_STEP_1,
            CRM_PREVIEW_NOTIFICATION_TEXT_STEP_2,
            CRM_PREVIEW_NOTIFICATION_TEXT_STEP_3,
            CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_1,
            CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_2,
            CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_3,
            CRM_NO_GUIDE_TITLE,
            CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_TEXT_STEP_1,
            CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_TEXT_STEP_2,
            CRM_EVENT_BASED_DISCOUNT_PROMOTION_TEXT,
            CRM_EVENT_BASED_DISCOUNT_PRODUCT_ID,
            CRM_EVENT_BASED_DISCOUNT_PRODUCT_COUPON_CODE,
    };

    /**
     * Numeric keys: every hours, timeout and repeat-interval key declared above.
     */
    public static final String[] CRM_NOTIFICATION_INTEGER_ATTRIBUTES = {
            CRM_PREVIEW_NOTIFICATION_HOURS_STEP_1,
            CRM_PREVIEW_NOTIFICATION_HOURS_STEP_2,
            CRM_PREVIEW_NOTIFICATION_HOURS_STEP_3,
            CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_1,
            CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_2,
            CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_3,
            CRM_NO_GUIDE_NOTIFICATION_FINAL_REPEAT_INTERVAL,
            CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_1,
            CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_2,
            CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_3,
    };
}
