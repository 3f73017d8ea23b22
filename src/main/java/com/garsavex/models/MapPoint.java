/*
 * Holds a latitude and longitude fixed at construction, and treats the point 0, 0 as unset:
 * hasValidCoordinates is false only when both are exactly zero, so 0, 12.5 counts as valid.
 */
package com.garsavex.models;

import java.io.Serializable;

public class MapPoint implements Serializable {

	private static final long serialVersionUID = -90224846582698404L;

	protected double mLatitude;
	protected double mLongitude;

	public MapPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public boolean hasValidCoordinates() {
		return mLatitude != 0.0 || mLongitude != 0.0;
	}

}
