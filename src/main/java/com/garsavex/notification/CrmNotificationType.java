package com.garsavex.notification;

import com.garsavex.helpers.TwLog;

/**
 * Lists the types of CRM notifications. Note that one CRM notification
 * type does not necessarily correspond to a single CRM reminder, e.g.
 * the NO_GUIDE_REMINDER type actually represents three separate reminders.
 */
public enum CrmNotificationType {
    PREVIEW_PURCHASE_REMINDER(PreviewPurchaseReminderHandler.class),
    NO_GUIDE_REMINDER(NoGuideReminderHandler.class),
    EVENT_BASED_DISCOUNT(EventBasedDiscountHandler.class);

    /**
     * This holds the handler class, not an instance, so that each newHandler call returns a fresh
     * handler.
     */
    Class<? extends CrmNotificationHandler> mHandlerType;

    CrmNotificationType(Class<? extends CrmNotificationHandler> handlerType) {
        mHandlerType = handlerType;
    }

    public CrmNotificationHandler newHandler() {
        try {
            // Class.newInstance needs an accessible no-argument constructor. Any failure,
            // including an exception the constructor throws, becomes an IllegalStateException, and
            // the original cause is not attached to it.
            return mHandlerType.newInstance();
        }
        catch (Exception e) {
            throw new IllegalStateException("Could not instantiate handler for type: " + name());
        }
    }

    /**
     * Convenience method which can handle invalid values by returning null instead of throwing an
     * exception.
     */
    public static CrmNotificationType nullableValueOf(String name) {
        // The match is exact and case sensitive. A null or unknown name falls through to the log
        // line and returns null.
        for (CrmNotificationType notificationType : values()) {
            if (notificationType.name().equals(name)) {
                return notificationType;
            }
        }

        // This logs at error level and returns null, where valueOf would throw, so callers must
        // check for null.
        TwLog.e(CrmNotificationType.class, "Unknown CrmNotificationType name: " + name);
        return null;
    }
}
