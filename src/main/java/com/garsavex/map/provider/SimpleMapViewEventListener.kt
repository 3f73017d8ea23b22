/*
 * Implements MapProvider.MapViewEventListener with no-op defaults so a subclass overrides only the
 * events it handles. Camera, snapshot and route callbacks do nothing, while each tap callback
 * returns false without reading its arguments.
 */
package com.garsavex.map.provider

import com.garsavex.helpers.search.PlaceSearchResult
import com.garsavex.models.BoundingBox
import com.garsavex.models.Facility
import com.garsavex.models.MapWayPoint
import com.garsavex.models.PlaceList
import com.garsavex.models.PlaceListItem
import java.io.File

abstract class SimpleMapViewEventListener : MapProvider.MapViewEventListener {
    override fun onMapViewCreated() {}

    /**
     * Camera callbacks ignore their values here; onMapPanned and onZoomLevelChanged declare a
     * nullable box, so an override must handle null.
     */
    override fun onMapRegionChanged(zoomLevel: Float, centerLatitude: Double, centerLongitude: Double) {}

    override fun onMapPanned(boundingBox: BoundingBox?) {}

    override fun onMapRotated(bearing: Float) {}

    override fun onZoomLevelChanged(newZoomLevel: Float, boundingBox: BoundingBox?) {}

    override fun onMapSnapshotRendered(id: Int, file: File) {}

    /**
     * The tapped object is nullable, and this default ignores it and the screen coordinates,
     * returning false.
     */
    override fun onPlaceSearchResultTapped(
        result: PlaceSearchResult?,
        latitude: Double,
        longitude: Double,
        screenX: Float,
        screenY: Float,
    ) = false

    override fun onTripItemTapped(
        item: PlaceListItem?,
        trip: PlaceList?,
        latitude: Double,
        longitude: Double,
        screenX: Float,
        screenY: Float,
    ) = false

    override fun onWayPointTapped(wayPoint: MapWayPoint?, latitude: Double, longitude: Double, screenX: Float, screenY: Float) = false

    override fun onFacilityTapped(
        facility: Facility?,
        latitude: Double,
        longitude: Double,
        screenX: Float,
        screenY: Float,
    ) = false

    override fun onDroppedPinTapped(latitude: Double, longitude: Double, screenX: Float, screenY: Float) = false

    override fun onPoiTapped(locationId: Int, latitude: Double, longitude: Double, screenX: Float, screenY: Float) = false

    override fun onMapTapped(latitude: Double, longitude: Double, screenX: Float, screenY: Float) = false

    /**
     * Unlike the tap callbacks, a long press returns Unit, so an override has no result to pass
     * back.
     */
    override fun onMapLongPressed(latitude: Double, longitude: Double, screenX: Float, screenY: Float) {}

    override fun onRouteShown(routeId: Int) {}

    /**
     * The interactive flag is ignored by default.
     */
    override fun onRouteDismissed(routeId: Int, interactive: Boolean) {}

    override fun onRouteCalculationFailed() {}
}
