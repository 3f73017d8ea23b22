/*
 * Tracks the device location through one of two sources. The first is the fused provider client,
 * whose updates arrive through a pending intent; the second is the platform location manager with
 * one listener per provider, used after the fused client fails to start. Adding a listener starts
 * updates, and removing the last one stops them. Incoming readings pass through onLocationChanged,
 * which filters them by age and accuracy, stores the winner in currentLocation, hands it to the
 * background upload and fans it out to listeners. initialize must run before any other instance
 * method, because it sets the lateinit context and managers.
 */
package com.garsavex.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.garsavex.R
import com.garsavex.activities.privacy.PrivacyManager
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.Guide
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.StoreLocationRequest
import com.garsavex.network.api.StoreLocationResponse

import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Manages location updates.
 */
class LocationManager private constructor() : LocationManagerInterface {

    companion object {
        /**
         * Passed as the LocationRequest priority when addListener starts updates;
         * configureBackgroundLocationUpdates checks for it so an active foreground request is left
         * alone.
         */
        const val LOCATION_UPDATE_FOREGROUND_PRIORITY = 100
        /**
         * Priority for server-configured background updates; only a request at this priority is
         * cancelled when the server sends a distance of 0.
         */
        const val LOCATION_UPDATE_BACKGROUND_PRIORITY = 102

        /**
         * Radius for isUserLocationInGuide: 40000 meters, i.e. 40 km from the guide center.
         */
        const val DISTANCE_FROM_GUIDE_CENTER_THRESHOLD_METERS = 40000

        @JvmField
        val GARSAVEX_OFFICE_LOCATION = Location("garsavex").apply {
            latitude = 48.186825
            longitude = 16.355263
        }

        /**
         * 5 seconds as 5000 ms. Used as the platform update interval, as the fallback for a
         * non-positive fused interval, and as the freshness window in getLastKnownLocation and
         * onLocationChanged.
         */
        private val LOCATION_UPDATE_FOREGROUND_TIME = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS)
        /**
         * Minimum displacement in meters for platform updates and foreground fused requests.
         */
        private const val LOCATION_UPDATE_FOREGROUND_DISTANCE = 10f

        /**
         * Eagerly created singleton; the context it keeps is the application context set in
         * initialize.
         */
        @SuppressLint("StaticFieldLeak")
        private val INSTANCE = LocationManager()

        /**
         * Returns the distance between a location given by latitude and longitude and the last known location.
         *
         * @param latitude Latitude.
         * @param longitude Longitude.
         * @return Distance in meters.
         */
        @JvmStatic
        fun calculateDistance(latitude: Double, longitude: Double): Float {
            // Going through getLastKnownLocation means this call can also start listening and
            // refresh consent state.
            val currentLocation = INSTANCE.getLastKnownLocation()
            // Returns 0 both for an exact (0.0, 0.0) target and when no location is known, so a 0
            // result doesn't by itself mean the points coincide.
            return if (latitude == 0.0 && longitude == 0.0 || currentLocation == null) 0f else calculateDistance(currentLocation, latitude, longitude)
        }

        /**
         * Returns the distance between two locations.
         *
         * @param currentLocation The first location.
         * @param latitude Second location latitude.
         * @param longitude Second location longitude.
         * @return Distance in meters.
         */

        @JvmStatic
        private fun calculateDistance(currentLocation: Location, latitude: Double, longitude: Double): Float {
            val distanceInMeters = FloatArray(1)
            // distanceBetween writes the distance into element 0 of the array; passing the target
            // as the start and the current location as the end doesn't change the distance.
            Location.distanceBetween(latitude, longitude, currentLocation.latitude, currentLocation.longitude, distanceInMeters)
            return distanceInMeters[0]
        }

        @JvmStatic
        fun getInstance(): LocationManager = INSTANCE
    }

    /**
     * When non-null, getLastKnownLocation returns it and onLocationChanged drops every real
     * update; no method shown here clears it.
     */
    private var mockLocation: Location? = null

    /**
     * Context of the app we want the manager ot work with.
     */
    private lateinit var appContext: Context
    private lateinit var androidLocationManager: android.location.LocationManager
    private lateinit var locationProviderClient: FusedLocationProviderClient

    /**
     * Best reading so far, written by onLocationChanged, registerAtProvider and the provider scan
     * in getLastKnownLocation.
     */
    private var currentLocation: Location? = null

    /**
     * Set once permission is confirmed and never reset here, so platform providers are registered
     * by listenForLocationIfPermitted only on the first permitted call.
     */
    @Volatile
    private var mIsListeningForLocation = false
    /**
     * Starts true and becomes false only in the failure callback of requestGoogleLocationUpdates;
     * nothing sets it back, so the switch to the platform manager lasts for the instance's life.
     */
    private var googleApiAvailable = true
    /**
     * -1 means no fused request is active; otherwise it holds the priority of the current request.
     */
    private var currentLocationRequestPriority = -1

    /**
     * Copy-on-write so onLocationChanged can iterate while listeners are added or removed.
     */
    private val mListeners = CopyOnWriteArrayList<BestAvailableLocationListener>()
    /**
     * Maps provider name to its listener; it prevents double registration of a provider and
     * supplies the listeners for unregisterAllListeners.
     */
    private val mProviderRegistrations = HashMap<String, LocationUpdateListener>()

    @SuppressLint("MissingPermission")
    private fun requestGoogleLocationUpdates(priority: Int, interval: Long, displacement: Float) {
        // Without fine-location permission, or after the fused client has failed, this silently
        // does nothing.
        if (!hasLocationPermission() || !googleApiAvailable) return
        // The earlier request on the shared pending intent is removed first, so only one fused
        // request is active and currentLocationRequestPriority describes it.
        removeGoogleLocationUpdates()
        currentLocationRequestPriority = priority
        TwLog.i(javaClass, "Starting location updates from GoogleApiClient.")
        // Interval and fastest interval are set equal; e.g. an interval of 0 gives 5000 ms for
        // both.
        val request = LocationRequest.create()
                .setPriority(priority)
                .setSmallestDisplacement(displacement)
                .setInterval(if (interval > 0) interval else LOCATION_UPDATE_FOREGROUND_TIME)
                .setFastestInterval(if (interval > 0) interval else LOCATION_UPDATE_FOREGROUND_TIME)
        // Readings from this request arrive through LocationUpdateReceiver's pending intent, not
        // through a callback in this class.
        locationProviderClient.requestLocationUpdates(request, LocationUpdateReceiver.PENDING_INTENT)
            .addOnFailureListener {
                TwLog.e(javaClass, "Failed to start listening to Google location updates!", it)
                // After a failure the manager switches to the platform providers for good;
                // registerAtAvailableProviders only registers if listeners exist.
                googleApiAvailable = false
                registerAtAvailableProviders()
            }
    }

    private fun removeGoogleLocationUpdates() {
        // Once the fused client is marked unavailable this returns at once, leaving
        // currentLocationRequestPriority unchanged.
        if (!googleApiAvailable) return
        currentLocationRequestPriority = -1
        TwLog.i(javaClass, "Stopping location updates from GoogleApiClient.")
        locationProviderClient.removeLocationUpdates(LocationUpdateReceiver.PENDING_INTENT)
    }

    @Synchronized
    override fun initialize(context: Context?) {
        // A null context throws IllegalArgumentException before any field is set.
        requireNotNull(context) { "Cannot initialize the LocationManager on a null context!" }
        // The application context is kept so the long-lived singleton doesn't hold an activity.
        appContext = context.applicationContext
        androidLocationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        locationProviderClient = FusedLocationProviderClient(appContext)
        // While the fused client counts as available this only sets the listening flag; fused
        // requests start in addListener or configureBackgroundLocationUpdates.
        listenForLocationIfPermitted()
        LocationProviderChangedReceiver.register(appContext)
    }

    /**
     * Returns the most up to date location, or null if no location is available or accuracy is
     * considered being too bad to be useful.
     *
     * It starts listening for location updates if that didn't happen already.
     */

    @SuppressLint("MissingPermission")
    override fun getLastKnownLocation(): Location? {
            // Consent state is refreshed on every call, before the mock check.
            PrivacyManager.updateSystemManagedConsentsState()
            // A mock location is returned even without location permission.
            mockLocation?.let { return it }
            // Without permission this returns null, even if a location was stored earlier.
            if (!listenForLocationIfPermitted()) return null
            // On the fused path the stored value, kept current by updates, is returned as is.
            if (!googleApiAvailable) {
                // A stored reading no older than 10000 ms (twice the update interval) is reused
                // without scanning the providers.
                if (currentLocation != null && System.currentTimeMillis() - currentLocation!!.time <= LOCATION_UPDATE_FOREGROUND_TIME * 2) {
                    // current location was received only a bit ago via normal location updates, use that
                } else {
                    try {
                        // Last known location from each provider of the Android LocationManager.
                        var bestAccuracy = Float.MAX_VALUE // accuracy measured in meters
                        // Starting at Long.MIN_VALUE lets the first fresh reading win the time
                        // comparison.
                        var bestTime = Long.MIN_VALUE // precision of the timestamp is milliseconds
                        for (provider in androidLocationManager.allProviders) {
                            // Providers without a cached reading are skipped; if none has one,
                            // currentLocation keeps its previous value.
                            val location = androidLocationManager.getLastKnownLocation(provider) ?: continue
                            val accuracy = location.accuracy
                            val time = location.time
                            val age = System.currentTimeMillis() - time
                            // if time is > LOCATION_UPDATE_FOREGROUND_TIME, we prefer smallest accuracy
                            // (independent of how old the fix is)
                            if (age > LOCATION_UPDATE_FOREGROUND_TIME && accuracy < bestAccuracy) {
                                // Readings older than 5 s compete on accuracy; e.g. two minute-old
                                // readings with 20 m and 8 m accuracy end with the 8 m one.
                                currentLocation = location
                                bestAccuracy = accuracy
                                bestTime = time
                            } else if (age < LOCATION_UPDATE_FOREGROUND_TIME && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                                // if time is < LOCATION_UPDATE_FOREGROUND_TIME, we prefer most recent fix
                                currentLocation = location
                                // A fresh reading (under 5 s) is taken only while no older reading
                                // has been chosen, and the newest fresh one wins. A reading aged
                                // exactly 5000 ms matches neither branch.
                                bestTime = time
                            }
                        }
                    } catch (e: Exception) {
                        // Exceptions from the scan, such as a SecurityException, are logged;
                        // currentLocation keeps whatever it held.
                        TwLog.e(javaClass, "Could not determine location!", e)
                    }
                }
            }
            return currentLocation
        }

    override fun setMockLocation(location: Location) {
        // The mock stays in force until replaced; the non-null parameter means this method can't
        // clear it.
        this.mockLocation = location
    }

    /**
     * @return true if location permission is granted, false otherwise.
     */
    fun hasLocationPermission(): Boolean {
        // Only fine location counts: with coarse alone this is false, which blocks listening,
        // adding listeners and the platform registrations.
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * @return true if Location Services are enabled (location on generally activated in the
     * Android Settings), false otherwise.
     */
    override fun areLocationServicesEnabled(): Boolean =
        androidLocationManager.getProviders(true).filter { it != "null" && it != android.location.LocationManager.PASSIVE_PROVIDER }.isNotEmpty()

    /**
     * @return true if the GPS provider is enabled using the device hardware. This requires
     * specifically the gps provider to be enabled in the system settings.
     */
    override fun isGpsProviderEnabled(): Boolean = androidLocationManager.getProviders(true).contains(android.location.LocationManager.GPS_PROVIDER)

    /** Determines whether the user's current location is in a radius around a guide's center.  */
    fun isUserLocationInGuide(guide: Guide): Boolean {
        // Reads the stored reading directly, so a mock location is ignored and no listening
        // starts; with no reading the result is false.
        currentLocation?.let {
            // The boundary is inclusive: a user 39 km from the center gives true, 41 km gives
            // false.
            if (it.distanceTo(guide.androidLocation) <= DISTANCE_FROM_GUIDE_CENTER_THRESHOLD_METERS) {
                return true
            }
        }
        return false
    }

    /**
     * @return True if lastLocation was obtained from GPS, false otherwise
     */
    override fun isGpsLocation(location: Location): Boolean {
        // Only an exact match on the provider name counts; a reading from any other provider gives
        // false.
        return android.location.LocationManager.GPS_PROVIDER == location.provider
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    private fun listenForLocationIfPermitted(): Boolean {
        // True whenever permission is granted, so callers use it both as a permission check and to
        // make sure listening is on.
        if (hasLocationPermission()) {
            // Platform providers are registered here only if the fused client has failed and
            // listening hasn't started yet; later registrations come from addListener and provider
            // callbacks.
            if (!googleApiAvailable && !mIsListeningForLocation)
                registerAtAvailableProviders()
            mIsListeningForLocation = true
            return true
        }
        return false
    }

    /**
     * Registers the receiver at the best available location providers.
     *
     * @return False if there are no listeners, true otherwise.
     */
    private fun registerAtAvailableProviders(): Boolean {
        // With no listeners nothing is registered, so a getLastKnownLocation call on its own
        // doesn't start platform updates.
        if (mListeners.isEmpty()) return false
        TwLog.i(javaClass, "Starting location updates from Android LocationManager.")
        // Determine best available providers.
        val criteria = Criteria()
        // Asking for coarse then fine can select two different providers; if both pick the same
        // one, the second call is skipped by the registration map.
        criteria.accuracy = Criteria.ACCURACY_COARSE
        registerAtProvider(criteria)
        criteria.accuracy = Criteria.ACCURACY_FINE
        registerAtProvider(criteria)
        return true
    }

    @SuppressLint("MissingPermission")
    private fun registerAtProvider(criteria: Criteria) {
        // With enabledOnly set, this is null when no enabled provider fits, and then nothing is
        // registered.
        val providerName = androidLocationManager.getBestProvider(criteria, true)
        // Existing registrations are kept, so repeated calls from provider callbacks only add
        // providers not yet registered.
        if (providerName != null && mProviderRegistrations[providerName] == null) {
            TwLog.i(javaClass, "registering at location provider " + providerName)
            val locationListener = LocationUpdateListener(providerName)
            if (!hasLocationPermission()) return
            androidLocationManager.requestLocationUpdates(providerName, LOCATION_UPDATE_FOREGROUND_TIME, LOCATION_UPDATE_FOREGROUND_DISTANCE, locationListener)
            mProviderRegistrations[providerName] = locationListener
            // Seeds currentLocation with the provider's cached reading, overwriting the stored
            // one, possibly with null.
            currentLocation = androidLocationManager.getLastKnownLocation(providerName)
        }
    }

    private fun unregisterAllListeners() {
        // Without permission this returns before clearing the map, so the registrations stay
        // recorded.
        if (!hasLocationPermission())
            return
        TwLog.i(javaClass, "Stopping location updates from Android LocationManager.")
        for (listener in mProviderRegistrations.values) {
            androidLocationManager.removeUpdates(listener)
            TwLog.i(javaClass, "unregistered from location provider " + listener)
        }
        // Clearing the map lets a later registerAtAvailableProviders register the same providers
        // again.
        mProviderRegistrations.clear()
    }

    override fun addListener(listener: BestAvailableLocationListener) {
        // Listeners are added only with permission, and duplicates are ignored, so adding the same
        // listener twice doesn't restart requests.
        if (listenForLocationIfPermitted() && !mListeners.contains(listener)) {
            mListeners.add(listener)
            TwLog.i(javaClass, "LocationManager#add has now " + mListeners.size + " listeners ")
            // Each new listener re-issues the request; on the fused path this replaces a
            // background-priority request with the foreground one.
            if (!googleApiAvailable) {
                // uses android location manager
                registerAtAvailableProviders()
            } else {
                // uses fused location provider
                requestGoogleLocationUpdates(LOCATION_UPDATE_FOREGROUND_PRIORITY, LOCATION_UPDATE_FOREGROUND_TIME, LOCATION_UPDATE_FOREGROUND_DISTANCE)
            }
        }
    }

    override fun removeListener(listener: BestAvailableLocationListener) {
        // Without permission the listener stays in the list.
        if (!listenForLocationIfPermitted()) return
        mListeners.remove(listener)
        TwLog.i(javaClass, "LocationManager#remove has now " + mListeners.size + " listeners")
        // Updates stop only when the last listener is gone; on the fused path this also ends a
        // background request, because both use the same pending intent.
        if (!mListeners.isEmpty()) return
        if (!googleApiAvailable) unregisterAllListeners()
        else removeGoogleLocationUpdates()
    }

    fun onLocationChanged(location: Location) {
        // Shares the instance lock with initialize and listenForLocationIfPermitted; listeners are
        // called while the lock is held.
        synchronized(this) {
            // Only apply location updates if we are not using fake locations.
            if (mockLocation != null) {
                return
            }

            var isApplicable = true
            if (currentLocation == null) {
                currentLocation = location
            } else {
                // Compares the readings' own timestamps, not when they were received.
                val timeDelta = location.time - currentLocation!!.time
                // within the update interval, only a more accurate fix replaces the current one
                if (timeDelta <= LOCATION_UPDATE_FOREGROUND_TIME) {
                    // E.g. current 20 m at t=0: a 10 m reading at t=3000 replaces it, a 30 m one
                    // is dropped, and any reading at t=6000 replaces it regardless of accuracy. An
                    // older reading (negative delta) replaces it only if more accurate.
                    if (location.accuracy < currentLocation!!.accuracy) {
                        currentLocation = location
                    } else {
                        isApplicable = false
                    }
                } else {
                    currentLocation = location
                }
            }

            if (isApplicable) {
                TwLog.i(javaClass, "Applying location change with "
                        + "location: lat=" + location.latitude + ", "
                        + "lon=" + location.longitude + ", "
                        + "acc=" + location.accuracy + " ")
                // The background upload is tried for each applied reading before listeners hear of
                // it; its own checks decide whether anything is sent.
                sendBackgroundLocationUpdate(location)

                for (listener in mListeners)
                    listener.onLocationChanged(location)
            }
        }
    }

    private fun sendBackgroundLocationUpdate(location: Location) {
        // don't send background location updates when the feature is disabled for this application binary
        if (!appContext.resources.getBoolean(R.bool.background_location_tracking_enabled)) {
            TwLog.w(javaClass, "Background location tracking is disabled for this application binary!")
            return
        }
        val sharedPreferences = UserSharedPreferences.get()

        val backgroundLocationServiceMaximumDistanceMeters = sharedPreferences.backgroundLocationDistance
        // A stored distance of 0 turns off uploads entirely.
        if (backgroundLocationServiceMaximumDistanceMeters == 0L) return
        val now = System.currentTimeMillis()
        val backgroundLocationServiceMaximumTimeSeconds = sharedPreferences.backgroundLocationTime
        // Time gate: with a time of 60 s and the last upload 30 s ago this returns; a time of 0 or
        // less skips the gate.
        if (backgroundLocationServiceMaximumTimeSeconds > 0
                && now - sharedPreferences.backgroundLocationLastSent < TimeUnit.MILLISECONDS.convert(backgroundLocationServiceMaximumTimeSeconds, TimeUnit.SECONDS)) {
            sharedPreferences.clearBackgroundLocationUpdateLog()
            TwLog.i(javaClass, "Received location update before background timeout expired.")
            return
        }
        val latLong = sharedPreferences.backgroundLocationLastLatLong
        // Distance gate: with a threshold of 500 m and 300 m moved since the last sent
        // coordinates, nothing is sent.
        if (calculateDistance(location, latLong.first, latLong.second) < backgroundLocationServiceMaximumDistanceMeters) {
            sharedPreferences.clearBackgroundLocationUpdateLog()
            TwLog.i(javaClass, "Received location update for smaller displacement than specified.")
            return
        }

        // The request runs on the IO dispatcher, outside the instance lock; now is captured before
        // launch, so the stored send time is when the decision was made.
        GlobalScope.launch(Dispatchers.IO) {
            val response = NetworkManager.getInstance().executeSuspendable<StoreLocationResponse>(StoreLocationRequest(location, appContext))
            val exception = response?.exception
            if (response != null && response.isApiStatusOK) {
                sharedPreferences.clearBackgroundLocationUpdateLog()
                TwLog.i(javaClass, "Sent background location update.")
                // Only a successful response records the send time and position, so after a
                // failure the next reading can retry.
                sharedPreferences.backgroundLocationLastSent = now
                sharedPreferences.setBackgroundLocationLastLatLong(location.latitude, location.longitude)
                // The server's thresholds are stored for the next call's gates and then applied to
                // the fused request.
                sharedPreferences.backgroundLocationDistance = response.backgroundLocationDistance
                sharedPreferences.backgroundLocationTime = response.backgroundLocationTime

                GlobalScope.launch(Dispatchers.Main) {
                    // Runs on the main dispatcher, since it changes the fused request and reads
                    // currentLocationRequestPriority.
                    configureBackgroundLocationUpdates(response.backgroundLocationDistance, response.backgroundLocationTime)
                }
            } else {
                sharedPreferences.clearBackgroundLocationUpdateLog()

                // Logs -1 as the code when there is no response at all.
                TwLog.w(LocationManager::class.java, "Error while sending background location update. Error code: " + (response?.apiResponseCode ?: -1), exception)
            }
        }
    }

    /**
     * Configures background location updates. The configuration is received from the API in
     * response to sent location updates.
     */
    override fun configureBackgroundLocationUpdates(backgroundLocationDistance: Long, backgroundLocationTime: Long) {
        // Uses the same resource flag as sendBackgroundLocationUpdate, so both stop when it is
        // false.
        if (!appContext.resources.getBoolean(R.bool.background_location_tracking_enabled)) {
            TwLog.w(javaClass, "Background location tracking is disabled for this application binary!")
            return
        }
        val sharedPreferences = UserSharedPreferences.get()
        val backgroundInfoString = "Configuring background location update distance " + backgroundLocationDistance + " and time " + backgroundLocationTime + "."
        sharedPreferences.clearBackgroundLocationUpdateLog()
        TwLog.i(javaClass, backgroundInfoString)

        // A distance of 0 cancels updates, but only a request at background priority is removed,
        // so foreground updates keep running.
        if (backgroundLocationDistance == 0L) {
            sharedPreferences.clearBackgroundLocationUpdateLog()
            TwLog.i(javaClass, "Cancelling background location updates.")
            if (currentLocationRequestPriority == LOCATION_UPDATE_BACKGROUND_PRIORITY)
                removeGoogleLocationUpdates()
            return
        }

        // An active foreground request is left in place. Otherwise a background request replaces
        // any earlier one; e.g. time 120 and distance 250 give a 120000 ms interval and 250 m
        // displacement, while time 0 falls back to 5000 ms.
        if (currentLocationRequestPriority != LOCATION_UPDATE_FOREGROUND_PRIORITY) {
            // if foreground location updates are not already active, we use background updates
            requestGoogleLocationUpdates(LOCATION_UPDATE_BACKGROUND_PRIORITY, TimeUnit.MILLISECONDS.convert(backgroundLocationTime, TimeUnit.SECONDS),backgroundLocationDistance.toFloat())
        }
    }

    /**
     * Encapsulates listening for Android location updates and relaying these to
     * the LocationManager. One instance of this class is bound to one provider for location updates.
     */
    private inner class LocationUpdateListener(private val mProviderName: String) : LocationListener {

        override fun onLocationChanged(location: Location) {
            // Every provider feeds the same filter in the outer class; the provider name isn't
            // used here.
            this@LocationManager.onLocationChanged(location)
        }

        override fun onProviderDisabled(providerName: String) {
            // Re-selects the best enabled providers; the disabled provider's registration stays in
            // the map.
            registerAtAvailableProviders()
        }

        override fun onProviderEnabled(provider: String) {
            registerAtAvailableProviders()
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            when (status) {
                // Only out-of-service and temporarily-unavailable states trigger re-selection;
                // other status values are ignored.
                android.location.LocationProvider.OUT_OF_SERVICE,
                android.location.LocationProvider.TEMPORARILY_UNAVAILABLE -> {
                    registerAtAvailableProviders()
                }
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val that = other as LocationUpdateListener
            // Listeners are equal by provider name alone, consistent with hashCode and with the
            // map keyed by that name.
            return mProviderName == that.mProviderName
        }

        override fun hashCode(): Int {
            return mProviderName.hashCode()
        }

        override fun toString(): String {
            return mProviderName
        }
    }
}
