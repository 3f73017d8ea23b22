package com.garsavex.guide;

import com.garsavex.database.GuideProductType;
import com.garsavex.helpers.FilterHelper;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.TransientGuide;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Guide state for one user. Equality and hash use only the guide ID and linked user ID, so the
 * same guide linked to two users gives two distinct entries.
 */
public class GuideDataModel implements Serializable, FilterHelper.Filterable {

    /**
     * Linked user ID marking a guide as not acquired. Note that isAccessible treats 0, not this
     * value, as unlinked.
     */
    public static final long UNACQUIRED_GUIDE_LINKED_USER_ID = -1;

    private final int mGuideId;
    private final Language mLanguage;

    private final LocationTypeLabel mLocationTypeLabel;
    private final GuideProductType mProductType;
    private final String mName;
    private final long mLinkedUserId;
    private final boolean mIsValue;
    private final boolean mIsDeleted;
    private final Date mLastDownloadedGuide;
    private final Date mLastDownloadedFacilities;
    private final Date mLastDownloadedPhotos;
    private final Date mLastDownloadedPhrasebook;
    private final List<String> mLinkedUserEmails;
    private final TransientGuide mTransientGuide;
    private final String mKey;

    public GuideDataModel(int guideId, Language language, LocationTypeLabel locationTypeLabel, GuideProductType productType, String name, long linkedUserId, boolean isValue, boolean isDeleted, Date lastDownloadedGuide, Date lastDownloadedFacilities, Date lastDownloadedPhotos, Date lastDownloadedPhrasebook, List<String> linkedUserEmails, TransientGuide transientGuide, String key) {
        mGuideId = guideId;
        mLanguage = language;
        mLocationTypeLabel = locationTypeLabel;
        mProductType = productType;
        mName = name;
        mLinkedUserId = linkedUserId;
        mIsValue = isValue;
        mIsDeleted = isDeleted;
        mLastDownloadedGuide = lastDownloadedGuide;
        mLastDownloadedFacilities = lastDownloadedFacilities;
        mLastDownloadedPhotos = lastDownloadedPhotos;
        mLastDownloadedPhrasebook = lastDownloadedPhrasebook;
        mLinkedUserEmails = linkedUserEmails;
        mTransientGuide = transientGuide;
        mKey = key;
    }

    @Override
    public String toString() {
        return "GuideDataModel{" +
                "mGuideId=" + mGuideId +
                ", mLanguage=" + mLanguage +
                ", mLocationTypeLabel=" + mLocationTypeLabel +
                ", mProductType=" + mProductType +
                ", mName='" + mName + '\'' +
                ", mLinkedUserId=" + mLinkedUserId +
                ", mIsValue=" + mIsValue +
                ", mIsDeleted=" + mIsDeleted +
                ", mLastDownloadedGuide=" + mLastDownloadedGuide +
                ", mLastDownloadedFacilities=" + mLastDownloadedFacilities +
                ", mLastDownloadedPhotos=" + mLastDownloadedPhotos +
                ", mLastDownloadedPhrasebook=" + mLastDownloadedPhrasebook +
                ", mLinkedUserEmails=" + mLinkedUserEmails +
                ", mTransientGuide=" + mTransientGuide +
                '}';
    }


    /**
     * @return The ID that uniquely identifies the Guide.
     */
    public int getGuideId() {
        return mGuideId;
    }

    /**
     * @return The guide language.
     */
    public Language getLanguage() {
        return mLanguage;
    }

    /**
     * @return The location type information for this Guide.
     */
    public LocationTypeLabel getLocationTypeLabel() {
        return mLocationTypeLabel;
    }

    /**
     * @return The product type.
     */
    public GuideProductType getProductType() {
        return mProductType;
    }

    /**
     * @return The guide name.
     */
    public String getName() {
        return mName;
    }

    /**
     * @return The ID of the user linked to this guide, or
     * {@link #UNACQUIRED_GUIDE_LINKED_USER_ID} if the guide has not been acquired.
     */
    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    /**
     * @return {@code true} if the guide is a value guide, {@code false} otherwise.
     */
    public boolean isValue() {
        return mIsValue;
    }

    /**
     * @return {@code true} if the guide has been deleted, {@code false} otherwise
     */
    public boolean isDeleted() {
        return mIsDeleted;
    }

    /**
     * @return {@code true} if the guide has been downloaded, {@code false} otherwise
     */
    public boolean isDownloaded() {
        return mLastDownloadedGuide != null;
    }

    /**
     * @param userId The user ID to check
     * @return {@code true} if the guide is unlinked (linked user ID 0) or linked to the given user.
     */
    public boolean isAccessible(long userId) {
        // A guide with linked user 0 is open to every user; a guide with the unacquired value -1
        // is accessible only when -1 is passed as the user ID.
        return mLinkedUserId == 0 || mLinkedUserId == userId;
    }


    /**
     * Detects whether or not the guide has been acquired.
     *
     * @param userId Not used
     * @return {@code true} if the linked user ID is not {@link #UNACQUIRED_GUIDE_LINKED_USER_ID}.
     */
    public boolean isAcquired(long userId) {
        // The user ID parameter is ignored, so the result is the same for every caller.
        return mLinkedUserId != UNACQUIRED_GUIDE_LINKED_USER_ID;
    }

    /**
     * @return The date when the guide data was last downloaded, or {@code null} if the data has
     * not been downloaded.
     */
    public Date getLastDownloadedGuide() {
        return mLastDownloadedGuide;
    }

    /**
     * @return The date when the Facilities data was last downloaded, or {@code null} if the data
     * was not downloaded.
     */
    public Date getLastDownloadedFacilities() {
        return mLastDownloadedFacilities;
    }

    /**
     * @return The date when Photo information was last downloaded, or {@code null} if the photos
     * were not downloaded.
     */
    public Date getLastDownloadedPhotos() {
        return mLastDownloadedPhotos;
    }

    /**
     * @return The date the phrasebook information was last downloaded, or {@code null} if the
     * phrasebook information was not downloaded.
     */
    public Date getLastDownloadedPhrasebook() {
        return mLastDownloadedPhrasebook;
    }

    /**
     * @return The email addresses of the users linked to this guide, or an empty list if none
     * are set.  Never {@code null}.
     */
    public List<String> getLinkedUserEmails() {
        return mLinkedUserEmails == null ? Collections.<String>emptyList() : mLinkedUserEmails;
    }

    /**
     * @return Transient information about the guide.  {@code null} may be returned, so be sure
     * to check for it before operating!
     */
    public TransientGuide getTransientGuide() {
        return mTransientGuide;
    }


    /**
     * Whether or not the transient metadata indicates a major update newer than the
     * downloaded guide.  This will return {@code false} if the transient metadata
     * is {@code null}, if the guide is not downloaded, or if our version of the guide is up to date.
     *
     * @return {@code true} if the metadata indicates an update is present
     */
    public boolean isMajorUpdatePending() {
        // A missing transient guide is treated like a missing major update date.
        Date majorUpdate = mTransientGuide != null ? mTransientGuide.getMajorUpdate() : null;

        // Date.compareTo returns -1, 0 or 1, so testing for 1 means strictly after the last
        // download.
        return this.mLastDownloadedGuide != null && majorUpdate != null && majorUpdate.compareTo(this.mLastDownloadedGuide) == 1;
    }

    /**
     * Retrieves the number of months that the guide has been outdated. Always rounds up the result if the
     * days don't perfectly divide into even months.
     *
     * @return The number of months the downloaded guide is behind the major update,
     * or {@code 0} if the guide is not downloaded, or no guide metadata is available.
     */
    public int getMonthsOutdated() {
        Date majorUpdate = mTransientGuide != null ? mTransientGuide.getMajorUpdate() : null;

        // A download on or after the major update counts as current, so the day difference below
        // is always positive.
        if (mLastDownloadedGuide == null || majorUpdate == null || mLastDownloadedGuide.compareTo(majorUpdate) >= 0) {
            return 0;
        }

        // TimeUnit.convert truncates toward zero, so 59.9 days becomes 59 days.
        final long days = TimeUnit.DAYS.convert(majorUpdate.getTime() - mLastDownloadedGuide.getTime(), TimeUnit.MILLISECONDS);

        // Months are taken as 30 days and rounded up: 59 days gives 2, 30 gives 1, 31 gives 2.
        return (int) Math.ceil(days / 30.0);
    }

    /**
     * @return The identification key used to reference this guide within local storage.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * @return The string that should be used for filtering the guide, not including the language.
     */
    @Override
    public String getFilterString() {
        return mName;
    }

    /**
     * @return The secondary filter string taken from the transient guide keywords, or
     * {@code null} if there is no transient guide.
     */
    @Override

    public String getSecondaryFilterString() {
        // Returns the keywords of the transient guide, which are separate from the name used as
        // the primary filter string.
        return mTransientGuide != null ? mTransientGuide.getKeywords() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GuideDataModel that = (GuideDataModel) o;

        // Two models with the same guide ID and linked user are equal even when their language or
        // download dates differ.
        return mGuideId == that.mGuideId && mLinkedUserId == that.mLinkedUserId;
    }

    @Override
    public int hashCode() {
        int result = mGuideId;
        // The 64-bit user ID is folded into 32 bits by combining its upper and lower halves with
        // XOR, as Long.hashCode does.
        result = 31 * result + ((int) (mLinkedUserId ^ (mLinkedUserId >>> 32)));
        return result;
    }
}
