/*
 * An ORMLite entity for a single item whose attributes are not its own columns but
 * PlaceListItemData rows loaded eagerly into mItemsData. getData finds the first live entry of a
 * data type and getStringData reads its text. The int, boolean, double and UUID getters parse that
 * text, so all typed reads share one lookup and the same deleted-entry filtering. The item type is
 * persisted as an integer and cached as an enum, the android Location is built once from the
 * coordinate entries, and equality rests on the UUID.
 */
package com.garsavex.models;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(daoClass = PlaceListItemDao.class, tableName = "PlaceListItem")
public class PlaceListItem implements Serializable {
    private static final long serialVersionUID = -370241939891448324L;

    /**
     * Must equal the name of the mItemsData field, so renaming that field means changing this
     * constant too.
     */
    public static final String FOREIGN_COLLECTION_FIELD_NAME_PLACE_LIST_ITEM_DATA = "mItemsData";

    public static final String COLUMN_PLACE_LIST_ITEM_ID = "placeListItemId";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_IS_DELETED = "isDeleted";

    @DatabaseField(allowGeneratedIdInsert = true, canBeNull = false, generatedId = true, columnName = COLUMN_PLACE_LIST_ITEM_ID, dataType = DataType.UUID)
    private UUID mPlaceListItemId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_TYPE_ID)
    private int mTypeId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_IS_DELETED, defaultValue = "0")
    private boolean mDeleted;

    private PlaceListItemType mType;

    @DatabaseField(canBeNull = false, columnName = COLUMN_MODIFIED, persisterClass = DateLongSecondsType.class)
    private Date mModifiedDate = new Date();

    /**
     * Eager: the child rows whose mPlaceListItem field points here are loaded together with the
     * item, so the data getters can read them directly.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "mPlaceListItem")
    private ForeignCollection<PlaceListItemData> mItemsData;

    /**
     * Transient and cached, so it is dropped on serialization and rebuilt by getAndroidLocation on
     * next use.
     */
    private transient android.location.Location mAndroidLocation = null;


    public PlaceListItem() {
    }

    public UUID getPlaceListItemId() {
        return mPlaceListItemId;
    }

    public void setPlaceListItemId(UUID placeListItemId) {
        this.mPlaceListItemId = placeListItemId;
    }

    public PlaceListItemType getType() {
        if (mType == null) {
            mType = PlaceListItemType.valueOf(mTypeId);
        }

        return mType;
    }

    public void setType(PlaceListItemType type) {
        this.mType = type;
        this.mTypeId = mType.getId();
    }

    public void setTypeId(int typeId) {
        this.mTypeId = typeId;
        this.mType = PlaceListItemType.valueOf(mTypeId);
    }

    public int getTypeId() {
        return mTypeId;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }

    public ForeignCollection<PlaceListItemData> getItemsData() {
        return mItemsData;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    public Integer getIntData(PlaceListItemDataType type) {
        String value = getStringData(type);
        if (value == null) {
            return null;
        }

        try {
            // Missing or non-integer text yields null, e.g. "12" gives 12 while "12.5" gives null.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Boolean getBoolData(PlaceListItemDataType type) {
        String value = getStringData(type);
        if (value == null) {
            return null;
        }

        // Checks 1 and 0 first, then falls to Boolean.valueOf, which gives true only for "true" in
        // any letter case; "yes" therefore reads as false.
        if (value.equalsIgnoreCase("1")) {
            return true;
        }

        if (value.equalsIgnoreCase("0")) {
            return false;
        }

        return Boolean.valueOf(value);
    }

    public Double getDoubleData(PlaceListItemDataType type) {
        String value = getStringData(type);
        if (value == null) {
            return null;
        }

        // Unlike getIntData, malformed text is not caught, so Double.valueOf passes a
        // NumberFormatException to the caller.
        return Double.valueOf(value);
    }

    public String getStringData(PlaceListItemDataType type) {
        PlaceListItemData placeListItemData = getData(type, false);
        if (placeListItemData == null) {
            return null;
        }

        return placeListItemData.getValue();
    }

    public UUID getUuidData(PlaceListItemDataType type) {
        PlaceListItemData placeListItemData = getData(type, false);
        if (placeListItemData == null) {
            return null;
        }

        // UUID.fromString throws IllegalArgumentException if the stored text is not a UUID.
        return UUID.fromString(placeListItemData.getValue());
    }

    public PlaceListItemData getData(PlaceListItemDataType type, boolean includeDeleted) {
        // No collection is present on an item built with new that ORMLite has not loaded.
        if (mItemsData == null) {
            return null;
        }

        for (PlaceListItemData itemData : mItemsData) {
            // Returns the first match in collection order; deleted entries are skipped unless
            // includeDeleted is true, and every typed getter passes false.
            if (itemData.getType() == type && (includeDeleted || !itemData.isDeleted())) {
                return itemData;
            }
        }
        return null;
    }

    public void setDataValue(String value, PlaceListItemDataType type) throws IllegalArgumentException {
        // Updates the first entry of the type even if it is marked deleted, unlike getData. A null
        // collection throws NullPointerException, and a missing type throws the exception below,
        // so the entry must already exist.
        for (PlaceListItemData data : mItemsData) {
            if (data.getType() == type) {
                data.setValue(value);
                return;
            }
        }

        throw new IllegalArgumentException("No data of type " + type + " found, no change will be made!");
    }

    public boolean isSeparator() {
        return getType() == PlaceListItemType.SEPARATOR;
    }

    public boolean isCustomPin() {
        return getType() == PlaceListItemType.PIN;
    }

    public boolean isLocation() {
        return getType() == PlaceListItemType.GARSAVEX_LOCATION;
    }

    public boolean isTour() {
        return getType() == PlaceListItemType.TOUR;
    }

    public boolean isUnknownType() {
        return getType() == PlaceListItemType.UNKNOWN;
    }

    public boolean hasValidCoordinates() {
        Double lat = getDoubleData(PlaceListItemDataType.LATITUDE);
        Double lon = getDoubleData(PlaceListItemDataType.LONGITUDE);
        // Both coordinates must be present and not both zero: (0, 12.3) is valid, while (0, 0) and
        // a missing longitude are not.
        return lat != null && lon != null && (lat != 0 || lon != 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so subclasses can compare equal, unlike the getClass check in
        // PlaceList; the comparison is by UUID only.
        if (!(o instanceof PlaceListItem)) return false;

        PlaceListItem that = (PlaceListItem) o;

        return mPlaceListItemId.equals(that.mPlaceListItemId);
    }

    public android.location.Location getAndroidLocation() {
        if (mAndroidLocation == null) {
            mAndroidLocation = new android.location.Location("garsavex");
            // Both coordinates are unboxed, so a missing LATITUDE or LONGITUDE throws
            // NullPointerException; once built, the location ignores later coordinate changes.
            mAndroidLocation.setLatitude(getDoubleData(PlaceListItemDataType.LATITUDE));
            mAndroidLocation.setLongitude(getDoubleData(PlaceListItemDataType.LONGITUDE));
        }

        return mAndroidLocation;
    }

    @Override
    public int hashCode() {
        return mPlaceListItemId.hashCode();
    }

    @Override
    public String toString() {
        // The name comes from live NAME data only, so a deleted name prints as null; mType prints
        // as null until getType has run.
        return "PlaceListItem{" +
                "mPlaceListItemId=" + mPlaceListItemId +
                ", mTypeId=" + mTypeId +
                ", mType=" + mType +
                ", mModifiedDate=" + mModifiedDate +
                ", mDeleted=" + mDeleted +
                ", name=" + getStringData(PlaceListItemDataType.NAME) +
                '}';
    }
}
