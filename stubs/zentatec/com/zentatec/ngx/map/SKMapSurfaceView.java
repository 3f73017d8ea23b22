// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.maplistener.SKMapRegionChangedListener;
import com.zentatec.ngx.map.realreach.SKRealReachListener;
import com.zentatec.ngx.map.realreach.SKRealReachSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map surface: a plain view with a plain background that draws no map. It keeps the camera
 * (centre, zoom, bearing), the annotations, polylines and settings it is given, and projects
 * coordinates with Web Mercator (256 px tiles, no rotation) over the view's size (the display size
 * until it is laid out). Camera moves report to the holder's listeners on the main thread: the
 * region change and a rotation; pan and zoom actions are the user's gestures, which it has none of.
 */
public class SKMapSurfaceView extends View {
    public enum SKOrientationIndicatorType { CUSTOM_IMAGE }

    private static final int BACKGROUND_COLOR = 0xFFEAE6DF;
    private static final double TILE_SIZE = 256;
    private static final float MIN_FIT_ZOOM = 0;
    private static final float MAX_FIT_ZOOM = 19;
    private static final float TAP_RADIUS_DP = 24;
    private static final double METRES_PER_DEGREE = 111320;

    SKMapViewHolder holder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SKMapSettings mapSettings = new SKMapSettings();
    private final Map<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
    private final Map<Integer, SKPolyline> polylines = new LinkedHashMap<>();
    private SKCoordinate center = new SKCoordinate(0, 0);
    private float zoom = 1;
    private float bearing;
    private SKBoundingBox fittedBoundingBox;
    private SKCoordinate currentPosition;
    private SKRealReachListener realReachListener;
    private SKBoundingBox realReachBoundingBox;

    public SKMapSurfaceView(Context context) {
        super(context);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    // Annotations (last in the map is in front) and polylines (the overlays)

    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
        annotations.put(annotation.getUniqueID(), annotation);
        invalidate();
    }

    public void updateAnnotation(SKAnnotation annotation) {
        annotations.put(annotation.getUniqueID(), annotation);
        invalidate();
    }

    public void deleteAnnotation(int id) {
        annotations.remove(id);
        invalidate();
    }

    public void bringToFrontAnnotationWithID(int id) {
        SKAnnotation annotation = annotations.remove(id);
        if (annotation != null) {
            annotations.put(id, annotation);
        }
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        annotations.clear();
        invalidate();
    }

    public void addPolyline(SKPolyline polyline) {
        polylines.put(polyline.identifier, polyline);
        invalidate();
    }

    public void clearAllOverlays() {
        polylines.clear();
        invalidate();
    }

    /** For tests (not an SDK call): the annotations on the map, back to front. */
    public List<SKAnnotation> getAnnotations() {
        return new ArrayList<>(annotations.values());
    }

    /** For tests (not an SDK call): the polylines on the map. */
    public List<SKPolyline> getPolylines() {
        return new ArrayList<>(polylines.values());
    }

    /** For tests (not an SDK call): the bounding box last given to fitBoundingBox. */
    public SKBoundingBox getFittedBoundingBox() {
        return fittedBoundingBox;
    }

    // Camera

    public SKCoordinate getMapCenter() {
        return new SKCoordinate(center.getLatitude(), center.getLongitude());
    }

    public float getZoomLevel() {
        return zoom;
    }

    public float getMapBearing() {
        return bearing;
    }

    public SKCoordinateRegion getCurrentMapRegion() {
        return new SKCoordinateRegion(getMapCenter(), zoom);
    }

    public void animateToLocation(SKCoordinate location, int durationMillis) {
        moveCamera(location, zoom, bearing);
    }

    public void setZoom(float zoomLevel) {
        moveCamera(center, zoomLevel, bearing);
    }

    public void setZoomSmooth(float zoomLevel, int durationMillis) {
        moveCamera(center, zoomLevel, bearing);
    }

    public void animateToBearing(float bearing, boolean animated, int durationMillis) {
        moveCamera(center, zoom, bearing);
    }

    public void reportNewHeading(double heading) {
        if (mapSettings.headingMode == SKMapSettings.SKHeadingMode.ROTATING_MAP) {
            moveCamera(center, zoom, (float) heading);
        }
    }

    public void setPositionAsCurrent(SKCoordinate position, float accuracy, boolean animated) {
        currentPosition = position;
    }

    /** Centres the box and takes the highest zoom (0 to 19) at which it fits inside the padding. */
    public void fitBoundingBox(SKBoundingBox box, int paddingX, int paddingY, int unusedX, int unusedY) {
        double x1 = toX(box.getTopLeft().getLongitude());
        double x2 = toX(box.getBottomRight().getLongitude());
        double y1 = toY(box.getTopLeft().getLatitude());
        double y2 = toY(box.getBottomRight().getLatitude());
        double width = Math.max(1, viewWidth() - 2 * paddingX);
        double height = Math.max(1, viewHeight() - 2 * paddingY);
        double scale = Math.min(width / Math.abs(x2 - x1), height / Math.abs(y2 - y1)) / TILE_SIZE;
        float fitZoom = (float) Math.max(MIN_FIT_ZOOM, Math.min(MAX_FIT_ZOOM, Math.log(scale) / Math.log(2)));
        fittedBoundingBox = box;
        moveCamera(new SKCoordinate(toLatitude((y1 + y2) / 2), toLongitude((x1 + x2) / 2)), fitZoom, bearing);
    }

    private void moveCamera(SKCoordinate newCenter, float newZoom, float newBearing) {
        boolean rotated = newBearing != bearing;
        center = new SKCoordinate(newCenter.getLatitude(), newCenter.getLongitude());
        zoom = newZoom;
        bearing = newBearing;
        invalidate();
        SKCoordinateRegion region = getCurrentMapRegion();
        mainHandler.post(() -> {
            if (holder == null) {
                return;
            }
            SKMapRegionChangedListener regionListener = holder.regionChangedListener;
            if (regionListener != null) {
                regionListener.onMapRegionChangeStarted(region);
                regionListener.onMapRegionChanged(region);
            }
            if (rotated && holder.tapListener != null) {
                holder.tapListener.onRotateMap();
            }
            if (holder.regionChangedListener != null) {
                holder.regionChangedListener.onMapRegionChangeEnded(region);
            }
        });
    }

    /**
     * For tests (not an SDK call): a tap at the coordinate, reported as the SDK reports a touch:
     * action down and up, then the front-most annotation shown within 24 dp, or else a single tap.
     */
    public void tap(SKCoordinate coordinate) {
        if (holder == null) {
            return;
        }
        SKScreenPoint point = coordinateToPoint(coordinate);
        if (holder.actionListener != null) {
            holder.actionListener.onMapActionDown(point);
            holder.actionListener.onMapActionUp(point);
        }
        float radius = TAP_RADIUS_DP * getResources().getDisplayMetrics().density;
        SKAnnotation hit = null;
        for (SKAnnotation annotation : annotations.values()) {
            SKScreenPoint p = coordinateToPoint(annotation.getLocation());
            if (zoom >= annotation.minimumZoomLevel && Math.hypot(p.getX() - point.getX(), p.getY() - point.getY()) <= radius) {
                hit = annotation;
            }
        }
        if (hit != null) {
            if (holder.annotationListener != null) {
                holder.annotationListener.onAnnotationSelected(hit);
            }
        } else if (holder.tapListener != null) {
            holder.tapListener.onSingleTap(point);
        }
    }

    // Projection

    public SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        double scale = TILE_SIZE * Math.pow(2, zoom);
        return new SKScreenPoint(
                (float) ((toX(coordinate.getLongitude()) - toX(center.getLongitude())) * scale + viewWidth() / 2.0),
                (float) ((toY(coordinate.getLatitude()) - toY(center.getLatitude())) * scale + viewHeight() / 2.0));
    }

    public SKCoordinate pointToCoordinate(SKScreenPoint point) {
        double scale = TILE_SIZE * Math.pow(2, zoom);
        return new SKCoordinate(
                toLatitude(toY(center.getLatitude()) + (point.getY() - viewHeight() / 2.0) / scale),
                toLongitude(toX(center.getLongitude()) + (point.getX() - viewWidth() / 2.0) / scale));
    }

    /** The area the view shows for the region's centre and zoom. */
    public SKBoundingBox getBoundingBoxForRegion(SKCoordinateRegion region) {
        double scale = TILE_SIZE * Math.pow(2, region.getZoomLevel());
        double halfWidth = viewWidth() / 2.0 / scale;
        double halfHeight = viewHeight() / 2.0 / scale;
        double x = toX(region.getCenter().getLongitude());
        double y = toY(region.getCenter().getLatitude());
        return new SKBoundingBox(
                new SKCoordinate(toLatitude(y - halfHeight), toLongitude(x - halfWidth)),
                new SKCoordinate(toLatitude(y + halfHeight), toLongitude(x + halfWidth)));
    }

    private int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    private static double toX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double toY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double toLongitude(double x) {
        return x * 360 - 180;
    }

    /** Above or below the projected world counts as the pole, so a box that covers the world covers all latitudes. */
    private static double toLatitude(double y) {
        if (y <= 0) {
            return 90;
        }
        if (y >= 1) {
            return -90;
        }
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    // Real reach: without road data, the area within the range (metres) of the location

    public void setRealReachListener(SKRealReachListener listener) {
        realReachListener = listener;
    }

    public void displayRealReachWithSettings(SKRealReachSettings settings) {
        SKCoordinate location = settings.getLocation();
        double dLat = settings.getRange() / METRES_PER_DEGREE;
        double dLon = dLat / Math.max(0.01, Math.cos(Math.toRadians(location.getLatitude())));
        SKBoundingBox box = new SKBoundingBox(
                new SKCoordinate(location.getLatitude() + dLat, location.getLongitude() - dLon),
                new SKCoordinate(location.getLatitude() - dLat, location.getLongitude() + dLon));
        realReachBoundingBox = box;
        invalidate();
        SKRealReachListener listener = realReachListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onRealReachCalculationCompleted(box));
        }
    }

    public void clearRealReachDisplay() {
        realReachBoundingBox = null;
        invalidate();
    }

    public SKBoundingBox getRealReachBoundingBox() {
        return realReachBoundingBox;
    }
}
