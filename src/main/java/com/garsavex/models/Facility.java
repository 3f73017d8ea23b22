/*
 * ORMLite row for a map facility that belongs to a guide and a trip, with coordinates, a name and
 * a description. Its localized FacilityType is fetched lazily from the guide's facilities database
 * and cached together with that type's group. An android Location built from the coordinates is
 * cached too, but it is transient, so it is rebuilt after deserialization. Equality uses only the
 * id and the name.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.database.dao.FacilityTypeDao;
import com.garsavex.helpers.TwLog;

import java.io.Serializable;
import java.sql.SQLException;

@DatabaseTable(tableName = "Facility", daoClass = FacilityDao.class)
public class Facility implements Serializable {
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_FACILITY_TYPE_ID = "facilityTypeId";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_FACILITY_NAME = "facilityName";
    public static final String COLUMN_FACILITY_DESCRIPTION = "facilityDescription";
    private static final long serialVersionUID = 1117911554579084419L;
    /**
     * Generated by the database on insert, so it is 0 for an unsaved instance.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int mId;
    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int mGuideId;
    @DatabaseField(columnName = COLUMN_TRIP_ID)
    private int mTripId;
    @DatabaseField(columnName = COLUMN_FACILITY_TYPE_ID)
    private int mFacilityTypeId;
    @DatabaseField(columnName = COLUMN_LATITUDE)
    private double mLatitude;
    @DatabaseField(columnName = COLUMN_LONGITUDE)
    private double mLongitude;
    @DatabaseField(columnName = COLUMN_FACILITY_NAME)
    private String mFacilityName;
    @DatabaseField(columnName = COLUMN_FACILITY_DESCRIPTION)
    private String mFacilityDescription;
    /**
     * Not a database column, and not marked transient, so a cached type is serialized along with
     * the facility.
     */
    private FacilityType mFacilityType;
    private transient android.location.Location mAndroidLocation;

    public int getId() {
        return mId;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public int getTripId() {
        return mTripId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getFacilityName() {
        return mFacilityName;
    }

    public String getFacilityDescription() {
        return mFacilityDescription;
    }

    public int getFacilityTypeId() {
        return mFacilityTypeId;
    }

    public void setFacilityType(FacilityType facilityType) {
        mFacilityType = facilityType;
    }

    /**
     * Re-queries when nothing is cached or the cached type has another language, matching on
     * language and type id. It also loads that type's group so the group is cached with it. On
     * SQLException the previous value is returned, which may be null or in the other language.
     */
    public FacilityType getFacilityType(Language language) {
        if (mFacilityType == null || mFacilityType.getLanguage() != language) {
            try {
                FacilityTypeDao facilityTypesDao =
                        DBHelperFactory.getHelper(getGuideId(), DatabaseType.FACILITIES).getFacilityTypeDao();
                QueryBuilder<FacilityType, Integer> queryBuilder = facilityTypesDao.queryBuilder();
                Where<FacilityType, Integer> where = queryBuilder.where();
                where.eq(FacilityType.COLUMN_LANGUAGE, language)
                        .and()
                        .eq(FacilityType.COLUMN_FACILITY_TYPE_ID, mFacilityTypeId);
                // queryForFirst returns null when no row matches; in that case the next call
                // queries again.
                mFacilityType = queryBuilder.queryForFirst();
                if (mFacilityType != null) {
                    mFacilityType.getFacilityTypeGroup(getGuideId());
                }
            } catch (SQLException e) {
                TwLog.e(getClass(), "Can't query facility type! ", e);
            }
        }

        return mFacilityType;
    }

    public android.location.Location getAndroidLocation() {
        // Built once from the coordinates with provider "garsavex"; this class has no coordinate
        // setters that would make it stale.
        if (mAndroidLocation == null) {
            mAndroidLocation = new android.location.Location("garsavex");
            mAndroidLocation.setLatitude(mLatitude);
            mAndroidLocation.setLongitude(mLongitude);
        }
        return mAndroidLocation;
    }

    @Override
    public String toString() {
        return "Facility{" +
                "mId=" + mId +
                ", mGuideId=" + mGuideId +
                ", mFacilityTypeId=" + mFacilityTypeId +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mFacilityName='" + mFacilityName + '\'' +
                ", mFacilityDescription='" + mFacilityDescription + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Facility)) {
            return false;
        }

        Facility facility = (Facility) other;

        // Only id and name take part, matching hashCode, so two facilities that differ only in
        // coordinates or type count as equal.
        if (mId != facility.mId) {
            return false;
        }

        return (mFacilityName != null) ? mFacilityName.equals(facility.mFacilityName) : facility.mFacilityName == null;
    }

    @Override
    public int hashCode() {
        int result = mId;
        result = 31 * result + (mFacilityName != null ? mFacilityName.hashCode() : 0);
        return result;
    }

    /**
     * False only when both values are exactly 0, e.g. (0, 12.5) still counts as valid.
     */
    public boolean hasValidCoordinates() {
        return mLatitude != 0 || mLongitude != 0;
    }

}
