/*
 * Links one PlaceList to one PlaceListItem as an ORMLite row and records the item's position in
 * that list as an integer sequence, along with a modified timestamp and a soft-delete flag. Once
 * set, both links are fixed. setPlaceList and setPlaceListItem accept only a newer copy of the
 * same list or item, compared by id, and throw otherwise. Rows are identified by a UUID key, which
 * also drives equals and hashCode.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Maps PlaceLists to PlaceListItems and saves the Sequence. This table is just for mapping!
 */
@SuppressWarnings("UnusedDeclaration")
@DatabaseTable(tableName = "PlaceListToPlaceListItem", daoClass = PlaceListToPlaceListItemDao.class)
public class PlaceListToPlaceListItem implements Serializable
{
    private static final long serialVersionUID = -5532544482879819240L;
	public static final String COLUMN_PLACELIST_ID = "placeListId";
	public static final String COLUMN_PLACELISTITEM_ID = "placeListItemId";
	public static final String COLUMN_SEQUENCE = "sequence";
	public static final String COLUMN_MODIFIED = "modified";
	public static final String COLUMN_IS_DELETED = "isDeleted";

    public static final String COLUMN_PLACELIST_TO_PLACELISTITEM_ID = "placeListToPlaceListItemId";

	/**
	 * ORMLite generates a random UUID on create when this is null. allowGeneratedIdInsert keeps an
	 * id that was set through the setter.
	 */
	@DatabaseField(columnName = COLUMN_PLACELIST_TO_PLACELISTITEM_ID, generatedId = true, allowGeneratedIdInsert = true, dataType = DataType.UUID, canBeNull = false)
	private UUID mPlaceListToPlaceListItemId;

    /**
     * This link is foreign without auto-refresh, so after a query only the PlaceList's id is
     * filled in. Its other fields stay empty until the full list is supplied through setPlaceList
     * or refreshed.
     */
    @DatabaseField(columnName = COLUMN_PLACELIST_ID, canBeNull = false, foreign = true)
	private PlaceList mPlaceList;

    /**
     * Same as the list link: a loaded row carries a PlaceListItem with only its id populated.
     */
    @DatabaseField(columnName = COLUMN_PLACELISTITEM_ID, canBeNull = false, foreign = true)
	private PlaceListItem mPlaceListItem;

    /**
     * Position of the item within the list. Nothing here enforces an ordering, and the value is 0
     * until setSequence is called.
     */
    @DatabaseField(columnName = COLUMN_SEQUENCE)
	private int mSequence;

    @DatabaseField(columnName = COLUMN_MODIFIED, canBeNull = false, persisterClass = DateLongSecondsType.class)
	private Date mModifiedDate = new Date();

    @DatabaseField(columnName = COLUMN_IS_DELETED, defaultValue = "0", canBeNull = false)
	private boolean mDeleted;

    public PlaceListToPlaceListItem()
    {
        // ORM Lite requires a no-arg constructor.
    }

    /**
     * The sequence stays 0, and the key stays null until it is set or generated on create.
     */
    public PlaceListToPlaceListItem(PlaceList placeList, PlaceListItem placeListItem)
    {
        this.mPlaceList = placeList;
        this.mPlaceListItem = placeListItem;
    }

    public UUID getPlaceListToPlaceListItemId()
    {
        return mPlaceListToPlaceListItemId;
    }

    public void setPlaceListToPlaceListItemId(UUID placeListToPlaceListItemId)
    {
        mPlaceListToPlaceListItemId = placeListToPlaceListItemId;
    }

    public PlaceList getPlaceList()
    {
        return mPlaceList;
    }

    public void setPlaceList(PlaceList placeList)
    {
        // Passes when no list is held yet, or when the new list has the same id, e.g. a freshly
        // loaded copy replacing the id-only object ORMLite built. A null argument on a mapping
        // that already holds a list throws NullPointerException.
        if (mPlaceList != null && !mPlaceList.getPlaceListId().equals(placeList.getPlaceListId()))
        {
            throw new IllegalArgumentException("You CANNOT change to which PlaceList a mapping belongs! Create a new " +
                                               "mapping instead. This method should only be used to update the mapping with " +
                                               "a newer state of the SAME PlaceList.");
        }

        mPlaceList = placeList;
    }

    public void setPlaceListItem(PlaceListItem placeListItem)
    {
        // The same rule applies to the item: its id must match the one already held.
        if (mPlaceListItem != null && !mPlaceListItem.getPlaceListItemId().equals(placeListItem.getPlaceListItemId()))
        {
            throw new IllegalArgumentException("You CANNOT change to which PlaceListItem a mapping belongs! Create a new " +
                                               "mapping instead. This method should only be used to update the mapping with " +
                                               "a newer state of the SAME PlaceListItem.");
        }

        mPlaceListItem = placeListItem;
    }

    public PlaceListItem getPlaceListItem()
    {
        return mPlaceListItem;
    }

    public int getSequence()
    {
        return mSequence;
    }

    public void setSequence(int sequence)
    {
        mSequence = sequence;
    }

    public boolean isDeleted()
    {
        return mDeleted;
    }

    public void setDeleted(boolean deleted)
    {
        mDeleted = deleted;
    }

    public Date getModifiedDate()
    {
        return mModifiedDate;
    }

    public void setModifiedDate(Date modifiedDate)
    {
        mModifiedDate = modifiedDate;
    }

    @Override
    public String toString()
    {
        // The linked list and item are left out of the output.
        return "PlaceListToPlaceListItem{" +
                "mPlaceListToPlaceListItemId=" + mPlaceListToPlaceListItemId +
                ", mSequence=" + mSequence +
                ", mDeleted=" + mDeleted +
                ", mModifiedDate=" + mModifiedDate +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaceListToPlaceListItem that = (PlaceListToPlaceListItem) o;

        // Only the UUID keys are compared, so the key must be set before comparing.
        return this.mPlaceListToPlaceListItemId.equals(that.getPlaceListToPlaceListItemId());
    }

    @Override
    public int hashCode()
    {
        return mPlaceListToPlaceListItemId.hashCode();
    }
}
