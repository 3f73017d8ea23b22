/*
 * Records which purchase state applies to one guide, trip and language, plus four timestamps for
 * the guide, its photos, its map and its node index. The guide id, trip id and language form one
 * unique combination, so each such triple has at most one row. The state is persisted as an
 * integer and the dates go through DateLongSecondsType. isFree and getProductType turn the stored
 * state into free-or-paid and product-type decisions for callers.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(daoClass = GuidePurchaseStateDao.class, tableName = "GuidePurchaseStates")
public class GuidePurchaseState implements Serializable {

	private static final long serialVersionUID = 8319592781409207619L;

    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_PURCHASE_STATE = "state";
    public static final String COLUMN_TIMESTAMP_GUIDE = "timestampGuide";
    public static final String COLUMN_TIMESTAMP_PHOTOS = "timestampPhotos";
    public static final String COLUMN_TIMESTAMP_MAP = "timestampMap";
    public static final String COLUMN_TIMESTAMP_NODE_INDEX = "timestampNodeIndex";

	@DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
	private int guideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID, uniqueCombo = true)
    private int tripId;
	
	@DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
	private Language language;

	/**
	 * ENUM_INTEGER stores the constant's ordinal, so the order of PurchaseState constants is part
	 * of the stored data: inserting a constant before BASIC_PAID would make existing rows holding
	 * 3 read back as the new constant.
	 */
	@DatabaseField(columnName = COLUMN_PURCHASE_STATE, dataType = DataType.ENUM_INTEGER)
	private PurchaseState state;

	@DatabaseField(columnName = COLUMN_TIMESTAMP_GUIDE, persisterClass = DateLongSecondsType.class)
	private Date timestampGuide;

    @DatabaseField(columnName = COLUMN_TIMESTAMP_PHOTOS, persisterClass = DateLongSecondsType.class)
    private Date TimestampPhotos;

    @DatabaseField(columnName = COLUMN_TIMESTAMP_MAP, persisterClass = DateLongSecondsType.class)
    private Date TimestampMap;

	@DatabaseField(columnName = COLUMN_TIMESTAMP_NODE_INDEX, persisterClass = DateLongSecondsType.class)
	private Date timestampNodeIndex;

	/**
	 * toString returns the ordinal instead of the name, so BASIC_FREE prints as "2", and the State
	 * part of this class's toString shows that number.
	 */
	public static enum PurchaseState {
		PREVIEW, PREMIUM, BASIC_FREE, BASIC_PAID;

        @Override
        public String toString() {
            return Integer.toString(ordinal());
        }
    }

    public int getGuideId() {
		return guideId;
	}

	public void setGuideId(int guideId) {
		this.guideId = guideId;
	}

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public void setLanguage(Language language) {
		this.language = language;
	}

	public Language getLanguage() {
		return language;
	}

	public void setState(PurchaseState state) {
		this.state = state;
	}

	public PurchaseState getState() {
		return state;
	}

	public Date getTimestampGuide() {
		return timestampGuide;
	}
    
    public Date getTimestampMap() {
		return TimestampMap;
	}
    
    public Date getTimestampPhotos() {
		return TimestampPhotos;
	}

	public Date getTimestampNodeIndex() {
		return timestampNodeIndex;
	}

	public void setTimestampGuide(Date timestamp) {
		this.timestampGuide = timestamp;
	}
   
    public void setTimestampMap(Date timestamp) {
		this.TimestampMap = timestamp;
	}
    
    public void setTimestampPhotos(Date timestamp) {
		this.TimestampPhotos = timestamp;
	}
    
	public void setTimestampNodeIndex(Date timestamp) {
		this.timestampNodeIndex = timestamp;
	}

	public boolean isFree() {
		return isFree(state);
	}

    /**
     * Only BASIC_FREE and PREVIEW count as free; PREMIUM, BASIC_PAID and a null state all give
     * false.
     */
    public static boolean isFree(PurchaseState state) {
        return state == PurchaseState.BASIC_FREE || state == PurchaseState.PREVIEW;
    }

	/**
	 * PREVIEW is free yet maps to the PREMIUM product, while BASIC_PAID is paid yet maps to MINI.
	 * A null state makes the enum switch throw NullPointerException before any case is tried.
	 */
	public GuideProductType getProductType() {
		switch (state) {
		case BASIC_FREE:
		case BASIC_PAID:
			return GuideProductType.MINI;

		case PREVIEW:
		case PREMIUM:
			return GuideProductType.PREMIUM;

		// No current constant reaches this branch; a new PurchaseState constant lands here until
		// it gets its own case.
		default:
			throw new IllegalStateException("Unknown purchase state: " + state);
		}
	}

	@Override
	public String toString() {
		return "Guide ID = " + guideId 
                + ", Trip ID = " + tripId
                + ", Language = " + language 
				+ ", State = " + state 
				+ ", Timestamp guide = " + timestampGuide
				+ ", Timestamp photos = " + TimestampPhotos
				+ ", Timestamp map = " + TimestampMap
                + ", Timestamp street index = " + timestampNodeIndex;
	}

}
