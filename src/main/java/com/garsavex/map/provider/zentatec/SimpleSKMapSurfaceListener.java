/*
 * Lets a map screen receive map events by overriding only the callbacks it needs. The class
 * implements sixteen listener interfaces with empty bodies. Its two final helpers either hand this
 * object to the sixteen matching setters on an SKMapViewHolder or clear those same setters. A
 * subclass calls registerListener once it has the holder, and from then on events reach whichever
 * overrides exist. It calls unregisterListener when done, so the holder stops referencing this
 * object. No state is kept here, and nothing is registered until a subclass makes the call.
 */
package com.garsavex.map.provider.zentatec;

import android.graphics.Bitmap;

import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKCoordinateRegion;
import com.zentatec.ngx.map.SKMapCustomPOI;
import com.zentatec.ngx.map.SKMapPOI;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.map.SKPOICluster;
import com.zentatec.ngx.map.SKScreenPoint;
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
 * Implements every map listener with empty callbacks and can register itself as all of them on a
 * {@link SKMapViewHolder} at once.
 */
public abstract class SimpleSKMapSurfaceListener implements SKZoomListener, SKPanListener, SKMapSurfaceCreatedListener,
        SKMapRegionChangedListener, SKMapTapListener, SKInternetConnectionListener, SKAnnotationListener, SKCompassListener, SKMapActionListener,
        SKMapInternationalisationListener, SKMapBoundingBoxListener, SKPOIListener, SKGLInitializationListener, SKMapScreenshotListener,
        SKObjectSelectedListener, SKCurrentPositionSelectedListener {

    /**
     * Passes this one object to all sixteen setters, so every event kind routed through these
     * slots lands here. The method is final, so subclasses cannot drop a slot. The constructor
     * never calls it, so nothing is delivered until a subclass does.
     */
    protected final void registerListener(final SKMapViewHolder mapHolder) {
        mapHolder.setZoomListener(this);
        mapHolder.setPanListener(this);
        mapHolder.setMapSurfaceCreatedListener(this);
        mapHolder.setMapRegionChangedListener(this);
        mapHolder.setMapTapListener(this);
        mapHolder.setInternetConnectionListener(this);
        mapHolder.setMapAnnotationListener(this);
        mapHolder.setCompassListener(this);
        mapHolder.setMapActionListener(this);
        mapHolder.setInternationalisationListener(this);
        mapHolder.setMapBoundingBoxListener(this);
        mapHolder.setPoiListener(this);
        mapHolder.setGLInitializationListener(this);
        mapHolder.setMapScreenshotListener(this);
        mapHolder.setObjectSelectedListener(this);
        mapHolder.setCurrentPositionSelectedListener(this);
    }

    /**
     * Mirrors registerListener slot for slot by passing null to the same sixteen setters. It does
     * not check which object currently sits in a slot, so it clears each slot even if another
     * listener was set there after this one. Keep both lists in step when a listener interface is
     * added.
     */
    protected final void unregisterListener(final SKMapViewHolder mapHolder) {
        mapHolder.setZoomListener(null);
        mapHolder.setPanListener(null);
        mapHolder.setMapSurfaceCreatedListener(null);
        mapHolder.setMapRegionChangedListener(null);
        mapHolder.setMapTapListener(null);
        mapHolder.setInternetConnectionListener(null);
        mapHolder.setMapAnnotationListener(null);
        mapHolder.setCompassListener(null);
        mapHolder.setMapActionListener(null);
        mapHolder.setInternationalisationListener(null);
        mapHolder.setMapBoundingBoxListener(null);
        mapHolder.setPoiListener(null);
        mapHolder.setGLInitializationListener(null);
        mapHolder.setMapScreenshotListener(null);
        mapHolder.setObjectSelectedListener(null);
        mapHolder.setCurrentPositionSelectedListener(null);
    }

    /**
     * Every callback below is empty, so an event a subclass does not override is dropped without
     * any error; override the specific method to react to it.
     */
    @Override
    public void onActionPan() {
        // noop
    }

    @Override
    public void onActionZoom() {
        // noop
    }

    @Override
    public void onAnnotationSelected(SKAnnotation annotation) {
        // noop
    }

    @Override
    public void onBoundingBoxImageRendered(int i) {
        // noop
    }

    @Override
    public void onCompassSelected() {
        // noop
    }

    @Override
    public void onCurrentPositionSelected() {
        // noop
    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI mapCustomPOI) {
        // noop
    }

    @Override
    public void onDoubleTap(SKScreenPoint skScreenPoint) {
        // noop
    }

    /**
     * The error text arriving here is discarded unless a subclass overrides this, so a GL setup
     * failure has no visible effect by default.
     */
    @Override
    public void onGLInitializationError(String error) {
        // noop
    }

    @Override
    public void onInternationalisationCalled(int i) {
        // noop
    }

    @Override
    public void onInternetConnectionNeeded() {
        // noop
    }

    @Override
    public void onLongPress(SKScreenPoint skScreenPoint) {
        // noop
    }

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {
        // noop
    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {
        // noop
    }

    @Override
    public void onMapPOISelected(SKMapPOI skMapPOI) {
        // noop
    }

    /**
     * The started, changed and ended region callbacks each receive an SKCoordinateRegion; a
     * subclass that cares only about where a change finished can override just the ended one.
     */
    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
        // noop
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {
        // noop
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {
        // noop
    }

    @Override
    public void onObjectSelected(int i) {
        // noop
    }

    @Override
    public void onPOIClusterSelected(SKPOICluster skpoiCluster) {
        // noop
    }

    @Override
    public void onRotateMap() {
        // noop
    }

    @Override
    public void onScreenshotReady(Bitmap bitmap) {
        // noop
    }

    @Override
    public void onSingleTap(SKScreenPoint skScreenPoint) {
        // noop
    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder skMapViewHolder) {
        // noop
    }
}
