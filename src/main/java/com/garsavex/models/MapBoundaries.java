/*
 * Stores one guide's map area as a table row with upper-left and bottom-right corners, the highest
 * zoom level and the map file size. Columns use explicitly set capitalized names, and no DAO class
 * is named, so the persistence library's default DAO handles the table. toBoundingBox turns the
 * corners into a BoundingBox.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "MapBoundaries")
public class MapBoundaries implements Serializable {

	private static final long serialVersionUID = -5958407763133002061L;
	
	/**
	 * The unique combination holds this field alone, so each guide has at most one row.
	 */
	@DatabaseField(columnName = "GuideId", uniqueCombo=true)
	private int guideId;
	@DatabaseField(columnName = "UpperLeftLatitude")
	private double upperLeftLatitude;
	@DatabaseField(columnName = "UpperLeftLongitude")
	private double upperLeftLongitude;
	@DatabaseField(columnName = "BottomRightLatitude")
	private double bottomRightLatitude;
	@DatabaseField(columnName = "BottomRightLongitude")
	private double bottomRightLongitude;
	@DatabaseField(columnName = "MaxZoomLevel")
	private double maxZoomLevel;
	@DatabaseField(columnName = "MapFileSize")
	private float mapFileSize;
	
	
	public int getGuideId() {
		return guideId;
	}
	
	public void setGuideId(int guideId) {
		this.guideId = guideId;
	}
	
	public double getUpperLeftLatitude() {
		return upperLeftLatitude;
	}
	
	public void setUpperLeftLatitude(double upperLeftLatitude) {
		this.upperLeftLatitude = upperLeftLatitude;
	}
	
	public double getUpperLeftLongitude() {
		return upperLeftLongitude;
	}
	
	public void setUpperLeftLongitude(double upperLeftLongitude) {
		this.upperLeftLongitude = upperLeftLongitude;
	}

	public double getBottomRightLatitude() {
		return bottomRightLatitude;
	}

	public void setBottomRightLatitude(double bottomRightLatitude) {
		this.bottomRightLatitude = bottomRightLatitude;
	}

	public double getBottomRightLongitude() {
		return bottomRightLongitude;
	}

	public void setBottomRightLongitude(double bottomRightLongitude) {
		this.bottomRightLongitude = bottomRightLongitude;
	}

	public double getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public void setMaxZoomLevel(double maxZoomLevel) {
		this.maxZoomLevel = maxZoomLevel;
	}

	public float getMapFileSize() {
		return mapFileSize;
	}

	public void setMapFileSize(float mapFileSize) {
		this.mapFileSize = mapFileSize;
	}
	
	/**
	 * Passes bottom-right latitude, upper-left latitude, upper-left longitude and bottom-right
	 * longitude in that order, splitting the corners so both latitudes come first; this order has
	 * to match the BoundingBox constructor.
	 */
	public BoundingBox toBoundingBox() {
		return new BoundingBox(bottomRightLatitude, upperLeftLatitude, upperLeftLongitude, bottomRightLongitude);
	}
	
}
