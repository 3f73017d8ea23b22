/*
 * ORMLite row for a facility type in one language, grouped under a facility group and carrying a
 * sort order and a minimum zoom level. The group is loaded lazily from the guide's facilities
 * database by language and group id, then cached in a field that is not a column. Equality and
 * hash combine the row id, the type id and the language.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FacilityTypeDao;
import com.garsavex.database.dao.FacilityTypeGroupDao;

import java.io.Serializable;
import java.sql.SQLException;

@DatabaseTable(tableName = "FacilityType", daoClass = FacilityTypeDao.class)
public class FacilityType implements Serializable {
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SEQ_ORDER = "seqOrder";
    public static final String COLUMN_FACILITY_GROUP_ID = "facilityGroupId";
    public static final String COLUMN_FACILITY_TYPE_ID = "facilityTypeId";
    public static final String COLUMN_FACILITY_TYPE_NAME = "facilityTypeName";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_MIN_ZOOM_LEVEL = "minZoomLevel";
    private static final long serialVersionUID = 366036224788934195L;
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int mId;
    @DatabaseField(columnName = COLUMN_SEQ_ORDER)
    private int mSeqOrder;
    /**
     * Type id shared across languages; each language has its own row with its own generated mId.
     */
    @DatabaseField(columnName = COLUMN_FACILITY_TYPE_ID)
    private int mTypeId;
    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language mLanguage;
    @DatabaseField(columnName = COLUMN_FACILITY_GROUP_ID)
    private int mFacilityGroupId;
    @DatabaseField(columnName = COLUMN_FACILITY_TYPE_NAME)
    private String mName;
    @DatabaseField(columnName = COLUMN_MIN_ZOOM_LEVEL)
    private int mMinZoomLevel;
    private FacilityTypeGroup mFacilityTypeGroup;

    public Language getLanguage() {
        return mLanguage;
    }

    /**
     * Queries only while nothing is cached, so calling setLanguage or setFacilityGroupId after a
     * group has been loaded does not trigger a new query. A null result, when no row matches,
     * leaves the field null and queries again on the next call.
     */
    public FacilityTypeGroup getFacilityTypeGroup(int guideId) throws SQLException {
        if (mFacilityTypeGroup == null) {
            FacilityTypeGroupDao facilityTypeGroups =
                    DBHelperFactory.getHelper(guideId, DatabaseType.FACILITIES).getFacilityTypeGroupDao();
            QueryBuilder<FacilityTypeGroup, Integer> queryBuilder = facilityTypeGroups.queryBuilder();
            Where<FacilityTypeGroup, Integer> where = queryBuilder.where();
            where.eq("language", mLanguage)
                    .and()
                    .eq("facilityGroupId", mFacilityGroupId);
            mFacilityTypeGroup = queryBuilder.queryForFirst();
        }

        return mFacilityTypeGroup;
    }

    public String getName() {
        return mName;
    }

    public int getTypeId() {
        return mTypeId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setSeqOrder(int seqOrder) {
        mSeqOrder = seqOrder;
    }

    public void setTypeId(int typeId) {
        mTypeId = typeId;
    }

    public void setLanguage(Language language) {
        mLanguage = language;
    }

    public void setFacilityGroupId(int id) {
        mFacilityGroupId = id;
    }

    public int getFacilityGroupId() {
        return mFacilityGroupId;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getMinZoomLevel() {
        return mMinZoomLevel;
    }

    public void setMinZoomLevel(int minZoomLevel) {
        mMinZoomLevel = minZoomLevel;
    }

    public void setFacilityTypeGroup(FacilityTypeGroup facilityTypeGroup) {
        mFacilityTypeGroup = facilityTypeGroup;
    }

    @Override
    public String toString() {
        return "FacilityType{" +
                "mId=" + mId +
                ", mSeqOrder=" + mSeqOrder +
                ", mTypeId=" + mTypeId +
                ", mLanguage=" + mLanguage +
                ", mFacilityGroupId=" + mFacilityGroupId +
                ", mName='" + mName + '\'' +
                ", mMinZoomLevel=" + mMinZoomLevel +
                '}';
    }

    /**
     * The same type id in two languages gives unequal objects, which lets cached types be told
     * apart by language.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof FacilityType)) {
            return false;
        }

        FacilityType facilityType = (FacilityType) other;

        if (mId != facilityType.mId) {
            return false;
        }

        if (mTypeId != facilityType.mTypeId) {
            return false;
        }

        return (mLanguage == facilityType.mLanguage);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects get equal hashes.
        int result = mId;
        result = 31 * result + mTypeId;
        result = 31 * result + (mLanguage != null ? mLanguage.hashCode() : 0);
        return result;
    }

}
