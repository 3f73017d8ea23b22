// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zentatec.ngx.map.maplistener.SKAnnotationListener;
import com.zentatec.ngx.map.maplistener.SKCompassListener;
import com.zentatec.ngx.map.maplistener.SKCurrentPositionSelectedListener;
import com.zentatec.ngx.map.maplistener.SKGLInitializationListener;
import com.zentatec.ngx.map.maplistener.SKInternetConnectionListener;
import com.zentatec.ngx.map.maplistener.SKMapActionListener;
import com.zentatec.ngx.map.maplistener.SKMapBoundingBoxListener;
import com.zentatec.ngx.map.maplistener.SKMapInternationalisationListener;
import com.zentatec.ngx.map.maplistener.SKMapRegionChangedListener;
import com.zentatec.ngx.map.maplistener.SKMapScreenshotListener;
import com.zentatec.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.zentatec.ngx.map.maplistener.SKMapTapListener;
import com.zentatec.ngx.map.maplistener.SKObjectSelectedListener;
import com.zentatec.ngx.map.maplistener.SKPOIListener;
import com.zentatec.ngx.map.maplistener.SKPanListener;
import com.zentatec.ngx.map.maplistener.SKZoomListener;

/**
 * Holds the map surface view and the scale view, and the listeners the surface view reports to.
 * The first onResume reports the surface as created (posted to the main thread).
 */
public class SKMapViewHolder extends RelativeLayout {
    public enum SKAttributionPosition { BOTTOM_LEFT }

    private final SKMapSurfaceView surfaceView;
    private final SKMapScaleView scaleView;
    private boolean surfaceCreated;
    private SKAttributionPosition attributionPosition;

    SKZoomListener zoomListener;
    SKPanListener panListener;
    SKMapSurfaceCreatedListener surfaceCreatedListener;
    SKMapRegionChangedListener regionChangedListener;
    SKMapTapListener tapListener;
    SKAnnotationListener annotationListener;
    SKMapActionListener actionListener;
    // Set by the app but never called: the stand-in has no network, compass, POI data, GL or screenshots.
    private SKInternetConnectionListener internetConnectionListener;
    private SKCompassListener compassListener;
    private SKMapInternationalisationListener internationalisationListener;
    private SKMapBoundingBoxListener boundingBoxListener;
    private SKPOIListener poiListener;
    private SKGLInitializationListener glInitializationListener;
    private SKMapScreenshotListener screenshotListener;
    private SKObjectSelectedListener objectSelectedListener;
    private SKCurrentPositionSelectedListener currentPositionSelectedListener;

    public SKMapViewHolder(Context context) {
        this(context, null);
    }

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SKMapSurfaceView(context);
        surfaceView.holder = this;
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleView = new SKMapScaleView(context);
        addView(scaleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return surfaceView;
    }

    public SKMapScaleView getScaleView() {
        return scaleView;
    }

    public void setScaleViewEnabled(boolean enabled) {
        scaleView.setVisibility(enabled ? VISIBLE : GONE);
    }

    /** Places the scale view with the two RelativeLayout alignment rules given, at the given margins. */
    public void setScaleViewPosition(int marginX, int marginY, int horizontalRule, int verticalRule) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(horizontalRule);
        params.addRule(verticalRule);
        params.setMargins(marginX, marginY, marginX, marginY);
        scaleView.setLayoutParams(params);
    }

    /** Kept only: the stand-in shows no map data, so there are no attributions to show. */
    public void setAttributionsLayout(Context context, SKAttributionPosition position) {
        attributionPosition = position;
    }

    public void onResume() {
        if (surfaceCreated) {
            return;
        }
        surfaceCreated = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (surfaceCreatedListener != null) {
                surfaceCreatedListener.onSurfaceCreated(this);
            }
        });
    }

    /** Nothing to pause: the stand-in runs no render loop. */
    public void onPause() {
    }

    public void setZoomListener(SKZoomListener listener) {
        zoomListener = listener;
    }

    public void setPanListener(SKPanListener listener) {
        panListener = listener;
    }

    public void setMapSurfaceCreatedListener(SKMapSurfaceCreatedListener listener) {
        surfaceCreatedListener = listener;
    }

    public void setMapRegionChangedListener(SKMapRegionChangedListener listener) {
        regionChangedListener = listener;
    }

    public void setMapTapListener(SKMapTapListener listener) {
        tapListener = listener;
    }

    public void setMapAnnotationListener(SKAnnotationListener listener) {
        annotationListener = listener;
    }

    public void setMapActionListener(SKMapActionListener listener) {
        actionListener = listener;
    }

    public void setInternetConnectionListener(SKInternetConnectionListener listener) {
        internetConnectionListener = listener;
    }

    public void setCompassListener(SKCompassListener listener) {
        compassListener = listener;
    }

    public void setInternationalisationListener(SKMapInternationalisationListener listener) {
        internationalisationListener = listener;
    }

    public void setMapBoundingBoxListener(SKMapBoundingBoxListener listener) {
        boundingBoxListener = listener;
    }

    public void setPoiListener(SKPOIListener listener) {
        poiListener = listener;
    }

    public void setGLInitializationListener(SKGLInitializationListener listener) {
        glInitializationListener = listener;
    }

    public void setMapScreenshotListener(SKMapScreenshotListener listener) {
        screenshotListener = listener;
    }

    public void setObjectSelectedListener(SKObjectSelectedListener listener) {
        objectSelectedListener = listener;
    }

    public void setCurrentPositionSelectedListener(SKCurrentPositionSelectedListener listener) {
        currentPositionSelectedListener = listener;
    }
}
