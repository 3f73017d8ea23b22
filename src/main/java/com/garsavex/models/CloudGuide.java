/*
 * Maps one row of the Guide table through ORMLite annotations, with CloudGuideDao registered as
 * its DAO class. Identity is the pair of guide ID and linked user ID. Both columns form a single
 * unique combination, and equals and hashCode compare only those two, so instances that differ in
 * other columns still count as equal. ORMLite builds instances with the no-argument constructor
 * and then fills the annotated fields, while application code reads and writes them through the
 * plain getters and setters. Enum and date columns go through the custom persister classes named
 * in their annotations.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.util.DateLongSecondsType;
import com.garsavex.database.util.LocationTypeLabelEnumType;

import java.util.Date;

@DatabaseTable(tableName = "Guide", daoClass = CloudGuideDao.class)
public class CloudGuide {

    /**
     * The annotations below reuse these column-name constants, so queries built with them name the
     * same columns the mapping writes.
     */
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_LOCATION_TYPE = "locationType";
    public static final String COLUMN_LINKED_USER_ID = "linkedUserId";
    public static final String COLUMN_LINKED_USER_EMAIL = "linkedUserEmail";
    public static final String COLUMN_IS_VALUE = "isValue";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_LAST_DOWNLOADED_PHOTOS = "lastDownloadedPhotos";
    public static final String COLUMN_LAST_DOWNLOADED_FACILITIES = "lastDownloadedFacilities";
    public static final String COLUMN_LAST_DOWNLOADED_PHRASEBOOK = "lastDownloadedPhrasebook";
    public static final String COLUMN_MOBILE_SALE_ID = "mobileSaleId";
    public static final String COLUMN_FALLBACK_NAME = "fallbackName";

    /**
     * Together with mLinkedUserId this forms one uniqueCombo. ORMLite merges all uniqueCombo
     * fields of a table into one unique constraint, so a given guide ID may appear only once per
     * linked user ID.
     */
    @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true, canBeNull = false)
    private int mGuideId;

    @DatabaseField(columnName = COLUMN_LINKED_USER_ID, uniqueCombo = true, canBeNull = false)
    private long mLinkedUserId;

    /**
     * Stored through LocationTypeLabelEnumType rather than ORMLite's default enum handling; the
     * column is non-null, so a label must be set before insert.
     */
    @DatabaseField(columnName = COLUMN_LOCATION_TYPE, persisterClass = LocationTypeLabelEnumType.class, canBeNull = false)
    private LocationTypeLabel mLocationTypeLabel;

    @DatabaseField(columnName = COLUMN_LINKED_USER_EMAIL)
    private String mLinkedUserEmail;

    /**
     * Primitive flags read as false when never set, so an unset value cannot be told apart from an
     * explicit false.
     */
    @DatabaseField(columnName = COLUMN_IS_VALUE)
    private boolean mIsValue;

    @DatabaseField(columnName = COLUMN_IS_DELETED)
    private boolean mIsDeleted;

    @DatabaseField(columnName = COLUMN_KEY)
    private String mKey;

    /**
     * Set at construction, so a newly built guide carries the time it was made; when ORMLite loads
     * a row, the stored value replaces it.
     */
    @DatabaseField(columnName = COLUMN_CREATED, persisterClass = DateLongSecondsType.class)
    private Date mCreated = new Date();

    @DatabaseField(columnName = COLUMN_LAST_DOWNLOADED_PHOTOS, persisterClass = DateLongSecondsType.class)
    private Date mLastDownloadedPhotos; //may be null

    /**
     * Declared non-null with no initial value, so this field and mLastDownloadedPhrasebook must
     * both be set before the row is written.
     */
    @DatabaseField(columnName = COLUMN_LAST_DOWNLOADED_FACILITIES,  canBeNull = false, persisterClass = DateLongSecondsType.class)
    private Date mLastDownloadedFacilities;

    @DatabaseField(columnName = COLUMN_LAST_DOWNLOADED_PHRASEBOOK, canBeNull = false, persisterClass = DateLongSecondsType.class)
    private Date mLastDownloadedPhrasebook;

    /**
     * A primitive long, so a sale ID that was never set reads back as 0 rather than null.
     */
    @DatabaseField(columnName = COLUMN_MOBILE_SALE_ID)
    private long mMobileSaleId;

    @DatabaseField(columnName = COLUMN_FALLBACK_NAME)
    private String mFallbackName;

    /**
     * ORMLite needs a no-argument constructor to create instances when it reads rows.
     */
    public CloudGuide(){
    }

    public int getGuideId() {
        return mGuideId;
    }

    public LocationTypeLabel getLocationTypeLabel() {
        return mLocationTypeLabel;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }

    public boolean isValue() {
        return mIsValue;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public String getKey() {
        return mKey;
    }

    public Date getCreated() {
        return mCreated;
    }

    public Date getLastDownloadedPhotos() {
        return mLastDownloadedPhotos;
    }

    public Date getLastDownloadedFacilities() {
        return mLastDownloadedFacilities;
    }

    public Date getLastDownloadedPhrasebook() {
        return mLastDownloadedPhrasebook;
    }

    public long getMobileSaleId() { return mMobileSaleId; }

    public String getFallbackName() { return mFallbackName; }

    public void setGuideId(int guideId) {
        this.mGuideId = guideId;
    }

    public void setLinkedUserId(long linkedUserId) {
        this.mLinkedUserId = linkedUserId;
    }

    public void setLocationTypeLabel(LocationTypeLabel locationTypeLabel) {
        this.mLocationTypeLabel = locationTypeLabel;
    }

    public void setLinkedUserEmail(String linkedUserEmail) {
        this.mLinkedUserEmail = linkedUserEmail;
    }

    public void setIsValue(boolean isValue) {
        this.mIsValue = isValue;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.mIsDeleted = isDeleted;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public void setCreated(Date created) {
        this.mCreated = created;
    }

    public void setLastDownloadedPhotos(Date lastDownloadedPhotos) {
        this.mLastDownloadedPhotos = lastDownloadedPhotos;
    }

    public void setLastDownloadedFacilities(Date lastDownloadedFacilities) {
        this.mLastDownloadedFacilities = lastDownloadedFacilities;
    }

    public void setLastDownloadedPhrasebook(Date lastDownloadedPhrasebook) {
        this.mLastDownloadedPhrasebook = lastDownloadedPhrasebook;
    }

    public void setMobileSaleId(long mobileSaleId) {
        this.mMobileSaleId = mobileSaleId;
    }

    public void setFallbackName(String fallbackName) {
        this.mFallbackName = fallbackName;
    }


    /**
     * Compares only mGuideId and mLinkedUserId, matching the unique column pair. For example, two
     * instances with guide 7 and user 42 are equal even if their keys or dates differ. Because it
     * uses getClass() rather than instanceof, a subclass instance never equals a plain CloudGuide.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudGuide that = (CloudGuide) o;

        if (mGuideId != that.mGuideId) return false;
        if (mLinkedUserId != that.mLinkedUserId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit user ID into an int by XOR-ing its high and low halves, then adds 31
        // times the guide ID. For guide 3 and user 5 the high half is zero, giving 31 * 3 + 5 =
        // 98. It uses the same two fields as equals, so equal objects hash alike.
        int result = mGuideId;
        result = 31 * result + (int) (mLinkedUserId ^ (mLinkedUserId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Lists every mapped field, not only the identity pair; strings are quoted, and null dates
        // and strings print as null.
        return "CloudGuide{" +
                "mGuideId=" + mGuideId +
                ", mLinkedUserId=" + mLinkedUserId +
                ", mLocationTypeLabel=" + mLocationTypeLabel +
                ", mLinkedUserEmail='" + mLinkedUserEmail + '\'' +
                ", mIsValue=" + mIsValue +
                ", mIsDeleted=" + mIsDeleted +
                ", mKey='" + mKey + '\'' +
                ", mCreated=" + mCreated +
                ", mLastDownloadedPhotos=" + mLastDownloadedPhotos +
                ", mLastDownloadedFacilities=" + mLastDownloadedFacilities +
                ", mLastDownloadedPhrasebook=" + mLastDownloadedPhrasebook +
                ", mMobileSaleId=" + mMobileSaleId +
                ", mFallbackName='" + mFallbackName + '\'' +
                '}';
    }
}
