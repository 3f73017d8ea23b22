/*
 * Adapts a native vector-map SDK to the app's MapProvider contract. It prepares storage
 * directories and initializes the SDK on a background thread, then, once the holder reports its
 * surface, keeps mMapView and draws POIs, facilities, way points, trip items, tracks, routes and
 * reach areas on it. Each annotation is a TwAnnotation whose integer ID range encodes its kind,
 * and a set of per-ID maps links those IDs back to locations, facilities, trip items and icons for
 * taps and redecoration. Selection, visibility and z-order changes are partly applied later
 * through postDelayed on the map view, with a fixed refresher annotation updated to force redraws.
 * It also downloads, installs, removes and relocates offline map packages through the SDK's
 * package, storage and versioning managers. Call order matters: onInitialize, then onDisplayMap,
 * then the surface callback must set mMapView before drawing calls, and onDestroy defers SDK
 * teardown while initialization is still running.
 */
package com.garsavex.map.provider.zentatec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsInitSettings;
import com.zentatec.ngx.SKMapsInitializationListener;
import com.zentatec.ngx.SKStorageManager;
import com.zentatec.ngx.map.SKAnimationSettings;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKAnnotationView;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.map.SKCoordinateRegion;
import com.zentatec.ngx.map.SKMapInternationalizationSettings;
import com.zentatec.ngx.map.SKMapPOI;
import com.zentatec.ngx.map.SKMapScaleView;
import com.zentatec.ngx.map.SKMapSettings;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.map.SKPOICluster;
import com.zentatec.ngx.map.SKPolyline;
import com.zentatec.ngx.map.SKScreenPoint;
import com.zentatec.ngx.map.realreach.SKRealReachListener;
import com.zentatec.ngx.map.realreach.SKRealReachSettings;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;
import com.zentatec.ngx.positioner.SKPosition;
import com.zentatec.ngx.positioner.SKPositionerManager;
import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.routing.SKRouteJsonAnswer;
import com.zentatec.ngx.routing.SKRouteListener;
import com.zentatec.ngx.routing.SKRouteManager;
import com.zentatec.ngx.routing.SKRouteSettings;
import com.zentatec.ngx.routing.SKViaPoint;
import com.zentatec.ngx.util.SKLogging;
import com.zentatec.ngx.versioning.SKVersioningManager;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.extensions.android.context.Contexts;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.DurationFormatter;
import com.garsavex.helpers.KeySelector;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.location.LocationManager;
import com.garsavex.map.provider.MapIcon;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.ZentatecMapBlueprint;
import com.garsavex.network.api.ZentatecMapBlueprintRequest;
import com.garsavex.network.api.ZentatecMapBlueprintResponse;
import com.garsavex.network.api.ZentatecMapComponentRequest;
import com.garsavex.network.api.ZentatecMapComponentResponse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Implements the SDK init, reach and route listener interfaces itself, so this instance is the
 * callback passed to initializeSKMaps, setRealReachListener and setRouteListener; surface events
 * go to a separate anonymous listener built in newSkmapSurfaceListener.
 */
public class ZentatecMapProvider extends MapProvider implements SKMapsInitializationListener, SKRealReachListener, SKRouteListener
{
	/**
	 * These names combine into SKMaps/MapResources/Maps/v1/<version>/{meta,cache,package} plus
	 * Maps/v1/textures/v1, under both the internal files directory and the chosen storage root.
	 * getActiveMapVersion, moveMapFiles, getMoveableFilesSizeBytes and onDownloadOfflineMap
	 * rebuild these paths by hand, so renaming one changes where all of them look.
	 */
	public static final String DIRECTORY_NAME_MAP_RESOURCES = "MapResources";
	public static final String DIRECTORY_NAME_SKMAPS = "SKMaps";
	public static final String DIRECTORY_NAME_MAPS = "Maps";

	private static final String DIRECTORY_NAME_PACKAGE = "package";
	private static final String DIRECTORY_NAME_TEXTURES = "textures";
	public static final String DIRECTORY_NAME_PREINSTALLED_MAPS = "PreinstalledMaps";
	public static final String DIRECTORY_NAME_META = "meta";
	public static final String DIRECTORY_NAME_MAP_DAY_STYLE = "daystyle/";
	public static final String DIRECTORY_NAME_LOGS = "Logs";
	public static final String DIRECTORY_NAME_CACHE = "cache";
	public static final String DIRECTORY_NAME_TEMPORARY = "Temporary";
	public static final String DIRECTORY_NAME_V1 = "v1";

	private static final String FILE_NAME_MAP_DAY_STYLE = "daystyle.json";

	/**
	 * Substrings of downloaded file names; onDownloadOfflineMap tests them in a fixed order to
	 * pick a progress code, and the overview one also forms package names such as "77-overview" in
	 * onRemoveOfflineMap.
	 */
	private static final String MAP_COMPONENT_IDENTIFIER_OVERVIEW = "overview";
	private static final String MAP_COMPONENT_IDENTIFIER_TEXTURES = "txg";
	private static final String MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_1 = "ngi";
	private static final String MAP_COMPONENT_IDENTIFIER_MAIN_PACKAGE = "skm";
	private static final String MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_2 = "ngi.dat";

	/**
	 * Given in dp; zoomToFitBoundingBox converts them to pixels when called with useDp true.
	 */
	private static final int ZOOM_TO_FIT_PADDING_X = 32;
	private static final int ZOOM_TO_FIT_PADDING_Y = 32;
	/**
	 * Given in dp and converted with Contexts.dpToPx in onDisplayMap; for example 28 dp on a
	 * density-2 screen becomes 56 px.
	 */
	public static final int MAP_SCALE_VIEW_PADDING_X = 7;
	public static final int MAP_SCALE_VIEW_PADDING_Y = 28;

	/**
	 * Every marker is created with this minimum zoom, and
	 * isCurrentZoomLevelWithinMarkerVisibilityThreshold compares the live zoom against the same
	 * value.
	 */
	private static final int MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY = 4;
	/**
	 * onActionZoom redraws the last reach area at or above this zoom and clears it below.
	 */
	public static final int MINIMUM_ZOOM_LEVEL_REAL_REACH = 14;

	/**
	 * Delay in milliseconds for the postDelayed runnables that reselect, bring to front or refresh
	 * annotations; the dropped pin, added with the pin-drop animation, is selected only after the
	 * longer DROP_PIN_BRING_TO_FRONT_DELAY.
	 */
	private static final long ANNOTATION_STATE_CHANGE_DELAY = 125L;
	private static final long DROP_PIN_BRING_TO_FRONT_DELAY = 500L;

	/**
	 * Annotation IDs encode their kind, decoded by getAnnotationType: location IDs below
	 * OFFSET_ID_WAY_POINT are POIs, way points are OFFSET_ID_WAY_POINT plus list index, facilities
	 * OFFSET_ID_FACILITY plus facility ID, custom pins OFFSET_ID_CUSTOM_PIN plus a counter, and
	 * the two unsaved pin IDs are matched exactly before the range checks. For example facility 42
	 * gets 1000500042.
	 */
	private static final int OFFSET_ID_CUSTOM_PIN = 1001000000;
	private static final int OFFSET_ID_FACILITY = 1000500000;
	/**
	 * Passed to setLineSize for every track polyline.
	 */
	public static final int TRACK_POLY_LINE_SIZE = 10;

	/**
	 * At most one unsaved dropped pin and one unsaved address pin exist, because each is
	 * re-created under its fixed ID after the annotation with that ID is deleted.
	 */
	private static final int ANNOTATION_ID_UNSAVED_DROPPED_PIN = 1001500001;
	private static final int ANNOTATION_ID_UNSAVED_ADDRESS_PIN = ANNOTATION_ID_UNSAVED_DROPPED_PIN + 1;

	private static final int OFFSET_ID_WAY_POINT = 1000000000;
	/**
	 * Added to the SDK route ID to form the route-time label's view ID and annotation ID; such IDs
	 * lie above OFFSET_ID_CUSTOM_PIN and type as CUSTOM_PIN, so onAnnotationSelected tests for the
	 * route annotation before switching on the type.
	 */
	private static final int OFFSET_ID_ROUTE_ANNOTATION = 2000000000;

	/**
	 * Written through setAnimating from region-change callbacks and read by isAnimating; volatile
	 * so reads see the latest write without taking the lock.
	 */
	private volatile boolean mAnimating;

	/**
	 * When false, drawing methods still update the bookkeeping sets but skip addAnnotation, and
	 * showMarkers re-adds mCurrentVisibleItems when it turns true again.
	 */
	private boolean mAreMarkersVisible;
	/**
	 * Assigned only in the surface-created callback and nulled in onDestroy; most drawing methods
	 * dereference it without a check, so they need the surface to exist.
	 */
	private SKMapSurfaceView mMapView;

	private Location mCurrentUserLocation;

	/**
	 * Annotations the provider treats as shown; mPreviousVisibleItems snapshots it before a change
	 * so updateVisibleItems deletes and adds only the difference. Both keep insertion order, and
	 * the first element is brought to front when nothing is selected.
	 */
	private LinkedHashSet<TwAnnotation> mCurrentVisibleItems;
	private LinkedHashSet<TwAnnotation> mPreviousVisibleItems;
	private LinkedHashSet<TwAnnotation> mNonTripItems; //all items except trip ones
	/**
	 * setTrips diffs this set against the newly built trip annotations to find which ones to drop,
	 * and removes a listed POI from mNonTripItems.
	 */
	private LinkedHashSet<TwAnnotation> mTripItems; //items added to a trip
	/**
	 * Keyed by track index from setTracks so showMarkers can add every polyline again after
	 * clearAllOverlays.
	 */
	private Map<Integer, SKPolyline> mTrackIdToLineMap;

	/**
	 * Running bounds of each coordinate passed to updateMinMaxCoordinates; zoomToFitCurrentItems
	 * turns them into a bounding box.
	 */
	private double mMinLatitude;
	private double mMaxLatitude;
	private double mMinLongitude;
	private double mMaxLongitude;

	/**
	 * Way points by annotation ID, used for tap notifications and for each way point's own
	 * background colour in getBackgroundColorResIdWayPoint.
	 */
	private Map<Integer, MapWayPoint> mIdToWayPointMap;
	/**
	 * Icon chosen per POI ID so getIconForAnnotation can redecorate the POI when its selection
	 * changes.
	 */
	private Map<Integer, MapIcon> mPoiIdToIconMap;
	/**
	 * Decoration caches: intrinsic icon widths and inflated icon views keyed by icon ordinal (or
	 * by annotation ID for way points), and anchor offsets keyed by icon width.
	 */
	private Map<Integer, Integer> mDrawableIdToIconSizeMap;
	private Map<Integer, SKScreenPoint> mIconSizeToPoiOffsetMap;
	/**
	 * Facilities currently drawn, searched by ID in getFacilityFromAnnotation and by equality in
	 * setSelectedFacility.
	 */
	private List<Facility> mFacilities;

	/**
	 * Trip bookkeeping keyed by annotation ID: the owning list, the list item and the list colour;
	 * the colour entry must exist before decorateAnnotation runs for the icon to take the trip
	 * tint.
	 */
	private Map<Integer, PlaceList> mTripsMap;
	private Map<Integer, PlaceListItem> mIdToTripItemsMap;
	private Map<Integer, Integer> mTripItemsToTripColorMap;
	/**
	 * Keeps a custom pin's annotation ID stable across setTrips calls by mapping the item's UUID
	 * to the ID first generated for it.
	 */
	private Map<UUID, Integer> mPinUuidToAnnotationId;

	/**
	 * Pre-incremented before use, so the first custom pin gets OFFSET_ID_CUSTOM_PIN + 1.
	 */
	private int mLastCustomPinId;

	private Map<Integer, View> mIconIdToPoiIconViewMap;

	/**
	 * A range of zero or less means no reach area, and a null reference centres the area on
	 * mCurrentUserLocation; mLastRealReachSettings holds what was last drawn so zoom events can
	 * redraw it.
	 */
	private double mRealReachRange;
	private Location mRealReachReference;
	private SKRealReachSettings mLastRealReachSettings;

	private SimpleSKMapSurfaceListener surfaceListener;
	/**
	 * SDK ID of the displayed route, with 0 meaning none; dismissCurrentRoute relies on that to
	 * notify the listener once per route.
	 */
	private int mDisplayedRouteId;
	private View mRouteTimeLabel;

	private SKAnnotation mRouteTimeAnnotation;
	private Runnable mRefreshMapViewRunnable;
	/**
	 * Set by createDirectories; the target ones follow the storage preference and move whenever
	 * moveMapFiles or onDeleteAllMapData run it again.
	 */
	private File mRootDirInternal;
	private File mRootDirTarget;
	private File mMapResourcesDirectoryInternal;
	private File mMapResourcesDirectoryTarget;
	private File mTemporaryDirectory;
	private File mLogsDirectory;

	private SKMapViewHolder mSkMapViewHolder;
	/**
	 * True between the initializeSKMaps call and onLibraryInitialized, so onDestroy leaves SDK
	 * teardown to that callback.
	 */
	private boolean mSkMapsInitializing;
	private boolean mPaused;

	/**
	 * Last search result and its icon, kept so a tap on the unsaved address pin can report the
	 * result and selecting the pin decorates it with the same icon.
	 */
	private PlaceSearchResult mCurrentSearchItem;
	private MapIcon mCurrentSearchItemIcon;

	/**
	 * The selected annotation carries the selected look; updateVisibleItems and setTrips do not
	 * delete it, and delayed runnables bring it to front.
	 */
	private TwAnnotation mSelectedItem;
	private DistanceFormatter distanceFormatter;
	private DurationFormatter durationFormatter;

	private SKMapScaleView mMapScaleView;

	/**
	 * Start time in milliseconds, used only to log how long route calculation took.
	 */
	private long routeCalculationStart;

	/**
	 * Fixed annotation added when the surface is created and after removeAllMapOverlays; delayed
	 * runnables call updateAnnotation on it and use its ID as the bring-to-front target when
	 * nothing else is selected.
	 */
	private TwAnnotation mRefresher = new TwAnnotation(2000000101);
	/**
	 * SDK storage path indices from addStoragePath keyed by the storage root's absolute path, so
	 * each root is registered once per library session; cleared in onDestroy.
	 */
	private Map<String, Integer> storagePaths = new HashMap<>();

	public ZentatecMapProvider(Context context)
	{
		super(context);
		mRefreshMapViewRunnable = new RefreshMapView();
	}

	/**
	 * Recomputes every directory field from the current storage preference and creates missing
	 * directories, throwing IllegalStateException when one cannot be made. Callers such as
	 * moveMapFiles depend on it to repoint the target fields, so any path derived from the old
	 * fields must be read before it runs.
	 */
	private void createDirectories()
	{
		mRootDirInternal = new File(getInternalFilesDirectory(), DIRECTORY_NAME_SKMAPS);
		mRootDirTarget = new File(getActualStorageDirectory(), DIRECTORY_NAME_SKMAPS);
		mMapResourcesDirectoryInternal = new File(mRootDirInternal, DIRECTORY_NAME_MAP_RESOURCES);
		mMapResourcesDirectoryTarget = new File(mRootDirTarget, DIRECTORY_NAME_MAP_RESOURCES);
		mTemporaryDirectory = new File(mRootDirTarget, DIRECTORY_NAME_TEMPORARY);
		mLogsDirectory = new File(mRootDirInternal, DIRECTORY_NAME_LOGS);

		if (!mMapResourcesDirectoryInternal.exists()) {
			if (!mMapResourcesDirectoryInternal.mkdirs()) {
				throw new IllegalStateException("Could not create internal map resources directory!");
			}
		}
		if (!mMapResourcesDirectoryTarget.exists()) {
			if (!mMapResourcesDirectoryTarget.mkdirs()) {
				// A second mkdirs attempt before failing; the message reports whether the parent
				// root exists and can be read and written, which separates a missing root from a
				// permission problem.
				if (!mMapResourcesDirectoryTarget.mkdirs()) {
					throw new IllegalStateException("Could not create target map resources directory! Directory path: " + mMapResourcesDirectoryTarget + ". Parent exists = " + mRootDirTarget.exists() + ", canRead = " + mRootDirTarget.canRead() + ", canWrite = " + mRootDirTarget.canWrite());
				}
			}
		}
		if (!mTemporaryDirectory.exists()) {
			if (!mTemporaryDirectory.mkdirs()) {
				throw new IllegalStateException("Could not create temporary directory!");
			}
		}
		if (!mLogsDirectory.exists()) {
			if (!mLogsDirectory.mkdirs()) {
				throw new IllegalStateException("Could not create logs directory directory!");
			}
		}
	}

	@Override
	public File getPreferredStorageDirectory()
	{
		return getPreferredStorageDirectoryStatic();
	}

	/**
	 * Falls back to the default external files directory when no preference is set or the
	 * preferred directory is missing, unreadable or unwritable, for example a saved path on a card
	 * that is no longer mounted.
	 */
	public static File getActualStorageDirectory()
	{
		File preferredDir = getPreferredStorageDirectoryStatic();
		if (preferredDir == null || !preferredDir.exists() || !preferredDir.canRead() || !preferredDir.canWrite())
		{
			return StorageManager.getInstance().getDefaultExternalFilesDir();
		}

		return preferredDir;
	}

	/**
	 * An empty stored path means no preference and yields null.
	 */
	private static File getPreferredStorageDirectoryStatic()
	{
		String result = UserSharedPreferences.get().getMapStoragePath();
		if (!result.isEmpty())
		{
			return new File(result);
		}

		return null;
	}

	/**
	 * Called by the SDK after initializeSKMaps. If the provider was destroyed meanwhile, onDestroy
	 * runs again, now with mSkMapsInitializing false, so it reaches the SDK teardown it skipped
	 * earlier. On success the SDK is switched to the current storage root before the provider is
	 * marked initialized; on failure nothing is marked.
	 */
	@Override
	public void onLibraryInitialized(boolean isSuccessful)
	{
		mSkMapsInitializing = false;
		if (isDestroyed())
		{
			onDestroy();
			return;
		}

		if (isSuccessful)
		{
			File storageDir = getActualStorageDirectory();
			int pathIndex = addStoragePathIfNeeded(storageDir);
			SKStorageManager storageManager = new SKStorageManager();
			// changeStoragePath takes the index registered by addStoragePathIfNeeded, not a path;
			// a false result is only logged and initialization still completes.
			boolean success = storageManager.changeStoragePath(pathIndex);
			if (!success)
			{
				TwLog.w(getClass(), "Could not switch storage to new path with ID: " + pathIndex);
			}

			setInitialized();
		}
	}

	@Override
	protected MapProviderFactory.MapProviderName getProviderName()
	{
		return MapProviderFactory.MapProviderName.ZENTATEC;
	}

	/**
	 * Collections are created synchronously so drawing calls made after this returns find them;
	 * directory creation and SDK setup run on a background thread through Asyncer, ending in
	 * setInitialized either directly or via onLibraryInitialized.
	 */
	@Override
	protected void onInitialize()
	{
		surfaceListener = newSkmapSurfaceListener();
		mAreMarkersVisible = true;
		// Starts paused; onResume clears the flag.
		mPaused = true;
		mNonTripItems = new LinkedHashSet<>();
		mTripItems = new LinkedHashSet<>();
		mTrackIdToLineMap = new HashMap<>();
		mIdToWayPointMap = new HashMap<>();
		mPoiIdToIconMap = new HashMap<>();
		mCurrentVisibleItems = new LinkedHashSet<>();
		mPreviousVisibleItems = new LinkedHashSet<>();
		mDrawableIdToIconSizeMap = new HashMap<>();
		mIconIdToPoiIconViewMap = new HashMap<>();
		mIconSizeToPoiOffsetMap = new HashMap<>();
		mPinUuidToAnnotationId = new HashMap<>();
		mFacilities = new ArrayList<>();

		mTripsMap = new HashMap<>();
		mIdToTripItemsMap = new HashMap<>();
		mTripItemsToTripColorMap = new HashMap<>();
		Asyncer.doAsync(new Runnable()
		{
			@Override
			public void run()
			{
				createDirectories();

				UserSharedPreferences preferences = UserSharedPreferences.get();
				boolean shouldReloadResources = preferences.shouldReloadZentatecMapResources();
				SKMaps skMaps = SKMaps.getInstance();

				// An SDK already initialized in this process is reused unless a resource reload
				// was requested, and then setInitialized runs at once without switching the
				// storage path.
				if (skMaps.isSKMapsInitialized() && !shouldReloadResources)
				{
					SKLogging.enableLogs(true);
					setInitialized();
				} else
				{
					if (shouldReloadResources)
					{
						// it was requested that when the app was started next time, map resources should be reloaded
						StorageHelper.purgeDirectory(mMapResourcesDirectoryInternal);
						// Both resource directories are emptied before the SDK initializes again,
						// and the reload is recorded in the preferences afterwards.
						StorageHelper.purgeDirectory(mMapResourcesDirectoryTarget);

						preferences.setZentatecMapResourcesReloaded(true);
					}

					skMaps.setApiKey(getApplicationContext().getString(R.string.skmaps_api_key));

					// The day style is read from daystyle/daystyle.json inside the internal
					// resources directory.
					final SKMapViewStyle mapViewStyle = new SKMapViewStyle(mMapResourcesDirectoryInternal.getPath() + File.separator + DIRECTORY_NAME_MAP_DAY_STYLE, FILE_NAME_MAP_DAY_STYLE);

					SKMapsInitSettings mapsInitSettings = new SKMapsInitSettings();
					// Resources and preinstalled maps live under the internal directory, while
					// downloaded maps go under the target root's Maps folder; each path passed
					// here ends with a separator.
					mapsInitSettings.setMapResourcesPath(mMapResourcesDirectoryInternal.getAbsolutePath() + File.separator);
					mapsInitSettings.setPreinstalledMapsPath(mMapResourcesDirectoryInternal.getAbsolutePath() + File.separator + ZentatecMapProvider.DIRECTORY_NAME_PREINSTALLED_MAPS + File.separator);
					mapsInitSettings.setMapsPath(mMapResourcesDirectoryTarget.getAbsolutePath() + File.separator + ZentatecMapProvider.DIRECTORY_NAME_MAPS + File.separator);
					mapsInitSettings.setCurrentMapViewStyle(mapViewStyle);
					mapsInitSettings.setCoreDumpPath(mLogsDirectory.getPath());
					// The requested map version is the zentatec_max_version string resource parsed
					// as an integer, so that resource must hold only digits.
					mapsInitSettings.setRequestedMapVersion(Integer.parseInt(getApplicationContext().getString(R.string.zentatec_max_version)));

					SKLogging.enableLogs(true);
					// Set before the call so an onDestroy that arrives before onLibraryInitialized
					// skips the SDK teardown.
					mSkMapsInitializing = true;
					skMaps.initializeSKMaps(AppState.getInstance(), ZentatecMapProvider.this, mapsInitSettings);
				}
			}
		});
	}

	/**
	 * Returns the highest eight-character numeric directory name under Maps/v1 of the current
	 * storage root, or the zentatec_max_version resource when the folder is missing, empty or has
	 * no such names. For entries "10000001", "textures" and "10000020" the result is "10000020":
	 * "textures" has eight characters but fails to parse and is dropped.
	 */
	public static String getActiveMapVersion()
	{
		File storageDir = getActualStorageDirectory();
		if (storageDir == null)
		{
			return AppState.getInstance().getString(R.string.zentatec_max_version);
		}
		File resourceDirTarget = new File(storageDir.getAbsolutePath() + File.separator + ZentatecMapProvider.DIRECTORY_NAME_SKMAPS + File.separator + ZentatecMapProvider.DIRECTORY_NAME_MAP_RESOURCES);

		File mapsDirTarget = new File(resourceDirTarget + File.separator + ZentatecMapProvider.DIRECTORY_NAME_MAPS + File.separator + ZentatecMapProvider.DIRECTORY_NAME_V1 + File.separator);
		String[] versions = null;
		if (mapsDirTarget.exists())
		{
			versions = mapsDirTarget.list();
		}
		if (versions == null || versions.length == 0)
		{
			return AppState.getInstance().getString(R.string.zentatec_max_version);
		}

		// Names whose length is not 8 or that do not parse map to null and are dropped by
		// mapNotNull; the ascending sort then puts the highest version last.
		List<Integer> versionInts = CollectionUtils.mapNotNull(versions, new Mapper<String, Integer>()
		{
			@Override
			public Integer apply(String input)
			{
				if (input.length() != 8)
				{
					return null;
				}
				try
				{
					return Integer.valueOf(input);
				} catch (NumberFormatException ex)
				{
					return null;
				}
			}
		});

		Collections.sort(versionInts);

		String highestVersion;
		if (!versionInts.isEmpty())
		{
			highestVersion = String.valueOf(versionInts.get(versionInts.size() - 1));
		} else
		{
			highestVersion = AppState.getInstance().getString(R.string.zentatec_max_version);
		}

		return highestVersion;
	}

	/**
	 * Marks the provider initialized while holding the instance lock, then logs each installed
	 * offline package; a null package array skips the log.
	 */
	@Override
	protected void setInitialized()
	{
		synchronized (this)
		{
			super.setInitialized();

			SKPackageManager packageManager = SKPackageManager.getInstance();
			SKPackage[] installedMaps = packageManager.getInstalledPackages();
			if (installedMaps != null)
			{
				for (SKPackage installedMap : installedMaps)
				{
					TwLog.v(getClass(), "Existing offline package: " + installedMap.getName());
				}
			}
		}
	}

	/**
	 * Moves the active version's offline maps to destination and switches SDK storage there;
	 * returns whether the SDK accepted the new path. Meta files are copied directly, package and
	 * texture files are staged in the temporary directory and installed again from there, and old
	 * meta, cache and staged files are deleted at the end. After any copy failure no package is
	 * reinstalled and all map entries are deleted from the core database.
	 */
	@Override
	public boolean moveMapFiles(File destination)
	{
		// Every path built here from mMapResourcesDirectoryTarget still points at the old root;
		// these must be derived before createDirectories repoints the fields.
		String version = getActiveMapVersion();

		File internalFolder = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1);
		File currentVersionOldInternal = new File(internalFolder, version);

		File[] oldCacheFiles = new File(currentVersionOldInternal, DIRECTORY_NAME_CACHE).listFiles();
		File oldMetaFolder = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator + version + File.separator + DIRECTORY_NAME_META);
		File[] oldMetaFiles = oldMetaFolder.listFiles();
		List<File> allFilesToDelete = new ArrayList<>();
		allFilesToDelete.addAll(oldMetaFiles != null ? Arrays.asList(oldMetaFiles) : Collections.<File>emptyList());
		allFilesToDelete.addAll(oldCacheFiles != null ? Arrays.asList(oldCacheFiles) : Collections.<File>emptyList());

		// Saving the preference first makes createDirectories build the target fields under
		// destination, provided destination exists and can be read and written; otherwise
		// getActualStorageDirectory falls back to the default external directory.
		UserSharedPreferences.get().setMapStoragePath(destination.getAbsolutePath());
		createDirectories();

		File newMetaFolder = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator + version + File.separator + DIRECTORY_NAME_META);
		// Set by the first failed copy; a failed meta copy also deletes the partly filled new meta
		// folder and skips the whole package loop.
		boolean copyFail = false;

		if (oldMetaFiles != null)
		{
			for (File metaFile : oldMetaFiles)
			{
				try
				{
					File newMetaFile = new File(newMetaFolder, metaFile.getName());
					StorageHelper.copyFile(metaFile, newMetaFile);
				} catch (IOException e)
				{
					TwLog.e(getClass(), "Failed to copy meta file to new path: " + metaFile);
					boolean deleted = StorageHelper.deleteFileOrDir(newMetaFolder);
					if (!deleted)
					{
						TwLog.e(getClass(), "Could not delete meta files in new path after incomplete copy!");
					}
					copyFail = true;
					break;
				}
			}
		}

		File oldPackageFolder = new File(currentVersionOldInternal, DIRECTORY_NAME_PACKAGE);
		File[] packageFiles = oldPackageFolder.listFiles();
		File oldTextureFolder = new File(internalFolder, DIRECTORY_NAME_TEXTURES + File.separator + DIRECTORY_NAME_V1);
		File[] textureFiles = oldTextureFolder.listFiles();

		// listFiles returns null for a missing folder, so each combination of present and absent
		// package and texture folders is handled.
		List<File> allMapFiles;
		if (packageFiles != null && textureFiles != null)
		{
			allMapFiles = CollectionUtils.join(packageFiles, textureFiles);
		} else if (packageFiles != null)
		{
			allMapFiles = new ArrayList<>(Arrays.asList(packageFiles));
		} else if (textureFiles != null)
		{
			allMapFiles = new ArrayList<>(Arrays.asList(textureFiles));
		} else
		{
			allMapFiles = new ArrayList<>();
		}

		// Groups by the text before the first dot, so "123.skm" and "123.txg" share key "123";
		// directories and names without a dot get the empty key and are only logged, not moved.
		Map<String, List<File>> fileListsByPackageName = CollectionUtils.groupBy(allMapFiles, new KeySelector<File, String>()
		{
			@Override
			public String apply(File file)
			{
				String fileName = file.getName();
				int pointIndex = fileName.indexOf(".");
				String packageName;
				if (!file.isDirectory() && pointIndex != -1)
				{
					packageName = fileName.substring(0, pointIndex);
				} else
				{
					packageName = "";
				}

				return packageName;
			}
		});

		SKPackageManager skPackageManager = SKPackageManager.getInstance();
		if (!copyFail)
		{
			for (Map.Entry<String, List<File>> packageToFilesEntry : fileListsByPackageName.entrySet())
			{
				if (packageToFilesEntry.getKey().isEmpty())
				{
					TwLog.w(getClass(), "Invalid Zentatec map package files found during move:\n" + StringUtils.join(packageToFilesEntry.getValue(), '\n'));

					continue;
				}

				// Each file of the package is staged in the temporary directory; a failure stops
				// this package's copy and marks the move failed, while the remaining packages are
				// still processed.
				for (File mapFile : packageToFilesEntry.getValue())
				{
					try
					{
						File newFile = new File(mTemporaryDirectory, mapFile.getName());
						StorageHelper.copyFile(mapFile, newFile);
					} catch (IOException e)
					{
						TwLog.e(getClass(), "Failed to copy map file: " + mapFile + ". Aborting partial copy.", e);
						copyFail = true;
						break;
					}
				}

				// The package is then uninstalled at the old location and its source files
				// removed, whether or not its copy finished; reinstalling happens later from the
				// temporary directory.
				boolean pkgRemoved = skPackageManager.deleteOfflinePackage(packageToFilesEntry.getKey());
				if (!pkgRemoved)
				{
					TwLog.w(getClass(), "Failed to uninstall map packages in old destination: " + packageToFilesEntry.getKey());
				}
				for (File mapFile : packageToFilesEntry.getValue())
				{
					if (mapFile.exists())
					{
						boolean deleted = mapFile.delete();
						if (!deleted)
						{
							TwLog.w(getClass(), "Failed to delete map file in old destination: " + packageToFilesEntry.getKey());
						}
					}
				}
			}
		}

		if (copyFail)
		{
			// Deleting all map entries makes the app treat every map as not downloaded after a
			// failed move.
			try
			{
				DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().deleteAll();
			} catch (Exception e)
			{
				TwLog.e(getClass(), "Failed to mark all maps as not downloaded after moving them to a new location failed!");
			}
		}

		// Names for reinstalling cut at the last dot instead of the first, so "123.skm" gives
		// "123" but a name like "a.b.c" gives "a.b"; empty names are skipped in the install loop.
		Set<String> mapPackageNames = CollectionUtils.mapUniqueNotNull(allMapFiles, new Mapper<File, String>()
		{
			@Override
			public String apply(File file)
			{
				String fileName = file.getName();
				int pointIndex = fileName.lastIndexOf(".");
				String packageName;
				if (!file.isDirectory() && pointIndex != -1)
				{
					packageName = fileName.substring(0, pointIndex);
				} else
				{
					packageName = "";
				}

				return packageName;
			}
		});

		// The destination root is registered with the SDK, reusing a cached index if present, and
		// made current; the preference is written again only when the switch succeeds.
		int storagePathId = addStoragePathIfNeeded(destination);
		SKStorageManager storageManager = new SKStorageManager();
		boolean pathChanged = storageManager.changeStoragePath(storagePathId);
		if (pathChanged)
		{
			UserSharedPreferences.get().setMapStoragePath(destination.getAbsolutePath());

			if (!copyFail)
			{
				for (String mapPackageName : mapPackageNames)
				{
					if (mapPackageName.isEmpty())
					{
						continue;
					}
					// Each staged package is added from the temporary directory; the returned
					// status is only logged.
					int status = skPackageManager.addOfflinePackage(mTemporaryDirectory.getAbsolutePath(), mapPackageName);
					TwLog.i(getClass(), "Installing map package " + mapPackageName + " at new storage location, status: " + status);
				}
			}
		} else
		{
			TwLog.e(getClass(), "Failed to change SKMaps storage path, SKStorageManager returned false for changeStoragePath with ID " + storagePathId);
		}

		// Staged files join the deletion list whether or not the path change succeeded, so the
		// temporary directory is emptied in both cases.
		for (File tempFile : mTemporaryDirectory.listFiles())
		{
			allFilesToDelete.add(tempFile);
		}

		for (File oldFileToDelete : allFilesToDelete)
		{
			if (oldFileToDelete.exists())
			{
				boolean deleted = oldFileToDelete.delete();
				if (!deleted)
				{
					TwLog.e(getClass(), "Could not delete old file: " + oldFileToDelete);
				}
			}
		}

		return pathChanged;
	}

	/**
	 * Registers root/SKMaps/MapResources/Maps with SKStorageManager once per root and returns the
	 * SDK index; later calls for the same absolute path reuse the index cached in storagePaths.
	 */
	private int addStoragePathIfNeeded(File storageDirectory)
	{
		String directoryPath = storageDirectory.getAbsolutePath();
		Integer index = storagePaths.get(directoryPath);
		if (index == null)
		{
			SKStorageManager skStorageManager = new SKStorageManager();
			index = skStorageManager.addStoragePath(new File(directoryPath, ZentatecMapProvider.DIRECTORY_NAME_SKMAPS + File.separator + ZentatecMapProvider.DIRECTORY_NAME_MAP_RESOURCES + File.separator + ZentatecMapProvider.DIRECTORY_NAME_MAPS).getAbsolutePath());
			storagePaths.put(directoryPath, index);
		}

		return index;
	}

	/**
	 * Inflates the SDK map layout into container, replacing its children, and registers the
	 * surface listener on the holder. mMapView is set only later in onSurfaceCreated, so calls
	 * that need it must wait for setMapViewCreated. The scale view is configured here but left
	 * disabled until enableMapScaleIndicator turns it on.
	 */
	@Override
	protected void onDisplayMap(ViewGroup container, int currentSessionId)
	{
		container.removeAllViews();

		durationFormatter = DurationFormatter.getDefault(getApplicationContext());
		distanceFormatter = DecorationHelper.getDefaultDistanceFormatter();

		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		inflater.inflate(R.layout.zentatec_map, container, true);

		mSkMapViewHolder = (SKMapViewHolder) getMapContainer().findViewById(R.id.MapActivity_ZentatecMapView);
		surfaceListener.registerListener(mSkMapViewHolder);

		mMapScaleView = mSkMapViewHolder.getScaleView();
		mSkMapViewHolder.setScaleViewEnabled(false);

		Context context = container.getContext();
		SKMapViewHolder.SKAttributionPosition position = SKMapViewHolder.SKAttributionPosition.BOTTOM_LEFT;
		mSkMapViewHolder.setAttributionsLayout(context, position);
		// The holder is resumed here directly, independent of onResume, which only runs later from
		// the host.
		mSkMapViewHolder.onResume();

		int darkerColor = ContextCompat.getColor(getApplicationContext(), R.color.FirstLevelText);
		int lighterColor = ContextCompat.getColor(getApplicationContext(), R.color.ForegroundText);

		mMapScaleView.setDistanceUnit(SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS);
		mMapScaleView.setDarkerColor(darkerColor);
		mMapScaleView.setLighterColor(lighterColor);
		mMapScaleView.setTextColor(darkerColor);
		mMapScaleView.setFadeOutEnabled(true);

		mSkMapViewHolder.setScaleViewPosition(
				Contexts.dpToPx(context, MAP_SCALE_VIEW_PADDING_X),
				Contexts.dpToPx(context, MAP_SCALE_VIEW_PADDING_Y),
				9,
				12);
	}

	/**
	 * Unregisters the surface listener, clears overlays while the view still exists and drops
	 * every map reference, so delayed runnables see a null view and do nothing. SDK teardown is
	 * skipped while initialization is pending, because onLibraryInitialized calls this method
	 * again to finish it. A NoSuchMethodError from the native layer is logged instead of
	 * propagated.
	 */
	@Override
	public void onDestroy()
	{
		if (mSkMapViewHolder != null && surfaceListener != null)
		{
			surfaceListener.unregisterListener(mSkMapViewHolder);
		}
		if (mMapView != null)
		{
			removeAllMapOverlays();
		}

		mMapView = null;
		surfaceListener = null;
		mSkMapViewHolder = null;
		mRouteTimeLabel = null;
		mRouteTimeAnnotation = null;
		mNonTripItems = null;
		mCurrentVisibleItems = null;
		mTrackIdToLineMap = null;
		mIdToWayPointMap = null;
		mPoiIdToIconMap = null;
		mPreviousVisibleItems = null;
		mDrawableIdToIconSizeMap = null;
		mIconIdToPoiIconViewMap = null;
		mIconSizeToPoiOffsetMap = null;
		mFacilities = null;
		mTripsMap = null;
		mIdToTripItemsMap = null;
		mTripItemsToTripColorMap = null;
		mPinUuidToAnnotationId = null;
		mMapScaleView = null;

		if (mSkMapsInitializing)
		{
			return; //We will finalize the library when onLibraryInitialized is called
		}

		try
		{
			SKMaps skMaps = SKMaps.getInstance();
			skMaps.destroySKMaps();
			skMaps.finalizeLibrary();
		} catch (NoSuchMethodError e)
		{
			TwLog.w(getClass(), "Zentatec SDK could not find a native method!", e);
		}

		// Indices belong to the finalized library session, so they are discarded and roots are
		// registered again after the next initialization.
		storagePaths.clear();
	}

	@Override
	public void onPause()
	{
		if (mSkMapViewHolder != null) mSkMapViewHolder.onPause();
		mPaused = true;
	}

	@Override
	public void onResume()
	{
		if (mSkMapViewHolder != null) mSkMapViewHolder.onResume();
		mPaused = false;
	}

	@Override
	public boolean isPaused()
	{
		return mPaused;
	}


	@Override
	public boolean isAnimating()
	{
		return mAnimating;
	}

	/**
	 * Replaces the non-trip POIs with items: the removal set is taken from the current set first,
	 * then the current set is snapshotted, stripped and refilled, and updateVisibleItems applies
	 * only the difference. For example with A and B shown and items B and C, A is deleted, C is
	 * added and B stays on the map because annotations with equal IDs compare equal. Locations
	 * with invalid coordinates are skipped.
	 */
	@Override
	public void setPois(List<GuideLocation> items, boolean visible)
	{
		//remove old POIs
		LinkedHashSet<TwAnnotation> itemsToRemove = new LinkedHashSet<>(CollectionUtils.filter(mCurrentVisibleItems, new Predicate<TwAnnotation>()
		{
			@Override
			public boolean apply(TwAnnotation annotation)
			{
				return getAnnotationType(annotation) == AnnotationType.POI && (!mTripItems.contains(annotation));
			}
		}));
		LinkedHashSet<TwAnnotation> annotations = new LinkedHashSet<>();
		for (GuideLocation item : items)
		{
			if (!item.hasValidCoordinates())
			{
				TwLog.i(getClass(), "Skipping location " + item + " with invalid coordinates");
				continue;
			}

			int locationId = item.getLocationId();

			TwAnnotation annotation = new TwAnnotation(locationId);
			annotation.setLocation(new SKCoordinate(item.getLatitude(), item.getLongitude()));
			annotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
			MapIcon icon = MapIcon.getForLocationType(item.getLocationTypeLabel());
			// A rebuilt annotation keeps the selected look if its ID matches the selection, so
			// redrawing does not visually drop the selection.
			boolean selected = mSelectedItem != null && locationId == mSelectedItem.getUniqueID();
			decorateAnnotation(icon, annotation, selected);

			mPoiIdToIconMap.put(annotation.getUniqueID(), icon);

			mNonTripItems.add(annotation);
			updateMinMaxCoordinates(annotation.getLocation());
			annotations.add(annotation);
		}
		mPreviousVisibleItems = new LinkedHashSet<>(mCurrentVisibleItems);
		mCurrentVisibleItems.removeAll(itemsToRemove);
		mCurrentVisibleItems.addAll(annotations);

		updateVisibleItems(mCurrentVisibleItems, mPreviousVisibleItems);
	}

	/**
	 * Creates and draws one POI at once instead of diffing, returning null for invalid
	 * coordinates. With fromTrip true it stays out of mNonTripItems; it joins the visible set
	 * either way and reaches the map only while markers are shown.
	 */
	private TwAnnotation showPoiOnMap(GuideLocation item, boolean fromTrip)
	{
		TwAnnotation annotation = null;
		if (!item.hasValidCoordinates())
		{
			TwLog.i(getClass(), "Skipping location " + item + " with invalid coordinates");
		} else
		{
			int locationId = item.getLocationId();
			annotation = new TwAnnotation(locationId);
			annotation.setLocation(new SKCoordinate(item.getLatitude(), item.getLongitude()));
			annotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
			MapIcon icon = MapIcon.getForLocationType(item.getLocationTypeLabel());
			boolean selected = mSelectedItem != null && locationId == mSelectedItem.getUniqueID();
			decorateAnnotation(icon, annotation, selected);

			mPoiIdToIconMap.put(annotation.getUniqueID(), icon);

			if (!fromTrip)
			{
				mNonTripItems.add(annotation);
			}
			updateMinMaxCoordinates(annotation.getLocation());
			mCurrentVisibleItems.add(annotation);
			if (mAreMarkersVisible)
			{
				mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
			}
		}

		return annotation;
	}

	/**
	 * Opposite extremes make the first updateMinMaxCoordinates call set all four bounds to that
	 * point.
	 */
	private void resetMinMaxCoordinates()
	{
		mMinLatitude = Double.MAX_VALUE;
		mMaxLatitude = -Double.MAX_VALUE;
		mMinLongitude = Double.MAX_VALUE;
		mMaxLongitude = -Double.MAX_VALUE;
	}

	/**
	 * Replaces all facilities: old facility annotations form the removal set, each valid new
	 * facility gets ID OFFSET_ID_FACILITY plus its ID and is added to the map at once when markers
	 * are shown, and updateVisibleItems then deletes old ones absent from the new set.
	 */
	@Override
	public void setFacilities(List<Facility> facilities)
	{
		LinkedHashSet<TwAnnotation> annotationsToRemove = new LinkedHashSet<>(CollectionUtils.filter(mCurrentVisibleItems, new Predicate<TwAnnotation>()
		{
			@Override
			public boolean apply(TwAnnotation annotation)
			{
				return getAnnotationType(annotation) == AnnotationType.FACILITY;
			}
		}));
		LinkedHashSet<TwAnnotation> annotations = new LinkedHashSet<>();
		// Rebuilt alongside the annotations, so ID lookups only find facilities from the latest
		// call.
		mFacilities.clear();

		for (int i = 0; i < facilities.size(); i++)
		{
			Facility facility = facilities.get(i);

			if (!facility.hasValidCoordinates())
			{
				TwLog.i(getClass(), "Skipping facility " + facility + " with invalid coordinates");
				continue;
			}

			int facilityId = OFFSET_ID_FACILITY + facility.getId();
			TwAnnotation annotation = new TwAnnotation(facilityId);
			annotation.setLocation(new SKCoordinate(facility.getLatitude(), facility.getLongitude()));
			MapIcon icon = MapIcon.getForFacilityType(facility.getFacilityType(LanguageManager.getInstance().getAppLanguage()));
			boolean selected = mSelectedItem != null && facilityId == mSelectedItem.getUniqueID();
			decorateAnnotation(icon, annotation, selected);
			annotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);

			updateMinMaxCoordinates(annotation.getLocation());

			annotations.add(annotation);
			if (mAreMarkersVisible)
			{
				mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
			}

			mFacilities.add(facility);
			mNonTripItems.add(annotation);
		}

		mPreviousVisibleItems = new LinkedHashSet<>(mCurrentVisibleItems);
		mCurrentVisibleItems.removeAll(annotationsToRemove);
		mCurrentVisibleItems.addAll(annotations);
		updateVisibleItems(mCurrentVisibleItems, mPreviousVisibleItems);
	}

	@Override
	public void setReachRange(double rangeInMeters)
	{
		setReachRange(rangeInMeters, null);
	}

	/**
	 * A null location makes the area follow the user on each notifyLocationChanged; a non-null one
	 * fixes its centre.
	 */
	@Override
	public void setReachRange(double rangeInMeters, Location location)
	{
		mRealReachReference = location;
		mRealReachRange = rangeInMeters;
		updateRealReachDisplay();
	}

	/**
	 * Draws a pedestrian reach area of mRealReachRange metres around the reference or the user's
	 * location, or clears it when the range is zero or negative, keeping the settings for
	 * zoom-driven redraws. Without a reference, mCurrentUserLocation must already be set.
	 */
	private void updateRealReachDisplay()
	{
		if (mRealReachRange <= 0)
		{
			mLastRealReachSettings = null;
			mMapView.clearRealReachDisplay();
		} else
		{
			mLastRealReachSettings = new SKRealReachSettings();
			SKCoordinate location;
			if (mRealReachReference != null)
			{
				location = new SKCoordinate(mRealReachReference.getLatitude(), mRealReachReference.getLongitude());
			} else
			{
				location = new SKCoordinate(mCurrentUserLocation.getLatitude(), mCurrentUserLocation.getLongitude());
			}
			mLastRealReachSettings.setLocation(location);
			mLastRealReachSettings.setMeasurementUnit(SKRealReachSettings.SKRealReachMeasurementUnit.METER);
			mLastRealReachSettings.setRange((float) mRealReachRange);
			mLastRealReachSettings.setTransportMode(SKRealReachSettings.SKRealReachVehicleType.PEDESTRIAN);
			mMapView.displayRealReachWithSettings(mLastRealReachSettings);
		}
	}

	/**
	 * Tests the two exact unsaved pin IDs first, then ranges from the highest offset down, so
	 * order matters: 1001500001 is an unsaved pin although it is above OFFSET_ID_CUSTOM_PIN, and
	 * 1000500042 fails the custom pin test and becomes a facility. IDs at or above
	 * OFFSET_ID_ROUTE_ANNOTATION also land in the custom pin range.
	 */
	private AnnotationType getAnnotationType(SKAnnotation annotation)
	{
		AnnotationType type;
		int annotationId = annotation.getUniqueID();
		if (annotationId == ANNOTATION_ID_UNSAVED_ADDRESS_PIN)
		{
			type = AnnotationType.UNSAVED_ADDRESS_PIN;
		} else if (annotationId == ANNOTATION_ID_UNSAVED_DROPPED_PIN)
		{
			type = AnnotationType.UNSAVED_DROPPED_PIN;
		} else if (annotationId >= OFFSET_ID_CUSTOM_PIN)
		{
			type = AnnotationType.CUSTOM_PIN;
		} else if (annotationId >= OFFSET_ID_FACILITY)
		{
			type = AnnotationType.FACILITY;
		} else if (annotationId >= OFFSET_ID_WAY_POINT)
		{
			type = AnnotationType.WAY_POINT;
		} else
		{
			type = AnnotationType.POI;
		}
		return type;
	}

	private void updateMinMaxCoordinates(SKCoordinate coordinate)
	{
		double lat = coordinate.getLatitude();
		double lng = coordinate.getLongitude();

		mMinLatitude = Math.min(mMinLatitude, lat);
		mMaxLatitude = Math.max(mMaxLatitude, lat);
		mMinLongitude = Math.min(mMinLongitude, lng);
		mMaxLongitude = Math.max(mMaxLongitude, lng);
	}

	/**
	 * Way point IDs come from the list position, so index 3 gets 1000000003, and the ID map is
	 * cleared first so IDs from an earlier call no longer resolve. Annotations go straight to the
	 * map and not into mCurrentVisibleItems, so visible-set diffing does not delete them.
	 */
	@Override
	public void setWayPoints(List<MapWayPoint> items)
	{
		mIdToWayPointMap.clear();
		for (int i = 0; i < items.size(); i++)
		{
			MapWayPoint waypoint = items.get(i);

			int waypointId = OFFSET_ID_WAY_POINT + i;
			TwLog.d(getClass(), "ZentatecMapProvider, generating  waypoint id: " + waypointId);
			TwAnnotation annotation = new TwAnnotation(waypointId);
			annotation.getLocation().setLatitude(waypoint.getLatitude());
			annotation.getLocation().setLongitude(waypoint.getLongitude());
			annotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
			mNonTripItems.add(annotation);

			mIdToWayPointMap.put(waypointId, waypoint);
			updateMinMaxCoordinates(annotation.getLocation());

			MapIcon icon = MapIcon.WAY_POINT;
			// Decorated only after the way point is stored in mIdToWayPointMap, because its
			// background colour is looked up by ID there.
			decorateAnnotation(icon, annotation, false);

			if (mAreMarkersVisible)
			{
				mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
			}
		}
	}

	/**
	 * Draws each track as a polyline whose identifier is its position in tracks, so track 0 of a
	 * later call replaces entry 0 in mTrackIdToLineMap. Colours convert from Android ARGB ints to
	 * RGBA floats in 0..1, for example opaque pure red gives {1, 0, 0, 1}; fill and outline use
	 * the same colour.
	 */
	@Override
	public void setTracks(List<MapTrack> tracks)
	{
		int i = 0;
		for (MapTrack track : tracks)
		{
			SKPolyline polyline = new SKPolyline();
			List<SKCoordinate> nodes = new ArrayList<>();
			for (MapPoint point : track.getPoints())
			{
				nodes.add(pointToCoordinate(point));
			}

			polyline.setNodes(nodes);
			int color = track.getTrackColor();
			float[] tintColor = {Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f};
			polyline.setColor(tintColor);
			polyline.setOutlineColor(tintColor);
			polyline.setLineSize(TRACK_POLY_LINE_SIZE);
			polyline.setIdentifier(i);

			mMapView.addPolyline(polyline);

			mTrackIdToLineMap.put(i, polyline);

			i++;
		}
	}

	private SKCoordinate pointToCoordinate(MapPoint point)
	{
		return new SKCoordinate(point.getLatitude(), point.getLongitude());
	}

	private SKCoordinate locationToCoordinate(Location location)
	{
		return new SKCoordinate(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Only a facility currently in mFacilities can be selected, found by Facility.equals, then
	 * selected by ID OFFSET_ID_FACILITY plus its ID.
	 */
	@Override
	public boolean setSelectedFacility(Facility facility)
	{
		int index = mFacilities.indexOf(facility);
		return index >= 0 && selectAnnotation(OFFSET_ID_FACILITY + facility.getId());
	}

	@Override
	public boolean setSelectedPoi(int locationId)
	{
		return locationId >= 0 && selectAnnotation(locationId);
	}

	/**
	 * Returns true whenever the trip item has an annotation ID, even when selectAnnotation finds
	 * nothing visible for it.
	 */
	@Override
	public boolean setSelectedTripItem(PlaceListItem tripItem)
	{
		Integer annotationId = getAnnotationIdFromTripItem(tripItem);
		if (annotationId != null)
		{
			selectAnnotation(annotationId);
			return true;
		}

		return false;
	}

	@Override
	public boolean hasSelectedItem()
	{
		return mSelectedItem != null;
	}

	/**
	 * Selects by calling the surface listener's onAnnotationSelected, so programmatic selection
	 * notifies listeners and decorates exactly like a tap. Reselecting the current item repeats
	 * that path; otherwise only annotations in mCurrentVisibleItems can be found.
	 */
	private boolean selectAnnotation(int uniqueId)
	{
		if (mSelectedItem != null && mSelectedItem.getUniqueID() == uniqueId)
		{
			surfaceListener.onAnnotationSelected(mSelectedItem);
			return true;
		}

		for (TwAnnotation annotation : mCurrentVisibleItems)
		{
			if (annotation.getUniqueID() == uniqueId)
			{
				surfaceListener.onAnnotationSelected(annotation);
				return true;
			}
		}

		return false;
	}

	/**
	 * Lowers a trial zoom in 0.2 steps from the current level until the box the SDK computes for
	 * that region contains location, then applies it 0.5 further out. For example from 12, where
	 * the point first fits at 11.4, the loop tries 11.8, 11.6 and 11.4, and the final zoom is
	 * 10.9.
	 */
	@Override
	public void zoomOutToFitLocation(Location location, boolean animated)
	{
		SKCoordinate coordinate = new SKCoordinate(location.getLatitude(), location.getLongitude());

		float zoomLevel = getCurrentZoomLevel();
		SKCoordinateRegion region = new SKCoordinateRegion(mMapView.getMapCenter(), getCurrentZoomLevel());

		while (!isCoordinateInsideBoundingBox(coordinate, mMapView.getBoundingBoxForRegion(region)))
		{
			zoomLevel -= 0.2f;
			region.setZoomLevel(zoomLevel);
		}

		setZoomLevel(zoomLevel - 0.5f, animated);
	}

	@Override
	public void showRoute(Location from, Location to, TransportType transportType)
	{
		showRoute(Arrays.asList(from, to), transportType, false);
	}

	/**
	 * Requests one route from the first location to the last, with those between as numbered via
	 * points; with allowReturnRoute the route ends at the origin and every remaining location
	 * becomes a via point. For A, B, C: origin A, via B as 1, destination C; with return: via B as
	 * 1 and C as 2, destination A. The list is copied because remove mutates it, and the result
	 * arrives in onRouteCalculationCompleted or onRouteCalculationFailed.
	 */
	@Override
	public void showRoute(List<Location> locations, TransportType transportType, boolean allowReturnRoute)
	{
		List<Location> locationsCpy = new ArrayList<>(locations);
		SKRouteManager routeManager = SKRouteManager.getInstance();
		routeManager.setRouteListener(this);

		// Earlier routes are cleared from the view and the cache before the new calculation
		// starts.
		routeManager.clearCurrentRoute();
		routeManager.clearAllRoutesFromCache();

		SKRouteSettings skRouteSettings = new SKRouteSettings();
		Location origin = locationsCpy.remove(0);
		Location destination = allowReturnRoute ? origin : locationsCpy.remove(locationsCpy.size() - 1);
		skRouteSettings.setDestinationCoordinate(new SKCoordinate(destination.getLatitude(), destination.getLongitude()));
		skRouteSettings.setStartCoordinate(new SKCoordinate(origin.getLatitude(), origin.getLongitude()));

		if (!locationsCpy.isEmpty())
		{
			List<SKViaPoint> viaPoints = new ArrayList<>();
			for (int i = 0, locationsCpySize = locationsCpy.size(); i < locationsCpySize; i++)
			{
				Location location = locationsCpy.get(i);
				viaPoints.add(new SKViaPoint(i + 1, locationToCoordinate(location)));
			}
			skRouteSettings.setViaPoints(viaPoints);
		}

		skRouteSettings.setRouteMode(getRouteMode(transportType));
		skRouteSettings.setMaximumReturnedRoutes(1);
		TwLog.i(getClass(), "Route calculation started...");
		routeCalculationStart = System.currentTimeMillis();
		routeManager.calculateRoute(skRouteSettings);
	}

	/**
	 * Clears the SDK route and its time label annotation; the listener is notified only when a
	 * route ID was displayed, and the ID is reset to 0 before notifying, so a second call returns
	 * early.
	 */
	@Override
	public void dismissCurrentRoute(boolean userDismissed)
	{
		SKRouteManager.getInstance().clearCurrentRoute();

		if (mMapView != null)
		{
			if (mRouteTimeAnnotation != null)
			{
				mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());
			}
		}

		if (mDisplayedRouteId == 0)
		{
			return;
		}

		int dismissedRouteId = mDisplayedRouteId;
		mDisplayedRouteId = 0;
		notifyListenerRouteDismissed(dismissedRouteId, userDismissed);
	}

	/**
	 * Rebuilds trip markers from trips, where null means none: each item becomes a POI or custom
	 * pin annotation, a POI already shown as a non-trip item moves to the trip set and is redrawn
	 * with trip decoration, and trip annotations absent from this call lose their bookkeeping and
	 * leave the visible set unless selected. updateVisibleItems then applies the change against
	 * the snapshot.
	 */
	@Override
	public void setTrips(Map<PlaceList, List<PlaceListItem>> trips)
	{
		if (trips == null)
		{
			trips = Collections.emptyMap();
		}

		LinkedHashSet<TwAnnotation> tripAnnotations = new LinkedHashSet<>(mTripItems);
		Set<PlaceList> placeList = trips.keySet();
		LinkedHashSet<TwAnnotation> annotationsToAdd = new LinkedHashSet<>();
		for (PlaceList list : placeList)
		{
			for (PlaceListItem tripItem : trips.get(list))
			{
				TwAnnotation annotation = addTripItem(tripItem, list);
				if (annotation != null)
				{
					annotationsToAdd.add(annotation);
					if (mNonTripItems.contains(annotation))
					{
						mNonTripItems.remove(annotation);
						mMapView.updateAnnotation(annotation);
					}
				}
			}
		}
		LinkedHashSet<TwAnnotation> annotationsToRemove = new LinkedHashSet<>(tripAnnotations);
		annotationsToRemove.removeAll(annotationsToAdd);

		mPreviousVisibleItems = new LinkedHashSet<>(mCurrentVisibleItems);

		for (TwAnnotation annotation : annotationsToRemove)
		{
			int id = annotation.getUniqueID();
			mTripItems.remove(annotation);
			mIdToTripItemsMap.remove(id);
			mTripItemsToTripColorMap.remove(id);
			mTripsMap.remove(id);
			if (annotation != mSelectedItem)
			{
				mCurrentVisibleItems.remove(annotation);
			}
		}

		mCurrentVisibleItems.addAll(annotationsToAdd);
		updateVisibleItems(mCurrentVisibleItems, mPreviousVisibleItems);
	}

	/**
	 * Only location and pin items produce annotations; other item types return null, which
	 * setTrips ignores.
	 */
	private TwAnnotation addTripItem(PlaceListItem item, PlaceList list)
	{
		TwAnnotation annotation = null;
		switch (item.getType())
		{
			case GARSAVEX_LOCATION:
				annotation = showPoiFromTrip(item, list);
				break;
			case PIN:
				annotation = showPinFromTrip(item, list);
				break;
		}

		return annotation;
	}

	/**
	 * Passes fromTrip as true, so the POI is kept out of mNonTripItems.
	 */
	@Override
	public void addPoi(GuideLocation poi)
	{
		showPoiOnMap(poi, true);
	}

	/**
	 * Clears the selection, replaces any unsaved dropped pin with one at the coordinates drawn
	 * selected with a pin-drop animation, and selects it after DROP_PIN_BRING_TO_FRONT_DELAY if
	 * the provider still exists. Unsaved pins are not persisted, so a later deselection deletes
	 * the pin.
	 */
	@Override
	public void dropPin(double latitude, double longitude)
	{
		updateSelectedItem(null);

		mMapView.deleteAnnotation(ZentatecMapProvider.ANNOTATION_ID_UNSAVED_DROPPED_PIN);
		final TwAnnotation unsavedPin = new TwAnnotation(ZentatecMapProvider.ANNOTATION_ID_UNSAVED_DROPPED_PIN);
		MapIcon icon = MapIcon.CUSTOM_PIN_0;
		unsavedPin.setLocation(new SKCoordinate(latitude, longitude));
		decorateAnnotation(icon, unsavedPin, true);
		mMapView.addAnnotation(unsavedPin, SKAnimationSettings.ANIMATION_PIN_DROP);
		mMapView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isDestroyed() && mMapView != null)
				{
					updateSelectedItem(unsavedPin);
				}
			}
		}, DROP_PIN_BRING_TO_FRONT_DELAY);
	}

	@Override
	public void clearHighlightedItem()
	{
		updateSelectedItem(null);
	}

	/**
	 * Sends the current region through the same path as an SDK region change, so listeners receive
	 * the region-changed notification again.
	 */
	@Override
	public void updateVisiblePois()
	{
		surfaceListener.onMapRegionChanged(mMapView.getCurrentMapRegion());
	}

	/**
	 * Draws a trip's custom pin under the stable ID from mPinUuidToAnnotationId; the trip colour
	 * is stored before decorateAnnotation so the icon takes that tint. Sets are updated by remove
	 * then add because a LinkedHashSet keeps an existing equal element, and removing first makes
	 * the new instance the stored one.
	 */
	private TwAnnotation showPinFromTrip(PlaceListItem tripItem, PlaceList tripList)
	{
		TwAnnotation annotation = null;

		UUID placeListItemId = tripItem.getPlaceListItemId();
		Integer customPinId = mPinUuidToAnnotationId.get(tripItem.getPlaceListItemId());
		if (customPinId == null)
		{
			customPinId = ++mLastCustomPinId + OFFSET_ID_CUSTOM_PIN;
			mPinUuidToAnnotationId.put(placeListItemId, customPinId);
		}

		TwLog.d(getClass(), "ZentatecMapProvider, generating pin id: " + customPinId);
		annotation = new TwAnnotation(customPinId);
		mTripItemsToTripColorMap.remove(customPinId);
		mTripItemsToTripColorMap.put(customPinId, tripList.getColor());
		annotation.getLocation().setLatitude(tripItem.getDoubleData(PlaceListItemDataType.LATITUDE));
		annotation.getLocation().setLongitude(tripItem.getDoubleData(PlaceListItemDataType.LONGITUDE));
		annotation.setMininumZoomLevel(MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY);
		updateMinMaxCoordinates(annotation.getLocation());

		MapIcon icon = getMapIconForCustomPin(tripItem);

		boolean selected = mSelectedItem != null && mSelectedItem.getUniqueID() == customPinId;
		decorateAnnotation(icon, annotation, selected);

		if (mAreMarkersVisible)
		{
			mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
		}

		mTripsMap.remove(customPinId);
		mTripsMap.put(customPinId, tripList);

		mIdToTripItemsMap.remove(customPinId);
		mIdToTripItemsMap.put(customPinId, tripItem);

		mTripItems.remove(annotation);
		mTripItems.add(annotation);
		mCurrentVisibleItems.remove(annotation);
		mCurrentVisibleItems.add(annotation);

		return annotation;
	}

	/**
	 * The pin type comes from the item's PIN_TYPE_ID; a missing value uses type 0.
	 */
	private MapIcon getMapIconForCustomPin(PlaceListItem customPin)
	{
		Integer pinTypeId = customPin.getIntData(PlaceListItemDataType.PIN_TYPE_ID);
		return MapIcon.getForCustomPin(PlaceItemPinType.getById(pinTypeId != null ? pinTypeId : 0));
	}

	/**
	 * Builds a GuideLocation from the item's stored fields and returns null for invalid
	 * coordinates before any bookkeeping is written. Colour, trip and item maps are filled before
	 * showPoiOnMap, so decoration uses the trip colour and taps resolve to the trip item.
	 */
	private TwAnnotation showPoiFromTrip(PlaceListItem listItem, PlaceList tripList)
	{
		int locationId = listItem.getIntData(PlaceListItemDataType.LOCATION_ID);
		GuideLocation location = new GuideLocation(
				listItem.getStringData(PlaceListItemDataType.NAME),
				locationId,
				listItem.getIntData(PlaceListItemDataType.GUIDE_ID),
				LanguageManager.getInstance().getAppLanguage(),
				listItem.getDoubleData(PlaceListItemDataType.LATITUDE).floatValue(),
				listItem.getDoubleData(PlaceListItemDataType.LONGITUDE).floatValue()
		);
		if (!location.hasValidCoordinates())
		{
			return null;
		}
		location.setCategorySubId(listItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID));
		location.setLocationId(listItem.getIntData(PlaceListItemDataType.LOCATION_ID));
		mTripItemsToTripColorMap.remove(locationId);
		mTripItemsToTripColorMap.put(locationId, tripList.getColor());
		mTripsMap.remove(locationId);
		mTripsMap.put(locationId, tripList);
		mIdToTripItemsMap.remove(locationId);
		mIdToTripItemsMap.put(locationId, listItem);
		TwAnnotation annotation = showPoiOnMap(location, true);
		mTripItems.add(annotation);

		return annotation;
	}

	/**
	 * Maps the app transport type to the SDK route mode; types not listed yield null.
	 */
	private SKRouteSettings.SKRouteMode getRouteMode(TransportType transportType)
	{
		switch (transportType)
		{
			case CAR_SHORTEST:
				return SKRouteSettings.SKRouteMode.CAR_SHORTEST;
			case CAR_FASTEST:
				return SKRouteSettings.SKRouteMode.CAR_FASTEST;
			case CAR_EFFICIENT:
				return SKRouteSettings.SKRouteMode.EFFICIENT;
			case PEDESTRIAN:
				return SKRouteSettings.SKRouteMode.PEDESTRIAN;
			case BICYCLE_FASTEST:
				return SKRouteSettings.SKRouteMode.BICYCLE_FASTEST;
			case BICYCLE_SHORTEST:
				return SKRouteSettings.SKRouteMode.BICYCLE_SHORTEST;
			case BICYCLE_QUIETEST:
				return SKRouteSettings.SKRouteMode.BICYCLE_QUIETEST;
		}

		return null;
	}

	/**
	 * Comparisons are strict, so a point exactly on an edge counts as outside; the top-left corner
	 * holds the maximum latitude and minimum longitude, the bottom-right the opposite.
	 */
	private boolean isCoordinateInsideBoundingBox(SKCoordinate location, SKBoundingBox boundingBox)
	{
		SKCoordinate bottomRight = boundingBox.getBottomRight();
		SKCoordinate topLeft = boundingBox.getTopLeft();
		double minLatitude = bottomRight.getLatitude();
		double maxLatitude = topLeft.getLatitude();
		double minLongitude = topLeft.getLongitude();
		double maxLongitude = bottomRight.getLongitude();

		return minLatitude < location.getLatitude() && maxLatitude > location.getLatitude()
				&& minLongitude < location.getLongitude() && maxLongitude > location.getLongitude();
	}

	/**
	 * Attaches a tinted icon view to annotation. Views are cached per icon ordinal, or per
	 * annotation ID for way points whose colours differ; an unselected trip item always gets a
	 * fresh, uncached view because its tint depends on its trip. The reuse identifier joins icon
	 * name and both colours, so annotations that look alike share one key. Logs and returns when
	 * resources or icon are null.
	 */
	@SuppressLint("InflateParams")
	private void decorateAnnotation(MapIcon icon, SKAnnotation annotation, boolean isSelected)
	{
		if (getResources() == null)
		{
			TwLog.w(getClass(), "Resources are null, aborting decoration!");
			return;
		}

		if (icon == null)
		{
			TwLog.e(getClass(), "Invalid drawable annotation icon aborting decoration!");
			return;
		}

		final Integer annotationId = annotation.getUniqueID();

		final int mapIconId = icon == MapIcon.WAY_POINT ? annotationId : icon.ordinal();

		SKAnnotationView annotationView = new SKAnnotationView();
		View skAnnotationView = mIconIdToPoiIconViewMap.get(mapIconId);

		Integer iconSize = mDrawableIdToIconSizeMap.get(mapIconId);
		SKScreenPoint poiOffset = null;
		if (iconSize != null)
		{
			poiOffset = mIconSizeToPoiOffsetMap.get(iconSize);
		}

		Integer tripColor = mTripItemsToTripColorMap.get(annotationId);
		if (skAnnotationView == null || (tripColor != null && !isSelected))
		{ // create the visual representation of the annotation
			skAnnotationView = getInflater().inflate(R.layout.map_poi_icon, null);

			ImageView backgroundImageView = (ImageView) skAnnotationView.findViewById(R.id.map_pin_icon_background_shape);
			ImageView mainImageView = (ImageView) skAnnotationView.findViewById(R.id.map_pin_icon_main_shape);

			backgroundImageView.setImageResource(icon.getBackgroundShapeResId());
			mainImageView.setImageResource(icon.getIconResId());

			// The icon width is measured once per icon key from the drawable's intrinsic width and
			// then reused.
			if (iconSize == null)
			{
				iconSize = mainImageView.getDrawable().getIntrinsicWidth();
				mDrawableIdToIconSizeMap.put(mapIconId, iconSize);
			}


			if (tripColor == null || isSelected)
			{
				mIconIdToPoiIconViewMap.put(mapIconId, skAnnotationView);
			}
		}

		int backgroundTintResColor;
		// Unselected way points take their background from their own colour name; every other case
		// uses the selected or unselected default background.
		if (getAnnotationType(annotation) == AnnotationType.WAY_POINT && !isSelected)
		{
			backgroundTintResColor = ContextCompat.getColor(getApplicationContext(), getBackgroundColorResIdWayPoint(annotation));
		} else
		{
			backgroundTintResColor = ContextCompat.getColor(getApplicationContext(), MapIcon.getBackgroundColorResId(isSelected));
		}

		int mainIconTintResColor;
		if (!isSelected && tripColor != null)
		{
			mainIconTintResColor = tripColor;
		} else
		{
			int mainIconTintResColorId = icon.getDefaultIconColorResId(isSelected);

			mainIconTintResColor = ContextCompat.getColor(getApplicationContext(), mainIconTintResColorId); //tintable drawable needs color object instead of a resource id
		}

		updateAnnotationTint(backgroundTintResColor, mainIconTintResColor, skAnnotationView);

		String annotationKey = icon.name() + ":" + mainIconTintResColor + ":" + backgroundTintResColor;
		annotationView.setReuseIdentifierWithId(annotationKey);

		// The anchor offset is half the icon width on y, by integer division, so width 48 gives
		// (0, 24); it is cached per width.
		if (poiOffset == null && iconSize != null)
		{
			poiOffset = new SKScreenPoint(0F, iconSize / 2);
			mIconSizeToPoiOffsetMap.put(iconSize, poiOffset);
		}

		annotationView.setView(skAnnotationView);
		annotation.setAnnotationView(annotationView);
		annotation.setOffset(poiOffset);
	}

	/**
	 * Resolves the way point's icon name as a colour resource name with way_point_default passed
	 * as the fallback; an unknown way point gets way_point_default directly.
	 */
	private int getBackgroundColorResIdWayPoint(SKAnnotation annotation)
	{
		MapWayPoint mapWayPoint = mIdToWayPointMap.get(annotation.getUniqueID());
		if (mapWayPoint == null)
		{
			return R.color.way_point_default;
		}

		return ViewHelper.getColorIdByName(getResources(), mapWayPoint.getIconName(), R.color.way_point_default);
	}

	/**
	 * White means no tint: the colour filter is removed rather than tinting with white.
	 */
	private void updateAnnotationTint(int backgroundTintColor, int mainIconTintColor, View annotationView)
	{
		TwLog.d(getClass(), "currentColors " + backgroundTintColor + "; main tint: " + mainIconTintColor);

		ImageView backgroundImageView = (ImageView) annotationView.findViewById(R.id.map_pin_icon_background_shape);
		ImageView mainImageView = (ImageView) annotationView.findViewById(R.id.map_pin_icon_main_shape);
		if (backgroundTintColor == Color.WHITE)
		{
			backgroundImageView.setColorFilter(null);
		} else
		{
			backgroundImageView.setColorFilter(backgroundTintColor);
		}

		if (mainIconTintColor == Color.WHITE)
		{
			mainImageView.setColorFilter(null);
		} else
		{
			mainImageView.setColorFilter(mainIconTintColor);
		}
	}

	/**
	 * Replaces the unsaved address pin with one for item, decorated selected with mapIcon, and
	 * stores item and icon for tap handling and redecoration; the pin becomes the selection after
	 * ANNOTATION_STATE_CHANGE_DELAY.
	 */
	@Override
	public void showPlaceSearchResult(PlaceSearchResult item, MapIcon mapIcon)
	{
		final TwAnnotation pin;

		mCurrentSearchItem = item;
		mCurrentSearchItemIcon = mapIcon;

		updateSelectedItem(null);

		mMapView.deleteAnnotation(ZentatecMapProvider.ANNOTATION_ID_UNSAVED_ADDRESS_PIN);
		pin = new TwAnnotation(ZentatecMapProvider.ANNOTATION_ID_UNSAVED_ADDRESS_PIN);
		pin.setLocation(new SKCoordinate(item.getLatitude(), item.getLongitude()));

		decorateAnnotation(mapIcon, pin, true);
		mMapView.addAnnotation(pin, SKAnimationSettings.ANIMATION_NONE);
		mMapView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isDestroyed() && mMapView != null)
				{
					updateSelectedItem(pin);
				}
			}
		}, ANNOTATION_STATE_CHANGE_DELAY);
	}

	/**
	 * Clears every annotation, overlay, reach area and route from the view and resets the bounds,
	 * but leaves the bookkeeping sets filled; the refresher is added back because delayed
	 * runnables update it.
	 */
	@Override
	public void removeAllMapOverlays()
	{
		resetMinMaxCoordinates();
		for (SKAnnotation annotation : mCurrentVisibleItems)
		{
			mMapView.deleteAnnotation(annotation.getUniqueID());
		}
		mMapView.deleteAllAnnotationsAndCustomPOIs();
		mMapView.clearAllOverlays();

		mMapView.clearRealReachDisplay();

		dismissCurrentRoute(false);

		mMapView.addAnnotation(mRefresher, SKAnimationSettings.ANIMATION_NONE);
	}

	/**
	 * Stores the location and forwards it to the SDK positioner once the view exists; the reach
	 * area follows the user only when nothing is selected and no fixed reference is set.
	 */
	@Override
	public void notifyLocationChanged(Location location)
	{
		mCurrentUserLocation = location;
		if (mMapView != null)
		{
			if (mSelectedItem == null && mRealReachReference == null)
			{
				updateRealReachDisplay();
			}

			SKPositionerManager positionerManager = SKPositionerManager.getInstance();
			SKPosition position = new SKPosition(new SKCoordinate(location.getLatitude(), location.getLongitude()));
			positionerManager.reportNewGPSPosition(position);
		}
	}

	@Override
	public void centerOnLocation(Location location, boolean animated)
	{
		centerOnLocation(location.getLatitude(), location.getLongitude(), animated);
	}

	/**
	 * Animated moves take 1000 ms; otherwise the same call runs with a zero duration.
	 */
	@Override
	public void centerOnLocation(double latitude, double longitude, boolean animated)
	{
		SKCoordinate coordinate = new SKCoordinate(latitude, longitude);
		if (animated)
		{
			mMapView.animateToLocation(coordinate, 1000);
		} else
		{
			mMapView.animateToLocation(coordinate, 0);
		}
	}

	@Override
	public void notifyHeadingChanged(double heading)
	{
		if (mMapView != null)
		{
			mMapView.reportNewHeading(heading);
		}
	}

	@Override
	public void setZoomLevel(float zoomLevel, boolean animated)
	{
		if (animated)
		{
			mMapView.setZoomSmooth(zoomLevel, 1000);
		} else
		{
			mMapView.setZoom(zoomLevel);
		}
	}

	/**
	 * A negative duration means an immediate zoom; zero is still passed to setZoomSmooth.
	 */
	@Override
	public void setZoomLevel(float zoomLevel, int animationDuration)
	{
		if (animationDuration >= 0)
		{
			mMapView.setZoomSmooth(zoomLevel, animationDuration);
		} else
		{
			setZoomLevel(zoomLevel, false);
		}
	}

	/**
	 * The box is built from top-left (max latitude, min longitude) and bottom-right (min latitude,
	 * max longitude), matching the parameter names.
	 */
	@Override
	public void zoomToSpan(double bottomRightLatitude, double topLeftLatitude, double topLeftLongitude, double bottomRightLongitude)
	{
		zoomToFitBoundingBox(new SKBoundingBox(new SKCoordinate(topLeftLatitude, topLeftLongitude), new SKCoordinate(bottomRightLatitude, bottomRightLongitude)));
	}

	@Override
	public void zoomToSpan(BoundingBox boundingBox)
	{
		zoomToFitBoundingBox(boundingBoxToSkBoundingBox(boundingBox));
	}

	@Override
	public void zoomToSpan(Location location1, Location location2)
	{
		zoomToFitBoundingBox(new SKBoundingBox(locationToSkCoordinate(location1), locationToSkCoordinate(location2)));
	}

	/**
	 * Fits the bounds gathered by updateMinMaxCoordinates since the last reset, with 32 dp
	 * padding.
	 */
	@Override
	public void zoomToFitCurrentItems()
	{
		SKBoundingBox boundingBox = new SKBoundingBox(new SKCoordinate(mMaxLatitude, mMinLongitude), new SKCoordinate(mMinLatitude, mMaxLongitude));
		TwLog.d(getClass(), "Max lat=" + mMaxLatitude + "\nMin lng=" + mMinLongitude + "\nMin lat=" + mMinLatitude + "\nMax lng=" + mMaxLongitude);
		zoomToFitBoundingBox(boundingBox, ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, true);
	}

	@Override
	public void zoomToFit(Location... locations)
	{
		zoomToFit(ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, locations);
	}

	/**
	 * Computes the box around locations and passes the padding as raw pixels, unlike the overloads
	 * that convert dp.
	 */
	@Override
	public void zoomToFit(int xPadding, int yPadding, Location... locations)
	{
		double minLat, maxLat, minLng, maxLng;
		minLat = minLng = Double.MAX_VALUE;
		maxLat = maxLng = -Double.MAX_VALUE;

		for (Location location : locations)
		{
			double lat = location.getLatitude();
			double lng = location.getLongitude();

			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			minLng = Math.min(minLng, lng);
			maxLng = Math.max(maxLng, lng);
		}

		SKBoundingBox boundingBox = new SKBoundingBox(new SKCoordinate(maxLat, minLng), new SKCoordinate(minLat, maxLng));
		zoomToFitBoundingBox(boundingBox, xPadding, yPadding, false);
	}

	@Override
	public BoundingBox getCurrentBoundingBox()
	{
		BoundingBox boundingBox = null;
		if (mMapView != null)
		{
			SKBoundingBox skBoundingBox = mMapView.getBoundingBoxForRegion(mMapView.getCurrentMapRegion());
			boundingBox = skBoundingBoxToBoundingBox(skBoundingBox);
		}

		return boundingBox;
	}

	private SKBoundingBox boundingBoxToSkBoundingBox(BoundingBox boundingBox)
	{
		return new SKBoundingBox(
				new SKCoordinate(boundingBox.getMaximumLatitude(), boundingBox.getMinimumLongitude()),
				new SKCoordinate(boundingBox.getMinimumLatitude(), boundingBox.getMaximumLongitude())
		);
	}

	private BoundingBox skBoundingBoxToBoundingBox(SKBoundingBox skBoundingBox)
	{
		SKCoordinate bottomRight = skBoundingBox.getBottomRight();
		SKCoordinate topLeft = skBoundingBox.getTopLeft();
		return new BoundingBox(bottomRight.getLatitude(), topLeft.getLatitude(), topLeft.getLongitude(), bottomRight.getLongitude());
	}

	private SKCoordinate locationToSkCoordinate(Location location)
	{
		return new SKCoordinate(location.getLatitude(), location.getLongitude());
	}

	private void zoomToFitBoundingBox(SKBoundingBox boundingBox)
	{
		zoomToFitBoundingBox(boundingBox, ZOOM_TO_FIT_PADDING_X, ZOOM_TO_FIT_PADDING_Y, true);
	}

	/**
	 * With useDp the paddings convert from dp to pixels by display density, for example 32 dp at
	 * density 2 gives 64 px; the last two fitBoundingBox arguments are passed as 0.
	 */
	private void zoomToFitBoundingBox(SKBoundingBox boundingBox, int xPadding, int yPadding, boolean useDp)
	{
		int xPaddingPx = useDp ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xPadding, getResources().getDisplayMetrics()) : xPadding;
		int yPaddingPx = useDp ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, yPadding, getResources().getDisplayMetrics()) : yPadding;
		mMapView.fitBoundingBox(boundingBox, xPaddingPx, yPaddingPx, 0, 0);
	}

	/**
	 * Has no effect; getCurrentMaxZoomLevel always returns the absolute maximum of 19.
	 */
	@Override
	public void setCurrentMaxZoomLevel(float zoomLevel)
	{
	}

	@Override
	public float getCurrentMaxZoomLevel()
	{
		return getAbsoluteMaxZoomLevel();
	}

	@Override
	public boolean isCurrentZoomLevelWithinMarkerVisibilityThreshold()
	{
		return mMapView.getZoomLevel() >= MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY;
	}

	@Override
	public float getCurrentZoomLevel()
	{
		return mMapView.getZoomLevel();
	}

	@Override
	public float getMinimumZoomLevelForMarkerVisibility()
	{
		return MINIMUM_ZOOM_LEVEL_FOR_MARKER_VISIBILITY;
	}

	@Override
	public float getAbsoluteMaxZoomLevel()
	{
		return 19F;
	}

	@Override
	public float getAbsoluteMinimumZoomLevel()
	{
		return 1F;
	}

	/**
	 * Adds the recursive sizes of the textures folder and the active version's meta and package
	 * folders under the current target root, the folders moveMapFiles works on.
	 */
	@Override
	public long getMoveableFilesSizeBytes()
	{
		File resourceDir = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1);
		File configurationFolder = new File(resourceDir, getActiveMapVersion());

		return StorageHelper.getSizeBytesRecursive(new File(resourceDir, DIRECTORY_NAME_TEXTURES))
				+ StorageHelper.getSizeBytesRecursive(new File(configurationFolder, DIRECTORY_NAME_META))
				+ StorageHelper.getSizeBytesRecursive(new File(configurationFolder, DIRECTORY_NAME_PACKAGE));
	}

	/**
	 * Hiding deletes all annotations and overlays from the view but re-adds the selection and the
	 * route label; showing re-adds polylines and, only if markers were hidden, every visible
	 * annotation. A delayed runnable then brings the selection and route label to front, using the
	 * refresher's ID where either is missing. The flag is set last, so the earlier test still sees
	 * the old state.
	 */
	@Override
	public void showMarkers(boolean showMarkers)
	{
		if (showMarkers)
		{
			for (SKPolyline polyline : mTrackIdToLineMap.values())
			{
				mMapView.addPolyline(polyline);
			}

			if (!mAreMarkersVisible)
			{
				for (SKAnnotation annotation : mCurrentVisibleItems)
				{
					mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
				}
			}
		} else
		{
			mMapView.deleteAllAnnotationsAndCustomPOIs();
			mMapView.clearAllOverlays();
			if (mSelectedItem != null)
			{
				mMapView.addAnnotation(mSelectedItem, SKAnimationSettings.ANIMATION_NONE);

			}
			if (mRouteTimeAnnotation != null)
			{
				mMapView.addAnnotation(mRouteTimeAnnotation, SKAnimationSettings.ANIMATION_NONE);
			}
		}

		mMapView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isDestroyed() && mMapView != null)
				{
					mMapView.bringToFrontAnnotationWithID(mSelectedItem != null ? mSelectedItem.getUniqueID() : mRefresher.getUniqueID());
					mMapView.bringToFrontAnnotationWithID(mRouteTimeAnnotation != null ? mRouteTimeAnnotation.getUniqueID() : mRefresher.getUniqueID());
				}
			}
		}, ANNOTATION_STATE_CHANGE_DELAY);
		mAreMarkersVisible = showMarkers;
	}

	@Override
	public boolean areMarkersVisible()
	{
		return mAreMarkersVisible;
	}

	@Override
	public Point getScreenPointForLocation(Location location)
	{
		return getScreenPointForLocation(location.getLatitude(), location.getLongitude());
	}

	@Override
	public Point getScreenPointForLocation(double latitude, double longitude)
	{
		Point mapScreenLocation = new Point();
		SKScreenPoint screenPoint = mMapView.coordinateToPoint(new SKCoordinate(latitude, longitude));
		mapScreenLocation.x = (int) screenPoint.getX();
		mapScreenLocation.y = (int) screenPoint.getY();
		return mapScreenLocation;
	}

	@Override
	public Point getMapCenterScreenPoint()
	{
		return getScreenPointForLocation(getMapCenterLocation());
	}

	@Override
	public Location getMapCenterLocation()
	{
		Location mapCenterLocation = new Location("Center Location");

		SKCoordinate mapCenter = mMapView.getMapCenter();
		mapCenterLocation.setLatitude(mapCenter.getLatitude());
		mapCenterLocation.setLongitude(mapCenter.getLongitude());

		return mapCenterLocation;
	}

	/**
	 * Sets one of two SDK connectivity mode values depending on online, then invalidates the map
	 * view on the UI thread.
	 */
	@Override
	public void allowNetworkRequests(boolean online)
	{
		TwLog.d(getClass(), "allowNetworkRequests(), will refresh map view, thread: " + Thread.currentThread());
		SKMaps sKMaps = SKMaps.getInstance();
		sKMaps.setConnectivityMode(online ? (byte) 1 : (byte) 2);
		runOnUiThread(mRefreshMapViewRunnable);
	}

	@Override
	public void enableManualMapRotation(boolean enable)
	{
		mMapView.getMapSettings().setMapRotationEnabled(enable);
	}

	@Override
	public void rotateMapToNorth(boolean animated)
	{
		if (animated)
		{
			mMapView.animateToBearing(0, true, 1000);
		} else
		{
			mMapView.animateToBearing(0, false, 0);
		}
	}

	@Override
	public void rotateMapByAngle(float angle, boolean animated)
	{
		if (animated)
		{
			mMapView.animateToBearing(angle, true, 1000);
		} else
		{
			mMapView.animateToBearing(angle, false, 0);
		}
	}

	@Override
	public boolean supportsMapRotation()
	{
		return true;
	}

	@Override
	public boolean supportsFollowUser()
	{
		return true;
	}

	/**
	 * Following the user disables panning, rotates the map with the heading and anchors zoom; the
	 * last known location, if any, is set as the current position.
	 */
	@Override
	public void enableFollowUser(boolean enable)
	{
		SKMapSettings settings = mMapView.getMapSettings();
		settings.setMapPanningEnabled(!enable);
		settings.setHeadingMode(enable ? SKMapSettings.SKHeadingMode.ROTATING_MAP : SKMapSettings.SKHeadingMode.NONE);
		settings.setZoomWithAnchorEnabled(enable);
		Location lastKnownLocation = LocationManager.getInstance().getLastKnownLocation();
		if (lastKnownLocation != null)
		{
			mMapView.setPositionAsCurrent(new SKCoordinate(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 1.0f, false);
		}
	}

	@Override
	public boolean supportsMapScaleIndicator()
	{
		return true;
	}

	/**
	 * Turning the indicator on applies the current distance unit; turning it off hides it and
	 * leaves the unit as it was.
	 */
	@Override
	public void enableMapScaleIndicator(boolean enable)
	{
		if (enable)
		{
			mSkMapViewHolder.setScaleViewEnabled(true);
			mMapScaleView.setVisibility(View.VISIBLE);
			mMapScaleView.invalidate();
			mMapScaleView.setDistanceUnit(distanceUnitToSKDistanceUnitType(getDistanceUnit()));
		} else
		{
			mSkMapViewHolder.setScaleViewEnabled(false);
			mMapScaleView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSetDistanceUnit(DistanceUnit distanceUnit)
	{
		mMapScaleView.setDistanceUnit(distanceUnitToSKDistanceUnitType(distanceUnit));
	}

	/**
	 * Units other than kilometres and miles fall back to kilometres.
	 */
	private final SKMaps.SKDistanceUnitType distanceUnitToSKDistanceUnitType(DistanceUnit distanceUnit)
	{
		SKMaps.SKDistanceUnitType result;
		switch (distanceUnit)
		{
			case KILOMETERS:
			{
				result = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS;
				break;
			}
			case MILES:
			{
				result = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_MILES_FEET;
				break;
			}
			default:
			{
				result = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS;
				break;
			}
		}

		return result;
	}

	/**
	 * Downloads the files for the guide's pending map entry into the temporary directory,
	 * reporting progress to progressHandler; onInstallOfflineMap installs them afterwards. It
	 * fetches a blueprint of file URLs, extracts the meta archive once per meta version, then
	 * streams each component file. Returns false for a missing or failed blueprint, a failed meta
	 * extraction, a failed component response, a write error or a cancel, and throws
	 * IllegalStateException for malformed URLs.
	 */
	@Override
	public boolean onDownloadOfflineMap(Guide guide, Handler progressHandler)
	{
		boolean success = false;
		UserSharedPreferences preferences = UserSharedPreferences.get();

		ZentatecMapBlueprintRequest request = new ZentatecMapBlueprintRequest(getApplicationContext(), LanguageManager.getInstance().getAppLanguage(), guide.getPendingMapEntry().getLocationId());
		request.addQueryParam("map_provider_id", MapProviderFactory.MapProviderName.ZENTATEC.id);
		request.addQueryParam("map_version", getString(R.string.zentatec_max_version));
		ZentatecMapBlueprintResponse response = getNetworkManager().execute(request);
		if (response != null && response.isApiStatusOK())
		{
			boolean step = true;
			ZentatecMapBlueprint mapBlueprint = response.getMapBlueprint();
			List<String> mapFileUrls = mapBlueprint.getMapFileUrls();

			// Meta is skipped when the preferences record this meta version as downloaded; the
			// record is written only after a successful extraction.
			if (!preferences.isZentatecMetaDownloaded(mapBlueprint.getMetaVersionString()))
			{
				ZentatecMapComponentRequest metaComponentRequest;
				try
				{
					metaComponentRequest = new ZentatecMapComponentRequest(mapBlueprint.getMetaUrl());
				} catch (MalformedURLException e)
				{
					throw new IllegalStateException("Could not create meta request!", e);
				}
				ZentatecMapComponentResponse metaResponse = getNetworkManager().execute(metaComponentRequest);

				if (metaResponse != null && metaResponse.isHttpStatusOk())
				{
					File metaDirectory = new File(mMapResourcesDirectoryTarget, DIRECTORY_NAME_MAPS + File.separator + DIRECTORY_NAME_V1 + File.separator + mapBlueprint.getMetaVersionString() + File.separator + DIRECTORY_NAME_META);
					try
					{
						if (!metaDirectory.exists() && !metaDirectory.mkdirs())
						{
							throw new IllegalStateException("Could not create meta directory!");
						}
						// The renamer keeps names unchanged and serves to check cancellation per
						// archive entry; its IllegalStateException is caught below as a cancel.
						StorageHelper.tarExtract(
								metaResponse.getStream(),
								metaDirectory,
								metaResponse.getContentLength(),
								progressHandler,
								35,
								guide,
								new StorageHelper.FileRenamer()
								{
									@Override
									public String doRename(String originalName) throws IllegalStateException
									{
										if (isMapInstallCancelled())
										{
											throw new IllegalStateException("Map install cancelled!");
										}

										return originalName;
									}
								}
						);
						preferences.setZentatecMetaDownloaded(mapBlueprint.getMetaVersionString(), true);
					} catch (IllegalStateException e)
					{
						TwLog.e(getClass(), "Meta download cancelled", e);
						StorageHelper.sendProgressMessage(progressHandler, 24, 100L, 100L, guide);
						step = false;
					} catch (Exception e)
					{
						TwLog.e(getClass(), "Meta download failed", e);
						StorageHelper.sendProgressMessage(progressHandler, 13, 100L, 100L, guide);
						step = false;
					}
				}
			}

			if (step)
			{
				// This message carries the number of component files in arg1 and is handled
				// synchronously through handleMessage rather than posted to the handler's queue.
				Message message = progressHandler.obtainMessage(43);
				int total = mapFileUrls.size();
				message.arg1 = total;

				progressHandler.handleMessage(message);

				// The label lets the overview check skip to the next URL from inside its nested
				// loop.
				step:
				for (String mapFileUrl : mapFileUrls)
				{
					// The name keeps its leading slash, so ".../77.skm" gives "/77.skm", which
					// File still resolves as a child of the temporary directory.
					String mapFileName = mapFileUrl.substring(mapFileUrl.lastIndexOf("/"), mapFileUrl.length());
					int progressCode;
					// Tested in this order because NAVIGATION_INDEX_2 contains NAVIGATION_INDEX_1,
					// so a name with "ngi.dat" must be matched first; names matching no identifier
					// get code 0.
					if (mapFileName.contains(MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_2))
					{
						progressCode = 40;
					} else if (mapFileName.contains(MAP_COMPONENT_IDENTIFIER_NAVIGATION_INDEX_1))
					{
						progressCode = 39;
					} else if (mapFileName.contains(MAP_COMPONENT_IDENTIFIER_OVERVIEW))
					{
						// For non-city guides the overview file is skipped as soon as any returned
						// map entry belongs to a location other than the guide's; a query error
						// leaves the list empty, so the overview is downloaded.
						if (guide.getCategorySubId() != LocationTypeLabel.CITY.id)
						{
							List<LocationMapEntry> locationMapEntries = new ArrayList<>();
							try
							{
								locationMapEntries = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getGuideDao().getGuideMapEntries(guide.getLocationId());
							} catch (SQLException e)
							{
								e.printStackTrace();
							}
							// if we installed the overview for the default location, do not install it for the other locations as well (if any)
							for (LocationMapEntry entry : locationMapEntries)
							{
								if (entry.getLocationId() != guide.getLocationId())
								{
									continue step;
								}
							}
						}
						progressCode = 36;
					} else if (mapFileName.contains(MAP_COMPONENT_IDENTIFIER_MAIN_PACKAGE))
					{
						progressCode = 37;
					} else if (mapFileName.contains(MAP_COMPONENT_IDENTIFIER_TEXTURES))
					{
						progressCode = 38;
					} else
					{
						progressCode = 0;
					}

					ZentatecMapComponentRequest componentRequest;
					try
					{
						componentRequest = new ZentatecMapComponentRequest(mapFileUrl);
					} catch (MalformedURLException e)
					{
						throw new IllegalStateException("Could not create component request!", e);
					}

					ZentatecMapComponentResponse componentResponse = getNetworkManager().execute(componentRequest);
					// A single failed component response ends the whole download without sending a
					// progress message.
					if (componentResponse == null || !componentResponse.isHttpStatusOk())
					{
						return false;
					}

					try
					{
						StorageHelper.writeInputStreamToFile(
								componentResponse.getStream(),
								new File(mTemporaryDirectory, mapFileName),
								componentResponse.getContentLength(),
								progressHandler,
								progressCode,
								guide,
								new ZentatecMapComponentDownloadKillSwitch()
						);
					} catch (IOException e)
					{
						TwLog.e(getClass(), "Failed saving map component to disk", e);
						StorageHelper.sendProgressMessage(progressHandler, 13, 100L, 100L, guide);
						return false;
					} catch (IllegalStateException e)
					{
						TwLog.e(getClass(), "Map install cancelled", e);
						StorageHelper.sendProgressMessage(progressHandler, 24, 100L, 100L, guide);
						return false;
					}
				}
			}
			success = step;
		} else
		{
			TwLog.d(getClass(), "Null response!");
		}

		return success;
	}

	/**
	 * Installs every package staged in the temporary directory, first raising the SDK map version
	 * when the app's target is newer, then records the pending map entry in the core database.
	 * Package names cut each file name at its last dot and are deduplicated, so "77.skm" and
	 * "77.txg" give one "77". Cancellation is checked before and during both loops and returns
	 * false.
	 */
	@Override
	public boolean onInstallOfflineMap(Guide guide)
	{
		if (isMapInstallCancelled())
		{
			return false;
		}

		String[] fileNames = mTemporaryDirectory.list();
		HashSet<String> offlinePackageNames = new HashSet<>();
		SKPackageManager skPackageManager = SKPackageManager.getInstance();
		for (String mapFileName : fileNames)
		{
			if (isMapInstallCancelled())
			{
				return false;
			}
			offlinePackageNames.add(mapFileName.substring(0, mapFileName.lastIndexOf(".")));

		}

		String skobblertargetVersionString = getString(R.string.zentatec_max_version);
		int zentatecTargetVersion = Integer.valueOf(skobblertargetVersionString);

		SKVersioningManager versioningManager = SKVersioningManager.getInstance();
		int zentatecSdkVersion = versioningManager.getLocalMapVersion();
		TwLog.i(getClass(), "Installing new map of version " + skobblertargetVersionString + " while Zentatec SDK local version is " + zentatecSdkVersion);

		if (zentatecTargetVersion > zentatecSdkVersion)
		{
			boolean updateSuccess = versioningManager.updateMapsVersion(zentatecTargetVersion);
			if (!updateSuccess)
			{
				TwLog.e(getClass(), "Could not update Zentatec SDK version to the app's target version!");
				CrashLogger.getInstance().logException(new IllegalStateException("Could not update Zentatec SDK version to the app's target version!"));
				return false;
			}
		}

		int status = 0;
		// Only the status of the last package added reaches the log.
		for (String packageName : offlinePackageNames)
		{
			if (isMapInstallCancelled())
			{
				return false;
			}

			status = skPackageManager.addOfflinePackage(mTemporaryDirectory.getPath(), packageName);
		}

		TwLog.v(getClass(), "Status: " + status);

		LocationMapEntry mapEntry = guide.getPendingMapEntry();
		mapEntry.setVersion(skobblertargetVersionString);

		// The stored time subtracts the default zone's current offset from epoch milliseconds, so
		// with an offset of one hour it is one hour earlier than now.
		long now = System.currentTimeMillis();
		mapEntry.setLastUpdated(now - TimeZone.getDefault().getOffset(now));

		try
		{
			DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().create(mapEntry);
		} catch (SQLException e)
		{
			e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Removes the package named after the pending entry's location ID and then its database entry;
	 * either failure returns false. For non-city guides whose removed location is not the guide's
	 * own, the guide's "<locationId>-overview" package is also removed unless an entry for another
	 * location remains, and the result then reflects that deletion.
	 */
	@Override
	protected boolean onRemoveOfflineMap(Guide guide, Handler progress)
	{
		int locationId = guide.getPendingMapEntry().getLocationId();

		SKPackageManager skPackageManager = SKPackageManager.getInstance();
		boolean success = skPackageManager.deleteOfflinePackage(String.valueOf(locationId));
		if (success)
		{
			try
			{
				DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().deleteById(locationId);
			} catch (SQLException e)
			{
				TwLog.e(getClass(), "Failed to delete map entry!", e);
				success = false;
			}
		}

		if (!success)
		{
			return false;
		}

		if (guide.getCategorySubId() == LocationTypeLabel.CITY.id || locationId == guide.getLocationId())
		{
			return success;
		}

		// try to remove the overview also
		boolean canDeleteOverview;
		// A query error leaves the list empty, which allows the overview to be deleted.
		List<LocationMapEntry> locationMapEntries = new ArrayList<>();
		try
		{
			locationMapEntries = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getGuideDao().getGuideMapEntries(guide.getGuideId());
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
		canDeleteOverview = true;
		// if we installed the overview for the default location, do not remove it if other locations are installed (remove only if no other locations are installed)
		for (LocationMapEntry entry : locationMapEntries)
		{
			if (entry.getLocationId() != guide.getLocationId())
			{
				canDeleteOverview = false;
				break;
			}
		}
		if (canDeleteOverview)
		{
			final String overviewMapId = String.valueOf(guide.getLocationId()) + "-" + MAP_COMPONENT_IDENTIFIER_OVERVIEW;
			// The overview is deleted only if it is installed; when it is not, success stays true.
			SKPackage overviewPackage = CollectionUtils.find(Arrays.asList(skPackageManager.getInstalledPackages()), new Predicate<SKPackage>()
			{
				@Override
				public boolean apply(SKPackage skp)
				{
					return skp.getName().equals(overviewMapId);
				}
			});

			if (overviewPackage != null)
			{
				success = skPackageManager.deleteOfflinePackage(overviewMapId);
			}
		}

		return success;
	}

	/**
	 * Empties both SKMaps roots and recreates the directory tree so later map operations find the
	 * folders they expect.
	 */
	@Override
	protected void onDeleteAllMapData()
	{
		StorageHelper.purgeDirectory(mRootDirInternal);
		StorageHelper.purgeDirectory(mRootDirTarget);

		createDirectories();
	}

	/**
	 * Synchronized on the instance like setInitialized; the field is also volatile for unlocked
	 * reads.
	 */
	private synchronized void setAnimating(boolean animating)
	{
		this.mAnimating = animating;
	}

	/**
	 * Map labels use the app language for German, Spanish, French and Italian and English
	 * otherwise; English is also set as the fallback in onSurfaceCreated.
	 */
	private SKMaps.SKLanguage getSkLanguage()
	{
		switch (LanguageManager.getInstance().getAppLanguage())
		{
			case de:
				return SKMaps.SKLanguage.LANGUAGE_DE;
			case es:
				return SKMaps.SKLanguage.LANGUAGE_ES;
			case fr:
				return SKMaps.SKLanguage.LANGUAGE_FR;
			case it:
				return SKMaps.SKLanguage.LANGUAGE_IT;
			default:
				return SKMaps.SKLanguage.LANGUAGE_EN;
		}
	}

	private SimpleSKMapSurfaceListener newSkmapSurfaceListener()
	{
		return new SimpleSKMapSurfaceListener()
		{
			// Runs on the UI thread: takes the surface view from the holder unless the provider is
			// destroyed or the view is null, which is logged as an exception. It then adds the
			// refresher, hides the placeholder background, configures POIs, heading, orientation
			// image and two-language labels, seeds the positioner with the last known location and
			// finally calls setMapViewCreated.
			@Override
			public void onSurfaceCreated(SKMapViewHolder holder)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (isDestroyed())
						{
							return;
						}

						mMapView = mSkMapViewHolder.getMapSurfaceView();
						if (mMapView == null)
						{
							CrashLogger.getInstance().logException(new IllegalStateException("MapView from the holder returned as null! Listeners: " + String.valueOf(getListeners())));
							return;
						}

						mMapView.setRealReachListener(ZentatecMapProvider.this);
						mMapView.addAnnotation(mRefresher, SKAnimationSettings.ANIMATION_NONE);
						getMapContainer().findViewById(R.id.MapActivity_ZentatecMapBackground).setVisibility(View.GONE);

						SKMapSettings mapSettings = mMapView.getMapSettings();
						mapSettings.setCityPoisShown(true);
						mapSettings.setGeneratedPoisShown(true);
						mapSettings.setImportantPoisShown(true);
						mapSettings.setCurrentPositionShown(true);
						mapSettings.setHeadingMode(SKMapSettings.SKHeadingMode.NONE);
						mapSettings.setZoomWithAnchorEnabled(false);
						mapSettings.setOrientationIndicatorType(SKMapSurfaceView.SKOrientationIndicatorType.CUSTOM_IMAGE);

						SKMapInternationalizationSettings internationalizationSettings = new SKMapInternationalizationSettings();
						internationalizationSettings.setPrimaryLanguage(getSkLanguage());
						internationalizationSettings.setFallbackLanguage(SKMaps.SKLanguage.LANGUAGE_EN);
						internationalizationSettings.setShowBothLabels(true);
						internationalizationSettings.setBackupTranslit(true);
						internationalizationSettings.setFirstLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_LOCAL);
						internationalizationSettings.setSecondLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_INTL);
						mapSettings.setMapInternationalizationSettings(internationalizationSettings);

						Location lastKnownLocation = LocationManager.getInstance().getLastKnownLocation();
						if (lastKnownLocation != null)
						{
							SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(new SKCoordinate(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())));
						}

						setMapViewCreated(true);
					}
				});
			}

			// The bounding box is captured now and delivered later on the UI thread by
			// NotifyScrollEvent.
			@Override
			public void onActionPan()
			{
				if (mMapView == null)
				{
					return;
				}

				runOnUiThread(new NotifyScrollEvent(getCurrentBoundingBox()));
			}

			// Besides the zoom notification, toggles the reach area around
			// MINIMUM_ZOOM_LEVEL_REAL_REACH when reach settings exist: at zoom 14 or more it is
			// redrawn if absent, below 14 it is cleared if shown. For example zooming out to 13.5
			// with an area shown clears it.
			@Override
			public void onActionZoom()
			{
				runOnUiThread(new NotifyZoomEvent(mMapView.getZoomLevel(), getCurrentBoundingBox()));

				if (mLastRealReachSettings != null)
				{
					SKBoundingBox realReachBoundingBox = mMapView.getRealReachBoundingBox();
					SKCoordinate bottomRight = realReachBoundingBox != null ? realReachBoundingBox.getBottomRight() : null;
					SKCoordinate topLeft = realReachBoundingBox != null ? realReachBoundingBox.getTopLeft() : null;
					// a collapsed bounding box means that no real reach area is currently displayed
					boolean realReachDisplayed = bottomRight != null && topLeft != null
							&& (bottomRight.getLatitude() != topLeft.getLatitude() || bottomRight.getLongitude() != topLeft.getLongitude());

					float zoomLevel = mMapView.getZoomLevel();
					if (zoomLevel >= MINIMUM_ZOOM_LEVEL_REAL_REACH && !realReachDisplayed)
					{
						mMapView.displayRealReachWithSettings(mLastRealReachSettings);
					} else if (zoomLevel < MINIMUM_ZOOM_LEVEL_REAL_REACH && realReachDisplayed)
					{
						mMapView.clearRealReachDisplay();
					}
				}
			}

			@Override
			public void onMapRegionChangeStarted(SKCoordinateRegion region)
			{
				setAnimating(true);
			}

			@Override
			public void onMapRegionChangeEnded(SKCoordinateRegion region)
			{
				setAnimating(false);
			}

			@Override
			public void onRotateMap()
			{
				if (mMapView != null)
				{
					notifyListenerMapRotated(mMapView.getMapBearing());
				}
			}

			@Override
			public void onMapRegionChanged(SKCoordinateRegion region)
			{
				notifyListenerMapRegionChanged(region.getZoomLevel(), region.getCenter().getLatitude(), region.getCenter().getLongitude());
			}

			// The selection is cleared only when the listener returns true for the tap.
			@Override
			public void onSingleTap(SKScreenPoint screenPoint)
			{
				SKCoordinate coordinate = mMapView.pointToCoordinate(screenPoint);
				if (notifyListenerMapTapped(coordinate.getLatitude(), coordinate.getLongitude(), screenPoint.getX(), screenPoint.getY()))
				{
					updateSelectedItem(null);
				}
			}

			@Override
			public void onLongPress(SKScreenPoint screenPoint)
			{
				SKCoordinate coordinate = mMapView.pointToCoordinate(screenPoint);
				notifyListenerMapLongPressed(coordinate.getLatitude(), coordinate.getLongitude(), screenPoint.getX(), screenPoint.getY());
			}

			// Handles taps and programmatic selection in order: the address pin reports the stored
			// search result, the dropped pin reports its coordinates, the route label dismisses
			// the route, and other annotations dispatch by type to the listener, whose boolean
			// return decides whether the annotation becomes selected after
			// ANNOTATION_STATE_CHANGE_DELAY. Tapped POIs and facilities missing from the visible
			// set are added back to it and to the map.
			@Override
			public void onAnnotationSelected(final SKAnnotation annotation)
			{
				// Every annotation this class adds to the map is a TwAnnotation, which the cast
				// relies on.
				TwAnnotation twAnnotation = (TwAnnotation) annotation;
				int annotationId = annotation.getUniqueID();
				SKScreenPoint screenPoint = mMapView.coordinateToPoint(annotation.getLocation());

				if (annotationId == ANNOTATION_ID_UNSAVED_ADDRESS_PIN && mCurrentSearchItem != null)
				{
					notifyListenerOsmSearchItemTapped(mCurrentSearchItem, mCurrentSearchItem.getLatitude(), mCurrentSearchItem.getLongitude(), screenPoint.getX(), screenPoint.getY());
					return;
				}

				if (annotationId == ANNOTATION_ID_UNSAVED_DROPPED_PIN)
				{
					notifyListenerDroppedPinTapped(annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), screenPoint.getX(), screenPoint.getY());
					return;
				}

				if (mRouteTimeAnnotation != null && mRouteTimeAnnotation == annotation)
				{
					dismissCurrentRoute(true);
					return;
				}

				boolean select = true;
				switch (getAnnotationType(annotation))
				{
					case POI:
					{
						if (!mCurrentVisibleItems.contains(annotation))
						{
							mCurrentVisibleItems.add(twAnnotation);
							mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
						}

						// A POI that is also a trip item is reported as a trip item together with
						// its list.
						PlaceListItem tripItem = mIdToTripItemsMap.get(annotation.getUniqueID());
						if (tripItem != null)
						{
							select = notifyListenerTripItemTapped(tripItem, getTripFromAnnotation(annotation), annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), screenPoint.getX(), screenPoint.getY());
						} else
						{
							select = notifyListenerPoiTapped(annotationId, annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), screenPoint.getX(), screenPoint.getY());
						}
						break;
					}
					case WAY_POINT:
					{
						MapWayPoint wayPoint = mIdToWayPointMap.get(annotationId);
						select = notifyListenerWayPointTapped(wayPoint, annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), screenPoint.getX(), screenPoint.getY());
						break;
					}
					case FACILITY:
					{
						if (!mCurrentVisibleItems.contains(annotation))
						{
							mCurrentVisibleItems.add(twAnnotation);
							mMapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
						}

						Facility facility = getFacilityFromAnnotation(annotation);
						select = notifyListenerFacilityTapped(facility, annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), screenPoint.getX(), screenPoint.getY());
						break;
					}
					case CUSTOM_PIN:
					{
						select = notifyListenerTripItemTapped(getTripItemFromAnnotation(annotation), getTripFromAnnotation(annotation), annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude(), screenPoint.getX(), screenPoint.getY());
						break;
					}
					default:
						break;
				}

				if (select)
				{
					mMapView.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isDestroyed() && mMapView != null)
							{
								updateSelectedItem(annotation);
							}
						}
					}, ANNOTATION_STATE_CHANGE_DELAY);
				}
			}

			@Override
			public void onGLInitializationError(String message)
			{
				TwLog.e(getClass(), "onGLInitializationError: " + message);
			}

			@Override
			public void onDoubleTap(SKScreenPoint screenPoint)
			{
			}

			@Override
			public void onInternetConnectionNeeded()
			{
			}

			@Override
			public void onMapActionDown(SKScreenPoint screenPoint)
			{
			}

			@Override
			public void onMapActionUp(SKScreenPoint screenPoint)
			{
			}

			@Override
			public void onMapPOISelected(SKMapPOI mapPOI)
			{
			}

			@Override
			public void onPOIClusterSelected(SKPOICluster poiCluster)
			{
			}
		};
	}

	/**
	 * Replaces the previous route label with one showing distance and estimated time, anchored on
	 * the route near half its length, and notifies the listener; the label's annotation ID is the
	 * route ID plus OFFSET_ID_ROUTE_ANNOTATION. If the SDK returns no coordinates, the failure is
	 * logged with both route IDs and no label or notification follows.
	 */
	@Override
	public void onRouteCalculationCompleted(SKRouteInfo routeInfo)
	{
		TwLog.i(getClass(), "Client-side route calculation completed in " + (System.currentTimeMillis() - routeCalculationStart) + "ms");

		if (isDestroyed())
		{
			return;
		}

		int previousRouteId = mDisplayedRouteId;
		mDisplayedRouteId = routeInfo.getRouteID();

		if (mRouteTimeAnnotation != null)
		{
			mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());
		}
		if (mRouteTimeLabel != null)
		{
			getMapContainer().removeView(mRouteTimeLabel);
		}

		List<SKCoordinate> coordinatesForRoute = SKRouteManager.getInstance().getCoordinatesForRouteByUniqueId(mDisplayedRouteId);
		if (coordinatesForRoute != null && !coordinatesForRoute.isEmpty())
		{
			int routeCoordinatesCount = coordinatesForRoute.size();
			mRouteTimeLabel = getInflater().inflate(R.layout.route_time_label, getMapContainer(), false);
			mRouteTimeLabel.setId(mDisplayedRouteId + OFFSET_ID_ROUTE_ANNOTATION);
			mRouteTimeAnnotation = new TwAnnotation(mDisplayedRouteId + OFFSET_ID_ROUTE_ANNOTATION);
			mMapView.deleteAnnotation(mRouteTimeAnnotation.getUniqueID());

			TextView timeAndDistance = (TextView) mRouteTimeLabel.findViewById(R.id.RouteTimeLabel);
			timeAndDistance.setText(distanceFormatter.format(routeInfo.getDistance(), DistanceUnit.METERS) + " | " + durationFormatter.format(routeInfo.getEstimatedTime(), TimeUnit.SECONDS));

			SKCoordinate anchorPoint = null;
			// A two-point route anchors the label at its start.
			if (routeCoordinatesCount == 2)
			{
				anchorPoint = coordinatesForRoute.get(0);
			} else
			{
				float[] distanceBuffer = new float[1];
				// Sums segment lengths until the sum reaches half the route's reported distance,
				// then picks whichever end of that segment is closer to the half. With half 500 m
				// and segments of 300 m and 250 m, the sum 550 passes 500; the segment start lies
				// 200 m before and its end 50 m after, so the end is chosen.
				int halfOfTotalDistance = routeInfo.getDistance() / 2;
				float regionDistance = 0f;
				compute_anchor:
				for (int i = 0; i < routeCoordinatesCount; i++)
				{
					if (i + 1 == routeCoordinatesCount)
					{
						break;
					}

					SKCoordinate firstCoordinate = coordinatesForRoute.get(i);
					SKCoordinate secondCoordinate = coordinatesForRoute.get(i + 1);

					Location.distanceBetween(
							firstCoordinate.getLatitude(),
							firstCoordinate.getLongitude(),
							secondCoordinate.getLatitude(),
							secondCoordinate.getLongitude(),
							distanceBuffer
					);
					regionDistance += distanceBuffer[0];
					if (regionDistance < halfOfTotalDistance)
					{
						continue;
					}

					if (regionDistance != halfOfTotalDistance)
					{
						if ((halfOfTotalDistance - (regionDistance - distanceBuffer[0])) > (regionDistance - halfOfTotalDistance))
						{
							anchorPoint = secondCoordinate;
						} else
						{
							anchorPoint = firstCoordinate;
						}
					} else
					{
						anchorPoint = secondCoordinate;
					}

					break compute_anchor;
				}
			}

			SKAnnotationView annotationView = new SKAnnotationView();
			annotationView.setView(mRouteTimeLabel);

			mRouteTimeAnnotation.setLocation(anchorPoint);
			mRouteTimeAnnotation.setAnnotationView(annotationView);
			mMapView.addAnnotation(mRouteTimeAnnotation, SKAnimationSettings.ANIMATION_NONE);
			mMapView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (mMapView != null && !isDestroyed())
					{
						mMapView.bringToFrontAnnotationWithID(mRouteTimeAnnotation.getUniqueID());
					}
				}
			}, ANNOTATION_STATE_CHANGE_DELAY);

			notifyListenerRouteShown(mDisplayedRouteId);
		} else
		{
			CrashLogger.getInstance().logException(new IllegalStateException("No route coordinates available for route with ID: " + mDisplayedRouteId + ". Previous route ID: " + previousRouteId));
		}
	}

	/**
	 * The error code is not inspected; the listener only learns that calculation failed.
	 */
	@Override
	public void onRouteCalculationFailed(SKRoutingErrorCode skRoutingErrorCode)
	{
		TwLog.w(getClass(), "Route calculation failed!");
		notifyListenerRouteCalculationFailed();
	}

	@Override
	public void onAllRoutesCompleted()
	{
		TwLog.w(getClass(), "All routes completed.");
	}

	@Override
	public void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer skRouteJsonAnswer)
	{
		TwLog.i(getClass(), "Server-side route calculation completed.");
	}

	@Override
	public void onOnlineRouteComputationHanging(int i)
	{
		TwLog.i(getClass(), "Server-side routing hanging.");
	}

	/**
	 * Moves the selected look from the old item to newItem: a persisted old item is redecorated
	 * unselected and kept, an unsaved pin is deleted, and newItem is decorated selected and
	 * brought to front. Passing the current item does nothing, and newItem must be a TwAnnotation
	 * for the cast. The refresher is updated after ANNOTATION_STATE_CHANGE_DELAY.
	 */
	private void updateSelectedItem(final SKAnnotation newItem)
	{
		if (mSelectedItem == newItem)
		{
			return;
		}

		if (mSelectedItem != null)
		{
			if (getAnnotationType(mSelectedItem).isPersisted())
			{
				MapIcon oldItemIcon = getIconForAnnotation(mSelectedItem);
				if (oldItemIcon != null)
				{
					decorateAnnotation(oldItemIcon, mSelectedItem, false);
					mMapView.updateAnnotation(mSelectedItem);
					mMapView.bringToFrontAnnotationWithID(mSelectedItem.getUniqueID());
				}
			} else
			{
				mMapView.deleteAnnotation(mSelectedItem.getUniqueID());
			}
		}

		if (newItem != null)
		{
			MapIcon iconForNewItem = getIconForAnnotation(newItem);
			if (iconForNewItem != null)
			{
				decorateAnnotation(iconForNewItem, newItem, true);
				mMapView.updateAnnotation(newItem);
				mMapView.bringToFrontAnnotationWithID(newItem.getUniqueID());
			}
		}

		mSelectedItem = (TwAnnotation) newItem;
		mMapView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isDestroyed() && mMapView != null)
				{
					mMapView.updateAnnotation(mRefresher);
				}
			}
		}, ANNOTATION_STATE_CHANGE_DELAY);
	}

	/**
	 * Rebuilds the icon from the same sources used when the annotation was drawn; a facility or
	 * custom pin whose data can no longer be found yields null, and updateSelectedItem then skips
	 * redecorating it.
	 */
	private MapIcon getIconForAnnotation(SKAnnotation annotation)
	{
		MapIcon iconForAnnotation = null;
		AnnotationType annotationType = getAnnotationType(annotation);
		switch (annotationType)
		{
			case FACILITY:
				Facility facility = getFacilityFromAnnotation(annotation);
				if (facility != null)
				{
					iconForAnnotation = MapIcon.getForFacilityType(facility.getFacilityType(LanguageManager.getInstance().getAppLanguage()));
				}
				break;
			case POI:
				iconForAnnotation = mPoiIdToIconMap.get(annotation.getUniqueID());
				if (iconForAnnotation == null)
				{
					iconForAnnotation = MapIcon.DEFAULT;
				}
				break;
			case WAY_POINT:
				iconForAnnotation = MapIcon.WAY_POINT;
				break;
			case CUSTOM_PIN:
				PlaceListItem tripItem = getTripItemFromAnnotation(annotation);
				if (tripItem != null)
				{
					iconForAnnotation = getMapIconForCustomPin(tripItem);
				}
				break;
			case UNSAVED_DROPPED_PIN:
				iconForAnnotation = MapIcon.CUSTOM_PIN_0;
				break;
			case UNSAVED_ADDRESS_PIN:
				iconForAnnotation = mCurrentSearchItemIcon;
				break;
		}

		return iconForAnnotation;
	}

	/**
	 * Syncs the view with the change from previousItems to newItems: with markers shown, deletes
	 * annotations only in the previous set and adds those only in the new set; with markers
	 * hidden, deletes all previous ones and adds none. The selected item is not deleted here. A
	 * delayed runnable then brings the route label, or else the selection or first visible item,
	 * to front and updates the refresher.
	 */
	private void updateVisibleItems(Set<TwAnnotation> newItems, Set<TwAnnotation> previousItems)
	{
		LinkedHashSet<TwAnnotation> itemsToRemove = new LinkedHashSet<>(previousItems);
		LinkedHashSet<TwAnnotation> itemsToAdd = new LinkedHashSet<>();
		if (mAreMarkersVisible)
		{
			itemsToRemove.removeAll(newItems);
			itemsToAdd.addAll(newItems);
			itemsToAdd.removeAll(previousItems);
		}

		for (SKAnnotation annotationToRemove : itemsToRemove)
		{
			if (!annotationToRemove.equals(mSelectedItem))
			{
				mMapView.deleteAnnotation(annotationToRemove.getUniqueID());
			}
		}

		for (SKAnnotation annotationToAdd : itemsToAdd)
		{
			mMapView.addAnnotation(annotationToAdd, SKAnimationSettings.ANIMATION_NONE);
		}
		mMapView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isDestroyed() && mMapView != null)
				{
					TwAnnotation annotationToBringToFront = null;
					if (mSelectedItem != null)
					{
						annotationToBringToFront = mSelectedItem;
					} else if (mCurrentVisibleItems != null && !mCurrentVisibleItems.isEmpty())
					{
						annotationToBringToFront = mCurrentVisibleItems.iterator().next();
					}

					if (mRouteTimeAnnotation != null)
					{
						mMapView.bringToFrontAnnotationWithID(mRouteTimeAnnotation.getUniqueID());
					} else if (annotationToBringToFront != null && mAreMarkersVisible)
					{
						mMapView.bringToFrontAnnotationWithID(annotationToBringToFront.getUniqueID());
					}
					mMapView.updateAnnotation(mRefresher);
				}
			}
		}, ANNOTATION_STATE_CHANGE_DELAY);
	}

	/**
	 * Reverses the facility ID offset and searches mFacilities linearly; for annotation 1000500042
	 * it looks for facility 42, logging and returning null if absent.
	 */
	private Facility getFacilityFromAnnotation(SKAnnotation annotation)
	{
		int facilityAnnotationIndex = annotation.getUniqueID() - OFFSET_ID_FACILITY;
		for (Facility f : mFacilities)
		{
			int facilityId = f.getId();
			if (facilityAnnotationIndex == facilityId)
			{
				return f;
			}
		}

		TwLog.w(getClass(), "Could not find Facility with ID: " + facilityAnnotationIndex);
		return null;
	}

	private PlaceListItem getTripItemFromAnnotation(SKAnnotation annotation)
	{
		return mIdToTripItemsMap.get(annotation.getUniqueID());
	}

	private PlaceList getTripFromAnnotation(SKAnnotation annotation)
	{
		return mTripsMap.get(annotation.getUniqueID());
	}

	/**
	 * Linear search by PlaceListItem.equals over all trip items; returns the first matching
	 * annotation ID, or null.
	 */
	private Integer getAnnotationIdFromTripItem(PlaceListItem tripItem)
	{
		for (Map.Entry<Integer, PlaceListItem> entry : mIdToTripItemsMap.entrySet())
		{
			if (entry.getValue().equals(tripItem))
			{
				return entry.getKey();
			}
		}

		return null;
	}

	@Override
	public void onRealReachCalculationCompleted(SKBoundingBox skBoundingBox)
	{
		//do nothing
	}

	/**
	 * Kinds decoded from annotation IDs; isPersisted tells updateSelectedItem whether a deselected
	 * annotation stays on the map (true) or is deleted (false, only the two unsaved pins).
	 */
	private enum AnnotationType
	{
		POI,
		WAY_POINT,
		FACILITY,
		CUSTOM_PIN,
		UNSAVED_DROPPED_PIN,
		UNSAVED_ADDRESS_PIN
		;

		public boolean isPersisted()
		{
			switch (this)
			{
				case POI:
				case WAY_POINT:
				case FACILITY:
				case CUSTOM_PIN:
					return true;
				case UNSAVED_DROPPED_PIN:
				case UNSAVED_ADDRESS_PIN:
					return false;
				default:
					return true;
			}
		}
	}

	/**
	 * Equality and hash use the unique ID alone, so LinkedHashSet membership, contains and
	 * removeAll treat a freshly built annotation as the same as an existing one with that ID.
	 */
	private static final class TwAnnotation extends SKAnnotation
	{
		public TwAnnotation(int uniqueID)
		{
			super(uniqueID);
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null || getClass() != o.getClass())
			{
				return false;
			}

			TwAnnotation that = (TwAnnotation) o;

			return getUniqueID() == that.getUniqueID();
		}

		@Override
		public int hashCode()
		{
			return getUniqueID();
		}
	}

	/**
	 * Posted by allowNetworkRequests; does nothing once the view has been released.
	 */
	private class RefreshMapView implements Runnable
	{
		@Override
		public void run()
		{
			if (mMapView != null)
			{
				mMapView.invalidate();
			}
		}
	}

	/**
	 * Carries the bounding box captured at pan time to the UI thread.
	 */
	private class NotifyScrollEvent implements Runnable
	{
		private final BoundingBox boundingBox;

		private NotifyScrollEvent(BoundingBox boundingBox)
		{
			this.boundingBox = boundingBox;
		}

		@Override
		public void run()
		{
			notifyListenerMapPanned(boundingBox);
		}
	}

	/**
	 * Drops the notification if the map view was released before the runnable ran.
	 */
	private class NotifyZoomEvent implements Runnable
	{
		final float zoomLevel;
		final BoundingBox boundingBox;

		public NotifyZoomEvent(float zoomLevel, BoundingBox boundingBox)
		{
			this.zoomLevel = zoomLevel;
			this.boundingBox = boundingBox;
		}

		@Override
		public void run()
		{
			if (mMapView != null)
			{
				notifyListenerZoomLevelChanged(zoomLevel, boundingBox);
			}
		}
	}

	/**
	 * Cancellation check handed to the component download; the IllegalStateException from
	 * killIfRequired matches the cancel handler in onDownloadOfflineMap.
	 */
	private class ZentatecMapComponentDownloadKillSwitch implements StorageHelper.TaskKillSwitch
	{
		@Override
		public synchronized boolean shouldKill()
		{
			return isMapInstallCancelled();
		}

		@Override
		public synchronized void killIfRequired() throws IllegalStateException
		{
			if (isMapInstallCancelled())
			{
				throw new IllegalStateException(getExceptionMessage());
			}
		}

		@Override
		public String getExceptionMessage()
		{
			return "Map component download cancelled!";
		}
	}
}
