/*
 * Holds a latitude/longitude rectangle with derived spans and center, and tests containment and
 * geodesic-area overlap between rectangles. The plain setters and the four-bound constructor
 * recompute the derived values through refreshSpansAndCenter; the NoRefresh setters leave them
 * unchanged until the caller runs it. Areas use the WGS84 ellipsoid and one PolygonArea per
 * instance, cleared and refilled by each area call.
 */
package com.garsavex.models;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.PolygonArea;

public class BoundingBox {

	private double mMinimumLatitude;
	private double mMaximumLatitude;
	private double mMinimumLongitude;
	private double mMaximumLongitude;
	private double mLatitudeSpan;
	private double mLongitudeSpan;
	/**
	 * The altitude of this Location is never set in this class but is still compared in equals and
	 * hashCode.
	 */
	private final android.location.Location mCenter = new android.location.Location("garsavex");
	/**
	 * Shared scratch polygon for area(); the false argument makes it a closed polygon rather than
	 * a polyline.
	 */
	private final PolygonArea mArea = new PolygonArea(Geodesic.WGS84, false);

	public BoundingBox() {
		refreshSpansAndCenter();
	}

	public BoundingBox(double minimumLatitude, double maximumLatitude,
						double minimumLongitude, double maximumLongitude) {
		mMinimumLatitude = minimumLatitude;
		mMaximumLatitude = maximumLatitude;
		mMinimumLongitude = minimumLongitude;
		mMaximumLongitude = maximumLongitude;
		refreshSpansAndCenter();
	}

	/**
	 * Copies the spans and center instead of recomputing them, so unrefreshed NoRefresh edits in
	 * the source carry over; only latitude and longitude of the center are copied.
	 */
	public BoundingBox(BoundingBox box) {
		mMinimumLatitude = box.mMinimumLatitude;
		mMaximumLatitude = box.mMaximumLatitude;
		mMinimumLongitude = box.mMinimumLongitude;
		mMaximumLongitude = box.mMaximumLongitude;
		mLatitudeSpan = box.mLatitudeSpan;
		mLongitudeSpan = box.mLongitudeSpan;
		mCenter.setLatitude(box.mCenter.getLatitude());
		mCenter.setLongitude(box.mCenter.getLongitude());
	}

	public double getMinimumLatitude() {
		return mMinimumLatitude;
	}

	public double getMaximumLatitude() {
		return mMaximumLatitude;
	}

	public double getMinimumLongitude() {
		return mMinimumLongitude;
	}

	public double getMaximumLongitude() {
		return mMaximumLongitude;
	}

	/**
	 * Returns the internal Location itself, so changing it changes this box's center and equality.
	 */
	public android.location.Location getCenterLocation() {
		return mCenter;
	}

	public double getCenterLatitude() {
		return mCenter.getLatitude();
	}

	public double getCenterLongitude() {
		return mCenter.getLongitude();
	}

	public void setMinimumLatitude(double minimumLatitude) {
		mMinimumLatitude = minimumLatitude;
		refreshSpansAndCenter();
	}

	public void setMaximumLatitude(double maximumLatitude) {
		mMaximumLatitude = maximumLatitude;
		refreshSpansAndCenter();
	}

	public void setMinimumLongitude(double minimumLongitude) {
		mMinimumLongitude = minimumLongitude;
		refreshSpansAndCenter();
	}

	public void setMaximumLongitude(double maximumLongitude) {
		mMaximumLongitude = maximumLongitude;
		refreshSpansAndCenter();
	}

	/**
	 * Changes only the bound; spans and center keep their old values until refreshSpansAndCenter
	 * runs, which lets several bounds change with a single recomputation.
	 */
	public void setMinimumLatitudeNoRefresh(double minimumLatitude) {
		mMinimumLatitude = minimumLatitude;
	}

	public void setMaximumLatitudeNoRefresh(double maximumLatitude) {
		mMaximumLatitude = maximumLatitude;
	}

	public void setMinimumLongitudeNoRefresh(double minimumLongitude) {
		mMinimumLongitude = minimumLongitude;
	}

	public void setMaximumLongitudeNoRefresh(double maximumLongitude) {
		mMaximumLongitude = maximumLongitude;
	}

	/**
	 * Center is minimum plus half the span: latitudes 10 and 20 give span 10 and center 15,
	 * longitudes -5 and 5 give span 10 and center 0.
	 */
	public void refreshSpansAndCenter() {
		mLatitudeSpan = Math.abs(mMaximumLatitude - mMinimumLatitude);
		mLongitudeSpan = Math.abs(mMaximumLongitude - mMinimumLongitude);
		mCenter.setLatitude(mMinimumLatitude + mLatitudeSpan / 2);
		mCenter.setLongitude(mMinimumLongitude + mLongitudeSpan / 2);
	}

	public boolean containedIn(BoundingBox box) {
		return containedIn(box.mMinimumLatitude, box.mMaximumLatitude,
				box.mMinimumLongitude, box.mMaximumLongitude);
	}

	public boolean containedIn(double minimumLatitude, double maximumLatitude,
							   double minimumLongitude, double maximumLongitude) {
		// All four edges are inclusive, so a box counts as contained in an equal box; spans and
		// center play no part.
		return mMinimumLatitude >= minimumLatitude
				&& mMaximumLatitude <= maximumLatitude
				&& mMinimumLongitude >= minimumLongitude
				&& mMaximumLongitude <= maximumLongitude;
	}

	public double area() {
		return area(mMinimumLatitude, mMaximumLatitude,
				mMinimumLongitude, mMaximumLongitude);
	}

	private double area(double minimumLatitude, double maximumLatitude,
						 double minimumLongitude, double maximumLongitude) {
		// Clear drops the corners from the previous call; the ring then runs north-west,
		// north-east, south-east, south-west.
		mArea.Clear();
		mArea.AddPoint(maximumLatitude, minimumLongitude);
		mArea.AddPoint(maximumLatitude, maximumLongitude);
		mArea.AddPoint(minimumLatitude, maximumLongitude);
		mArea.AddPoint(minimumLatitude, minimumLongitude);
		return mArea.Compute().area;
	}

	/**
	 * Twice the intersection area divided by the summed areas. Identical boxes give 1. Disjoint
	 * boxes, whose intersection bounds would invert, give 0.
	 */
	public double overlapRatio(BoundingBox other) {
		// The intersection is empty when its lower bound exceeds its upper bound on either axis;
		// touching boxes pass and score 0, while two zero-area boxes at one point divide 0 by 0
		// and give NaN.
		if (Math.max(mMinimumLatitude, other.mMinimumLatitude) > Math.min(mMaximumLatitude, other.mMaximumLatitude)
				|| Math.max(mMinimumLongitude, other.mMinimumLongitude) > Math.min(mMaximumLongitude, other.mMaximumLongitude)) {
			return 0;
		}
		// Example near the equator: latitudes 0–2 and 1–3 over equal longitudes intersect in 1–2,
		// so the ratio is about 2·1/(2+2) = 0.5.
		return area(Math.max(mMinimumLatitude, other.mMinimumLatitude),
				Math.min(mMaximumLatitude, other.mMaximumLatitude),
				Math.max(mMinimumLongitude, other.mMinimumLongitude),
				Math.min(mMaximumLongitude, other.mMaximumLongitude)) * 2
				/ (area() + other.area());
	}

	/**
	 * Compares the bounds, the derived spans and the center with its altitude, so equal bounds are
	 * unequal if one box holds unrefreshed edits; Double.compare makes NaN equal NaN and 0.0
	 * differ from -0.0.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BoundingBox that = (BoundingBox) o;

		if (Double.compare(that.mMinimumLatitude, mMinimumLatitude) != 0) return false;
		if (Double.compare(that.mMaximumLatitude, mMaximumLatitude) != 0) return false;
		if (Double.compare(that.mMinimumLongitude, mMinimumLongitude) != 0) return false;
		if (Double.compare(that.mMaximumLongitude, mMaximumLongitude) != 0) return false;
		if (Double.compare(that.mLatitudeSpan, mLatitudeSpan) != 0) return false;
		if (Double.compare(that.mLongitudeSpan, mLongitudeSpan) != 0) return false;
		if (Double.compare(mCenter.getLatitude(), that.mCenter.getLatitude()) != 0) return false;
		if (Double.compare(mCenter.getLongitude(), that.mCenter.getLongitude()) != 0) return false;
		return Double.compare(mCenter.getAltitude(), that.mCenter.getAltitude()) == 0;

	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Mixes the same nine values equals compares, each folded to 32 bits by XOR of its halves,
		// with factor 31, so equal boxes hash equally.
		temp = Double.doubleToLongBits(mMinimumLatitude);
		result = (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mMaximumLatitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mMinimumLongitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mMaximumLongitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mLatitudeSpan);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mLongitudeSpan);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mCenter.getLatitude());
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mCenter.getLongitude());
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(mCenter.getAltitude());
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "BoundingBox{" +
				"mMinimumLatitude=" + mMinimumLatitude +
				", mMaximumLatitude=" + mMaximumLatitude +
				", mMinimumLongitude=" + mMinimumLongitude +
				", mMaximumLongitude=" + mMaximumLongitude +
				", mLatitudeSpan=" + mLatitudeSpan +
				", mLongitudeSpan=" + mLongitudeSpan +
				", mCenter=" + mCenter +
				'}';
	}
}
