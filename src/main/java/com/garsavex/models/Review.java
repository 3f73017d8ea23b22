/*
 * Holds one location review as an ORMLite row: its text, its author, and the guide and trip it was
 * written for. Creation time is stored as text. On first request, getCreationDate turns it into a
 * Date and keeps that result in a field that is not stored.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.helpers.TwLog;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName = "LocationReviews")
public class Review implements Serializable {

	private static final long serialVersionUID = 6183805598667012897L;

	public static final String COLUMN_CREATION_TIME = "creationTime";

	public static final DateFormat CREATION_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * uniqueCombo on locationId, authorId, guideId and tripId makes the combination of these four
	 * columns unique in the table. reviewId is not part of it.
	 */
	@DatabaseField(uniqueCombo = true)
	private int locationId;

	@DatabaseField
	private String reviewText;

	@DatabaseField
	private String creationTime;

	@DatabaseField
	private String authorName;

	@DatabaseField
	private int reviewId;

	/**
	 * Id of the author's profile.
	 */
	@DatabaseField(uniqueCombo = true)
	private long authorId;

	/**
	 * Guide ID for which this review has been written.
	 */
	@DatabaseField(uniqueCombo = true)
	private int guideId;

	/**
	 * Trip ID for which this review has been written.
	 */
	@DatabaseField(uniqueCombo = true)
	private int tripId;

	/**
	 * Not a column. getCreationDate fills it once, and setCreationTime does not reset it when the
	 * text changes.
	 */
	private Date mCreationDate;

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public String getReviewText() {
		return reviewText;
	}

	public void setReviewText(String reviewText) {
		this.reviewText = reviewText;
	}

	public String getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(String creationTime) {
		this.creationTime = creationTime;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public int getReviewId() {
		return reviewId;
	}

	public void setReviewId(int reviewId) {
		this.reviewId = reviewId;
	}

	public long getAuthorId() {
		return authorId;
	}

	public void setAuthorId(long authorId) {
		this.authorId = authorId;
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

	public Date getCreationDate() {
		if (mCreationDate == null) {
			try {
				// Parses with the pattern yyyy-MM-dd HH:mm. A null or differently shaped string
				// throws, and the catch below handles it.
				mCreationDate = CREATION_TIME_FORMAT.parse(creationTime);
			}
			catch (Exception e) {
				// Falls back to the current time and caches it, so later calls return that same
				// instant instead of retrying the parse.
				mCreationDate = new Date();
				TwLog.v(getClass(), "Could not make date object from creation timestamp!");
				e.printStackTrace();
			}
		}

		return mCreationDate;
	}

}
