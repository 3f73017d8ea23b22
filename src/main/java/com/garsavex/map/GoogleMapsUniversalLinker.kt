package com.garsavex.map

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.map.provider.MapProvider.TransportType
import com.garsavex.models.Fact
import com.garsavex.models.FactType
import com.garsavex.models.GuideLocation
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds Google Maps URLs and starts them as intents. Without the Maps app, the system resolves
 * them to another handler such as a browser.
 */
object GoogleMapsUniversalLinker {
    private const val GOOGLE_MAPS_APPLICATION_ID = "com.google.android.apps.maps"

    private const val BASE_URL_SEARCH = "https://www.google.com/maps/search/?api=1&query="

    private const val BASE_URL_DIRECTIONS = "https://www.google.com/maps/dir/?api=1"

    private const val BASE_URL_MAP = "https://www.google.com/maps/@?api=1"

    /**
     * opens Google Maps in Map Search directly.
     */
    @JvmStatic
    fun search(location: Location, context: Context) {
        // Coordinates need no database lookup, so the intent is started directly on the main
        // thread.
        GlobalScope.launch(Dispatchers.Main) {
            val googleMapsIntent = Intent.parseUri(BASE_URL_SEARCH + toCoordinateQueryString(location), 0)
            context.startActivity(googleMapsIntent)
        }
    }

    @JvmStatic
    fun search(location: GuideLocation, context: Context) {
        // The text query reads the database, so it runs on IO, then switches to Main to start the
        // activity.
        GlobalScope.launch(Dispatchers.IO) {
            val queryString = toTextQueryString(location)
            val googleMapsUrl = BASE_URL_SEARCH + queryString
            withContext(Dispatchers.Main) {
                context.startActivity(Intent.parseUri(googleMapsUrl, 0))
            }
        }
    }

    /**
     * opens Google Maps with Directions Mode and locations set and can pre-select the travel mode.
     * @param destination destination for routing
     * @param origin optional start point
     * @param context to start activity
     */
    private fun showDirections(destination: String,
                               context: Context,
                               origin: String = "",
                               viaPoints: List<Location> = emptyList(),
                               transportType: TransportType = TransportType.PEDESTRIAN,
                               navigate: Boolean = false)  {

        // The destination is inserted unchanged. Callers pass either an already encoded text query
        // or a "lat,lng" pair.
        var googleMapsDirectionsUrl = "$BASE_URL_DIRECTIONS&destination=$destination"

        if (origin.isNotBlank()) {
            googleMapsDirectionsUrl += "&origin=$origin"
        }
        if (viaPoints.isNotEmpty()) {
            googleMapsDirectionsUrl += "&waypoints=${toCoordinateQueryString(viaPoints)}"
        }
        if (navigate) {
            googleMapsDirectionsUrl += "&dir_action=navigate"
        }
        val googleMapsTravelMode = toTravelMode(transportType)
        // The travel mode is always appended, so the default PEDESTRIAN gives "walking".
        googleMapsDirectionsUrl += "&travelmode=$googleMapsTravelMode"

        GlobalScope.launch(Dispatchers.Main) {
            val googleMapsIntent = Intent.parseUri(googleMapsDirectionsUrl, 0)
            context.startActivity(googleMapsIntent)
        }
    }

    /**
     * Any type not listed here, including PEDESTRIAN, maps to "walking".
     */
    private fun toTravelMode(transportType: TransportType): String {
        return when(transportType) {
            TransportType.BICYCLE_FASTEST,
            TransportType.BICYCLE_SHORTEST,
            TransportType.BICYCLE_QUIETEST -> "bicycling"

            TransportType.CAR_FASTEST,
            TransportType.CAR_EFFICIENT,
            TransportType.CAR_SHORTEST -> "driving"

            else -> "walking"
        }
    }

    /**
     * opens Google Maps with Directions Mode set to [location]
     * and can pre-select the travel mode (default to walking mode)
     */
    @JvmStatic
    @JvmOverloads
    fun showDirections(location: GuideLocation,
                       context: Context,
                       transportType: TransportType = TransportType.PEDESTRIAN,
                       navigate: Boolean = false) {
        // Building the text query reads the guide database, so it runs on the IO dispatcher. The
        // private showDirections then launches its own Main coroutine to start the activity.
        GlobalScope.launch(Dispatchers.IO) {
            showDirections(toTextQueryString(location),
                           context,
                           transportType = transportType,
                           navigate = navigate)
        }
    }

    /**
     * opens Google Maps with Directions Mode set to [destination]
     * and can pre-select the travel mode (default to walking mode)
     */
    @JvmStatic
    @JvmOverloads
    fun showDirections(destination: Location,
                       context: Context,
                       transportType: TransportType = TransportType.PEDESTRIAN,
                       navigate: Boolean = false) {
        // Coordinates need no database lookup, so no IO coroutine is launched here.
        showDirections(toCoordinateQueryString(destination),
                       context,
                       transportType = transportType,
                       navigate = navigate)
    }

    /**
     * opens Google Maps with Directions Mode and locations set and can pre-select the travel mode.
     * @param destination destination for routing
     * @param origin start point
     * @param viaPoints passing locations on the way
     * @param context to start activity
     * @param transportType the type of transportation
     */
    @JvmStatic
    @JvmOverloads
    fun showDirections(destination: GuideLocation,
                       origin: Location,
                       viaPoints: List<Location>,
                       context: Context,
                       transportType: TransportType = TransportType.PEDESTRIAN,
                       navigate: Boolean = false)  {

        // The destination text query needs database access, so it is built off the main thread.
        // The origin and via points are plain coordinates.
        GlobalScope.launch(Dispatchers.IO) {
            showDirections(toTextQueryString(destination),
                           context,
                           origin = toCoordinateQueryString(origin),
                           viaPoints = viaPoints,
                           transportType = transportType,
                           navigate = navigate)
        }
    }

    /**
     * opens Google Maps with Directions Mode and locations set and can pre-select the travel mode.
     * @param locations the first element is the route start-point, the last element is the route
     * end-point, meanwhile all other locations between will be used as way-points.
     * @param context to start activity
     * @param transportType the type of transportation
     */
    @JvmStatic
    @JvmOverloads
    fun showDirections(locations: List<Location>,
                       context: Context,
                       transportType: TransportType = TransportType.PEDESTRIAN,
                       navigate: Boolean = false) {

        // A single location becomes a destination with no origin. An empty list throws
        // NoSuchElementException from last().
        if (locations.size == 1) {
            showDirections(locations.first(), context, transportType, navigate)
        } else {
            val destinationQueryString = toCoordinateQueryString(locations.last())
            showDirections(destinationQueryString,
                           context,
                           origin = toCoordinateQueryString(locations.first()),
                           viaPoints = if (locations.size > 2) locations.subList(1, locations.lastIndex) else emptyList(),
                           transportType = transportType,
                           navigate = navigate)
        }
    }

    @JvmStatic
    fun showMap(center: Location, zoom: Int, context: Context) {
        GlobalScope.launch(Dispatchers.Main) {
            // The map is always opened with the transit layer.
            val googleMapsIntent = Intent.parseUri(BASE_URL_MAP +
                    "&map_action=map&" +
                    "center=${toCoordinateQueryString(center)}&" +
                    "zoom=$zoom&" +
                    "layer=transit", 0)
            context.startActivity(googleMapsIntent)
        }
    }

    /**
     * checks whether Google Maps is installed or not.
     */
    @JvmStatic
    fun isMapsInstalled(context: Context): Boolean {
        val packageManager = context.packageManager

        return try {
            // Throws NameNotFoundException when the package is absent, which the catch turns into
            // false.
            packageManager.getPackageInfo(GOOGLE_MAPS_APPLICATION_ID, 1)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * converts a list of locations to the query as latitude and longitude separated by a comma,
     * the single locations separated by "|".
     * @param locations
     * @see toCoordinateQueryString
     */
    private fun toCoordinateQueryString(locations: List<Location>): String {
        // Waypoints are joined with "|". For example, two points give "48.1,11.5|48.2,11.6".
        return locations.joinToString("|") { location -> toCoordinateQueryString(location) }
    }

    /**
     * makes a query as latitude and longitude separated by a comma.
     * @param location
     */
    private fun toCoordinateQueryString(location: Location): String {
        // Uses the default Double formatting, for example "48.1,11.5".
        return "${location.latitude},${location.longitude}"
    }

    /**
     * makes a text query string, the query with the name of the place and the address.
     * @param location
     */
    @Throws(SQLException::class)
    private fun toTextQueryString(location: GuideLocation): String {
        val garsavexGuide = DBHelperFactory.getHelper(location.guideId, DatabaseType.GUIDES)

        val addressFact: Fact? = garsavexGuide.factDao
                .findFact(location, location.language, FactType.ADDRESS)

        // If there is no address fact for this language, the address is empty and only the area
        // name is appended.
        val address = addressFact?.value ?: ""
        val locationPath = garsavexGuide.locationPathDao
                .getFirstPath(location.locationId, location.guideId)
        val areaId = locationPath.lastDestinationElement
        // A path without a destination element gives a null area id, which yields an empty area
        // name.
        val areaName = areaId?.let { garsavexGuide.textsDao
                .getName(it, location.guideId, 0, location.language) } ?: ""

        // With neither an address nor an area name, the place name alone could be ambiguous, so
        // the query falls back to the guide location's coordinates.
        if (address.isBlank() && areaName.isBlank()) { // no address and no area name available
            val androidLocation = location.androidLocation
            return toCoordinateQueryString(androidLocation)
        }

        // The order is name, then address, then area, joined by ", ". For example, "Museum, Main
        // St 1, Berlin" before encoding.
        var queryText = location.name

        if (address.isNotBlank()) {
            queryText += ", $address"
        }

        if (areaName.isNotBlank()) {
            queryText += ", $areaName"
        }

        // Only the text form is URI-encoded. The coordinate fallback above is returned as plain
        // "lat,lng".
        return Uri.encode(queryText)
    }
}
