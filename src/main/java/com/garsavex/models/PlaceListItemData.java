/*
 * Stores one typed string value attached to a place list item as an ORMLite row. Each row points
 * at its owning PlaceListItem and holds a numeric type id, a modified timestamp and a soft-delete
 * flag. The PlaceListItemDataType enum is not a column. The constructor, setType and setTypeId set
 * it together with the id, and after a load getType rebuilds it on demand from the id. equals and
 * hashCode use only the row's UUID.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * PlaceListItemData contains data to be saved to a {@link com.garsavex.models.PlaceListItem}, such as name, lat, long,
 * etc. Each data point belongs to a {@link com.garsavex.models.PlaceListItem} by the reference {@code placeListItemId}.
 */
@DatabaseTable(tableName = "PlaceListItemData", daoClass = PlaceListItemDataDao.class)
public class PlaceListItemData implements Serializable
{
    /**
     * Name of the column for the list item id.
     */
    public static final String COLUMN_PLACE_LIST_ITEM_ID = "placeListItemId";

    public static final String COLUMN_PLACE_LIST_ITEM_DATA_ID = "placeListItemDataId";
	public static final String COLUMN_PLACE_LIST_ITEM_DATA_TYPE_ID = "placeListItemDataTypeId";

    public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_MODIFIED = "modified";
	public static final String COLUMN_IS_DELETED = "isDeleted";

    /**
     * Name of the foreign place list item field as declared by the @DatabaseField annotation
     * {@code mPlaceListItem} (see below).
     */
    public static final String FOREIGN_FIELD_NAME_PLACE_LIST_ITEM = "mPlaceListItem";

    /**
     * ORMLite creates a random UUID for this key when a row is created with it unset.
     * allowGeneratedIdInsert lets an id set through setPlaceListItemDataId be inserted instead.
     */
    @DatabaseField(columnName = COLUMN_PLACE_LIST_ITEM_DATA_ID, generatedId = true, allowGeneratedIdInsert = true, dataType = DataType.UUID, canBeNull = false)
	private UUID mPlaceListItemDataId;

    /**
     * With foreignAutoRefresh, the referenced PlaceListItem is loaded in full from its own table
     * whenever this row is read, not just its id.
     */
    @DatabaseField(columnName = COLUMN_PLACE_LIST_ITEM_ID, foreign = true, foreignAutoRefresh = true)
	private PlaceListItem mPlaceListItem;

    /**
     * The placeListItemDataTypeId defines of what type the PlaceListItemData is. To access this type in the correct
     * type, use {@link PlaceListItemDataType}.
     */
    @DatabaseField(columnName = COLUMN_PLACE_LIST_ITEM_DATA_TYPE_ID)
    private int mPlaceListItemDataTypeId;
    /**
     * This field is not annotated, so it is never stored. It caches the enum for
     * mPlaceListItemDataTypeId and is null right after ORMLite loads a row, until getType fills
     * it.
     */
    private PlaceListItemDataType mPlaceListItemDataType;

    @DatabaseField(columnName = COLUMN_VALUE, canBeNull = false)
	private String mValue;

    /**
     * Set to the moment the object is built. None of the setters here touch it, so callers must
     * set it themselves when a value changes.
     */
    @DatabaseField(columnName = COLUMN_MODIFIED, canBeNull = false, persisterClass = DateLongSecondsType.class)
	private Date mModifiedDate = new Date();

    /**
     * The column default of 0 reads back as false.
     */
    @DatabaseField(columnName = COLUMN_IS_DELETED, defaultValue = "0", canBeNull = false)
	private boolean mDeleted;

    @SuppressWarnings("UnusedDeclaration")
	public PlaceListItemData()
    {
        // ORM Lite requires a no-arg constructor.
    }

    /**
     * Keeps the id and the cached enum in step. A null type throws NullPointerException at getId.
     */
    public PlaceListItemData(PlaceListItem placeListItem, PlaceListItemDataType placeListItemDataType, String value)
    {
        mPlaceListItem = placeListItem;
        mPlaceListItemDataType = placeListItemDataType;
        mPlaceListItemDataTypeId = placeListItemDataType.getId();
        mValue = value;
    }

    public UUID getPlaceListItemDataId()
    {
        return mPlaceListItemDataId;
    }

    public void setPlaceListItemDataId(UUID placeListItemDataId)
    {
        mPlaceListItemDataId = placeListItemDataId;
    }

    public PlaceListItem getPlaceListItem()
    {
        return mPlaceListItem;
    }

    public void setPlaceListItem(PlaceListItem mPlaceListItem)
    {
        this.mPlaceListItem = mPlaceListItem;
    }

    /**
     * Only the stored id changes here. A type already cached by the constructor, setType or
     * getType stays as it was, whereas setTypeId replaces both.
     */
    public void setPlaceListItemDataTypeId(int placeListItemDataTypeId)
    {
        mPlaceListItemDataTypeId = placeListItemDataTypeId;
    }

    public String getValue()
    {
        return mValue;
    }

    public void setValue(String value)
    {
        mValue = value;
    }

    public PlaceListItemDataType getType()
    {
        // Initialize if the type is not set.
        if (mPlaceListItemDataType == null)
        {
            // valueOf scans the enum constants and returns UNKNOWN for an id that matches none. An
            // unset id of 0 therefore yields UNKNOWN, and that result is cached from then on.
            mPlaceListItemDataType = PlaceListItemDataType.valueOf(mPlaceListItemDataTypeId);
        }

        return mPlaceListItemDataType;
    }

    public void setType(PlaceListItemDataType placeListItemDataType)
    {
        mPlaceListItemDataType = placeListItemDataType;
        mPlaceListItemDataTypeId = placeListItemDataType.getId();
    }
    
    /**
     * Sets the id and the enum together. An id with no matching constant, such as 0, caches
     * UNKNOWN while the raw id is kept as given.
     */
    public void setTypeId(int typeId) {
    	mPlaceListItemDataTypeId = typeId;
    	mPlaceListItemDataType = PlaceListItemDataType.valueOf(typeId);
    }
    /**
     * Returns the stored id. This can differ from getType().getId() when the id matches no
     * constant, e.g. 0 here against -1 for UNKNOWN.
     */
    public int getTypeId() {
    	return mPlaceListItemDataTypeId;
    }

    public Date getModifiedDate()
    {
        return mModifiedDate;
    }

    public void setModifiedDate(Date modifiedDate)
    {
        mModifiedDate = modifiedDate;
    }

    public boolean isDeleted()
    {
        return mDeleted;
    }

    public void setDeleted(boolean deleted)
    {
        mDeleted = deleted;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        PlaceListItemData that = (PlaceListItemData) o;
        // Only the UUID key is compared, so two copies of the same row are equal even if their
        // values or timestamps differ. The key must be assigned first.
        return this.mPlaceListItemDataId.equals(that.mPlaceListItemDataId);
    }

    @Override
    public int hashCode()
    {
        return mPlaceListItemDataId.hashCode();
    }

    @Override
    public String toString()
    {
        // The owning PlaceListItem is printed through its own toString.
        return "PlaceListItemData{" +
                "mPlaceListItemDataId=" + mPlaceListItemDataId +
                ", mPlaceListItem=" + mPlaceListItem +
                ", mValue='" + mValue + '\'' +
                ", mPlaceListItemDataTypeId=" + mPlaceListItemDataTypeId +
                ", mPlaceListItemDataType=" + mPlaceListItemDataType +
                ", mModifiedDate=" + mModifiedDate +
                ", mDeleted=" + mDeleted +
                '}';
    }
}
