/*
 * Holds a line of map points and the color to draw it in; setPoints keeps the given list itself,
 * so later changes to that list show through getPoints.
 */
package com.garsavex.models;

import java.io.Serializable;
import java.util.List;

public class MapTrack implements Serializable {

	private static final long serialVersionUID = 938864813035611046L;
	
	private List<MapPoint> mPoints;
	private int mTrackColor;
	
	public List<MapPoint> getPoints() {
		return mPoints;
	}
	
	public int getTrackColor() {
		return mTrackColor;
	}
	
	public void setPoints(List<MapPoint> points) {
		mPoints = points;
	}
	
	public void setTrackColor(int trackColor) {
		mTrackColor = trackColor;
	}

}
