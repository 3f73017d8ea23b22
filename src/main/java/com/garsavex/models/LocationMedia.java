/*
 * Stores one image or video attached to a trip, guide and location, with its URL, author, source,
 * display order, prefetch level and category. The persistence library maps each annotated field to
 * a column of the same name, since none gives a columnName. Type and category are kept as plain
 * ints; getMediaCategoryEnum turns the stored category into its enum.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationMediaDao;

import java.io.Serializable;

@DatabaseTable(daoClass = LocationMediaDao.class, tableName = "LocationMedia")
public class LocationMedia implements Serializable {

	/**
	 * These names equal the field names below, which is what lets them serve as column names in
	 * queries, because the fields rely on default naming; renaming a field breaks the match.
	 */
	public static final String COLUMN_MEDIA_ID = "mediaId";
	public static final String COLUMN_MEDIA_URL = "mediaUrl";
	public static final String COLUMN_MEDIA_TYPE_ID = "mediaTypeId";
	public static final String COLUMN_SEQ_ORDER = "seqOrder";
	
	
	/**
	 * Expected values of mediaTypeId: 1 marks an image, 2 a video.
	 */
	public static int MEDIA_TYPE_ID_IMAGE = 1;
	public static int MEDIA_TYPE_ID_VIDEO = 2;
	
	private static final long serialVersionUID = -7145564965065103623L;

	/**
	 * The four uniqueCombo fields together form the unique key, so the same URL may be stored for
	 * another trip, guide or location but only once per combination.
	 */
	@DatabaseField(uniqueCombo = true)
	private int tripId;
	@DatabaseField(uniqueCombo = true)
	private int guideId;
	@DatabaseField(uniqueCombo = true)
	private int locationId;
	@DatabaseField(uniqueCombo = true)
	private String mediaUrl;
	@DatabaseField
	private int mediaTypeId;
	@DatabaseField
	private String mediaAuthor;
	@DatabaseField
	private String mediaSource;
	@DatabaseField
	private int seqOrder;
	@DatabaseField
	private int prefetchLevel;
	@DatabaseField
	private int mediaCategory; //LocationMediaCategory
	@DatabaseField
	private long mediaId;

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

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public int getMediaTypeId() {
		return mediaTypeId;
	}

	public void setMediaTypeId(int mediaTypeId) {
		this.mediaTypeId = mediaTypeId;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}
	
	public String getMediaAuthor() {
		return mediaAuthor;
	}
	
	public void setMediaAuthor(String mediaAuthor) {
		this.mediaAuthor = mediaAuthor;
	}
	
	public String getMediaSource() {
		return mediaSource;
	}
	
	public void setMediaSource(String mediaSource) {
		this.mediaSource = mediaSource;
	}

	public int getPrefetchLevel() {
		return prefetchLevel;
	}

	public void setPrefetchLevel(int prefetchLevel) {
		this.prefetchLevel = prefetchLevel;
	}

	public int getSeqOrder() {
		return seqOrder;
	}

	public void setSeqOrder(int seqOrder) {
		this.seqOrder = seqOrder;
	}

	public int getMediaCategory() {
		return mediaCategory;
	}

	public LocationMediaCategory getMediaCategoryEnum() {
		return LocationMediaCategory.fromId(mediaCategory);
	}
	
	public void setMediaCategory(int mediaCategory) {
		this.mediaCategory = mediaCategory;
	}

	public long getMediaId() {
		return mediaId;
	}
	
	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

}
