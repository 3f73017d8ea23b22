/*
 * An ORMLite entity for one row of the PlaceList table: a named list with its user id, guide id,
 * language, color, ordering, deleted flag and timestamps. The COLUMN_ constants give the column
 * names so that queries can refer to them. The list type is persisted only as the integer mTypeId.
 * The PlaceListType enum lives in an unpersisted field, is resolved from that id on demand, and
 * both type setters keep the pair in step. Identity rests on the UUID alone, which equals and
 * hashCode both use.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.util.DateLongSecondsType;
import com.garsavex.database.util.IntHexColorCodeType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(daoClass = PlaceListDao.class, tableName = "PlaceList")
public class PlaceList implements Serializable {

    private static final long serialVersionUID = -3768660997004068651L;

    public static final String COLUMN_PLACE_LIST_ID = "placeListId";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_SEQUENCE = "sequence";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_CREATED = "created";

    /**
     * With generatedId and allowGeneratedIdInsert, ORMLite creates a UUID when the field is null
     * at insert and keeps one already set.
     */
    @DatabaseField(allowGeneratedIdInsert = true, canBeNull = false, generatedId = true, columnName = COLUMN_PLACE_LIST_ID, dataType = DataType.UUID)
    private UUID mPlaceListId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME)
    private String mName;

    @DatabaseField(columnName = COLUMN_USER_ID)
    private long mUserId;

    @DatabaseField(columnName = COLUMN_SEQUENCE)
    private int mSequence;

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int mGuideId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language mLanguage;

    /**
     * Stored through IntHexColorCodeType rather than as a plain integer column.
     */
    @DatabaseField(columnName = COLUMN_COLOR, persisterClass = IntHexColorCodeType.class)
    private int mColor;

    @DatabaseField(canBeNull = false, columnName = COLUMN_TYPE_ID)
    private int mTypeId;

    /**
     * Not annotated, so it is never stored; it caches the enum for mTypeId and stays null after
     * loading until getType runs.
     */
    private PlaceListType mType;

    @DatabaseField(canBeNull = false, columnName = COLUMN_IS_DELETED, defaultValue = "0")
    private boolean mDeleted;

    /**
     * Both dates default to the moment the object is constructed and are persisted through
     * DateLongSecondsType; nothing here updates mModifiedDate automatically.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_MODIFIED, persisterClass = DateLongSecondsType.class)
    private Date mModifiedDate = new Date();

    @DatabaseField(canBeNull = false, columnName = COLUMN_CREATED, persisterClass = DateLongSecondsType.class)
    private Date mCreatedDate = new Date();

    public UUID getPlaceListId() {
        return mPlaceListId;
    }

    public void setPlaceListId(UUID placeListId) {
        this.mPlaceListId = placeListId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public long getUserId() {
        return mUserId;
    }

    public void setUserId(long userId) {
        this.mUserId = userId;
    }

    public int getSequence() {
        return mSequence;
    }

    public void setSequence(int sequence) {
        this.mSequence = sequence;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public void setGuideId(int guideId) {
        this.mGuideId = guideId;
    }

    public void setLanguage(Language language) {
        this.mLanguage = language;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public PlaceListType getType() {
        // Resolves lazily, since loading from the database fills only mTypeId; once cached, the
        // enum is returned without rechecking mTypeId.
        if(mType == null) {
            mType = PlaceListType.valueOf(mTypeId);
        }

        return mType;
    }

    public void setType(PlaceListType type) {
        this.mType = type;
        // The id is read from the field just assigned, so a null type throws NullPointerException,
        // leaving mType null and mTypeId unchanged.
        this.mTypeId = mType.getId();
    }

    public void setTypeId(int typeId) {
        this.mTypeId = typeId;
        // Refreshes the cached enum as well, so getType matches the new id.
        this.mType = PlaceListType.valueOf(mTypeId);
    }

    public int getTypeId() {
        return mTypeId;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.mCreatedDate = createdDate;
    }

    public boolean isMyPinsList() {
        // Goes through getType, so it also works on freshly loaded rows whose enum is not cached
        // yet.
        return getType() == PlaceListType.MY_PINS_LIST;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a PlaceList.
        if (o == null || getClass() != o.getClass()) return false;

        PlaceList placeList = (PlaceList) o;

        // Equality uses only the UUID, which must be set; two lists with the same id but different
        // names are equal.
        return mPlaceListId.equals(placeList.mPlaceListId);
    }

    @Override
    public int hashCode() {
        return mPlaceListId.hashCode();
    }

    @Override
    public String toString() {
        // The color prints via Integer.toHexString, e.g. 0xFF336699 gives #ff336699 and 0x336699
        // gives #336699; mType prints as null if getType has not run.
        return "PlaceList{" +
                "mPlaceListId=" + mPlaceListId +
                ", mName='" + mName + '\'' +
                ", mUserId=" + mUserId +
                ", mSequence=" + mSequence +
                ", mGuideId=" + mGuideId +
                ", mColor=#" + Integer.toHexString(mColor) +
                ", mTypeId=" + mTypeId +
                ", mType=" + mType +
                ", mDeleted=" + mDeleted +
                ", mModifiedDate=" + mModifiedDate +
                ", mCreatedDate=" + mCreatedDate +
                '}';
    }
}
