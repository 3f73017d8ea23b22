package com.garsavex.map.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.network.NetworkManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Generic map provider API. This should be implemented by all map providers to enable
 * working with them in a generic way.
 * 
 */
public abstract class MapProvider {

	/**
	 * Multiplier for the area around fitted content; 1.1 leaves 10% extra span so edge markers are
	 * not drawn flush against the screen border.
	 */
	protected static final float BOUNDING_BOX_PADDING_FACTOR = 1.1f;
	protected static final int MAP_ANIMATION_DURATION_MILLIS = 1000;
	public static final String PARAMETER_MAP_PROVIDER_ID = "map_provider_id";
	public static final String PARAMETER_MAP_VERSION = "map_version";

	/**
	 * Lifecycle flags are volatile because they are read without locking from callers on any
	 * thread. Writes go through the synchronized setters further down.
	 */
	private volatile boolean mIsDestroyed;
	private Handler mMainThreadHandler;
	private ViewGroup mMapContainer;
	private LayoutInflater mInflater;
	private DistanceUnit mDistanceUnit;
	/**
	 * Copy-on-write, so a listener may add or remove listeners while a notification loop is
	 * iterating, without a ConcurrentModificationException. Each loop sees the snapshot taken when
	 * it started.
	 */
	private CopyOnWriteArrayList<MapViewEventListener> mMapViewEventListeners = new CopyOnWriteArrayList<MapProvider.MapViewEventListener>();
	/**
	 * Cleared after the single initialization callback and on destroy, so it is non-null only
	 * while a callback is pending.
	 */
	private volatile MapProviderInitializationListener mInitializationListener;
	private Context mApplicationContext;
	private volatile boolean mIsInitialized = false;
	private volatile boolean mIsInitializing = false;
	private volatile boolean mIsMapViewCreated = false;
	private volatile boolean mIsCreatingMapView;
	/**
	 * Read by subclasses during long offline-map operations. Reset to false at the start of each
	 * download or removal.
	 */
	private volatile boolean mIsMapInstallCancelled = false;

	public enum TransportType {
		CAR_SHORTEST,
		CAR_FASTEST,
		CAR_EFFICIENT,
		PEDESTRIAN,
		BICYCLE_FASTEST, 
		BICYCLE_SHORTEST,
		BICYCLE_QUIETEST
	}

	public interface MapProviderInitializationListener {

		/**
		 * Notifies about the successful initialization of the Map Provider.
		 */
		public void onMapProviderInitialized();
	}

	public interface MapViewEventListener {

		/**
		 * Notifies about the successful creation of the underlying map view.
		 */
		public void onMapViewCreated();

		/**
		 * Notifies about the zoom level change.
		 * 
		 * @param newZoomLevel the new zoom level
		 * @param boundingBox the new map span
		 */
		public void onZoomLevelChanged(float newZoomLevel, BoundingBox boundingBox);

		/**
		 * Notifies about a change of the visible map region.
		 * 
		 * @param zoomLevel the current zoom level
		 * @param latitude the region center latitude
		 * @param longitude the region center longitude
		 */
		public void onMapRegionChanged(float zoomLevel, double latitude, double longitude);

		/**
		 * Notifies about the map panning end.
		 * 
		 * @param boundingBox the new map span
		 */
		public void onMapPanned(BoundingBox boundingBox);

		/**
		 *  Notifies about the map rotation (used when manual map rotation is enabled)
		 *  
		 *  @param bearingDegrees the new bearing in degrees
		 */
		public void onMapRotated(float bearingDegrees);

		/**
		 * Notifies listeners that the user has tapped on map with an empty space
		 * 
		 * @param latitude the tapped location latitude
		 * @param longitude the tapped location longitude
		 * @param mapPointX map rendering x point
		 * @param mapPointY map rendering y point
		 * @return whether the event was handled
		 */
		public boolean onMapTapped(double latitude, double longitude, float mapPointX, float mapPointY);

		/**
		 * Notifies listeners that the user has long pressed on the map view
		 * @param latitude the location latitude
		 * @param longitude the location longitude
		 * @param mapPointX map rendering x point
		 * @param mapPointY map rendering y point
		 */
		public void onMapLongPressed(double latitude, double longitude, float mapPointX, float mapPointY);

		/**
		 * Notifies listeners that the user has tapped a point of interest on the map
		 * 
		 * @param poiId the poi id
		 * @param poiLatitude the poi latitude
		 * @param poiLongitude the poi longitude
		 * @param mapPointX map rendering x point
		 * @param mapPointY map rendering y point
		 */
		public boolean onPoiTapped(int poiId, double poiLatitude, double poiLongitude, float mapPointX, float mapPointY);

		/**
		 * Notifies listeners that the user has tapped a facility icon on the map
		 * 
		 * @param facility the selected facility
		 * @param facilityLatitude the facility latitude
		 * @param facilityLongitude the facility longitude
		 * @param mapPointX map rendering x point
		 * @param mapPointY map rendering y point
		 */
		public boolean onFacilityTapped(Facility facility, double facilityLatitude, double facilityLongitude, float mapPointX, float mapPointY);

		/**
		 * Notifies about a map snapshot that was just taken.
		 * @param id the rendered snapshot id
		 * @param file the rendered snapshot file
		 */
		public void onMapSnapshotRendered(int id, File file);

		/**
		 * Notifies listeners that the user has tapped a trip item located icon on the map
		 * 
		 * @param tripItem current selected item
		 * @param trip the trip of the current item
		 * @param tripItemLatitude the trip item latitude
		 * @param tripItemLongitude the trip item longitude
		 * @param mapPointX map rendering x point
		 * @param mapPointY map rendering y point
		 */
		public boolean onTripItemTapped(PlaceListItem tripItem, PlaceList trip, double tripItemLatitude, double tripItemLongitude, float mapPointX, float mapPointY);

		/**
		 * Notifies listeners that the user has tapped a place search result icon on the map
		 * 
		 * @param placeSearchResult current selected place search result
		 * @param placeSearchResultLatitude the place search latitude
		 * @param placeSearchResultLongitude the place search longitude
		 * @param mapPointX map rendering x point
		 * @param mapPointY map rendering y point
		 */
		public boolean onPlaceSearchResultTapped(PlaceSearchResult placeSearchResult, double placeSearchResultLatitude, double placeSearchResultLongitude, float mapPointX, float mapPointY);

		/**
		 * Notifies listeners that the user has tapped a way point icon on the map
		 * 
		 * @param wayPoint current selected way point
		 * @param wayPointLatitude the way point latitude
		 * @param wayPointLongitude the way point longitude
		 * @param mapPointX map rendering x point
		 * @param mapPointY map rendering y point
		 */
		public boolean onWayPointTapped(MapWayPoint wayPoint, double wayPointLatitude, double wayPointLongitude, float mapPointX, float mapPointY);

		/**
		 * Notifies listeners that the pinned location 
		 * has been tapped
		 * 
		 * @param pinLatitude
		 * @param pinLongitude
		 * @param mapPointX map rendering x point
		 * @param mapPointY map rendering y point
		 */
		public boolean onDroppedPinTapped(double pinLatitude, double pinLongitude, float mapPointX, float mapPointY);

		/**
		 * Notifies listeners that a route was shown on the map view.
		 * 
		 * @param routeId
		 */
		public void onRouteShown(int routeId);

		/**
		 * Notifies listeners that a route was dismissed from the map view.
		 * 
		 * @param routeId
		 * @param routeProgressVisible whether the progress indicator is visible
		 */
		public void onRouteDismissed(int routeId, boolean routeProgressVisible);

		/**
		 * Notifies listeners that currently shown route has failed to be calculated
		 */
		public void onRouteCalculationFailed();
	}

	protected MapProvider(Context context)
	{
		// Only the application context is kept, so this long-lived provider does not hold on to an
		// activity passed in by the caller.
		mApplicationContext = context.getApplicationContext();
		mDistanceUnit = DistanceUnit.KILOMETERS;
		mInflater = LayoutInflater.from(mApplicationContext);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// MapProvider does not implement Cloneable, so Object.clone already throws here. Either
		// way, clone never returns a copy, which keeps a single provider owning the map state.
		super.clone();
		throw new CloneNotSupportedException();
	}

	/**
	 * Initializes the map provider. Function loads and prepares the provider for use.
	 * Upon completion calls the
	 * {@link MapProviderInitializationListener#onMapProviderInitialized()}
	 * callback function.
	 * 
	 * @param initializationListener the map initialization listener
	 */
	public final void initialize(MapProviderInitializationListener initializationListener) {
		TwLog.i(getClass(), "initialize");
		// The order of checks matters. A second initialize after success is an error. A call while
		// initialization is running is ignored, and its listener is never stored or called. A null
		// listener is rejected only after both checks.
		if (mIsInitialized) {
			throw new ProviderAlreadyInitializedException();
		} else if (mIsInitializing) {
			TwLog.v(getClass(), new ProviderInitializationInProgressException().getMessage());
			return;
		} else if (initializationListener == null) {
			throw new NullPointerException("The MapProviderInitializationListener you pass here must not be null!");
		}
		// The handler must exist before onInitialize, because the subclass may call setInitialized
		// synchronously, and that posts the callback through this handler.
		mMainThreadHandler = new Handler(Looper.getMainLooper());
		setInitializing(true);
		// Clears a previous destroyed state so that a later destroy runs its full cleanup again.
		setDestroyed(false);
		setInitializationListener(initializationListener);
		onInitialize();
	}

	/**
	 * Function called when the provider should be initialized.
	 * Upon completion call {@link MapProvider#setInitialized()}.
	 */
	protected abstract void onInitialize();

	/**
	 * Function called when the map should be displayed.
	 * This is when the map view is being created.
	 * Upon completion call {@link MapProvider#setMapViewCreated(boolean)}.
	 * 
	 * @param viewContainer the view group to attach the map view to
	 * @param savedInstanceState value passed on to the provider's map view creation
	 */
	public final void displayMap(ViewGroup viewContainer, int savedInstanceState) {
		TwLog.i(getClass(), "displayMap");
		if (!mIsInitialized) {
			throw new ProviderNotInitializedException();
		} else if(mIsInitializing) {
			throw new ProviderInitializationInProgressException();
		} else if (viewContainer == null) {
			throw new NullPointerException("The map container you pass here must not be null!");
		}
		// Set before handing off to the subclass, so a destroy arriving during view creation
		// returns early instead of tearing the container down underneath it.
		setCreatingMapView(true);
		// The container is kept so destroy can empty it with removeAllViews.
		mMapContainer = viewContainer;
		onDisplayMap(viewContainer, savedInstanceState);
	}

	/**
	 * MUST be called by the subclass upon completion of its initialization routine.
	 */
	protected void setInitialized() {
		// The initialized flag is set even when no initialization was in progress. In that case
		// the listener is not called.
		setInitialized(true);
		if (!mIsInitializing) {
			return;
		}

		setInitializing(false);
		if (mInitializationListener == null) {
			return;
		}
		// The listener always runs on the main thread, whatever thread the subclass finished on.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Checked again inside the runnable because destroy may have cleared the listener,
				// or removed pending posts, between posting and running.
				if (mInitializationListener == null) {
					return;
				}

				mInitializationListener.onMapProviderInitialized();
				// Cleared after the call so the listener fires at most once per initialize.
				setInitializationListener(null);
			}
		});
	}

	/**
	 * MUST be invoked by the sub-instances when the map view has been successfully created. Implemented by the provider subclass.
	 * 
	 * @param mapViewCreated if the map view has been successfully instantiated
	 */
	protected synchronized void setMapViewCreated(final boolean mapViewCreated) {
		// The creating flag is cleared on both success and failure. Listeners hear about it only
		// on success, and only if at least one was registered when this method was called.
		mIsMapViewCreated = mapViewCreated;
		mIsCreatingMapView = false;
		if (!mIsMapViewCreated || mMapViewEventListeners.isEmpty()) {
			return;
		}

		// Posted to the main thread. Listeners added after this point but before the runnable runs
		// are still notified, because the iterator is taken inside run.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Iterator<MapViewEventListener> iterator = mMapViewEventListeners.iterator();
				while(iterator.hasNext()){
					MapViewEventListener listener = iterator.next();
					listener.onMapViewCreated();
				}
			}
		});
	}

	private synchronized void setInitialized(boolean initialized) {
		mIsInitialized = initialized;
	}

	private synchronized void setInitializing(boolean initializing) {
		mIsInitializing = initializing;
	}

	private synchronized void setCreatingMapView(boolean creating) {
		mIsCreatingMapView = creating;
	}

	/**
	 * Synchronized like the other setters, so a write and the log line are not interleaved with
	 * another thread's write to the same flag.
	 */
	private synchronized void setDestroyed(boolean destroyed) {
		if(destroyed)
		{
			TwLog.i(getClass(), "destroyed ");
		}
		mIsDestroyed = destroyed;
	}

	private synchronized void setInitializationListener(MapProviderInitializationListener mapProviderInitializationListener) {
		mInitializationListener = mapProviderInitializationListener;
	}

	/**
	 * Method returns whether the provider has been initialized 
	 * by invoking the {@link #initialize} method.
	 * 
	 * @return if provider has been initialized.
	 */
	public final boolean isInitialized()
	{
		return mIsInitialized;
	}

	/**
	 * Method returns whether the provider is being initialized
	 * 
	 * @return if provider is being initialized.
	 */
	public final boolean isInitializing()
	{
		return mIsInitializing;
	}

	/**
	 * Method returns whether the map view has been initialized 
	 * 
	 * @return if map view has been created.
	 */
	public final boolean isMapViewCreated()
	{
		return mIsMapViewCreated;
	}

	/**
	 * Method returns whether the map view is being initialized 
	 * 
	 * @return if map view is being created.
	 */
	public final boolean isCreatingMapView()
	{
		return mIsCreatingMapView;
	}

	/**
	 * Method returns whether the provider was destroyed 
	 * 
	 * @return if provider is destroyed.
	 */
	public final boolean isDestroyed()
	{
		return mIsDestroyed;
	}

	/**
	 * Used to stop any ongoing offline map install/removal operations 
	 */
	public void cancelMapInstall() {
		// This only raises a flag. Stopping the work depends on the subclass polling
		// isMapInstallCancelled.
		mIsMapInstallCancelled = true;
	}

	/**
	 * Whether the current offline map install has been cancelled
	 * 
	 * @return if current install has been cancelled
	 */
	protected boolean isMapInstallCancelled()
	{
		return mIsMapInstallCancelled;
	}

	/**
	 * Method must be called when the app wants to
	 * do any cleanup, i.e. free up memory.
	 * After calling this the provider must be
	 * reinitialized by calling {@link #initialize} again.
	 * 
	 * Calling methods requiring an initialized provider on this
	 * after destroying will throw a {@link ProviderNotInitializedException}
	 */
	public final void destroy()
	{
		TwLog.i(getClass(), "destroy");

		// Repeated destroy calls are no-ops until initialize clears the flag again.
		if (mIsDestroyed) {
			TwLog.w(getClass(), "Provider already destroyed!");
			return;
		}

		// A destroy during initialization or map view creation is skipped entirely, leaving all
		// state as it is.
		if (mIsInitializing || mIsCreatingMapView) {
			TwLog.w(getClass(), "Provider being reinitialized!");
			return;
		}

		// State is reset before onDestroy, so the subclass sees the provider as uninitialized
		// during its own cleanup. setMapViewCreated(false) posts nothing to listeners.
		setInitialized(false);
		setInitializing(false);
		setMapViewCreated(false);
		setCreatingMapView(false);
		setInitializationListener(null);
		// Listeners are dropped on destroy and must be registered again after the next initialize.
		mMapViewEventListeners.clear();

		if (mMainThreadHandler != null) {
			// Drops any pending initialization or view-created callbacks that were posted but have
			// not run yet.
			mMainThreadHandler.removeCallbacksAndMessages(null);
			mMainThreadHandler = null;
		}

		onDestroy();

		// onDestroy may lead to initialize or displayMap being called again. In that case the
		// container is kept and the destroyed flag is not set, so the new cycle is left intact.
		if (mIsInitializing || mIsCreatingMapView) {
			TwLog.w(getClass(), "Provider being reinitialized!");
			return;
		}

		// Removes the map view from the host layout and releases the reference to the container.
		if (mMapContainer != null) {
			mMapContainer.removeAllViews();
			mMapContainer = null;
		}

		// Checked once more because removing the views can also trigger reinitialization. Only an
		// uninterrupted teardown ends in the destroyed state.
		if (mIsInitializing || mIsCreatingMapView) {
			TwLog.w(getClass(), "Provider being reinitialized!");
			return;
		}

		setDestroyed(true);
	}

	/**
	 * Provider API method to be invoked when the underlying map view is destroyed / removed from its container
	 */
	protected abstract void onDestroy();


	/**
	 * Sub-instance API method for creating the map view.
	 * Must Only be called when the provider is initialized.
	 * 
	 * @param viewContainer the view group to attach the map view to
	 * @param savedInstanceState value passed on from {@link #displayMap}
	 */
	protected abstract void onDisplayMap(ViewGroup viewContainer, int savedInstanceState);

	/**
	 * Provider API method to call when the map view has paused. Provider paused state is to be used when the host component is paused as well.
	 */
	public final void pause() {
		TwLog.i(getClass(), "pause");
		onPause();
	}

	/**
	 * Provider API method to be invoked when map provider has paused.
	 */
	protected abstract void onPause();

	/**
	 * Provider API method to be invoked when map provider has resumed. Used to bring the map provider out from the paused state.
	 */
	public final void resume() {
		TwLog.i(getClass(), "resume");
		onResume();
	}

	/**
	 * Provider API method to be invoked when map provider has resumed. Used to bring the map provider out from the paused state.
	 */
	protected abstract void onResume();

	/**
	 * Downloads a guide's map data.
	 * @param guide the guide whose map to download
	 * @return whether the operation was successful 
	 */
	public boolean downloadOfflineMap(Guide guide, Handler handler) {
		// Resets cancellation so an earlier cancelMapInstall does not abort this new download.
		mIsMapInstallCancelled = false;
		return onDownloadOfflineMap(guide, handler);
	}

	/**
	 * Performs any actions needed to install a guide's map data.
	 * @param guide the guide whose map to install
	 * @return whether the operation was successful 
	 */
	public boolean installOfflineMap(Guide guide) {
		// Unlike download and removal, this does not reset the cancellation flag.
		return onInstallOfflineMap(guide);
	}

	/**
	 * Removes an installed guide's map data.
	 * @param guide the guide whose map to remove
	 * @return whether the operation was successful 
	 */
	public boolean removeOfflineMap(Guide guide, Handler handler) {
		// Resets cancellation so an earlier cancelMapInstall does not abort this removal.
		mIsMapInstallCancelled = false;
		return onRemoveOfflineMap(guide, handler);
	}

	protected abstract boolean onDownloadOfflineMap(Guide guide, Handler handler);

	protected abstract boolean onInstallOfflineMap(Guide guide);

	protected abstract boolean onRemoveOfflineMap(Guide guide, Handler handler);

	/**
	 * Adds {@link MapViewEventListener} to the internal listener list.
	 */
	public final void addMapViewEventListener(MapViewEventListener listener)
	{
		// Null and duplicate listeners are ignored, so each listener is notified at most once per
		// event.
		if (listener == null || mMapViewEventListeners.contains(listener)) {
			return;
		}

		mMapViewEventListeners.add(listener);
	}

	/**
	 * Removes {@link MapViewEventListener} listener from the internal listener list.
	 */
	public final void removeMapViewEventListener(MapViewEventListener listener)
	{
		mMapViewEventListeners.remove(listener);
	}

	protected final List<MapViewEventListener> getListeners()
	{
		// Returns the live copy-on-write list rather than a copy, so changes made through it
		// affect who gets notified.
		return mMapViewEventListeners;
	}

	/**
	 * @return the application context for the provider to use when instantiating views
	 */
	protected Context getApplicationContext()
	{
		return mApplicationContext;
	}

	/**
	 * @return the application resources object 
	 */
	protected Resources getResources()
	{
		return getApplicationContext().getResources();
	}

	protected String getString(int stringResourceId) {
		return getResources().getString(stringResourceId);
	}

	/**
	 * @return the network manager that can be used to send requests.
	 */
	protected NetworkManager getNetworkManager()
	{
		return NetworkManager.getInstance();
	}

	/**
	 * @return API method for obtaining the root folder of all files used by guides.
	 */
	protected static File getFilesDirectory()
	{
		// The preferred path comes from user preferences and may point at storage that has since
		// been removed or become read-only.
		File userPreferredStoragePath = new File(UserSharedPreferences.get().getUserPreferredStoragePath());

		// fall back to internal storage when the preferred path is not usable
		if (!userPreferredStoragePath.exists()
				|| !userPreferredStoragePath.canWrite()
				|| !userPreferredStoragePath.canRead()) {
			// Falls back to internal storage when the preferred directory is missing, not writable
			// or not readable.
			return getInternalFilesDirectory();
		}

		return userPreferredStoragePath;
	}

	/**
	 * @return API method for obtaining the root folder of all files used by guides in internal storage.
	 */
	protected static File getInternalFilesDirectory()
	{
		return StorageManager.getInstance().getInternalFilesDir();
	}

	/**
	 * API method to be invoked to retrieve the parent view group that the map view is attached to.
	 * 
	 * @return the parent view group that this map view is attached to
	 */
	public ViewGroup getMapContainer()
	{
		return mMapContainer;
	}

	protected void runOnUiThread(Runnable runnable) {
		// Recreated lazily because destroy sets the handler to null, while subclasses may still
		// post work afterwards.
		if (mMainThreadHandler == null) {
			mMainThreadHandler = new Handler(Looper.getMainLooper());
		}
		mMainThreadHandler.post(runnable);
	}

	protected LayoutInflater getInflater() {
		return mInflater;
	}

	protected void logUnsupportedMapOperation() {
		// A fresh exception is passed only so the log carries a stack trace of the caller. Nothing
		// is thrown.
		TwLog.w(getClass(), "The map operation you requested is not supported by this MapProvider!",
				new UnsupportedOperationException());
	}

	/**
	 * Notifies all listeners; returns whether any of them handled the tap.
	 */
	protected boolean notifyListenerPoiTapped(int poiId, double latitude, double longitude, float mapPointX, float mapPointY) {
		// Every listener is called even after one has handled the tap; the result is the OR of all
		// their answers. The same pattern applies to the other tap notifiers below.
		boolean handled = false;
		for (MapViewEventListener listener : mMapViewEventListeners) {
			if (listener.onPoiTapped(poiId, latitude, longitude, mapPointX, mapPointY)) {
				handled = true;
			}
		}
		return handled;
	}

	protected boolean notifyListenerFacilityTapped(Facility facility, double latitude, double longitude, float mapPointX, float mapPointY) {
		boolean handled = false;
		for (MapViewEventListener listener : mMapViewEventListeners) {
			if (listener.onFacilityTapped(facility, latitude, longitude, mapPointX, mapPointY)) {
				handled = true;
			}
		}
		return handled;
	}

	protected boolean notifyListenerTripItemTapped(PlaceListItem tripItem, PlaceList trip, double latitude, double longitude,
			float mapPointX, float mapPointY) {
		boolean handled = false;
		for (MapViewEventListener listener : mMapViewEventListeners) {
			if (listener.onTripItemTapped(tripItem, trip, latitude, longitude, mapPointX, mapPointY)) {
				handled = true;
			}
		}
		return handled;
	}

	protected boolean notifyListenerOsmSearchItemTapped(PlaceSearchResult placeSearchResult, double latitude, double longitude,
			float mapPointX, float mapPointY) {
		boolean handled = false;
		for (MapViewEventListener listener : mMapViewEventListeners) {
			if (listener.onPlaceSearchResultTapped(placeSearchResult, latitude, longitude, mapPointX, mapPointY)) {
				handled = true;
			}
		}
		return handled;
	}

	protected boolean notifyListenerDroppedPinTapped(double latitude, double longitude, float mapPointX, float mapPointY) {
		boolean handled = false;
		for (MapViewEventListener listener : mMapViewEventListeners) {
			if (listener.onDroppedPinTapped(latitude, longitude, mapPointX, mapPointY)) {
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * These notifiers run on the caller's thread. Unlike onMapViewCreated, they are not posted to
	 * the main thread.
	 */
	protected void notifyListenerRouteShown(int routeId) {
		for (MapViewEventListener listener : mMapViewEventListeners) {
			listener.onRouteShown(routeId);
		}
	}

	protected void notifyListenerRouteDismissed(int routeId, boolean routeProgressVisible) {
		for (MapViewEventListener listener : mMapViewEventListeners) {
			listener.onRouteDismissed(routeId, routeProgressVisible);
		}
	}

	protected void notifyListenerRouteCalculationFailed() {
		for (MapViewEventListener listener : mMapViewEventListeners) {
			listener.onRouteCalculationFailed();
		}
	}

	protected boolean notifyListenerWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float mapPointX, float mapPointY) {
		boolean handled = false;
		for (MapViewEventListener listener : mMapViewEventListeners) {
			if (listener.onWayPointTapped(wayPoint, latitude, longitude, mapPointX, mapPointY)) {
				handled = true;
			}
		}
		return handled;
	}

	protected boolean notifyListenerMapTapped(double latitude, double longitude, float mapPointX, float mapPointY) {
		boolean handled = false;
		for (MapViewEventListener listener : mMapViewEventListeners) {
			if (listener.onMapTapped(latitude, longitude, mapPointX, mapPointY)) {
				handled = true;
			}
		}
		return handled;
	}

	protected void notifyListenerMapLongPressed(double latitude, double longitude, float mapPointX, float mapPointY) {
		for (MapViewEventListener listener : mMapViewEventListeners) {
			listener.onMapLongPressed(latitude, longitude, mapPointX, mapPointY);
		}
	}

	protected void notifyListenerZoomLevelChanged(float zoomLevel, BoundingBox boundingBox) {
		for (MapViewEventListener listener : mMapViewEventListeners) {
			listener.onZoomLevelChanged(zoomLevel, boundingBox);
		}
	}

	protected void notifyListenerMapRegionChanged(float zoomLevel, double latitude, double longitude) {
		for (MapViewEventListener listener : mMapViewEventListeners) {
			listener.onMapRegionChanged(zoomLevel, latitude, longitude);
		}
	}

	protected void notifyListenerMapPanned(BoundingBox boundingBox) {
		for (MapViewEventListener listener : mMapViewEventListeners) {
			listener.onMapPanned(boundingBox);
		}
	}

	protected void notifyListenerMapSnapshotRendered(int id, File file) {
		for (MapViewEventListener listener : mMapViewEventListeners) {
			listener.onMapSnapshotRendered(id, file);
		}
	}

	protected void notifyListenerMapRotated(float bearingDegrees) {
		for (MapViewEventListener listener : mMapViewEventListeners) {
			listener.onMapRotated(bearingDegrees);
		}
	}

	/**
	 * Notifies the provider that the location provider 
	 * location has changed.
	 * 
	 * @param location the new location of the device
	 */
	public abstract void notifyLocationChanged(Location location);

	/**
	 * Notifies the provider that the origin heading has changed. Provider should check whether it should move the origin marker using this new data.
	 * 
	 * @param headingAzimuth the new heading
	 */
	public abstract void notifyHeadingChanged(double headingAzimuth);

	/**
	 * Attempts to move the offline map files to the newly selected directory.
	 * <p>This operation may take a while, especially when files must be copied 
	 * to new locations.</p>
	 * @return whether the operation was successful
	 */
	public abstract boolean moveMapFiles(File destination);

	/**
	 * @return the currently used storage directory for map files.
	 */
	public abstract File getPreferredStorageDirectory();

	public abstract long getMoveableFilesSizeBytes();

	/**
	 * Sets the map zoom level and optionally animates the transition.
	 */
	public abstract void setZoomLevel(float zoomLevel, boolean animate);

	/**
	 * Sets the map zoom level and the duration to animate the transition.
	 */
	public abstract void setZoomLevel(float zoomLevel, int animationDuration);

	/**
	 * Removes all map overlays.
	 */
	public abstract void removeAllMapOverlays();

	/**
	 * Returns current zoom level.
	 * 
	 * @return the current map zoom level.
	 */
	public abstract float getCurrentZoomLevel();

	/**
	 * Returns the map enforced maximum zoom level.
	 * @return the maximum map zoom level.
	 */
	public abstract float getAbsoluteMaxZoomLevel();

	/**
	 * Returns the current map maximum zoom level.
	 * @return the maximum zoom level beyond which the map won't zoom
	 */
	public abstract float getCurrentMaxZoomLevel();

	/**
	 * Sets the map maximum zoom level.
	 * @param newMaxZoomLevel
	 */
	public abstract void setCurrentMaxZoomLevel(float newMaxZoomLevel);

	/**
	 * @return true if the map engine is animating.
	 */
	public abstract boolean isAnimating();

	/**
	 * Returns the minimum allowed zoom level.
	 * 
	 * @return the zoom level beyond which the map won't zoom out.
	 */
	public abstract float getAbsoluteMinimumZoomLevel();

	/**
	 * Enables / disables network requests.
	 * When disabled, any network request must fail instantly.
	 * 
	 * @param allowRequests whether the provider is allowed to perform network requests.
	 */
	public abstract void allowNetworkRequests(boolean allowRequests);

	/**
	 * Makes sure all map Overlays are displayed and all markers loaded.
	 */
	public abstract void updateVisiblePois();

	/**
	 * Controls whether the algorithm for the manual rotation of the map should be enabled or not.
	 * 
	 * @param enabled true or false
	 */
	public abstract void enableManualMapRotation(boolean enabled);

	/**
	 * The method returns if it supports manual map rotation.
	 * 
	 * @return true if manual map rotation is supported.
	 */
	public abstract boolean supportsMapRotation();

	/**
	 * Rotates the map to the specified angle. 
	 * If manual map rotation is disabled, this method takes no effect.
	 * 
	 * @param angle the new angle
	 * @param isAnimated if the rotation is animated
	 */
	public abstract void rotateMapByAngle(float angle, boolean isAnimated);

	/**
	 * Rotates the map to real north. If manual map rotation is disabled, this method takes no effect.
	 * 
	 * @param isAnimated if the rotation is animated
	 */
	public abstract void rotateMapToNorth(boolean isAnimated);

	/**
	 * Enables or disables the on-screen map scale indicator.
	 * 
	 * @param enabled
	 */
	public abstract void enableMapScaleIndicator(boolean enabled);

	/**
	 * Returns the current screen point location of the map provided location.
	 * 
	 * @param location
	 * @return Location displayed in the provided location on map screen
	 */
	public abstract Point getScreenPointForLocation(Location location);

	/**
	 * Returns the current screen point location of the map provided location.
	 * 
	 * @param latitude
	 * @param longitude
	 * @return point displayed in the provided location on map screen
	 */
	public abstract Point getScreenPointForLocation(double latitude, double longitude);

	/**
	 * The method returns whether the map provider implements the map scale
	 * 
	 * @return true if provider supports map scale indicator, false otherwise.
	 */
	public abstract boolean supportsMapScaleIndicator();

	/**
	 * Returns the map center location.
	 * @return the location at the center of the map screen
	 */
	public abstract Location getMapCenterLocation();

	/**
	 * Returns the map center point.
	 * @return the map point in the center of the map screen
	 */
	public abstract Point getMapCenterScreenPoint();

	/**
	 * Returns the minimum zoom level at which facility markers will be visible
	 * @return  zoom level beyond which facility markers will become visible
	 */
	public abstract float getMinimumZoomLevelForMarkerVisibility();

	/**
	 * Returns whether the current zoom level is lower
	 * than the zoom threshold for displaying markers
	 * @return true if markers are visible.
	 */
	public abstract boolean areMarkersVisible();

	/**
	 * 
	 * @return whether the current zoom level is within marker visibility threshold
	 */
	public abstract boolean isCurrentZoomLevelWithinMarkerVisibilityThreshold();

	/**
	 * Clears current item from a map view.
	 */
	public abstract void clearHighlightedItem();

	/**
	 * Zooms to fit the view.
	 * 
	 * @param width width
	 * @param height height
	 * @param geoPoints the geopoints view should be zoomed to
	 */
	public abstract void zoomToFit(int width, int height, Location... geoPoints);

	/**
	 * Zooms to fit the specified locations.
	 * 
	 * @param geoPoints
	 */
	public abstract void zoomToFit(Location... geoPoints);

	/**
	 * Set the map's center.
	 * @param location the location at the center of the map screen
	 * @param animate whether to animate the transition
	 */
	public abstract void centerOnLocation(Location location, boolean animate);

	/**
	 * Set the map's center.
	 * @param latitude the location latitude at the center of the map screen
	 * @param longitude the location longitude at the center of the map screen
	 * @param animate whether to animate the transition
	 */
	public abstract void centerOnLocation(double latitude, double longitude, boolean animate);

	/**
	 * Zooms out as far as needed to fit the location specified in the parameters into current view.
	 * @param locationToFit  the location to fit into the current view
	 * @param animate whether to animate the transition
	 */
	public abstract void zoomOutToFitLocation(Location locationToFit, boolean animate);

	/**
	 * Zooms to fit all current items on screen.
	 */
	public abstract void zoomToFitCurrentItems();

	/**
	 * Zooms to a specified span.
	 * @param northEast the location specifying the span
	 * @param southWest the location specifying the span
	 */
	public abstract void zoomToSpan(Location northEast, Location southWest);

	/**
	 * Zooms to a specified span.
	 * @param boundingBox the span to zoom to
	 */
	public abstract void zoomToSpan(BoundingBox boundingBox);

	/**
	 * Zooms to a specified span.
	 * @param north the northernmost coordinate
	 * @param south the southernmost coordinate
	 * @param east the easternmost coordinate
	 * @param west the westernmost coordinate
	 */
	public abstract void zoomToSpan(double north, double south, double east, double west);

	/**
	 * Returns the bounding box at the current map view.
	 * @return the bounding box currently visible on map.
	 */
	public abstract BoundingBox getCurrentBoundingBox();

	/**
	 * Shows a route between the two locations in this provider.
	 * 
	 * @param startLocation
	 * @param endLocation
	 * @param transportType the type of transport
	 */
	public abstract void showRoute(Location startLocation, Location endLocation, TransportType transportType);

	/**
	 * Shows a route between the two locations in this provider.
	 * 
	 * @param locations the locations which define the route passing through them
	 * @param transportType the type of transport
	 * @param useLiveLocationProvider whether to obtain and build a navigation starting
	 *         point from the current location provider
	 */
	public abstract void showRoute(List<Location> locations, TransportType transportType, boolean useLiveLocationProvider);

	/**
	 * Dismisses current route from the provider's map.
	 */
	public abstract void dismissCurrentRoute(boolean fadeOut);

	/**
	 * Shows or hides the map markers.
	 */
	public abstract void showMarkers(boolean enable);

	/**
	 * Adds a marker onto the current map view with this Guide Location.
	 * @param gLocation the location to add to map
	 */
	public abstract void addPoi(GuideLocation gLocation);

	/**
	 * Adds all guide locations onto the current map view with this Guide Location.
	 * @param locations the locations to add to map
	 * @param hideNavList whether the nav list should be hidden
	 */
	public abstract void setPois(List<GuideLocation> locations, boolean hideNavList);

	/**
	 * Adds all trips onto the current map view.
	 * @param trips the trips to add to map
	 */
	public abstract void setTrips(Map<PlaceList, List<PlaceListItem>> trips);

	/**
	 * Adds all wayPoints onto the current map view.
	 * @param wayPoints the wayPoints to add to map
	 */
	public abstract void setWayPoints(List<MapWayPoint> wayPoints);

	/**
	 * Shows the provided place search result on the map using the provided icon
	 * @param placeSearchResult the place search result to show on the map
	 * @param icon the icon used to show the result
	 */
	public abstract void showPlaceSearchResult(PlaceSearchResult placeSearchResult, MapIcon icon);

	/**
	 * Adds all tracks onto the current map view.
	 * @param tracks the tracks to add to map
	 */
	public abstract void setTracks(List<MapTrack> tracks);

	/**
	 * Adds all facilities onto the current map view.
	 * @param facilities the facilities to add to map
	 */
	public abstract void setFacilities(List<Facility> facilities);

	/**
	 * Adds all reach range facilities onto the current map view centered in realLocation
	 * @param reachRange the reach range
	 * @param realLocation the location to center on
	 */
	public abstract void setReachRange(double reachRange, Location realLocation);

	/**
	 * Adds all reach range facilities onto the current map view centered in current position
	 * @param reachRange the reach range
	 */
	public abstract void setReachRange(double reachRange);

	/**
	 * Drops a pin at a location on the map.
	 * 
	 * @param latitude the latitude to drop pin at
	 * @param longitude the longitude to drop pin at
	 */
	public abstract void dropPin(double latitude, double longitude);

	/**
	 * Sets the selected POI item given its POI id
	 * @param poiId point of interest id
	 * @return whether POI with the provided id was found
	 */
	public abstract boolean setSelectedPoi(int poiId);

	/**
	 * Sets the selected POI which is equal to the one passed as parameter
	 * @param tripItem the trip item to select on map
	 * @return whether POI with the provided id was found
	 */
	public abstract boolean setSelectedTripItem(PlaceListItem tripItem);

	/**
	 * Sets the selected POI which is equal to the one passed as parameter
	 * @param facility the facility to select on map
	 * @return whether POI with the provided id was found
	 */
	public abstract boolean setSelectedFacility(Facility facility);

	/**
	 * @return whether the user has selected an item on the map
	 */
	public abstract boolean hasSelectedItem();

	/**
	 * Enables or disables the follow me mode, in which the map essentially follows the location of the current user.
	 * 
	 * @param enabled whether to enable or not follow me mode on map
	 */
	public abstract void enableFollowUser(boolean enabled);

	/**
	 * Indicates if a map supports to enable the follow me mode
	 * 
	 * @return true if supported
	 */
	public abstract boolean supportsFollowUser();

	/**
	 * Clears the map provider resources
	 * 
	 * @see MapProvider#initialize
	 */
	protected abstract void onDeleteAllMapData();


	/**
	 * @return the root map provider name.
	 */
	protected abstract MapProviderFactory.MapProviderName getProviderName();

	/**
	 * @return whether the map provider is in a paused state
	 */
	public abstract boolean isPaused();

	/**
	 * Deletes all map data and options. Can only be called before initializing the provider.
	 */
	public final void deleteAllMapData() {
		// Only allowed before initialize, or after destroy has reset the flags, so data is never
		// deleted from under a running provider.
		if (mIsInitialized || mIsInitializing) {
			throw new IllegalStateException("Must call this before calling initialize!");
		}
		onDeleteAllMapData();
	}

	/**
	 * Called when the root component's selected distance unit has changed. 
	 * Must internally handle and use the distance unit to show distances.
	 * 
	 * @param distanceUnit the new distance unit to use
	 */
	public final void setDistanceUnit(DistanceUnit distanceUnit) {
		// Stored before the hook is called, so getDistanceUnit already returns the new unit inside
		// onSetDistanceUnit.
		mDistanceUnit = distanceUnit;
		onSetDistanceUnit(distanceUnit);
	}

	/**
	 * The sub-instance API function to handle internal distance unit updates.
	 * 
	 * @param distanceUnit distance unit
	 * @see MapProvider#setDistanceUnit(DistanceUnit)
	 */
	protected abstract void onSetDistanceUnit(DistanceUnit distanceUnit);

	/**
	 * @return the map provider currently selected distance unit
	 */
	public final DistanceUnit getDistanceUnit() {
		return mDistanceUnit;
	}

	/**
	 * Fixed messages come from overriding getMessage, so these exceptions need no constructor
	 * arguments.
	 */
	private static final class ProviderInitializationInProgressException extends IllegalStateException {
		private static final long serialVersionUID = 8653257688551370977L;

		@Override
		public String getMessage() {
			return "The initialization of this MapProvider is already in progress!";
		}
	}

	private static final class ProviderNotInitializedException extends IllegalStateException {
		private static final long serialVersionUID = -3401692647772582528L;

		@Override
		public String getMessage() {
			return "This MapProvider has not yet been initialized!\nCall initialize and only attempt to display the map in onMapProviderInitialized.";
		}
	}

	private static final class ProviderAlreadyInitializedException extends IllegalStateException {
		private static final long serialVersionUID = 7760757602954330494L;

		@Override
		public String getMessage() {
			return "This MapProvider has already been initialized! Call destroy before attempting to initialize again.";
		}
	}
}
