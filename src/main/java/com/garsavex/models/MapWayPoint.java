/*
 * Adds an icon name, title and description to a map point and can build an android Location for
 * it. getAndroidLocation creates that object on the first call and returns the same one
 * afterwards; because the field is transient it is not serialized and is rebuilt after
 * deserialization.
 */
package com.garsavex.models;

public class MapWayPoint extends MapPoint {

	private static final long serialVersionUID = 3534139210532485184L;

	private String mIconName;
	private String mTitle;
	private String mDescription;

	private transient android.location.Location mAndroidLocation;
	
	public MapWayPoint(double latitude, double longitude) {
		super(latitude, longitude);
	}
	
	public String getIconName() {
		return mIconName;
	}
	
	public void setIconName(String iconName) {
		mIconName = iconName;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}

	public android.location.Location getAndroidLocation() {
		if(mAndroidLocation == null) {
			mAndroidLocation = new android.location.Location("garsavex");
			mAndroidLocation.setLatitude(mLatitude);
			mAndroidLocation.setLongitude(mLongitude);
		}
		return mAndroidLocation;
	}
	
	/**
	 * Applies the same rule as MapPoint: only exactly 0, 0 counts as missing coordinates.
	 */
	@Override
	public boolean hasValidCoordinates() {
		return mLatitude != 0.0 || mLongitude != 0.0;
	}

}
