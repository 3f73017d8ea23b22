/*
 * An ORMLite entity storing one string value of a given PlaceListDataType for a PlaceList, such as
 * a trip start or end date. The placeListId and type id columns form a unique combination, so the
 * table holds at most one row per list and data type. equals and hashCode follow that same pair.
 * As in PlaceList, only the integer type id is persisted, and the enum is cached from it on
 * demand.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(daoClass = PlaceListDataDao.class, tableName = "PlaceListData")
public class PlaceListData implements Serializable {
    public static final String COLUMN_PLACE_LIST_DATA_TYPE_ID = "placeListDataTypeId";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_IS_DELETED = "isDeleted";

    @DatabaseField(canBeNull = false, columnName = COLUMN_IS_DELETED, defaultValue = "0")
    private boolean mDeleted;

    /**
     * foreignAutoRefresh loads the whole PlaceList when this row is read, not just its id.
     */
    @DatabaseField(columnName = "placeListId", foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
    private PlaceList mPlaceList;

    @DatabaseField(columnName = COLUMN_VALUE, canBeNull = false)
    private String mValue;

    private PlaceListDataType mPlaceListDataType;

    @DatabaseField(columnName = COLUMN_PLACE_LIST_DATA_TYPE_ID, uniqueCombo = true)
    private int mPlaceListDataTypeId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_MODIFIED, persisterClass = DateLongSecondsType.class)
    private Date mModifiedDate = new Date();


    public PlaceListData() {
    }

    /**
     * The type must be non-null because its id is read at once; the value column is declared not
     * null, so a null value fails only when the row is written.
     */
    public PlaceListData(PlaceList placeList, PlaceListDataType placeListDataType, String value) {
        this.mPlaceList = placeList;
        this.mPlaceListDataType = placeListDataType;
        this.mPlaceListDataTypeId = placeListDataType.id;
        this.mValue  = value;
    }

    public PlaceList getPlaceList() {
        return mPlaceList;
    }

    public void setPlaceList(PlaceList placeList) {
        this.mPlaceList = placeList;
    }

    public void setPlaceListDataTypeId(int placeListDataTypeId){
        // Changes only the stored id; an enum already cached by the constructor, setType or
        // getType stays as it was, whereas setTypeId updates both.
        mPlaceListDataTypeId = placeListDataTypeId;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public PlaceListDataType getType() {
        if (mPlaceListDataType == null) {
            // Unknown ids resolve to PlaceListDataType.UNKNOWN rather than null.
            mPlaceListDataType = PlaceListDataType.valueOf(mPlaceListDataTypeId);
        }

        return mPlaceListDataType;
    }

    public void setType(PlaceListDataType placeListDataType) {
        this.mPlaceListDataType = placeListDataType;
        this.mPlaceListDataTypeId = placeListDataType.id;
    }

    public void setTypeId(int placeListDataTypeId) {
        mPlaceListDataTypeId = placeListDataTypeId;
        this.mPlaceListDataType = PlaceListDataType.valueOf(placeListDataTypeId);
    }

    public int getTypeId() {
        return mPlaceListDataTypeId;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaceListData that = (PlaceListData) o;

        if (mPlaceListDataTypeId != that.mPlaceListDataTypeId) return false;
        // Compares the unique column pair, same list and same type id, and ignores the value and
        // deleted flag; mPlaceList must be set.
        return mPlaceList.equals(that.mPlaceList);

    }

    @Override
    public int hashCode() {
        int result = mPlaceList.hashCode();
        // Combines the two key parts with a multiplier of 31; for TRIP_END_DATE (id 2) the result
        // is 31 times the list hash plus 2.
        result = 31 * result + mPlaceListDataTypeId;
        return result;
    }

    @Override
    public String toString() {
        return "PlaceListData{" +
                "mPlaceList=" + mPlaceList +
                ", mValue='" + mValue + '\'' +
                ", mPlaceListDataTypeId=" + mPlaceListDataTypeId +
                ", mPlaceListDataType=" + mPlaceListDataType +
                ", mModifiedDate=" + mModifiedDate +
                ", mDeleted=" + mDeleted +
                '}';
    }
}
