package com.garsavex.helpers;

/**
 * The representation of a supported platform.
 */
public enum Platform {

    /**
     * NONE uses -1 for both ids, so a lookup of -1 returns NONE itself.
     */
    NONE(-1, -1, "N/A"),
    IOS(1, 1, "iOS"),
    /**
     * Internal and partner ids differ: Android is 2 internally but 3 for the partner.
     */
    ANDROID(2, 3, "Android"),
    WINDOWS(3, 16, "Windows");

    private final int mId;
    private final int mPartnerId;
    private final String mName;

    /**
     * The constructor.
     *
     * @param id the internal platform ID.
     * @param partnerId the partner platform ID.
     * @param name the friendly name of the platform.
     */
    Platform(int id, int partnerId, String name) {
        mId = id;
        mPartnerId = partnerId;
        mName = name;
    }

    /**
     * Returns the partner {@code ID}.
     *
     * @return the {@code ID}.
     */
    public int getPartnerId() {
        return mPartnerId;
    }

    /**
     * Returns the internal {@code ID} of this platform representation.
     *
     * @return the {@code ID}.
     */
    public int getId() {
        return mId;
    }

    /**
     * Returns the desired {@link Platform} representation for the {@code partnerId}.
     *
     * @param partnerId a partner {@code ID}.
     * @return the corresponding {@link Platform} representation or {@link Platform#NONE} if the {@code partnerId} is unknown.
     */
    public static Platform fromPartnerId(int partnerId) {
        // Scans values in declaration order and returns the first match; ids must stay unique per
        // column.
        for (Platform platform : Platform.values()) {
            if (partnerId == platform.getPartnerId()) {
                return platform;
            }
        }
        return NONE;
    }

    /**
     * Returns the desired {@link Platform} representation for the {@code id}.
     *
     * @param id an {@code ID}.
     * @return the corresponding {@link Platform} representation or {@link Platform#NONE} if the {@code id} is unknown.
     */
    public static Platform fromId(int id) {
        // Unknown ids map to NONE rather than null, so callers need no null check.
        for (Platform platform : Platform.values()) {
            if (id == platform.getId()) {
                return platform;
            }
        }
        return NONE;
    }

    @Override
    public String toString() {
        // Returns the display name, not the constant name, so valueOf cannot parse this output.
        return mName;
    }

}
