package com.garsavex.activities.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.activities.placedetail.poi.OpenPoiAsync;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.activities.privacy.PrivacySettingsActivity;
import com.garsavex.activities.tripplanner.PlaceId;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.activities.tripplanner.TripSyncSuccessfulEvent;
import com.garsavex.adapters.PlaceMapPreviewAdapter;
import com.garsavex.ads.BannerAdRotationPresenter;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.extensions.android.activity.Activities;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.GuideUpdateHelper;
import com.garsavex.helpers.HandlerDebouncer;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.SelectionHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserGuideReferenceLocationProvider;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.helpers.filtering.DistanceFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.filtering.TripFilterOption;
import com.garsavex.helpers.search.PlaceSearchAggregator;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.PlaceSearchResultType;
import com.garsavex.helpers.search.zentatec.ZentatecPlaceSearchProvider;
import com.garsavex.helpers.search.zentatec.ZentatecPlaceSearchResult;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchProvider;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchResult;
import com.garsavex.helpers.search.elnevia.ElneViaPlaceSearchProvider;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.map.CompassSmoother;
import com.garsavex.map.GoogleMapsUniversalLinker;
import com.garsavex.map.LazyLoadMapDataTask;
import com.garsavex.map.MapDataLoadedEvent;
import com.garsavex.map.MapSearchAdapter;
import com.garsavex.map.MapSearchListResult;
import com.garsavex.map.provider.MapIcon;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProvider.TransportType;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.sscdisplay.SscNativeAdBannerItem;
import com.garsavex.tutorial.GuideIdTutorialDisplayCondition;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialBuilder;
import com.garsavex.tutorial.TutorialOverlayListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the guide's POIs, trips, facilities, way points and tracks on a map and handles
 * taps, place search, pin dropping and routing.
 */
public class MapFragment extends AbstractFragment implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        BestAvailableLocationListener,
        MapProvider.MapViewEventListener,
        MapProvider.MapProviderInitializationListener,
        SearchView.OnQueryTextListener,
        View.OnFocusChangeListener, TutorialOverlayListener {

    /**
     * onLocationChanged dismisses the current route once a new fix lies within this many meters of
     * mRouteTarget; only startRoutingFromUserLocation sets that target, so routes from another map
     * point and trip-day routes are not ended this way.
     */
    public static final int ROUTE_TARGET_REACHED_THRESHOLD_METERS = 20;

    /**
     * Keys for the fragment arguments read in parseArguments; onSaveInstanceState writes several
     * of them back under the same names (preselected item and location id, route and center flags,
     * location ids, filter options, virtual chapter flag) so a recreated fragment reads them the
     * same way.
     */
    public static final String KEY_CURRENT_GUIDE = "current_guide";
    public static final String KEY_SERVER_SIDE_CHAPTER = "server_side_chapter";
    public static final String KEY_PARENT_CHAPTER = "parent_chapter";
    public static final String KEY_PRESELECTED_LOCATION_ID = "preselected_location_id";
    public static final String KEY_PRESELECTED_PLACE_LIST_ITEM = "preselected_place_list_item";
    public static final String KEY_IS_VIRTUAL_CHAPTER = "is_virtual_chapter";
    public static final String KEY_OPENED_FROM_DETAIL = "OPENED_FROM_DETAIL";
    public static final String KEY_ROUTE_TO_SELECTED_ON_OPEN = "route_to_selected_on_open";
    public static final String KEY_CENTER_ON_USER_ON_OPEN = "center_on_user_on_open";
    public static final String KEY_SHOW_ITEM_NUMBER = "show_poi_number";
    /**
     * List of location ids handed to LazyLoadMapDataTask; while it is non-null the filters-applied
     * overlay is shown, and closing the overlay or resetting the filters to their defaults sets it
     * back to null.
     */
    public static final String KEY_LOCATION_IDS = "location_ids";
    /**
     * Filter options given by the caller; for a virtual chapter only their location types are kept
     * and merged with the loaded defaults, and only when the fragment is not recreated after a
     * configuration change.
     */
    public static final String KEY_PLACE_FILTER_OPTIONS = "key_place_filter_options";
    public static final String KEY_PLACE_FILTER_OPTIONS_WHITELIST = "KEY_PLACE_FILTER_OPTIONS_WHITELIST";
    public static final String KEY_PRESELECTED_FACILITY = "facility";
    public static final String KEY_OPEN_LIMITED_DETAIL = "KEY_OPEN_LIMITED_DETAIL";
    /**
     * When true, the next tap on the map or on any item is taken as the start of a route to the
     * last tapped location instead of selecting anything.
     */
    public static final String KEY_PENDING_SHOW_ROUTE_FROM_MAP_POINT = "key_pending_show_route_from_map_point";

    protected Guide mGuide;
    protected ServerSideChapter mCurrentChapter;
    protected ServerSideChapter mParentChapter;
    /**
     * Timer that reloads the native ad; null means rotation is stopped, which
     * startNativeAdRotation uses to avoid a second timer and which its posted runnable checks
     * again before scheduling.
     */
    private Timer mAdTimer;
    private NativeExpressAdView mNativeAdView;
    /**
     * Location ids restricting what is loaded; null means no restriction.
     */
    private List<Integer> mLocationIds;
    private Facility mPreselectedFacility;
    /**
     * Set when opened from a detail screen: the filter menu item and overlay are hidden, pin
     * saving is off, trip and facility filters are emptied, and tapping the preview of the
     * preselected item finishes back to that screen.
     */
    private boolean mOpenedFromDetail;
    private boolean mOpenLimitedDetail;
    private boolean mIsVirtualChapter;
    private ViewGroup mPreviewContainer;
    private ViewGroup mMapControlsContainer;
    private TextView mRoutingStartingPointLabel;
    private ImageView mCompass;
    /**
     * Walking, cycling and driving buttons in that order; each carries its TransportType as view
     * tag, which onClick and updateTransportMethodSelection read back.
     */
    private ImageView[] mTransportTypeButtons;
    /**
     * Lets only the first rotation event after a reset fade the compass in; onMapRotated clears it
     * and a compass tap sets it again one second later.
     */
    private boolean animateCompassOnRotationChange = true;
    private FrameLayout mNativeAdContainer;
    /**
     * Decided once in onCreate; when true the native ad view and mAdTimer are used and
     * mAdPresenter is not created, otherwise mAdPresenter handles every start and stop of ad
     * rotation.
     */
    private boolean mNativeAdsEnabled;
    private ViewGroup mMapContainer;
    /**
     * The load in progress, if any; cancelLoading cancels it and clears the loading flag, so each
     * new load and each pause drops the previous one.
     */
    private LazyLoadMapDataTask mLoadMapDataTask;
    private PlaceMapPreviewAdapter mPreviewAdapter;
    /**
     * Loaded map data, replaced as a whole by copies from each MapDataLoadedEvent and pushed to
     * the provider by updateAllMapModels.
     */
    private List<GuideLocation> mAllPois;
    private List<Facility> mFacilities;
    private List<MapWayPoint> mWayPoints;
    private List<MapTrack> mTracks;
    private SearchView mSearchView;
    private AutoCompleteTextView mSearchAutoCompleteTextView;
    private MapSearchAdapter mMapSearchAdapter;
    /**
     * Contains the full mapping from PlaceListItem to PlaceList(s).
     */
    private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
    /**
     * Contains only the top-level mapping from PlaceList to PlaceListItem(s). This is important
     * for map to display the pins correctly.
     */
    private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
    /**
     * For trip items that point at a guide location, whether that location was found; false or
     * missing makes the preview show the place as unavailable and drops the item from detail
     * screens.
     */
    private Map<PlaceListItem, Boolean> mItemHasLocationMap;
    /**
     * Trip that holds the user's custom pins, used to choose the next free pin name; when null the
     * first pin gets the name template filled with 1.
     */
    private PlaceList mMyPinsTrip;
    /**
     * Maps a trip day id to that day's home-base item; showMapAfterLoad uses it to decide whether
     * a single-day route returns to its start.
     */
    private LinkedHashMap<UUID, PlaceListItem> dayIdToHomeBase;
    /**
     * First entry of the guide's map boundaries, or null if loading failed;
     * isLocationInsideBoundaries then falls back to a 40 km radius around the guide center.
     */
    private MapBoundaries mBoundaries;
    /**
     * Area the map zooms to on first display, computed only while mInitialMapDataShown is false;
     * confirmMarkersVisible zooms into its center if that span is too wide for markers.
     */
    private BoundingBox mInitialMapBoundingBox;
    private BannerAdRotationPresenter mAdPresenter;
    /**
     * True only while updateAllMapModels pushes data to the provider; tap callbacks that arrive
     * during that time always show the preview instead of treating a repeated tap as a request to
     * close it.
     */
    private boolean mUpdatingModels;
    private GuideUpdateHelper mUpdateHelper;
    /**
     * Both debouncers are created with a one-second delay in onCreate; one delays map data loads,
     * the other copies search text into the suggestion field.
     */
    private HandlerDebouncer mLazyLoadingDebouncer;
    private HandlerDebouncer mSearchFieldDebouncer;
    private View mLazyLoadingIndicator;
    /**
     * Active filters, the defaults loaded on the first load, and the caller's whitelist handed to
     * the filter screen; comparing active with defaults decides whether the filters-applied
     * overlay shows.
     */
    private PlaceFilterOptions mPlaceFilterOptions;
    private PlaceFilterOptions mDefaultPlaceFilterOptions;
    private PlaceFilterOptions mPlaceFilterOptionsWhitelist;
    private View mPlaceFiltersAppliedOverlay;
    private View mMouseZoomIn;
    private View mMouseZoomOut;
    /**
     * Reference location of the map on open
     */
    private Location mMapStartReferenceLocation;
    /**
     * Whether the load event reported a valid user location; centering on the user on open only
     * happens when true.
     */
    private boolean mInitialUserLocationValid;
    /**
     * Allows showMapAfterLoad to build a route through a single selected trip day; starts true, is
     * set again when trip filters change, and onRouteDismissed clears it when the user closes such
     * a route by hand.
     */
    private boolean mRefreshTripDayRoute;
    private CompassSmoother mSmoother = new CompassSmoother();
    private android.hardware.SensorManager mSensorManager = null;
    /**
     * Latest accelerometer reading, written by AccelerometerListener and read by
     * MagneticFieldListener to build the rotation matrix; null until the first reading.
     */
    private float[] mAccelerometerValues = null;
    private AccelerometerListener mAccelerometerListener = null;
    private MagneticFieldListener mMagneticFieldListener = null;
    private TextView mDebugOverlay;
    private PermissionHelper mPermissionHelper;
    /**
     * Becomes true at the end of the first showMapAfterLoad; until then centering and one-time
     * setup run there, and pan or zoom events start no loads.
     */
    private boolean mInitialMapDataShown;
    /**
     * Set when displaying the map has been requested, consumed in onMapViewCreated
     */
    private boolean mIsMapViewCreateStarted;
    /**
     * Taken from the load event; when true the provider's network requests are turned off, and its
     * negation is passed to ZentatecPlaceSearchProvider when search is built.
     */
    private boolean mIsFullOfflineMapAvailable;
    /**
     * Position of the last tapped item or point and its guide location id (0 if none); volatile so
     * any thread reading them sees the latest write, and pin creation, routing and distance text
     * all rely on them.
     */
    private volatile Location mLastTappedLocation;
    private volatile int mLastTappedLocationId;
    /**
     * Visible box of the last load started by a pan or zoom; a new box overlapping it by 95% or
     * more does not trigger another load.
     */
    private BoundingBox mLastPanBoundingBox;
    /**
     * Box saved in onPause and zoomed back to in onMapViewCreated when data had already been
     * shown.
     */
    private BoundingBox mSavedBoundingBox;
    /**
     * Route currently shown, or null; onRouteDismissed clears it.
     */
    private Route mDisplayedRoute;
    /**
     * Destination of a route started from the user's location; reaching it within the threshold
     * dismisses the route.
     */
    private volatile Location mRouteTarget;
    /**
     * Passed to setPois together with the POIs for numbered pins.
     */
    private boolean mShowItemNumbers;
    /**
     * Highlighted-item fields; clearHighlightedItem resets all of them, mHighlightedPoi uses 0 for
     * none, and each item tap callback sets the one for its item after resetting.
     */
    private Facility mHighlightedFacility;
    private PlaceListItem mHighlightedTripItem;
    private MapWayPoint mHighlightedWaypoint;
    private int mHighlightedPoi;
    /**
     * Preselected item from the arguments; a preselected location id that also appears as a trip
     * item is replaced by that item after the first load.
     */
    private int mPreselectedLocationId;
    private PlaceListItem mPreselectedPlaceListItem;
    /**
     * Routes to the highlighted item once after the first load; while set it also keeps
     * showMapAfterLoad from building a trip-day route.
     */
    private boolean mRouteToSelectedOnOpen;
    /**
     * Centers on the user once on first display and applies a 0.3 distance filter there.
     */
    private boolean mCenterOnUserOnOpen;
    private boolean mPendingShowRouteFromMapPoint;
    /**
     * True while the provider follows the user; only onLocateMeClicked changes it, and compass
     * taps are ignored while it is true.
     */
    private boolean mIsFollowingUser;
    /**
     * Name of a dropped pin not yet saved; mUnsavedAddressPin is a search result shown as a pin.
     * While either is set, tapping the preview saves it as a custom trip item.
     */
    private String mUnsavedPinName;
    private PlaceSearchResult mUnsavedAddressPin;
    /**
     * What a tap on the preview does; tap callbacks set it and onMapPreviewShown falls back to
     * HIDE_PREVIEW when it is null.
     */
    private MapPreviewAction mMapPreviewAction;
    private DistanceFormatter mDistanceFormatter;
    private ImageView mFabLocateMe;
    private ImageView mFabPinSwitch;

    /**
     * True from the start of a debounced load until its MapDataLoadedEvent is handled or
     * cancelLoading runs; events arriving while false are ignored.
     */
    private boolean mIsLoadingMapData;

    /**
     * Built from the arguments in parseArguments; in selection mode the map is used to pick
     * places, shows a save action and returns the choice as the activity result.
     */
    private SelectionHelper<PlaceId> mSelectionHelper;
    /**
     * Request codes passed to PermissionHelper; onRequestPermissionsResult repeats the locate-me
     * or route action that asked and logs the code as a type name.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME = 1;
    private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE = 2;
    private static final int PERMISSION_REQUEST_CODE_LOCATION_GENERAL = 3;
    /**
     * Request code for the place filter screen; onActivityResult applies the returned options and
     * reloads the visible area.
     */
    private static final int REQUEST_CODE_PLACE_FILTER = 2;
    private static final String KEY_DEFAULT_PLACE_FILTER_OPTIONS = "key_default_place_filter_options";
    /**
     * Id of the long-press tutorial; onDismissed checks it to follow up with the location consent
     * dialog.
     */
    private static final String TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN = "TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN";

    /**
     * Zoom levels for country, region, city and POI; getZoomLevelForLocationType maps a location
     * to one of them.
     */
    public static final int DEFAULT_ZOOM_LEVEL_COUNTRY = 7;
    public static final int DEFAULT_ZOOM_LEVEL_REGION = 10;
    public static final int DEFAULT_ZOOM_LEVEL_CITY = 14;
    public static final int DEFAULT_ZOOM_LEVEL_POI = 18;
    /**
     * Degrees of latitude or longitude under which the map center counts as already on the user;
     * 0.000001 degrees of latitude is about 0.11 m.
     */
    private static final double LOCATION_EQUALITY_THRESHOLD = 0.000001;
    /**
     * Zoom used when the map opens centered on the user.
     */
    public static final int ZOOM_LEVEL_NEAR_ME_NOW = 16;

    // Fixed time interval for ad banner rotation
    private static final int MAP_BANNER_AD_ROTATION_INTERVAL = 15000; // milliseconds
    /**
     * Duration of the map-controls and native ad slide animations, also returned by the banner
     * presenter for both directions.
     */
    private static final int MAP_FRAGMENT_ANIMATION_DURATION = 500; // milliseconds
    /**
     * Transport types offered by the three routing buttons.
     */
    public static final List<TransportType> SUPPORTED_TRANSPORT_TYPES =
            Arrays.asList(TransportType.PEDESTRIAN, TransportType.BICYCLE_FASTEST, TransportType.CAR_FASTEST);

    /**
     * Cleared once the map provider has already been destroyed after leaving the screen.
     */
    private boolean destroyMapProviderInOnDestroy = true;

    /**
     * Where a displayed route starts
     */
    private enum RouteStartingPointType {
        /**
         * Route starts at the device's last known location; the starting-point button switches to
         * a tapped start.
         */
        USER_LOCATION,
        /**
         * Route starts at a tapped map point; the starting-point button switches back to the
         * user's location.
         */
        OTHER_LOCATION,
        /**
         * Route built automatically through a single selected trip day; it is dismissed when the
         * trip filters change.
         */
        TRIP_DAY_START_LOCATION
    }

    /**
     * What a tap on the preview can trigger; handleMapPreviewAction switches on it.
     */
    private enum MapPreviewAction {
        OPEN_POI_DETAIL,
        HIDE_PREVIEW,
        SAVE_CUSTOM_PIN,
        SAVE_ADDRESS_PIN,
        OPEN_TRIP_ITEM_DETAIL,
        SHOW_LOCATION_UNAVAILABLE_WARNING
    }

    /**
     * Description of the displayed route with final fields, used to redraw it with another
     * transport type and to export it to the external maps link; allPoints lists start, via points
     * and end in order, and a trip-day loop stores the same Location as start and end.
     */
    private static final class Route {
        private final List<Location> allPoints;
        private final Location start;
        private final Location end;
        private final List<Location> viaPoints;
        private final TransportType transportType;
        private final int endLocationId;
        private final RouteStartingPointType startingPointType;

        public Route(Location start, Location end,
                int endLocationId,
                List<Location> viaPoints, TransportType transportType,
                RouteStartingPointType startingPointType) {
            this.startingPointType = startingPointType;
            this.start = start;
            this.end = end;
            // Two extra slots for start and end; three via points give five entries.
            List<Location> allPoints = new ArrayList<>(viaPoints.size() + 2);
            allPoints.add(start);
            allPoints.addAll(viaPoints);
            allPoints.add(end);
            this.endLocationId = endLocationId;
            this.allPoints = allPoints;
            this.viaPoints = viaPoints;
            this.transportType = transportType;
        }

        public Location getStart() {
            return start;
        }

        public Location getEnd() {
            return end;
        }

        public List<Location> getViaPoints() {
            return viaPoints;
        }

        public TransportType getTransportType() {
            return transportType;
        }

        public int getEndLocationId() {
            return endLocationId;
        }

        public RouteStartingPointType getStartingPointType() {
            return startingPointType;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLazyLoadingDebouncer = new HandlerDebouncer(1, TimeUnit.SECONDS);
        mSearchFieldDebouncer = new HandlerDebouncer(1, TimeUnit.SECONDS);
        // Native ads only when the A/B variant is "B" and the app language is listed in the
        // native_ads_enabled_languages resource.
        mNativeAdsEnabled = "B".equals(AbTestConfig.get().getVariant("bannerVsNativeAds2")) &&
                Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages)).contains(getLanguage().getKey());

        // Calls destroy on the factory's provider first; this fragment initializes it again later
        // through prepareMapProvider.
        getMapProvider().destroy();

        mPermissionHelper = new PermissionHelper();

        mInitialMapDataShown = false;
        mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();

        // Must run before anything below reads mGuide or mCurrentChapter, and before onCreateView
        // reads mSelectionHelper.
        parseArguments(savedInstanceState);

        // If boundaries cannot be loaded the error is logged and mBoundaries stays null, so
        // boundary checks use the distance fallback and the initial span comes from the markers
        // alone.
        try {
            if (mGuide != null) {
                mBoundaries = mGuide.getMapBoundaries().get(0);
            }
        } catch (Exception e) {
            TwLog.e(getClass(), "Could not load map boundaries from database!: " + e);
            e.printStackTrace();
        }

        // Registers the onEventMainThread handlers for filter options, loaded map data and trip
        // sync; onDestroy unregisters them.
        EventBus.getDefault().register(this);

        // The filter action calls tryUpdate on this helper first; its callable returns true when
        // the guide database has no location path records for this guide.
        mUpdateHelper = new GuideUpdateHelper(
                mGuide,
                (AbstractFragmentActivity) getActivity(),
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return !DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).getLocationPathDao().hasRecords(mGuide.getGuideId());
                    }
                },
                getString(R.string.outdated_guide_search_filter_warning),
                getString(R.string.data_mgmt_download_btn_update),
                getString(R.string.dialog_no_thanks),
                null,
                true
        );

        // Lets the first data load build a trip-day route.
        mRefreshTripDayRoute = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        applySurfaceViewClippingFix();

        mDebugOverlay = (TextView) findViewById(R.id.debug_overlay);
        updateDebugOverlay();

        // The indicator starts hidden and transparent; loadMapDataAsync fades it in and the
        // MapDataLoadedEvent handler fades it out.
        mLazyLoadingIndicator = findViewById(R.id.loading_indicator);
        mLazyLoadingIndicator.setVisibility(View.INVISIBLE);
        mLazyLoadingIndicator.setAlpha(0);

        mNativeAdContainer = (FrameLayout) findViewById(R.id.native_ad_banner);
        mFacilities = new ArrayList<Facility>();

        // Configure toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
        // Without a guide nothing on the map can be built, so the fragment fails with the launch
        // context in the message.
        if(mGuide != null) {
            activity.setTitle(getString(R.string.guide_map_title, mGuide.getName()));
        } else {
            throw new IllegalStateException("Missing data when opening the map! Called from "
                    + getLaunchedFromActivityName() + ", chapter = " + mCurrentChapter + ", parent chapter = " + mParentChapter
                    + ", opened from detail = " + mOpenedFromDetail + ", limited detail = " + mOpenLimitedDetail);
        }
        activity.setSupportActionBar(toolbar);
        ActionBar ab = activity.getSupportActionBar();
        if(ab != null) {
            // In selection mode the up button shows a close icon, and leaving may ask whether to
            // discard the selection.
            if (mSelectionHelper.selectionEnabled) {
                ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            }
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }


        setUpMapContainer();

        // Either the banner presenter or the native ad view is set up; onStart, onStop and the
        // preview methods pick the same branch through mNativeAdsEnabled.
        if (!mNativeAdsEnabled) {
            mAdPresenter = new MapFragmentAdPresenter(
                    getActivity(),
                    mGuide,
                    mCurrentChapter,
                    (ViewGroup) findViewById(R.id.TwBannerAdContainer),
                    MAP_BANNER_AD_ROTATION_INTERVAL
            );
        } else {
            setUpNativeAd(mNativeAdContainer);
        }

        return mContentView;
    }

    /**
     * No ad at all when the signed-in user has purchased the guide; otherwise inflates the native
     * ad item into the container and starts rotation.
     */
    private void setUpNativeAd(FrameLayout mNativeAdContainer2) {

        if(GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) { return; }

        SscNativeAdBannerItem item = new SscNativeAdBannerItem(mCurrentChapter, MAP_BANNER_AD_ROTATION_INTERVAL);

        View view = getLayoutInflater().inflate(item.getItemLayoutId(), mNativeAdContainer2, false);
        mNativeAdContainer2.addView(view);
        mNativeAdView = item.onCreateViewHolder(view).getAdView();

        startNativeAdRotation();
    }

    /**
     * Creates a timer only when none exists and an ad view is present; scheduling is posted to the
     * ad view, then the first load runs at once and repeats every MAP_BANNER_AD_ROTATION_INTERVAL,
     * 15 s.
     */
    private void startNativeAdRotation() {

        if(mAdTimer == null && mNativeAdView != null) {
            mAdTimer = new Timer();
            mNativeAdView.post(new Runnable() {
                @Override
                public void run() {
                    // onStop may have stopped the rotation before this post ran.
                    if (mAdTimer == null) {
                        return;
                    }
                    // java.util.Timer runs its tasks on its own thread, so each reload is posted
                    // back to the ad view before loadAd is called.
                    mAdTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            mNativeAdView.post(new Runnable() {
                                @Override
                                public void run() {
                                    TwLog.i("nativead", "Map native ad loading");
                                    mNativeAdView.loadAd(new AdRequest.Builder().build());
                                }
                            });
                        }
                    }, 0, MAP_BANNER_AD_ROTATION_INTERVAL);
                    animateNativeAdShown(mNativeAdContainer);
                }
            });
        }
    }


    /**
     * Cancels and clears the timer so a later start creates a new one; a cancelled Timer cannot be
     * scheduled again.
     */
    private void stopNativeAdRotation() {

        if(mAdTimer != null) {
            TwLog.i("nativead", "Map native ad stopping");
            mAdTimer.cancel();
        }
        mAdTimer = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu can be built after the view is gone; the search view lives in the content view,
        // not the menu, so nothing can be set up then.
        if (isViewDestroyed()) {
            return;
        }

        mSearchView = (SearchView) findViewById(R.id.search_view);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setOnQueryTextFocusChangeListener(this);
        inflater.inflate(R.menu.fragment_map_address_search, menu);

        // From a detail screen the filter action is removed, matching the hidden filter overlay.
        if (mOpenedFromDetail) {
            menu.removeItem(R.id.action_filter);
        }

        if(mSelectionHelper.selectionEnabled) {
            inflater.inflate(R.menu.menu_action_save, menu);
        }

        // Keeps the keyboard closed when the menu is first built.
        mSearchView.clearFocus();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Handle actionbar item selection
        switch(itemId) {
            // A guide that needs a download or update shows the update prompt instead of the
            // filter screen.
            case R.id.action_filter:
                // Check if update/download is needed
                if (mUpdateHelper.tryUpdate()) {
                    return true; // The guide needs to be downloaded/updated, do nothing here
                }

                showPlaceFilterActivity();
                return true;
            case R.id.action_save:
                // With nothing selected, asks before returning an empty result; orientation is
                // locked while the question is open and unlocked when it is dismissed.
                if(mSelectionHelper.shouldShowNoSelectionWarning()) {
                    ActivityHelper.lockOrientation(getActivity());
                    getDialogManager()
                            .showQuestion(null, mSelectionHelper.noSelectionWarning,
                                    getString(R.string.dialog_yes), getString(R.string.dialog_no), null)
                            .setOnClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(which == DialogInterface.BUTTON_POSITIVE) {
                                        finishWithResult();
                                    }
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityHelper.unlockOrientation(getActivity());
                        }
                    });
                } else {
                    finishWithResult();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * If an unsaved pin is selected on the map it is saved as a custom trip item and added to the
     * selection first, and only then is the result set and the screen finished; the callback
     * checks the fragment is still attached and its view alive.
     */
    private void finishWithResult() {
        if(getMapProvider().hasSelectedItem() && (mUnsavedPinName != null || mUnsavedAddressPin != null)) {
            showWaitingDialog();
            selectUnsavedAddressPinForTripDay(new Runnable() {
                @Override
                public void run() {
                    if(!isAdded() || isViewDestroyed()) return;
                    dismissWaitingDialog();
                    Intent resultData = new Intent();
                    mSelectionHelper.addToIntent(resultData);
                    getActivity().setResult(Activity.RESULT_OK, resultData);
                    finish();
                }
            });
        } else {
            Intent resultData = new Intent();
            mSelectionHelper.addToIntent(resultData);
            getActivity().setResult(Activity.RESULT_OK, resultData);
            finish();
        }
    }

    /**
     * Opens the filter screen with four sections for the whole guide, always persisting changes;
     * it shows the active options, else the defaults, else an empty set.
     */
    private void showPlaceFilterActivity() {
        PlaceFilterConfig filterConfig = new PlaceFilterConfig.Builder()
                .setGuideId(mGuide.getGuideId())
                .setPath("/" + mGuide.getGuideId() + "/")
                .setDescendPath(true)
                .setPersistChanges(true)
                .setRequestedSections(
                        PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.FACILITY_TYPES,
                        PlaceFilterSection.TRIPS, PlaceFilterSection.DISTANCE
                ).build();
        PlaceFilterOptions options = mPlaceFilterOptions != null ? mPlaceFilterOptions
                : (mDefaultPlaceFilterOptions != null ? mDefaultPlaceFilterOptions
                : new PlaceFilterOptions.Builder().build());
        PlaceFilterActivity.show(filterConfig, options, mPlaceFilterOptionsWhitelist, "map", mGuide.getLanguage(), getPrimaryColor(), this,
                REQUEST_CODE_PLACE_FILTER);
    }

    /**
     * Reacts only to the search view; gaining focus reopens the suggestion list for the current
     * text, losing it closes an open list.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(v.getId() != R.id.action_search) return;
        if(!hasFocus && mSearchAutoCompleteTextView.isPopupShowing()) {
            mSearchAutoCompleteTextView.dismissDropDown();
        } else if(hasFocus) {
            mSearchAutoCompleteTextView.showDropDown();
            mSearchAutoCompleteTextView.performCompletion();
        }
    }

    private void applySurfaceViewClippingFix() {
        // An empty view is added to the content view as a workaround for SurfaceView clipping.
        ((ViewGroup) mContentView).addView(new View(getActivity()));
    }

    /**
     * Builds the search adapter that aggregates address, guide POI and ElneVia results, each
     * provider given a reference location provider; ElneVia also gets the guide's bounding box
     * when boundaries exist. Called from onMapViewCreated and again after the first data load,
     * which has set the offline-map flag.
     */
    private void initPlaceSearch() {
        mSearchAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.search_field);
        mSearchAutoCompleteTextView.setOnItemClickListener(this);

        mMapSearchAdapter = new MapSearchAdapter(
                new PlaceSearchAggregator(
                        new ZentatecPlaceSearchProvider(
                                mGuide.getCountryCode(),
                                new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()),
                                !mIsFullOfflineMapAvailable
                        ),
                        new TwPoiPlaceSearchProvider(
                                new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()),
                                mGuide
                        ),
                        new ElneViaPlaceSearchProvider(
                                new UserGuideReferenceLocationProvider(mGuide, LocationManager.getInstance()),
                                mBoundaries != null ? mBoundaries.toBoundingBox() : null
                        )
                ),
                mSearchAutoCompleteTextView,
                getActivity()
        );
        mMapSearchAdapter.setTakeOverButtonClickListener(this);
        mSearchAutoCompleteTextView.setAdapter(mMapSearchAdapter);
        // Suggestions are requested from three typed characters on.
        mSearchAutoCompleteTextView.setThreshold(3);
    }

    /**
     * Same sections as the filter screen, but changes persist only with no parent chapter or a
     * parent POI chapter that is not virtual; this decides whether saved options are loaded and
     * whether clearing filters deletes them.
     */
    private PlaceFilterConfig newPlaceFilterConfig() {
        return new PlaceFilterConfig.Builder()
                .setGuideId(mGuide.getGuideId())
                .setPath("/" + mGuide.getGuideId() + "/")
                .setDescendPath(true)
                .setPersistChanges(mParentChapter == null || (mParentChapter.isPoi() && !mIsVirtualChapter))
                .setRequestedSections(
                        PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.FACILITY_TYPES,
                        PlaceFilterSection.TRIPS, PlaceFilterSection.DISTANCE
                ).build();
    }

    /**
     * Ads rotate only while no preview covers them; the map view listener removed in onStop is
     * added back if the map view exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!mPreviewAdapter.isShowing()) {
            if (!mNativeAdsEnabled) {
                mAdPresenter.startAdRotation();
            } else {
                startNativeAdRotation();
            }
        }

        // Re-register for map view events
        MapProvider mapProvider = getMapProvider();
        if (mapProvider.isMapViewCreated()) {
            mapProvider.addMapViewEventListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without extras, such as a cancelled filter screen, leaves the filters as they
        // are.
        if (data == null || data.getExtras() == null) {
            TwLog.w(getClass(), "Received result with no extras!");
            return;
        }

        // Applies the returned filters, reloads the visible box and sets the overlay without
        // animation.
        if (requestCode == REQUEST_CODE_PLACE_FILTER) {
            setPlaceFilterOptions(PlaceFilterActivity.getResult(data));
            loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
            updateFilterOptionsAppliedOverlay(false);
        }
    }

    /**
     * A change in trip filters allows a new trip-day route and dismisses a shown one, since it was
     * built from the old days; returning to exactly the defaults also drops the virtual-chapter
     * state, whitelist and location ids.
     */
    private void setPlaceFilterOptions(PlaceFilterOptions options) {
        if (mPlaceFilterOptions != null && !mPlaceFilterOptions.tripFilterOptions.equals(options.tripFilterOptions)) {
            mRefreshTripDayRoute = true;
            if (mDisplayedRoute != null && mDisplayedRoute.getStartingPointType() == RouteStartingPointType.TRIP_DAY_START_LOCATION) {
                getMapProvider().dismissCurrentRoute(false);
            }
        }

        mPlaceFilterOptions = options;
        if (mPlaceFilterOptions != null && mPlaceFilterOptions.equals(mDefaultPlaceFilterOptions)) {
            mIsVirtualChapter = false;
            mPlaceFilterOptionsWhitelist = null;
            mLocationIds = null;
        }
    }

    /**
     * The overlay shows when location ids restrict the map or the active filters differ from the
     * defaults; the animated variant applies the result 250 ms later and checks again that the
     * view exists.
     */
    private void updateFilterOptionsAppliedOverlay(boolean animate) {
        if (isViewDestroyed()) {
            return;
        }

        if (mOpenedFromDetail) {
            mPlaceFiltersAppliedOverlay.setVisibility(View.GONE);
            return;
        }

        boolean showOverlay = mLocationIds != null
                || (mPlaceFilterOptions != null && mDefaultPlaceFilterOptions != null
                && !mPlaceFilterOptions.equals(mDefaultPlaceFilterOptions));
        if (!animate) {
            mPlaceFiltersAppliedOverlay.setVisibility(showOverlay ? View.VISIBLE : View.GONE);
            return;
        }
        mPlaceFiltersAppliedOverlay.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed() || mPlaceFiltersAppliedOverlay == null) {
                    return;
                }
                mPlaceFiltersAppliedOverlay.setVisibility(showOverlay ? View.VISIBLE : View.GONE);
            }
        }, 250);
    }

    /**
     * Shows zoom level and center when the debug preference is on; refreshed on every region
     * change.
     */
    private void updateDebugOverlay() {
        if (isViewDestroyed()) {
            return;
        }

        if (!UserSharedPreferences.get().showMapDebugOverlay()) {
            mDebugOverlay.setVisibility(View.GONE);
            return;
        }

        mDebugOverlay.setVisibility(View.VISIBLE);
        MapProvider mapProvider = getMapProvider();
        if (mapProvider == null || !mapProvider.isInitialized()) {
            return;
        }

        Location center = mapProvider.getMapCenterLocation();
        mDebugOverlay.setText("Zoom level = " + mapProvider.getCurrentZoomLevel()
                + "\nCenter = " + center.getLatitude() + ", " + center.getLongitude());
    }

    /**
     * Shows the preview restriction dialog for the guide, taken from mGuide or else from the
     * current chapter.
     */
    private void upgradeGuide() {
        Guide guide = null;
        try {
            if (mGuide != null) {
                guide = mGuide;
            } else if (mCurrentChapter != null) {
                guide = mCurrentChapter.getGuide();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (guide != null) {
            showPreviewRestrictionInfoDialog(guide);
        }
    }

    /**
     * Finds the map, controls and preview views and routes their clicks to onClick; it must run
     * before prepareMapProvider, which sets listeners on buttons found here.
     */
    private void setUpMapContainer() {
        mMapContainer = (ViewGroup) findViewById(R.id.MapActivity_MapWidgetContainer);

        mMapControlsContainer = (ViewGroup) findViewById(R.id.MapFragment_MapControlsContainer);

        mPreviewContainer = (ViewGroup) findViewById(R.id.MapActivity__Preview);
        mPreviewContainer.findViewById(R.id.MapLocationPreview_LocationContainer).setOnClickListener(this);

        View mTransportTypeContainer = mPreviewContainer.findViewById(R.id.Routing_TransportTypeContainer);
        mRoutingStartingPointLabel = (TextView) mPreviewContainer.findViewById(R.id.Routing_StartingPoint_Label);
        mPreviewContainer.findViewById(R.id.Routing_StartingPoint).setOnClickListener(this);
        // Three slots, one per supported transport type; the tags set below are read back in
        // onClick.
        mTransportTypeButtons = new ImageView[3];

        mTransportTypeButtons[0] = (ImageView) mTransportTypeContainer.findViewById(R.id.Routing_TransportTypeWalking);
        mTransportTypeButtons[0].setTag(TransportType.PEDESTRIAN);
        mTransportTypeButtons[1] = (ImageView) mTransportTypeContainer.findViewById(R.id.Routing_TransportTypeCycling);
        mTransportTypeButtons[1].setTag(TransportType.BICYCLE_FASTEST);
        mTransportTypeButtons[2] = (ImageView) mTransportTypeContainer.findViewById(R.id.Routing_TransportTypeDriving);
        mTransportTypeButtons[2].setTag(TransportType.CAR_FASTEST);

        // The adapter gets the selection flag so the preview can show a select button.
        mPreviewAdapter = new PlaceMapPreviewAdapter(mGuide, mPreviewContainer, mSelectionHelper.selectionEnabled);

        for(ImageView transportButton : mTransportTypeButtons) transportButton.setOnClickListener(this);

        mPreviewContainer.findViewById(R.id.Fab_Route).setOnClickListener(this);
        mPreviewContainer.findViewById(R.id.Fab_Select).setOnClickListener(this);

        mFabLocateMe = (ImageView) findViewById(R.id.Fab_LocateMe);
        mFabPinSwitch = (ImageView) findViewById(R.id.Fab_PinSwitch);
        // Locate-me and pin switch buttons are hidden while picking places.
        if(mSelectionHelper.selectionEnabled) {
            findViewById(R.id.Fab_LocateMeContainer).setVisibility(View.GONE);
            findViewById(R.id.Fab_PinSwitchContainer).setVisibility(View.GONE);
        }
        mCompass = (ImageView) findViewById(R.id.MapFragment_Compass);
        mCompass.setOnClickListener(this);


        ContextCompat.getDrawable(getActivity(), R.drawable.ic_tw_suitcase_white_small).mutate()
                .setColorFilter(ContextCompat.getColor(getActivity(), R.color.map_transport_type_container_icon_color), PorterDuff.Mode.MULTIPLY);

        // Mouse zoom buttons are shown only when DeviceInfo.IS_CHROME_OS is set.
        if (DeviceInfo.IS_CHROME_OS) {
            mMouseZoomIn = findViewById(R.id.mouse_zoom_in);
            mMouseZoomIn.setOnClickListener(this);
            mMouseZoomOut = findViewById(R.id.mouse_zoom_out);
            mMouseZoomOut.setOnClickListener(this);
        } else {
            findViewById(R.id.mouse_zoom_controls).setVisibility(View.GONE);
        }

        mPlaceFiltersAppliedOverlay = findViewById(R.id.filters_applied_overlay);
        mPlaceFiltersAppliedOverlay.setOnClickListener(this);
        // Sets the overlay's first visibility from the filter options known at this point.
        updateFilterOptionsAppliedOverlay(false);
        mPlaceFiltersAppliedOverlay.findViewById(R.id.filters_applied_overlay_close).setOnClickListener(this);

        findViewById(R.id.show_in_google_maps).setOnClickListener(this);
    }

    /**
     * Wires the locate-me and pin switch buttons, subscribes to location updates, and initializes
     * or redisplays the provider named by MapProviderFactory.
     */
    private void prepareMapProvider() {
        MapProviderFactory.MapProviderName mapProviderName1 = MapProviderFactory.getSelectedMapProviderName();
        mFabPinSwitch.setOnClickListener(this);
        mFabLocateMe.setOnClickListener(this);

        // Subscribe to location updates
        LocationManager.getInstance().addListener(this);

        setMapProvider(mapProviderName1);
    }

    /**
     * A new intent parses its bundle, or the fragment arguments if it is null, and restarts the
     * provider behind a waiting dialog.
     */
    @Override
    public void onNewIntent(Bundle newIntent) {
        super.onNewIntent(newIntent);
        parseArguments((newIntent == null) ? getArguments() : newIntent);
        showWaitingDialog(true);
        prepareMapProvider();
    }

    /**
     * Fills the state from the given bundle or, when it is null, from the fragment arguments; with
     * neither, it returns and mSelectionHelper keeps its old value.
     */
    private void parseArguments(Bundle arguments) {
        if(arguments == null) arguments = getArguments();
        if(arguments == null) return;
        mSelectionHelper = SelectionHelper.fromArguments(arguments);

        mGuide = (Guide) getArguments().getSerializable(KEY_CURRENT_GUIDE);
        // A missing guide falls back to DataController's current guide, and a missing chapter to
        // that guide's server-side chapter equivalent.
        mGuide = mGuide != null ? mGuide : DataController.getInstance().getCurrentGuide();

        mCurrentChapter = (ServerSideChapter) getArguments().getSerializable(KEY_SERVER_SIDE_CHAPTER);
        mCurrentChapter = mCurrentChapter != null ? mCurrentChapter : mGuide.getSscEquivalent();

        mParentChapter = (ServerSideChapter) getArguments().getSerializable(KEY_PARENT_CHAPTER);
        mLocationIds = arguments.getIntegerArrayList(KEY_LOCATION_IDS);
        mShowItemNumbers = getArguments().getBoolean(KEY_SHOW_ITEM_NUMBER, false);
        mOpenedFromDetail = getArguments().getBoolean(KEY_OPENED_FROM_DETAIL, false);
        mPreselectedLocationId = arguments.getInt(KEY_PRESELECTED_LOCATION_ID, 0);
        mPreselectedPlaceListItem = (PlaceListItem) arguments.get(KEY_PRESELECTED_PLACE_LIST_ITEM);
        mRouteToSelectedOnOpen = arguments.getBoolean(KEY_ROUTE_TO_SELECTED_ON_OPEN, false);
        mCenterOnUserOnOpen = arguments.getBoolean(KEY_CENTER_ON_USER_ON_OPEN);
        mDefaultPlaceFilterOptions = (PlaceFilterOptions) arguments.getSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS);
        mPlaceFilterOptions = (PlaceFilterOptions) arguments.getSerializable(KEY_PLACE_FILTER_OPTIONS);
        mPreselectedFacility = (Facility) getArguments().getSerializable(KEY_PRESELECTED_FACILITY);
        mPendingShowRouteFromMapPoint = arguments.getBoolean(KEY_PENDING_SHOW_ROUTE_FROM_MAP_POINT, false);
        mIsVirtualChapter = arguments.getBoolean(KEY_IS_VIRTUAL_CHAPTER, false);
        mPlaceFilterOptionsWhitelist = (PlaceFilterOptions) getArguments().getSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST);
        mOpenLimitedDetail = getArguments().getBoolean(KEY_OPEN_LIMITED_DETAIL, false);

        // At most one preselection becomes highlighted, tried in the order trip item, location id,
        // facility, and only if that kind is not highlighted yet.
        if (mHighlightedTripItem == null && mPreselectedPlaceListItem != null) {
            mHighlightedTripItem = mPreselectedPlaceListItem;
        } else if (mHighlightedPoi == 0 && mPreselectedLocationId != 0) {
            mHighlightedPoi = mPreselectedLocationId;
        } else if (mHighlightedFacility == null && mPreselectedFacility != null) {
            mHighlightedFacility = mPreselectedFacility;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_PRESELECTED_PLACE_LIST_ITEM, mPreselectedPlaceListItem);
        outState.putInt(KEY_PRESELECTED_LOCATION_ID, mPreselectedLocationId);
        outState.putBoolean(KEY_ROUTE_TO_SELECTED_ON_OPEN, mRouteToSelectedOnOpen);
        outState.putBoolean(KEY_CENTER_ON_USER_ON_OPEN, mCenterOnUserOnOpen);
        if (mLocationIds != null) {
            // putIntegerArrayList needs an ArrayList, so the list is copied.
            outState.putIntegerArrayList(KEY_LOCATION_IDS, new ArrayList<Integer>(mLocationIds));
        }
        outState.putSerializable(KEY_DEFAULT_PLACE_FILTER_OPTIONS, mDefaultPlaceFilterOptions);
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS, mPlaceFilterOptions);
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST, mPlaceFilterOptionsWhitelist);
        outState.putSerializable(KEY_IS_VIRTUAL_CHAPTER, mIsVirtualChapter);
    }

    /**
     * Cancels the running load at once, then debounces for one second so a burst of pans ends in
     * one load. The first load also reads saved and default filter options and applies them
     * through onEventMainThread; then a LazyLoadMapDataTask is built from the current highlight,
     * filters, zoom and panBox and run, and its data comes back as a MapDataLoadedEvent.
     */
    protected void loadMapDataAsync(final BoundingBox panBox) {
        cancelLoading();

        mLazyLoadingDebouncer.debounce(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed() || !isAdded()) {
                    return;
                }

                mIsLoadingMapData = true;
                // Fades the indicator in over 250 ms.
                mLazyLoadingIndicator.setVisibility(View.VISIBLE);
                mLazyLoadingIndicator.animate().alpha(1).setDuration(250).setInterpolator(new AccelerateInterpolator()).start();
                Asyncer.doAsync(new Callable<PlaceFilterOptionsLoadedEvent>() {
                    @Override
                    public PlaceFilterOptionsLoadedEvent call() throws Exception {
                        PlaceFilterOptionsLoadedEvent event = null;
                        // Defaults are only loaded while unknown, so later loads skip this and the
                        // consumer gets null.
                        if (mDefaultPlaceFilterOptions == null) {
                            // Load the saved and default filter options on first launch
                            PlaceFilterConfig config = newPlaceFilterConfig();
                            event = new PlaceFilterOptionsLoadedEvent(
                                    PlaceFilterOptionsLoadedEvent.getCallerId(MapFragment.this),
                                    PlaceFilterActivity.loadSavedOptions(mGuide.getGuideId()),
                                    PlaceFilterActivity.loadDefaultOptions(config, getLanguage())
                            );
                        }
                        return event;
                    }
                }, new Consumer<PlaceFilterOptionsLoadedEvent>() {
                    @Override
                    public void consume(PlaceFilterOptionsLoadedEvent event) {
                        if (event != null) {
                            // The event carries this fragment's caller id, so it is handled here
                            // directly instead of through the bus.
                            onEventMainThread(event);
                        }

                        // The provider may be destroyed or not initialized by the time the filters
                        // arrive; then no task starts.
                        if (isViewDestroyed() || !getMapProvider().isInitialized()) {
                            return;
                        }

                        // Highlighted facility and trip item are passed by id, with 0 or null
                        // meaning none.
                        mLoadMapDataTask = new LazyLoadMapDataTask(
                                mGuide,
                                mParentChapter,
                                mCurrentChapter,
                                mLocationIds,
                                mHighlightedPoi,
                                mHighlightedFacility != null ? mHighlightedFacility.getId() : 0,
                                mHighlightedTripItem != null ? mHighlightedTripItem.getPlaceListItemId() : null,
                                LocationManager.getInstance(),
                                mOpenedFromDetail,
                                getResources().getBoolean(R.bool.map_show_all_tracks_on_top_level),
                                getResources().getBoolean(R.bool.map_show_parent_tracks_on_poi_detail),
                                panBox,
                                getMapProvider().getCurrentZoomLevel(),
                                mPlaceFilterOptions,
                                true
                        );

                        Asyncer.doAsync(mLoadMapDataTask);
                    }
                });
            }
        });
    }

    /**
     * Does nothing when no load is running.
     */
    private void cancelLoading() {
        if (mLoadMapDataTask == null) {
            return;
        }

        mLoadMapDataTask.cancel();
        mLoadMapDataTask = null;
        mIsLoadingMapData = false;
    }

    /**
     * Stops the native ad timer, drops pending debounced runnables so none touch released views,
     * then clears view references.
     */
    @Override
    public void onDestroyView() {
        if(mMapSearchAdapter != null) {
            mMapSearchAdapter.onDestroy();
        }

        stopNativeAdRotation();
        mNativeAdView = null;

        mLazyLoadingDebouncer.removeCallbacks();
        mSearchFieldDebouncer.removeCallbacks();
        Arrays.fill(mTransportTypeButtons, null);
        mTransportTypeButtons = null;
        mFacilities = null;
        mMapControlsContainer = null;
        mPreviewContainer = null;
        mRoutingStartingPointLabel = null;
        mAdPresenter = null;
        mSearchView = null;
        mFabPinSwitch = null;
        mFabLocateMe = null;
        mMapContainer = null;
        mMouseZoomIn = null;
        mMouseZoomOut = null;
        mPlaceFiltersAppliedOverlay = null;

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tutorial overlays are anchored to views whose position changes with the configuration,
        // so they are removed.
        removeTutorialOverlays(true);
    }

    /**
     * Stops events and location updates, cancels loading and destroys the provider unless it is
     * still initializing or creating its view, or destroyMapProviderDelayed has already handled
     * it.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        LocationManager.getInstance().removeListener(this);

        cancelLoading();

        MapProvider mapProvider = getMapProvider();
        if (destroyMapProviderInOnDestroy && !mapProvider.isInitializing() && !mapProvider.isCreatingMapView()) {
            mapProvider.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();

        // Selection screens leave with a slide-down transition.
        if (mSelectionHelper.selectionEnabled) {
            Activities.transitionSlideDown(getActivity());
        }
    }

    @Override
    public void onStop() {
        if (!mNativeAdsEnabled) {
            mAdPresenter.stopAdRotation();
        } else {
            animateNativeAdHidden(mNativeAdContainer);
            stopNativeAdRotation();
        }

        // With no preview the controls go back to their resting position, since the ad that lifted
        // them is being hidden.
        if (!mPreviewAdapter.isShowing()) {
            mMapControlsContainer.setTranslationY(0);
        }

        MapProvider mapProvider = getMapProvider();
        if (mapProvider.isMapViewCreated()) {
            mapProvider.removeMapViewEventListener(this);
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs the screen as selection or plain map.
        AnalyticsManager.getInstance().logScreenView(mSelectionHelper.selectionEnabled ? StaticScreenView.SELECT_FROM_MAP : StaticScreenView.MAP, getActivity());

        dismissWaitingDialog();

        // Subscribe to location updates
        LocationManager.getInstance().addListener(this);

        // Registers both sensors for the compass; a listener whose sensor is missing or fails to
        // register is set to null so onPause skips unregistering it.
        mSensorManager = (android.hardware.SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mAccelerometerListener = new AccelerometerListener();
        if (accelerometer == null || !mSensorManager.registerListener(mAccelerometerListener, accelerometer,
                android.hardware.SensorManager.SENSOR_DELAY_UI)) {
            TwLog.d(getClass(), "registration of acceleration sensor failed");
            mAccelerometerListener = null;
        }

        mMagneticFieldListener = new MagneticFieldListener();
        if (magneticField == null || !mSensorManager.registerListener(mMagneticFieldListener, magneticField,
                android.hardware.SensorManager.SENSOR_DELAY_UI)) {
            TwLog.d(getClass(), "registration of magnetic field sensor failed");
            mMagneticFieldListener = null;
        }

        clearSearchViewFocus();

        MapProvider mapProvider = getMapProvider();

        // A running initialization or load will continue through its callbacks, which show the
        // map.
        if (mapProvider.isInitializing() || mIsLoadingMapData) {
            // Map is initializing or data is loading; wait for the callbacks
            return;
        }

        // Provider not initialized yet: start it and let onMapProviderInitialized continue.
        if (!mapProvider.isInitialized()) {
            showWaitingDialog(true);
            prepareMapProvider();
            return;
        }

        // Resume map view functionality
        mapProvider.resume();

        // Make sure the map view is still displayed after the resume call
        if (mMapContainer.getChildCount() == 0 || !mapProvider.isMapViewCreated()) {
            // Re-display map
            showWaitingDialog(true);
            displayMapOrThrow();
            return;
        }

        // First display loads without a box; afterwards the visible box is reloaded.
        if (!mIsLoadingMapData && !mInitialMapDataShown) {
            showWaitingDialog(true);
            loadMapDataAsync(null);
        } else {
            loadMapDataAsync(mapProvider.getCurrentBoundingBox());
        }
    }

    /**
     * After zoomToSpan the span may be too wide for markers; 500 ms later, if the zoom is below
     * the provider's marker threshold, the map centers on the initial box and zooms to that
     * threshold. For example at zoom 9 with threshold 12 it ends at zoom 12 over the area's
     * center.
     */
    private void confirmMarkersVisible() {
        if (isViewDestroyed() || mInitialMapBoundingBox == null) {
            return;
        }

        // Delayed so the map has finished zooming to the initial span.
        mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed() || mInitialMapBoundingBox == null) {
                    return;
                }

                MapProvider mapProvider = getMapProvider();
                if (mapProvider == null || mapProvider.isDestroyed() || !mapProvider.isMapViewCreated()) {
                    return;
                }

                float zoomLevel = mapProvider.getCurrentZoomLevel();
                float minZoomLevel = mapProvider.getMinimumZoomLevelForMarkerVisibility();
                if (zoomLevel >= minZoomLevel) {
                    return;
                }

                // Zoom in on the center of the target area so that markers become visible.
                mapProvider.centerOnLocation(mInitialMapBoundingBox.getCenterLocation(), false);
                mapProvider.setZoomLevel(minZoomLevel, false);
            }
        }, 500);
    }

    @Override
    public void onPause() {
        // Cancels loading and stops location and sensor updates; the visible box is saved for
        // onMapViewCreated.
        cancelLoading();
        LocationManager.getInstance().removeListener(this);

        if(mMagneticFieldListener != null) mSensorManager.unregisterListener(mMagneticFieldListener);
        if(mAccelerometerListener != null) mSensorManager.unregisterListener(mAccelerometerListener);

        MapProvider mapProvider = getMapProvider();
        if (mapProvider.isInitialized()) {
            mapProvider.pause();
            if (mapProvider.isMapViewCreated()) {
                mSavedBoundingBox = mapProvider.getCurrentBoundingBox();
            }
        }

        super.onPause();
    }

    /**
     * Zoom level fitting the type of the given location: country, region, city or POI
     */
    public int getZoomLevelForLocationType(com.garsavex.models.Location location) {

        // POIs always get 18; other locations use their type label: country 7, city 14, anything
        // else 10.
        if (location.isPoi()) {
            return DEFAULT_ZOOM_LEVEL_POI;
        }

        switch (location.getLocationTypeLabel()) {
            case COUNTRY:
                return DEFAULT_ZOOM_LEVEL_COUNTRY;
            case CITY:
                return DEFAULT_ZOOM_LEVEL_CITY;
            default:
                return DEFAULT_ZOOM_LEVEL_REGION;

        }
    }

    /**
     * Shows the user's position even outside the guide; inside it the map centers at once, outside
     * it asks first and on yes zooms to 18 and centers. With no fix, a user action opens the
     * location dialog and retries with fromUserAction false, so a second missing fix just returns.
     */
    private void moveToCurrentPosition(boolean fromUserAction) {
        final LocationManager locationManager = LocationManager.getInstance();
        final Location location = locationManager.getLastKnownLocation();

        if (location != null) {
            // Current position might not be inside of guide, but is still shown on the map.
            getMapProvider().notifyLocationChanged(location);

            if (isLocationInsideBoundaries(location.getLatitude(), location.getLongitude())) {
                getMapProvider().centerOnLocation(location, true);
            } else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            getMapProvider().setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, true);
                            getMapProvider().centerOnLocation(location, true);
                            Toast.makeText(getActivity(), R.string.map_follow_user_hint, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                getDialogManager().showQuestion(getString(R.string.dialog_info_title),
                        getString(R.string.common_current_location_far_from_guide),
                        getString(R.string.dialog_yes), getString(R.string.dialog_no))
                        .setOnClickListener(listener);
            }
        } else {
            if (fromUserAction) {
                new LocationRequiredDialog(locationManager, getActivity(), null).checkLocationAvailability(true, false, new Runnable() {
                    @Override
                    public void run() {
                        moveToCurrentPosition(false);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any click first hides the search keyboard.
        clearSearchViewFocus();
        TwLog.v(getClass(), "DDEBUG onClick map");
        switch (v.getId()) {
            case R.id.Routing_TransportTypeWalking:
            case R.id.Routing_TransportTypeCycling:
            case R.id.Routing_TransportTypeDriving:
                // Stores the tapped type as preferred and redraws the current route with it.
                updateTransportMethodSelection((TransportType) v.getTag());
                updateRoute();
                break;
            case R.id.Fab_PinSwitch:
                // Flips marker visibility and sets the button icon to match.
                boolean showMarkers = !getMapProvider().areMarkersVisible();
                mFabPinSwitch.setImageResource(showMarkers ? R.drawable.ic_place_black_24dp : R.drawable.ic_place_grey400_24dp);
                getMapProvider().showMarkers(showMarkers);
                break;
            case R.id.Fab_Route:
                onRouteClicked();
                break;
            case R.id.Routing_StartingPoint:
                // From the user's location the next map tap becomes the start; from another point
                // the route goes back to starting at the user; a trip-day route is left as is.
                if (mDisplayedRoute.getStartingPointType() == RouteStartingPointType.USER_LOCATION) {
                    startRoutingFromAnyMapPoint();
                } else if (mDisplayedRoute.getStartingPointType() == RouteStartingPointType.OTHER_LOCATION) {
                    startRoutingFromUserLocation();
                }
                break;
            case R.id.Fab_Select:
                onSelectionToggled();
                break;
            case R.id.Fab_LocateMe:
                onLocateMeClicked();
                break;
            case R.id.MapFragment_Compass:

                // Ignore while following the user or while the compass is not fully shown
                if (mIsFollowingUser || mCompass.getAlpha() < 1.0f) {
                    return;
                }

                mCompass.animate().alpha(0).setDuration(500).start();

                MapProvider mapProvider = getMapProvider();
                if (mapProvider.supportsMapRotation()) {
                    mapProvider.rotateMapToNorth(true);
                }

                mCompass.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Lets onMapRotated fade the compass back in on the next rotation.
                        animateCompassOnRotationChange = true;
                    }
                }, 1000);
                break;
            case R.id.mouse_zoom_in:
                // Zoom buttons step one level.
                getMapProvider().setZoomLevel(getMapProvider().getCurrentZoomLevel() + 1, true);
                break;
            case R.id.mouse_zoom_out:
                getMapProvider().setZoomLevel(getMapProvider().getCurrentZoomLevel() - 1, true);
                break;
            case R.id.MapLocationPreview_LocationContainer: {
                try {
                    // Runs the action set by the last tap callback.
                    handleMapPreviewAction(mMapPreviewAction);
                } catch (SQLException e) {
                    TwLog.w(getClass(), "Could not open Detail screen!", e);
                }
                break;
            }
            case R.id.filters_applied_overlay:
                showPlaceFilterActivity();
                break;
            // Clears location ids and resets the filters to defaults, deletes saved options when
            // they are persisted, reloads and hides the overlay with animation.
            case R.id.filters_applied_overlay_close: {
                mLocationIds = null;
                PlaceFilterConfig filterConfig = newPlaceFilterConfig();
                setPlaceFilterOptions(mDefaultPlaceFilterOptions);
                if (filterConfig.persistChanges) {
                    PlaceFilterActivity.deleteSavedOptions(mGuide.getGuideId());
                }
                loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
                updateFilterOptionsAppliedOverlay(true);
                break;
            }
            case R.id.ServerSideChapterActivity_UpgradeBtn:
                upgradeGuide();
                break;
            case R.id.show_in_google_maps:
                onShowInGoogleMapsClicked();
                break;
            case R.id.takeover_button:
                // Copies the suggestion's name into the field and query without submitting.
                PlaceSearchResult psr = (PlaceSearchResult) v.getTag();
                mSearchAutoCompleteTextView.setText(psr.getName());
                mSearchView.setQuery(psr.getName(), false);
                break;
        }
    }

    /**
     * Opens the external maps link for the most specific target: a highlighted item not on the
     * shown route, else the shown route, else the current map view.
     */
    private void onShowInGoogleMapsClicked() {
        MapProvider.TransportType transportType = DataController.getInstance().getUserSharedPreferences().getPreferredTransportType();
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        AnalyticsManager.getInstance().logExternalMapsLinkClicked("map");

        MapProvider mapProvider = getMapProvider();
        // A highlighted item counts as on the route when a route point has exactly the tapped
        // coordinates.
        if (hasHighlightedItem() && mLastTappedLocation != null && (mDisplayedRoute == null ||  CollectionUtils.find(mDisplayedRoute.allPoints, new Predicate<Location>() {
                    @Override
                    public boolean apply(Location location) {
                        return location.getLatitude() == mLastTappedLocation.getLatitude() &&
                                location.getLongitude() == mLastTappedLocation.getLongitude();
                    }
                }) == null)) {
            // Guide POIs are passed as GuideLocation, other places as coordinates; with the user
            // inside the guide directions are requested, otherwise a search.
            if (mLastTappedLocationId > 0) {
                GuideLocation guideLocation = getPoiForLocationId(mLastTappedLocationId);
                if (LocationManager.getInstance().isUserLocationInGuide(mGuide)) {
                    GoogleMapsUniversalLinker.showDirections(guideLocation, activity, transportType);
                } else {
                    GoogleMapsUniversalLinker.search(guideLocation, activity);
                }
                return;
            } else {
                if (LocationManager.getInstance().isUserLocationInGuide(mGuide)) {
                    GoogleMapsUniversalLinker.showDirections(mLastTappedLocation, activity, transportType);
                } else {
                    GoogleMapsUniversalLinker.search(mLastTappedLocation, activity);
                }
                return;
            }
        }

        if (mDisplayedRoute != null) {
            int endLocationId = mDisplayedRoute.getEndLocationId();

            UserSharedPreferences userSharedPreferences = UserSharedPreferences.get();
            // The via-point limit notice shows once; dismissing it calls this method again, which
            // then skips the notice because the flag is stored.
            if (!userSharedPreferences.isGoogleMapsWayPointLimitWarningShown()) {
                userSharedPreferences.setGoogleMapsWayPointLimitWarningShown();

                ActivityHelper.lockOrientation(getActivity());
                getDialogManager()
                        .showInfo(null, getString(
                                GoogleMapsUniversalLinker.isMapsInstalled(activity)
                                        ? R.string.map_google_maps_waypoint_limit_warning_native
                                        : R.string.map_google_maps_waypoint_limit_warning_web
                        ))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                onShowInGoogleMapsClicked();
                                ActivityHelper.unlockOrientation(getActivity());
                            }
                        });
                return;
            }

            // A route ending at a guide POI passes that POI as destination with start and via
            // points.
            if (endLocationId > 0) {
                GoogleMapsUniversalLinker.showDirections(getPoiForLocationId(endLocationId), mDisplayedRoute.start, mDisplayedRoute.viaPoints,
                        activity, transportType);
            } else {
                // Otherwise all points are passed; a loop whose start and end are the same object
                // drops the last point, so A, B, C, A becomes A, B, C.
                GoogleMapsUniversalLinker.showDirections(mDisplayedRoute.start == mDisplayedRoute.end ?
                                mDisplayedRoute.allPoints.subList(0, mDisplayedRoute.allPoints.size() - 1) : mDisplayedRoute.allPoints,
                        activity, transportType);
            }
        } else {
            // The zoom is cast to int, so 14.7 becomes 14.
            GoogleMapsUniversalLinker.showMap(
                    mapProvider.getMapCenterLocation(),
                    (int) mapProvider.getCurrentZoomLevel(),
                    activity
            );
        }
    }

    /**
     * Toggles selection of the highlighted trip item or POI, or saves and selects an unsaved pin;
     * with none of them an error toast shows and the preview is left unchanged.
     */
    private void onSelectionToggled() {
        if(mHighlightedTripItem != null) {
            mSelectionHelper.toggleSelection(PlaceId.from(mHighlightedTripItem));
        } else if(mHighlightedPoi != 0) {
            mSelectionHelper.toggleSelection(PlaceId.from(mHighlightedPoi));
        } else if(mUnsavedPinName != null || mUnsavedAddressPin != null) {
            selectUnsavedAddressPinForTripDay(null);
        } else {
            showGenericErrorToast();
            return;
        }
        mPreviewAdapter.toggleSelection();
    }

    /**
     * Saves the unsaved dropped pin or search result as a custom trip item at mLastTappedLocation
     * and selects it. Its trip is added to both default and active trip filters so the pin shows,
     * and filters that matched the defaults still do; the consumer then updates both maps and the
     * provider and runs postAddAction.
     */
    private void selectUnsavedAddressPinForTripDay(final Runnable postAddAction) {
        String unsavedAddress = null;
        String unsavedName = mUnsavedPinName;
        PlaceItemPinType unsavedPinType = PlaceItemPinType.DEFAULT;

        if (mUnsavedAddressPin != null) {
            if(mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS) {
                // Only ADDRESS results are ZentatecPlaceSearchResult, so the cast is guarded by
                // the type check.
                unsavedAddress = ((ZentatecPlaceSearchResult) mUnsavedAddressPin).getAddressBoundary();
            }
            unsavedName = mUnsavedAddressPin.getName();
            if(mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS) {
                // The address reads "name, boundary", or just the name when no boundary is known.
                // Non-address results such as ElneVia get an empty address.
                unsavedAddress = unsavedAddress != null ? unsavedName + ", " + unsavedAddress : unsavedName;
            } else {
                unsavedAddress = "";
            }
            // Search results are saved as house pins; dropped pins keep the default type.
            unsavedPinType = PlaceItemPinType.HOUSE;
        }

        // Starts loading the map thumbnail for the pin's position.
        prepareMapSnapshot(mLastTappedLocation.getLatitude(), mLastTappedLocation.getLongitude());
        final String unsavedNameFinal = unsavedName;
        final PlaceItemPinType unsavedPinTypeFinal = unsavedPinType;
        final String unsavedAddressFinal = unsavedAddress;
        Asyncer.doAsync(new Callable<PlaceListToPlaceListItem>() {
            @Override
            public PlaceListToPlaceListItem call() throws Exception {
                PlaceListToPlaceListItem plToPli = TripPlannerDataHelper.createCustomPin(
                        unsavedPinTypeFinal,
                        unsavedNameFinal,
                        mLastTappedLocation.getLatitude(),
                        mLastTappedLocation.getLongitude(),
                        unsavedAddressFinal,
                        null,
                        mGuide,
                        UserAccountManager.getInstance().getSignedInUserId(),
                        getApplicationContext(),
                        mUnsavedAddressPin != null
                );
                // Needs both option sets to be loaded; the new option enables the pin's trip with
                // an empty list.
                Set<TripFilterOption> defaultTripFilterOptions = new HashSet<TripFilterOption>(mDefaultPlaceFilterOptions.tripFilterOptions);
                TripFilterOption newOption = new TripFilterOption(plToPli.getPlaceList().getPlaceListId(),
                        true, Collections.emptyList());
                defaultTripFilterOptions.add(newOption);
                mDefaultPlaceFilterOptions = new PlaceFilterOptions.Builder(mDefaultPlaceFilterOptions)
                        .setTripFilterOptions(defaultTripFilterOptions).build();
                Set<TripFilterOption> filterOptions = new HashSet<TripFilterOption>(mPlaceFilterOptions.tripFilterOptions);
                filterOptions.add(newOption);
                mPlaceFilterOptions = new PlaceFilterOptions.Builder(mPlaceFilterOptions)
                        .setTripFilterOptions(filterOptions).build();
                return plToPli;
            }
        }, new Consumer<PlaceListToPlaceListItem>() {
            @Override
            public void consume(PlaceListToPlaceListItem placeListToPlaceListItem) {
                // Prevent the unsaved address pin being shown twice, by clearing it and updating the highlighted trip item
                mSelectionHelper.toggleSelection(PlaceId.from(placeListToPlaceListItem.getPlaceListItem()));
                mUnsavedAddressPin = null;
                mUnsavedPinName = null;

                // The new item joins its trip's list, creating the list if the trip was not shown
                // yet, and maps back to that single trip.
                List<PlaceListItem> placeListItems = mListItemMap.get(placeListToPlaceListItem.getPlaceList());
                if (placeListItems == null) {
                    placeListItems = new ArrayList<>();
                }

                placeListItems.add(placeListToPlaceListItem.getPlaceListItem());
                mListItemMap.put(placeListToPlaceListItem.getPlaceList(), placeListItems);
                mItemListMap.put(placeListToPlaceListItem.getPlaceListItem(), Collections.singletonList(
                        placeListToPlaceListItem.getPlaceList()));

                // Provider updates need the view; postAddAction runs either way.
                if (!isViewDestroyed()) {
                    getMapProvider().setTrips(mListItemMap);
                    getMapProvider().setSelectedTripItem(placeListToPlaceListItem.getPlaceListItem());
                    updateFilterOptionsAppliedOverlay(true);
                }
                if (postAddAction != null) postAddAction.run();
            }
        });
    }

    /**
     * Runs what a preview tap means; from a detail screen, any item other than the preselected one
     * only hides the preview.
     */
    private void handleMapPreviewAction(MapPreviewAction action) throws SQLException {
        // Opened from detail will only display the currently selected unless that selection was preselected
        if (mOpenedFromDetail) {
            if (mPreselectedLocationId != 0 && mPreselectedLocationId != mHighlightedPoi) {
                action = MapPreviewAction.HIDE_PREVIEW;
            } else if (mPreselectedPlaceListItem != null && !mPreselectedPlaceListItem.equals(mHighlightedTripItem)) {
                action = MapPreviewAction.HIDE_PREVIEW;
            }
        }

        switch(action) {
            case HIDE_PREVIEW:
                hideMapPreview();
                break;
            case OPEN_POI_DETAIL:
                // The adapter holds no location when the preview was not for a POI.
                if (mPreviewAdapter.getCurrentLocation() == null) {
                    hideMapPreview();
                    return;
                }

                PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();
                // A restrictable POI in a restricted guide with locked display shows the upgrade
                // dialog instead.
                if (mPreviewAdapter.getCurrentLocation().isPreviewRestrictable() &&
                        restrictionManager.isGuideRestricted() &&
                        restrictionManager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
                    upgradeGuide();
                    return;
                }

                // Return to the detail screen the map was opened from.
                if(mOpenedFromDetail) {
                    finish();
                    return;
                }

                // Opens the POI detail together with all loaded POIs.
                Asyncer.doAsync(new OpenPoiAsync(
                        getActivity(),
                        mPreviewAdapter.getCurrentLocation(),
                        0,
                        "",
                        mGuide,
                        mCurrentChapter,
                        mAllPois,
                        0,
                        mSelectionHelper.selectionEnabled
                ));
                break;
            case SAVE_CUSTOM_PIN:
            // Same pin creation as selectUnsavedAddressPinForTripDay, but the selection is not
            // toggled and the new item's detail screen opens afterwards.
            case SAVE_ADDRESS_PIN: {
                String unsavedAddress = null;
                String unsavedName = mUnsavedPinName;
                PlaceItemPinType unsavedPinType = PlaceItemPinType.DEFAULT;

                if (action == MapPreviewAction.SAVE_ADDRESS_PIN) {
                    if(mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS) {
                        unsavedAddress = ((ZentatecPlaceSearchResult) mUnsavedAddressPin).getAddressBoundary();
                    }
                    unsavedName = mUnsavedAddressPin.getName();
                    if(mUnsavedAddressPin.getType() == PlaceSearchResultType.ADDRESS) {
                        unsavedAddress = unsavedAddress != null ? unsavedName + ", " + unsavedAddress : unsavedName;
                    } else {
                        unsavedAddress = "";
                    }
                    unsavedPinType = PlaceItemPinType.HOUSE;
                }

                final String unsavedNameFinal = unsavedName;
                final PlaceItemPinType unsavedPinTypeFinal = unsavedPinType;
                final String unsavedAddressFinal = unsavedAddress;

                Asyncer.doAsync(new Callable<PlaceListToPlaceListItem>() {
                    @Override
                    public PlaceListToPlaceListItem call() throws Exception {
                        PlaceListToPlaceListItem plToPli = TripPlannerDataHelper.createCustomPin(
                                unsavedPinTypeFinal,
                                unsavedNameFinal,
                                mLastTappedLocation.getLatitude(),
                                mLastTappedLocation.getLongitude(),
                                unsavedAddressFinal,
                                null,
                                mGuide,
                                UserAccountManager.getInstance().getSignedInUserId(),
                                getApplicationContext(),
                                mUnsavedAddressPin != null
                        );
                        Set<TripFilterOption> defaultTripFilterOptions = new HashSet<TripFilterOption>(mDefaultPlaceFilterOptions.tripFilterOptions);
                        TripFilterOption newOption = new TripFilterOption(plToPli.getPlaceList().getPlaceListId(),
                                true, Collections.emptyList());
                        defaultTripFilterOptions.add(newOption);
                        mDefaultPlaceFilterOptions = new PlaceFilterOptions.Builder(mDefaultPlaceFilterOptions)
                                .setTripFilterOptions(defaultTripFilterOptions).build();
                        Set<TripFilterOption> filterOptions = new HashSet<TripFilterOption>(mPlaceFilterOptions.tripFilterOptions);
                        filterOptions.add(newOption);
                        mPlaceFilterOptions = new PlaceFilterOptions.Builder(mPlaceFilterOptions)
                                .setTripFilterOptions(filterOptions).build();
                        return plToPli;
                    }
                }, new Consumer<PlaceListToPlaceListItem>() {
                    @Override
                    public void consume(PlaceListToPlaceListItem placeListToPlaceListItem) {
                        // Prevent the unsaved address pin being shown twice, by clearing it and updating the highlighted trip item
                        mUnsavedAddressPin = null;
                        mUnsavedPinName = null;

                        List<PlaceListItem> placeListItems = mListItemMap.get(placeListToPlaceListItem.getPlaceList());
                        if (placeListItems == null) {
                            placeListItems = new ArrayList<>();
                        }

                        placeListItems.add(placeListToPlaceListItem.getPlaceListItem());
                        mListItemMap.put(placeListToPlaceListItem.getPlaceList(), placeListItems);
                        mItemListMap.put(placeListToPlaceListItem.getPlaceListItem(), Collections.singletonList(
                                placeListToPlaceListItem.getPlaceList()));

                        // The maps are updated before this check, so the data stays in step even
                        // when the view is gone.
                        if (isViewDestroyed()) {
                            return;
                        }

                        getMapProvider().setTrips(mListItemMap);
                        getMapProvider().setSelectedTripItem(placeListToPlaceListItem.getPlaceListItem());
                        updateFilterOptionsAppliedOverlay(true);
                        showPlaceDetailActivity(placeListToPlaceListItem.getPlaceList(),
                                Collections.singletonList(placeListToPlaceListItem.getPlaceListItem()),
                                placeListToPlaceListItem.getPlaceListItem());
                    }
                });
                break;
            }
            case SHOW_LOCATION_UNAVAILABLE_WARNING:
                getDialogManager().showInfo(getString(R.string.trip_planner_place_unavailable));
                break;
            case OPEN_TRIP_ITEM_DETAIL:
                // Without the highlighted item and its trip nothing happens.
                PlaceList placeList = getHighlightedTrip();
                if (mHighlightedTripItem == null || placeList == null) {
                    return;
                }

                if(mOpenedFromDetail) {
                    finish();
                    return;
                }

                // Opens the trip's detail scoped to all its loaded items.
                showPlaceDetailActivity(placeList, mListItemMap.get(placeList), mHighlightedTripItem);
                break;
        }
    }

    /**
     * Starts a Glide load of the map thumbnail for the coordinates without a view target, so it
     * may already be in Glide's cache when a pin detail needs it.
     */
    private void prepareMapSnapshot(double latitude, double longitude) {
        Glide.with(getActivity())
                .load(PhotoManager.getMapThumbnailPath(getActivity(), latitude, longitude))
                .submit();
    }

    /**
     * Returns the highlighted item's trip as keyed in mListItemMap: it takes the last trip listed
     * for the item and matches its id against those keys, so the returned instance is the one used
     * for pins. Null when nothing is highlighted or the trip is not shown.
     */
    private PlaceList getHighlightedTrip() {
        List<PlaceList> tripPlaceLists = mHighlightedTripItem != null ?
                mItemListMap.get(mHighlightedTripItem) :
                null;
        tripPlaceLists = tripPlaceLists != null ? tripPlaceLists : Collections.<PlaceList>emptyList();
        if(!tripPlaceLists.isEmpty()) {
            final UUID tripId = tripPlaceLists.get(tripPlaceLists.size() - 1).getPlaceListId();
            return CollectionUtils.find(mListItemMap.keySet(), new Predicate<PlaceList>() {
                @Override
                public boolean apply(PlaceList trip) {
                    return tripId.equals(trip.getPlaceListId());
                }
            });
        }
        return null;
    }

    /**
     * Applies loaded filter options only if this fragment requested them.
     */
    public void onEventMainThread(PlaceFilterOptionsLoadedEvent event) {
        if (!event.isFor(this)) {
            return;
        }

        mDefaultPlaceFilterOptions = event.defaultOptions;

        // Combine the default filters with the location type filters of the whitelist
        if (!isRecreatedAfterConfigChange() && mIsVirtualChapter && mPlaceFilterOptionsWhitelist != null && getArguments().containsKey(KEY_PLACE_FILTER_OPTIONS_WHITELIST)) {
            mPlaceFilterOptionsWhitelist = new PlaceFilterOptions.Builder()
                    .setDistanceFilterOption(event.defaultOptions.distanceFilterOption)
                    .setTripFilterOptions(event.defaultOptions.tripFilterOptions)
                    .setFacilityTypeFilterOptions(event.defaultOptions.facilityTypeFilterOptions)
                    .setLocationTypeFilterOptions(mPlaceFilterOptionsWhitelist.locationTypeFilterOptions)
                    .build();
        }

        // Picks the active filters: saved options when none are active, this config persists
        // changes and saved ones exist; else, for a first-time virtual chapter, the caller's
        // location types over the defaults; else the active options, or the defaults if none.
        mPlaceFilterOptions = mPlaceFilterOptions == null && newPlaceFilterConfig().persistChanges && event.savedOptions != null
                ? event.savedOptions
                : (!isRecreatedAfterConfigChange() && mIsVirtualChapter && mPlaceFilterOptions != null && getArguments().containsKey(KEY_PLACE_FILTER_OPTIONS) // One time action
                ? new PlaceFilterOptions.Builder()
                .setDistanceFilterOption(event.defaultOptions.distanceFilterOption)
                .setTripFilterOptions(event.defaultOptions.tripFilterOptions)
                .setFacilityTypeFilterOptions(event.defaultOptions.facilityTypeFilterOptions)
                .setLocationTypeFilterOptions(mPlaceFilterOptions.locationTypeFilterOptions)
                .build()
                : (mPlaceFilterOptions != null ? mPlaceFilterOptions : mDefaultPlaceFilterOptions));
        // From a detail screen, trip filters are emptied unless a trip item was preselected, and
        // facilities are always hidden.
        if(mOpenedFromDetail) {
            mPlaceFilterOptions = new PlaceFilterOptions.Builder(mPlaceFilterOptions)
                    .setTripFilterOptions(mPreselectedPlaceListItem == null ?
                            Collections.<TripFilterOption>emptySet() : mPlaceFilterOptions.tripFilterOptions)
                    .setFacilityTypeFilterOptions(Collections.emptySet())
                    .build();
        }
        updateFilterOptionsAppliedOverlay(false);
    }

    public void onEventMainThread(MapDataLoadedEvent event) {
        // Results of a cancelled or superseded load are ignored.
        if (!mIsLoadingMapData) {
            return;
        }

        mLazyLoadingIndicator.animate().alpha(0).setDuration(250).setInterpolator(new AccelerateInterpolator()).start();
        mLazyLoadingIndicator.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLazyLoadingIndicator.setVisibility(View.INVISIBLE);
            }
        }, 250);

        mIsLoadingMapData = false;

        mAllPois = event.newAllPoisCopy();
        mWayPoints = event.newWayPointsCopy();
        mTracks = event.newTracksCopy();
        mFacilities = event.newFacilitiesCopy();
        mListItemMap = event.newListItemMapCopy();
        mItemListMap = event.newItemListMapCopy();
        mItemHasLocationMap = event.newItemHasLocationMapCopy();
        mMyPinsTrip = event.getMyPinsTrip();
        dayIdToHomeBase = event.getDayIdToHomeBase();

        // Rebinds the highlighted trip item to the instance with the same id in the new data, so
        // map lookups use current objects.
        if(mHighlightedTripItem != null) {
            PlaceListItem highlightedTripItem = CollectionUtils.find(mItemListMap.keySet(), new Predicate<PlaceListItem>() {
                @Override
                public boolean apply(PlaceListItem pli) {
                    return pli.getPlaceListItemId().equals(mHighlightedTripItem.getPlaceListItemId());
                }
            });
            if(highlightedTripItem != null) {
                mHighlightedTripItem = highlightedTripItem;
            }
        }

        if (!mInitialMapDataShown) {
            // Set initialMapBoundingBox to center on chapter or guide
            BoundingBox markersBoundingBox = event.newAllMarkersBoundingBoxCopy();
            BoundingBox boundariesBoundingBox = mBoundaries != null ? mBoundaries.toBoundingBox() : null;
            // Initial area: the markers' box when there are no boundaries or the markers lie
            // inside them, otherwise the guide boundaries.
            mInitialMapBoundingBox = (boundariesBoundingBox == null || markersBoundingBox.containedIn(boundariesBoundingBox)) ?
                    markersBoundingBox : boundariesBoundingBox;
        }

        mMapStartReferenceLocation = event.newMapStartReferenceLocationCopy();
        mInitialUserLocationValid = event.isUserLocationValid();
        mIsFullOfflineMapAvailable = event.isFullOfflineMapAvailable();

        // A preselected location that is also a trip item is shown as that trip item.
        if(mPreselectedPlaceListItem == null && mPreselectedLocationId != 0) {
            PlaceListItem preselectedPlaceListItem = getItemForPoi(mPreselectedLocationId);
            if(preselectedPlaceListItem != null) {
                mPreselectedPlaceListItem = preselectedPlaceListItem;
                mPreselectedLocationId = 0;
            }
        }

        // Provider work needs the view.
        if (!isViewDestroyed()) {
            showMapAfterLoad(mInitialMapBoundingBox, mMapStartReferenceLocation, mInitialUserLocationValid, mIsFullOfflineMapAvailable);
        }
    }

    /**
     * True when any highlighted-item field is set; unsaved pins do not count.
     */
    private boolean hasHighlightedItem() {
        return mHighlightedPoi != 0
                || mHighlightedTripItem != null
                || mHighlightedWaypoint != null
                || mHighlightedFacility != null;
    }

    /**
     * Resets every highlighted field and both unsaved-pin fields; tap callbacks call it before
     * recording the new tap.
     */
    private void clearHighlightedItem() {
        mHighlightedPoi = 0;
        mHighlightedTripItem = null;
        mHighlightedFacility = null;
        mHighlightedWaypoint = null;
        mUnsavedAddressPin = null;
        mUnsavedPinName = null;
    }

    /**
     * Pushes loaded data to the provider and, on the first call, centers the map and starts search
     * and tutorials. A range circle around the start reference is drawn when a distance filter
     * below the maximum is active, and with exactly one trip day selected a route through its
     * items is built.
     */
    private void showMapAfterLoad(BoundingBox initialMapBoundingBox, Location mapStartReferenceLocation, boolean userLocationValid,
                                  boolean fullOfflineMapAvailable) {
        final MapProvider mapProvider = getMapProvider();
        mapProvider.allowNetworkRequests(!fullOfflineMapAvailable);

        DistanceFilterOption distanceFilterOption = mPlaceFilterOptions != null ? mPlaceFilterOptions.distanceFilterOption : null;
        // fractionOfMax 1.0 is the full range and draws no circle, like no distance filter.
        if (distanceFilterOption != null && distanceFilterOption.fractionOfMax != 1.0) {
            UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
            mapProvider.setReachRange(distanceFilterOption.getRangeMeters(userSharedPreferences.shouldUseMetricSystem()),
                    mapStartReferenceLocation);
        } else {
            mapProvider.setReachRange(0);
        }

        updateAllMapModels(mapProvider, !mInitialMapDataShown);
        // A shown non-POI trip item preview gets fresh text, since its distance may have changed.
        if (mHighlightedTripItem != null && !mHighlightedTripItem.isLocation() && mPreviewAdapter.isShowing()) {
            updateNonPoiPreviewText(mHighlightedTripItem);
        }

        // Exactly one trip option with exactly one day id.
        boolean singleTripDaySelected = mPlaceFilterOptions.tripFilterOptions.size() == 1 &&
                mPlaceFilterOptions.tripFilterOptions.iterator().next().dayIds.size() == 1;

        // Only when allowed, with no pending route to the selected item and no shown route.
        if(mRefreshTripDayRoute && !mRouteToSelectedOnOpen&& mDisplayedRoute == null ) {
            if (singleTripDaySelected) {
                List<PlaceListItem> validPlaceListItems = CollectionUtils.filter(mItemListMap.keySet(), new Predicate<PlaceListItem>() {
                    @Override
                    public boolean apply(PlaceListItem plli) {
                        return plli.hasValidCoordinates();
                    }
                });

                // Coordinates of valid items in map order, with duplicate Locations removed by the
                // set and equal neighbours by removeConsecutiveDuplicates.
                List<Location> routePoints = new ArrayList<Location>(new LinkedHashSet<Location>(CollectionUtils.map(validPlaceListItems,
                        new Mapper<PlaceListItem, Location>() {
                            @Override
                            public Location apply(PlaceListItem plli) {
                                return plli.getAndroidLocation();
                            }
                        }
                )));
                removeConsecutiveDuplicates(routePoints);

                // A route needs two points; the day is a loop when its first item is the day's
                // home base, and then the route ends at the first point.
                if (routePoints.size() >= 2) {
                    PlaceListItem dayHomeBase = dayIdToHomeBase.get(mPlaceFilterOptions.tripFilterOptions.iterator().next().dayIds.iterator().next());
                    boolean startAtHomeBase = mItemListMap.keySet().iterator().next().equals(dayHomeBase);
                    mapProvider.showRoute(routePoints, UserSharedPreferences.get().getPreferredTransportType(), startAtHomeBase);

                    PlaceListItem lastValidItem = validPlaceListItems.get(validPlaceListItems.size() - 1);
                    Integer endLocationId = lastValidItem.getIntData(PlaceListItemDataType.LOCATION_ID);
                    // Via points lie between the first and last; for four points P0 to P3 they are
                    // P1 and P2, and with two points there are none.
                    mDisplayedRoute = new Route(
                            routePoints.get(0),
                            startAtHomeBase ? routePoints.get(0) : routePoints.get(routePoints.size() - 1),
                            endLocationId != null ? endLocationId : 0,
                            routePoints.size() > 2 ? routePoints.subList(1, routePoints.size() - 1) : Collections.<Location>emptyList(),
                            UserSharedPreferences.get().getPreferredTransportType(),
                            RouteStartingPointType.TRIP_DAY_START_LOCATION
                    );
                }
            }
        }

        // A trip-day route left from another filter selection is dismissed.
        if (!singleTripDaySelected && mDisplayedRoute != null && mDisplayedRoute.getStartingPointType() == RouteStartingPointType.TRIP_DAY_START_LOCATION) {
            // Clear route to avoid displaying wrong route when changing place filters while displaying route
            mapProvider.dismissCurrentRoute(false);
        }

        // First display only: chooses where to center. Center-on-user zooms to 16 and applies a
        // 0.3 distance filter; a single or highlighted POI centers at zoom 18; a single trip item
        // with no POIs centers on it; otherwise guide-level or non-POI chapters zoom to the
        // initial span.
        if(!mInitialMapDataShown) {
            boolean loadDataAfterCentering = false;
            Location centerLocation = null;
            int mapZoomLevel = 18;

            // Center on user location here if needed
            if(mCenterOnUserOnOpen) {
                if(userLocationValid) {
                    loadDataAfterCentering = true;
                    mapZoomLevel = ZOOM_LEVEL_NEAR_ME_NOW;
                    mPlaceFilterOptions = new PlaceFilterOptions.Builder(mDefaultPlaceFilterOptions)
                            .setDistanceFilterOption(new DistanceFilterOption(0.3))
                            .build();
                    updateFilterOptionsAppliedOverlay(false);
                    mapProvider.setReachRange(mDefaultPlaceFilterOptions.distanceFilterOption.getRangeMeters(
                            DataController.getInstance().getUserSharedPreferences().shouldUseMetricSystem()),
                            mapStartReferenceLocation
                    );
                    mapProvider.centerOnLocation(mapStartReferenceLocation, false);
                    centerLocation = mapStartReferenceLocation;
                }
            } else if (mAllPois.size() == 1 || mHighlightedPoi != 0) {
                loadDataAfterCentering = true;
                GuideLocation location = mHighlightedPoi != 0 ?
                        getPoiForLocationId(mHighlightedPoi) :
                        mAllPois.get(0);
                centerLocation = location.getAndroidLocation();
            } else if (mAllPois.isEmpty() && mListItemMap.keySet().size() == 1) {
                List<PlaceListItem> trips = new ArrayList<>(mItemListMap.keySet());
                if (trips.size() == 1) {
                    loadDataAfterCentering = true;
                    PlaceListItem location = trips.get(0);
                    centerLocation = location.getAndroidLocation();
                }
            }

            if(loadDataAfterCentering) {
                mapProvider.setZoomLevel(mapZoomLevel, false);
                mapProvider.centerOnLocation(centerLocation, false);
            } else {
                if(mCurrentChapter == null
                        || mCurrentChapter.getLocationId() == mCurrentChapter.getGuideId()
                        || !mCurrentChapter.isPoi()) {
                    // Centered on chapter and guide alike.
                    if (initialMapBoundingBox.getCenterLatitude() == 0 || initialMapBoundingBox.getCenterLongitude() == 0) {
                        // A zero center coordinate is taken as an empty box, so the map uses the
                        // guide center and its type's zoom.
                        mapProvider.centerOnLocation(mGuide.getAndroidLocation(), false);
                        mapProvider.setZoomLevel(getZoomLevelForLocationType(mGuide), false);
                    } else {
                        mapProvider.zoomToSpan(initialMapBoundingBox);
                        confirmMarkersVisible();
                    }
                }
            }


            if (!isAdded() || isViewDestroyed()) {
                return;
            }

            // With pin saving the tutorial comes first and location consent follows its dismissal.
            if(shouldAllowPinSaving()) {
                scheduleDropPinTutorialOverlay();
            } else {
                askForLocationConsentIfNeeded();
            }
            initPlaceSearch();
            getActivity().invalidateOptionsMenu();
            mInitialMapDataShown = true;

            // The first center-on-user display reloads data for the now visible area and returns;
            // the waiting dialog stays until that load shows the map.
            if (mCenterOnUserOnOpen) {
                // Just do this once
                mCenterOnUserOnOpen = false;
                if(userLocationValid) {
                    mContentView.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isViewDestroyed() || !isAdded()) return;
                            loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
                        }
                    });
                    return;
                }
            }
        }

        dismissWaitingDialog();

        // Routes to the preselected item once, one second after its preview is shown.
        if (mRouteToSelectedOnOpen && mPreviewAdapter.isShowing() && hasHighlightedItem()) {
            // Start routing to the preselected item only once.
            mRouteToSelectedOnOpen = false;
            mPreviewContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isViewDestroyed() || !isAdded()) return;
                    onRouteClicked();
                }
            }, 1000);
        }
    }

    /**
     * Removes points with exactly the same coordinates as the point before, so A, A, B, A becomes
     * A, B, A; -1, -1 only seeds the previous value.
     */
    private void removeConsecutiveDuplicates(List<Location> routePoints) {
        double lastLat = -1;
        double lastLng = -1;

        Iterator<Location> routePointsIterator = routePoints.iterator();
        while (routePointsIterator.hasNext()) {
            Location location = routePointsIterator.next();
            double lat = location.getLatitude();
            double lng = location.getLongitude();

            if (lat == lastLat && lng == lastLng) {
                routePointsIterator.remove();
            }

            lastLat = lat;
            lastLng = lng;
        }
    }

    /**
     * Shows the long-press tutorial one second later, at most twice in total and under a guide id
     * condition, anchored to a layout view; onDismissed continues with consent.
     */
    private void scheduleDropPinTutorialOverlay() {
        if (!isAdded() || isViewDestroyed()) {
            return;
        }

        mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || isViewDestroyed()) {
                    return;
                }

                View anchor = findViewById(R.id.MapFragment_DropPinTutorialAnchor);
                if (anchor == null) {
                    return;
                }

                Tutorial tutorial = TutorialBuilder.with(TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN)
                        .setMessageResId(R.string.tutorial_message_drop_pin)
                        .setDismissButtonLabelResId(R.string.dialog_ok)
                        .setDismissOnTapAnywhere(true)
                        .setTotalMaxDisplayCount(2)
                        .addDisplayCondition(new GuideIdTutorialDisplayCondition(mGuide.getGuideId(), 1))
                        .build();

                showTutorialOverlay(tutorial, anchor, MapFragment.this);
            }
            }, 1000);
    }

    @Override
    public void onShown(Tutorial tutorial) {
        // Nothing to do here
    }

    @Override
    public void onDismissed(Tutorial tutorial) {
        if (TUTORIAL_ID_LONG_PRESS_TO_DROP_PIN.equals(tutorial.getId())) {
            askForLocationConsentIfNeeded();
        }
    }

    /**
     * Asks for location consent at most once, remembered in preferences, and only while not
     * granted; yes then requests the location permission.
     */
    private void askForLocationConsentIfNeeded() {
        if (isViewDestroyed() || !isAdded()) {
            return;
        }

        if (PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.LOCATION)) {
            return;
        }
        UserSharedPreferences userSharedPreferences = UserSharedPreferences.get();
        if(userSharedPreferences.isInitialMapConsentShown()) {
            return;
        }
        userSharedPreferences.setInitialMapConsentShown(true);
        PrivacySettingsActivity.showPermissionConsentDialog(PrivacyConsentType.LOCATION, (AbstractFragmentActivity) getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mPermissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION_GENERAL, Manifest.permission.ACCESS_FINE_LOCATION,
                            getString(R.string.permission_rationale_location), null, MapFragment.this);
                }
            }
        });
    }

    /**
     * After a trip sync the visible area is reloaded; a running load is cancelled and restarted,
     * otherwise a waiting dialog covers the reload.
     */
    public void onEventMainThread(TripSyncSuccessfulEvent event) {
        MapProvider mapProvider = getMapProvider();
        if (mapProvider.isInitialized() && mapProvider.isMapViewCreated()) {
            if(mIsLoadingMapData) {
                cancelLoading();
            } else {
                showWaitingDialog(true);
            }
            loadMapDataAsync(getMapProvider().getCurrentBoundingBox());
        }
    }

    /**
     * Opens the trip detail with only items that have a location: guide-location items with a
     * found record, and pins. The selected index moves down for each dropped item before it, e.g.
     * X (no location), Y, Z with Z selected gives index 1.
     */
    private void showPlaceDetailActivity(PlaceList selectedTrip, List<PlaceListItem> itemsToScope, PlaceListItem selectedItem) {
        List<PlaceDetailItem<?>> placeListItems = new ArrayList<>();
        int selectedDayIndex = itemsToScope.indexOf(selectedItem);
        for (int i = 0, size = itemsToScope.size(); i < size; i++) {
            PlaceListItem listItem = itemsToScope.get(i);

            Boolean hasLocation = null;
            switch(listItem.getType()) {
                case GARSAVEX_LOCATION:
                    hasLocation = mItemHasLocationMap.get(listItem);
                    break;
                case PIN:
                    hasLocation = true;
                    break;
            }

            if (hasLocation != null && hasLocation) {
                placeListItems.add(PlaceDetailItem.newItem(listItem));
            } else {
                // For when a PlaceListItem does not have a corresponding Location.
                if(i < selectedDayIndex) {
                    selectedDayIndex--;
                }
            }
        }
        startActivity(PlaceDetailActivity.newPlaceDetailIntent(getActivity(), mGuide, selectedTrip, placeListItems,
                selectedDayIndex, selectedTrip.getColor(), mOpenLimitedDetail || mSelectionHelper.selectionEnabled));
    }

    /**
     * Redraws the shown route with the new preferred transport type; showRoute rebuilds
     * mDisplayedRoute from its start and end.
     */
    private void updateRoute() {
        if (mDisplayedRoute == null) {
            showGenericErrorToast();
            return;
        }
        showRoute(
                mDisplayedRoute.getStart(),
                mDisplayedRoute.getEnd(),
                mDisplayedRoute.getEndLocationId(),
                mDisplayedRoute.getStartingPointType()
        );

    }

    /**
     * Tints the button tagged with the type and stores that type as preferred; enum tags can be
     * compared with ==.
     */
    private void updateTransportMethodSelection(TransportType transportType) {
        for (ImageView transportTypeButton : mTransportTypeButtons) {
            if (transportTypeButton.getTag() == transportType) {
                transportTypeButton.getDrawable().mutate().setColorFilter(
                        ContextCompat.getColor(getActivity(), R.color.color_accent), PorterDuff.Mode.MULTIPLY);
                DataController.getInstance().getUserSharedPreferences().setPreferredTransportType(transportType);
            } else {
                transportTypeButton.getDrawable().mutate().clearColorFilter();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results not handled by PermissionHelper are ignored.
        PermissionHelper.PermissionCheckResult result = mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if(!result.isValid()) return;
        boolean permissionGranted = result.isGranted();

        // A grant also records location consent, sends consents to the server, starts location
        // updates and repeats the action that asked.
        if (permissionGranted) {
            PrivacyManager.INSTANCE.changeDevicePrivacyConsent(PrivacyConsentType.LOCATION, true, true);
            PrivacyManager.INSTANCE.sendConsentsToServerAsync();

            LocationManager locationManager = LocationManager.getInstance();
            locationManager.addListener(this);
            locationManager.getLastKnownLocation();

            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME:
                    onLocateMeClicked();
                    break;
                case PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE:
                    onRouteClicked();
                    break;
            }
        }

        String type = "N/A";
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME:
                type = "LOCATE_ME";
                break;
            case PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE:
                type = "ROUTE";
                break;
            case PERMISSION_REQUEST_CODE_LOCATION_GENERAL:
                type = "GENERAL";
                break;
        }
        // No event is logged for a denial where the user chose not to be asked again and no
        // rationale was shown.
        if(!permissionGranted && !result.isPermissionRationaleShown() && result.isDontAskAgainChecked()) {
            return;
        }
        AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, "MAP", type, permissionGranted);
    }

    /**
     * Cycles through states: a provider that cannot follow just moves to the user; otherwise a map
     * not centered on the user moves there, one already centered starts following with the compass
     * shown, and a following map stops and turns north. Missing consent, permission or fix first
     * show their dialogs.
     */
    private void onLocateMeClicked() {
        if (isViewDestroyed() || !isAdded()) {
            return;
        }
        if(!PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.LOCATION)) {
            PrivacySettingsActivity.showPermissionConsentDialog(PrivacyConsentType.LOCATION, (AbstractFragmentActivity) getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mPermissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME, Manifest.permission.ACCESS_FINE_LOCATION,
                                getString(R.string.permission_rationale_location), null, MapFragment.this);
                    }
                }
            });
            return;
        }
        if(!mPermissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION_FOR_LOCATE_ME, Manifest.permission.ACCESS_FINE_LOCATION,
                getString(R.string.permission_rationale_location), null, this)) return;
        final MapProvider mapProvider = getMapProvider();
        if(isViewDestroyed() || !isAdded() || mapProvider.isDestroyed()) return;
        if (!mapProvider.supportsFollowUser()) {
            moveToCurrentPosition(true);
        } else if (!mIsFollowingUser) {
            LocationManager locationManager = LocationManager.getInstance();
            // Center to current position if not already there, otherwise start following the user.
            Location mapCenterLocation = mapProvider.getMapCenterLocation();
            Location lastLocation = locationManager.getLastKnownLocation();
            if (lastLocation == null) {
                new LocationRequiredDialog(locationManager, getActivity(), null).checkLocationAvailability(true, false, new Runnable() {
                    @Override
                    public void run() {
                        onLocateMeClicked();
                    }
                });
                return;
            }
            double latitudeDiff = Math.abs(mapCenterLocation.getLatitude() - lastLocation.getLatitude());
            double longitudeDiff = Math.abs(mapCenterLocation.getLongitude() - lastLocation.getLongitude());
            // Centered means both coordinates within 0.000001 degrees of the last fix.
            if (latitudeDiff > LOCATION_EQUALITY_THRESHOLD || longitudeDiff > LOCATION_EQUALITY_THRESHOLD) {
                moveToCurrentPosition(true);
            } else {
                mFabLocateMe.setImageResource(R.drawable.ic_compass_white_24dp);
                mCompass.setVisibility(View.VISIBLE);
                mCompass.animate().alpha(1).setDuration(500).start();
                mapProvider.enableFollowUser(true);
                mIsFollowingUser = true;
            }
        } else {
            mapProvider.enableFollowUser(false);
            mFabLocateMe.setImageResource(R.drawable.ic_my_location_white_24dp);

            mCompass.animate().alpha(0).setDuration(500).start();
            if (mapProvider.supportsMapRotation()) {
                mapProvider.rotateMapToNorth(true);
            }
            mIsFollowingUser = false;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only search suggestions are handled.
        Object item = adapterView.getItemAtPosition(i);

        if (!(item instanceof MapSearchListResult)) return;

        PlaceSearchResult result = ((MapSearchListResult) item).getResult();
        switch (result.getType()) {

            // Address and ElneVia results become unsaved pins with a preview.
            case ADDRESS:
            case ELNEVIA: {
                clearHighlightedItem();
                showMapPreview(result);
                break;
            }

            // Guide POIs are added to the map, selected and centered at zoom 18; the visible box
            // is reloaded after the one-second centering animation.
            case POI:{
                GuideLocation location = ((TwPoiPlaceSearchResult) result).getGuideLocation();

                final MapProvider provider = getMapProvider();
                provider.addPoi(location);

                mHighlightedPoi = 0;
                mHighlightedTripItem = null;
                mHighlightedFacility = null;
                mHighlightedWaypoint = null;

                provider.setSelectedPoi(location.getLocationId());
                provider.setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, true);
                provider.centerOnLocation(location.getAndroidLocation(), true);
                // This delay indicates the animation time needed for the center on location
                mContentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewDestroyed() || provider == null) {
                            return;
                        }
                        loadMapDataAsync(provider.getCurrentBoundingBox());
                    }
                }, 1000);
                break;
            }
            default: {
                showGenericErrorToast();
            }
        }
    }

    /**
     * Shows a search result as an unsaved address pin centered at zoom 18, with a preview that can
     * save it when pin saving is allowed.
     */
    private void showMapPreview(PlaceSearchResult result) {
        MapProvider mapProvider = getMapProvider();
        mUnsavedAddressPin = result;
        boolean saveable = shouldAllowPinSaving();
        mMapPreviewAction = saveable ?
                MapPreviewAction.SAVE_ADDRESS_PIN :
                MapPreviewAction.HIDE_PREVIEW;

        setLastTappedLocation(
                result.getLatitude(),
                result.getLongitude(),
                result.getType() == PlaceSearchResultType.POI ? ((TwPoiPlaceSearchResult) result).getGuideLocation().getLocationId() : 0
        );
        mapProvider.showPlaceSearchResult(result, getIconForPlaceSearchResult(result));
        mapProvider.setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, true);
        mapProvider.centerOnLocation(mLastTappedLocation, true);
        hideSoftTouchKeyboard(mSearchView);

        String title = result.getName();
        String description = result.getType() == PlaceSearchResultType.ADDRESS ? ((ZentatecPlaceSearchResult) result).getAddressBoundary() : "";
        String mDistanceFormatted = getFormattedDistanceFromLastTappedLocation();
        boolean hasDescription = !TextUtils.isEmpty(description);
        boolean hasDistance = !TextUtils.isEmpty(mDistanceFormatted);

        // Distance and address boundary are joined, e.g. "1.2 km | Springfield"; with only one of
        // them that one is used.
        description = hasDescription && hasDistance ?
                mDistanceFormatted + " | " + description : (hasDescription ? description : mDistanceFormatted);


        mPreviewAdapter.setSelected(false);
        mPreviewAdapter.setSelectionModifiable(true);

        mPreviewAdapter.showGeneralPreview(
                title,
                saveable ? getString(R.string.common_tap_to_save) : "",
                description,
                ContextCompat.getColor(getActivity(), R.color.pin_default_unsaved_address_pin),
                saveable
        );
        onMapPreviewShown();
    }

    /**
     * Stores the provider name as configured, hides an open preview, then initializes the provider
     * (continuing in onMapProviderInitialized) or, if already initialized, displays it at once.
     */
    private void setMapProvider(MapProviderFactory.MapProviderName provider) {

        // Make the selected provider the default provider
        MapProviderFactory.setConfiguredMapProviderName(provider);
        final MapProvider mapProvider = getMapProvider();

        if (getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        }

        // Initialize map for selected provider
        if (!mapProvider.isInitialized()) {
            mapProvider.initialize(this); // Runs onMapProviderInitialized when finished initializing.
        } else {
            mIsMapViewCreateStarted = true;
            displayMapOrThrow();
        }

    }

    /**
     * Asks the factory on every call, with the localized application context.
     */
    private MapProvider getMapProvider() {
        return MapProviderFactory.getMapProvider(AppState.getInstance().getLocalizedAppContext());
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView.
        return false;
    }

    /**
     * One second after the last change the trimmed text is copied into the suggestion field, whose
     * adapter searches from three characters.
     */
    @Override
    public boolean onQueryTextChange(final String newText) {
        mSearchFieldDebouncer.debounce(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed() || !isAdded()) {
                    return;
                }

                mSearchAutoCompleteTextView.setText(newText.trim());

            }
        });
        return true;
    }

    private void clearSearchViewFocus() {
        if (mSearchView != null) {
            hideSoftTouchKeyboard(mSearchView);
        }
    }

    /**
     * Passes all loaded map data to the map provider
     */
    private void updateAllMapModels(MapProvider mapProvider, boolean centerOnLastTappedLocation) {
        // While the models are set, tap callbacks show previews instead of toggling them.
        mUpdatingModels = true;
        mapProvider.setPois(mAllPois, mShowItemNumbers);
        mapProvider.setTrips(mListItemMap);
        mapProvider.setWayPoints(mWayPoints);
        mapProvider.setTracks(mTracks);
        mapProvider.setFacilities(mFacilities);

        // Selects the highlighted item again so its preview comes back.
        if (centerOnLastTappedLocation) {
            showLastTappedLocationPreview(mapProvider);
        }

        mUpdatingModels = false;
    }

    /**
     * Restores the preview for the highlighted item, in the order POI, trip item, way point,
     * facility, unsaved search result.
     */
    private void showLastTappedLocationPreview(MapProvider mapProvider) {
        if (mHighlightedPoi != 0) {
            mapProvider.setSelectedPoi(mHighlightedPoi);
        } else if (mHighlightedTripItem != null) {
            mapProvider.setSelectedTripItem(mHighlightedTripItem);
        } else if (mHighlightedWaypoint != null) {
            showMapPreview(mHighlightedWaypoint);
        } else if (mHighlightedFacility != null) {
            mapProvider.setSelectedFacility(mHighlightedFacility);
        } else if (mUnsavedAddressPin != null) {
            showMapPreview(mUnsavedAddressPin);
            mapProvider.showPlaceSearchResult(mUnsavedAddressPin, getIconForPlaceSearchResult(mUnsavedAddressPin));
        }
    }

    /**
     * ElneVia results get their own icon, everything else the custom pin icon.
     */
    private MapIcon getIconForPlaceSearchResult(PlaceSearchResult result) {
        switch(result.getType()) {
            case ELNEVIA:
                return MapIcon.ELNEVIA_PIN;
            default:
                return MapIcon.CUSTOM_PIN_5;
        }
    }

    /**
     * Logs the kind of target a route goes to, in the same order as the highlight fields.
     */
    private void logNavigationStarted() {
        final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        if (mHighlightedPoi != 0) {
            GuideLocation location = getPoiForLocationId(mHighlightedPoi);
            if (location == null) {
                return;
            }
            analyticsManager.logNavigationToPoiStarted(location.getLocationTypeLabel());
        } else if (mHighlightedTripItem != null) {
            if (mHighlightedTripItem.isLocation()) {
                analyticsManager.logNavigationToPoiStarted(LocationTypeLabel.fromId(mHighlightedTripItem.getIntData(PlaceListItemDataType.LOCATION_TYPE_ID)));
            } else if (mHighlightedTripItem.isCustomPin()) {
                analyticsManager.logNavigationToPinStarted();
            }
        } else if (mHighlightedFacility != null) {
            analyticsManager.logNavigationToFacilityStarted();
        } else if (mUnsavedAddressPin != null) {
            analyticsManager.logNavigationToPinStarted();
        }
    }

    /**
     * Linear search over all trip items for a location item with the given id; null if none.
     */
    private PlaceListItem getItemForPoi(int poiIdToFind) {
        for(PlaceListItem placeListItem : mItemListMap.keySet()) {
            if(placeListItem.isLocation() && placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID) == poiIdToFind) {
                return placeListItem;
            }
        }
        return null;
    }

    /**
     * Checks loaded POIs first, then the guide database; null when the query fails.
     */
    public GuideLocation getPoiForLocationId(int poiId) {
        for(GuideLocation location : mAllPois) {
            if(location.getLocationId() == poiId) {
                return location;
            }
        }
        try {
            return DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).getGuideLocationDao().getGuideLocationWithId(mGuide, poiId);
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not load GuideLocation with ID " + poiId, e);
            return null;
        }
    }

    /**
     * Locked restricted guides show the upgrade dialog; otherwise routes from the user when their
     * fix lies inside the guide, else waits for a tapped start.
     */
    private void onRouteClicked() {
        logNavigationStarted();
        mRouteTarget = null;

        PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();
        if (restrictionManager.isGuideRestricted() &&
                restrictionManager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
            upgradeGuide();
            return;
        }

        Location lastKnownLocation = LocationManager.getInstance().getLastKnownLocation();

        if (lastKnownLocation != null &&
                isLocationInsideBoundaries(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())) {
            startRoutingFromUserLocation();
        } else {
            startRoutingFromAnyMapPoint();
        }
    }

    /**
     * The starting-point label shows another location and a toast asks for the tap.
     */
    private void startRoutingFromAnyMapPoint() {
        // The next tap on the map becomes the starting point of the route
        mPendingShowRouteFromMapPoint = true;

        mRoutingStartingPointLabel.setText(R.string.map_routing_other_location);
        Toast.makeText(getActivity(), R.string.map_routing_other_location_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * The destination is kept so reaching it dismisses the route.
     */
    private void startRoutingFromUserLocation() {
        mRouteTarget = mLastTappedLocation;
        mRoutingStartingPointLabel.setText(R.string.common_my_location);
        showRouteFromUserLocation(mLastTappedLocation, mLastTappedLocationId);
    }

    /**
     * The highlighted POI id, else the location id of a highlighted location trip item, else 0.
     */
    private int getHighlightedLocationId() {
        int locationId = mHighlightedPoi;
        if(locationId <= 0) locationId = mHighlightedTripItem != null && mHighlightedTripItem.isLocation() ?
                mHighlightedTripItem.getIntData(PlaceListItemDataType.LOCATION_ID) : 0;
        return locationId;
    }

    /**
     * Needs location consent, permission and a fix in that order; each missing one shows its
     * dialog, and a missing fix retries this method once the dialog's callback runs.
     */
    public void showRouteFromUserLocation(final Location routeTo, final int endLocationId) {
        if (!PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.LOCATION)) {
            PrivacySettingsActivity.showPermissionConsentDialog(PrivacyConsentType.LOCATION, (AbstractFragmentActivity) getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mPermissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE, Manifest.permission.ACCESS_FINE_LOCATION,
                                getString(R.string.permission_rationale_location), null, MapFragment.this);
                    }
                }
            });
            return;
        }

        if(!mPermissionHelper.checkAndRequest(
                PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                getString(R.string.permission_rationale_location),
                getString(R.string.error_location_unknown),
                this)
        ) {
            return;
        }

        LocationManager locationManager = LocationManager.getInstance();
        final Location routeFrom = locationManager.getLastKnownLocation();

        if (routeFrom == null) {
            new LocationRequiredDialog(locationManager, getActivity(), null).checkLocationAvailability(true, false, new Runnable() {
                @Override
                public void run() {
                    showRouteFromUserLocation(routeTo, endLocationId);
                }
            });
        } else {

            showRoute(routeFrom, routeTo, getHighlightedLocationId(), RouteStartingPointType.USER_LOCATION);
        }
    }

    /**
     * Draws a route with the preferred transport type, shows the preview and transport buttons,
     * and half a second later fits both ends into view and reloads data. The map centers on the
     * lower end, zooms to 18 and zooms out until the upper end fits; while following the user it
     * centers on the start instead.
     */
    private void showRoute(Location routeFrom, Location routeTo, int destinationId,
                           RouteStartingPointType originType) {
        TransportType transportType = DataController.getInstance().getUserSharedPreferences().getPreferredTransportType();
        updateTransportMethodSelection(transportType);
        MapProvider mapProvider = getMapProvider();
        getMapProvider().showRoute(routeFrom, routeTo, transportType);

        if (!mPreviewAdapter.isShowing()) {
            showLastTappedLocationPreview(mapProvider);
        }

        if (!mPreviewAdapter.isShowingTransportTypes()) {
            mPreviewAdapter.showRoutingTransportTypes();

            // Allow the view to be measured before animating it.
            mPreviewContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isViewDestroyed()) {
                        return;
                    }

                    animateMapControlsTranslationY(-mPreviewContainer.getHeight());
                }
            }, 500);
        }

        // Allow the view to animate before fitting the route into view.
        mPreviewContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) {
                    return;
                }
                final MapProvider mapProvider = getMapProvider();
                // Scroll content behind slide-up view.
                Point startPoint = mapProvider.getScreenPointForLocation(routeFrom);
                Point endPoint = mapProvider.getScreenPointForLocation(routeTo);
                // A smaller y is higher on the screen.
                Location topLocation = startPoint.y < endPoint.y ? routeFrom : routeTo;
                Location bottomLocation = topLocation == routeFrom ? routeTo : routeFrom;

                // Centering on top location while following user should still keep the user at the center of the map.
                mapProvider.centerOnLocation(mIsFollowingUser ? routeFrom : bottomLocation, false);
                mapProvider.setZoomLevel(DEFAULT_ZOOM_LEVEL_POI, false);
                // Zooming to fit the start while following the user should keep the current location near the bottom of the screen.
                mapProvider.zoomOutToFitLocation(mIsFollowingUser ? routeTo : topLocation, false);
                loadMapDataAsync(mapProvider.getCurrentBoundingBox());
            }
        }, 500);

        // Routes built here have no via points.
        mDisplayedRoute = new Route(routeFrom, routeTo, destinationId, Collections.<Location>emptyList(), transportType, originType);
    }

    /**
     * Facilities without a description use the type name as title and the facility name as
     * subtitle.
     */
    private void showMapPreview(Facility facility) {
        String description = getFormattedDistanceFromLastTappedLocation();
        if(TextUtils.isEmpty(facility.getFacilityDescription())) {
            FacilityType facilityType = facility.getFacilityType(getLanguage());
            mPreviewAdapter.showGeneralPreview(
                    facilityType != null ? facilityType.getName() : null,
                    facility.getFacilityName(),
                    description,
                    ContextCompat.getColor(getActivity(), R.color.pin_default_facility),
                    false
            );
        } else {
            mPreviewAdapter.showGeneralPreview(
                    facility.getFacilityName(),
                    facility.getFacilityDescription(),
                    description,
                    ContextCompat.getColor(getActivity(), R.color.pin_default_facility),
                    false
            );
        }
        onMapPreviewShown();
    }

    private void showMapPreview(MapWayPoint wayPoint) {
        final String description = getFormattedDistanceFromLastTappedLocation();
        mPreviewAdapter.showGeneralPreview(wayPoint.getTitle(), wayPoint.getDescription(), description, ContextCompat.getColor(getActivity(),
                R.color.pin_default_way_point), false);
        onMapPreviewShown();
    }

    private void showMapPreview(int locationId, int trackColor) {
        try {
            mPreviewAdapter.showPreview(locationId, trackColor);
            onMapPreviewShown();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Unable to retrieve POI data for preview!", e);
        }
    }

    /**
     * Shows a trip item's preview. In selection mode the select state comes from the helper, and a
     * preselected item cannot be unselected in selection mode 3. Items with a found guide location
     * get the full POI preview, those without an unavailable notice, and pins their name, notes
     * and address.
     */
    private void showMapPreview(PlaceListItem tripItem, PlaceList trip) {
        int trackColor = trip.getColor();
        Boolean hasLocationRecord = mItemHasLocationMap.get(tripItem);
        // A missing map entry counts as no location.
        boolean savedLocationAvailable = tripItem.isLocation() && hasLocationRecord != null ? hasLocationRecord : false;

        if(mSelectionHelper.selectionEnabled) {
            PlaceId placeId = PlaceId.from(tripItem);
            mPreviewAdapter.setSelected(mSelectionHelper.selected.contains(placeId));
            mPreviewAdapter.setSelectionModifiable(
                    !mSelectionHelper.preselected.contains(placeId) || mSelectionHelper.selectionMode != 3
            );
        }

        if (tripItem.isLocation() && savedLocationAvailable) {
            int locationId = tripItem.getIntData(PlaceListItemDataType.LOCATION_ID);
            showMapPreview(locationId, trackColor);
            return;
        }

        String title = tripItem.getStringData(PlaceListItemDataType.NAME);
        String description = getFormattedDistanceFromLastTappedLocation();

        if (tripItem.isLocation()) {
            mMapPreviewAction = MapPreviewAction.SHOW_LOCATION_UNAVAILABLE_WARNING;
            mPreviewAdapter.showGeneralPreview(
                    title,
                    getString(R.string.trip_planner_place_unavailable),
                    description,
                    trackColor,
                    false
            );
            return;
        }

        String notes = tripItem.getStringData(PlaceListItemDataType.NOTES);

        String address = tripItem.getStringData(PlaceListItemDataType.ADDRESS);
        boolean hasAddress = !TextUtils.isEmpty(address);
        boolean hasDistance = !TextUtils.isEmpty(description);

        // An address that repeats the title is shortened, e.g. title "Cafe" and address "Cafe,
        // Main St 1" give "Main St 1".
        if(hasAddress && address.startsWith(title + ", ")) {
            address = address.substring(title.length() + 2);
        }

        description = hasAddress && hasDistance ?
                description + " | " + address :
                hasAddress ? address : description;

        mPreviewAdapter.showGeneralPreview(
                title,
                notes,
                description,
                trackColor,
                false
        );
        onMapPreviewShown();
    }

    /**
     * Refreshes the texts of a shown non-POI trip item preview after new data, formatted as in
     * showMapPreview.
     */
    private void updateNonPoiPreviewText(PlaceListItem tripItem) {
        String title = tripItem.getStringData(PlaceListItemDataType.NAME);
        String distance = getFormattedDistanceFromLastTappedLocation();

        String noteForItem = tripItem.getStringData(PlaceListItemDataType.NOTES);

        String address = tripItem.getStringData(PlaceListItemDataType.ADDRESS);
        boolean hasAddress = !TextUtils.isEmpty(address);
        boolean hasDistance = !TextUtils.isEmpty(distance);

        if(hasAddress && address.startsWith(title + ", ")) {
            address = address.substring(title.length() + 2);
        }

        String locationLine = hasAddress && hasDistance ? distance + " | " + address : hasAddress ? address : distance;

        mPreviewAdapter.updateText(getHighlightedTrip().getColor(), title, noteForItem, locationLine);
    }

    /**
     * Distance from the last fix to the last tapped location, or empty when either is unknown or a
     * tapped coordinate is exactly 0.
     */
    private String getFormattedDistanceFromLastTappedLocation() {

        if(mLastTappedLocation == null || mLastTappedLocation.getLatitude() == 0 || mLastTappedLocation.getLongitude() == 0) {
            return "";
        }

        Location currentLocation = LocationManager.getInstance().getLastKnownLocation();
        return currentLocation != null ? mDistanceFormatter.format(currentLocation.distanceTo(mLastTappedLocation), DistanceUnit.METERS) : "";
    }

    /**
     * Pins can be saved only with the trip planner enabled, outside detail mode and at a zoom
     * where markers show.
     */
    private boolean shouldAllowPinSaving() {
        return getResources().getBoolean(R.bool.enable_trip_planner)
                && !mOpenedFromDetail
                && getMapProvider().isCurrentZoomLevelWithinMarkerVisibilityThreshold();
    }

    /**
     * Lifts the map controls by the preview's height once it is measured, and hides ads while the
     * preview covers them.
     */
    private void onMapPreviewShown() {
        if (mMapPreviewAction == null) {
            mMapPreviewAction = MapPreviewAction.HIDE_PREVIEW;
        }

        // Allow the dimensions to factor in the new info
        mPreviewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself so it runs only for the next draw.
                mPreviewContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                // Allow the view to be measured before animating it.
                animateMapControlsTranslationY(-mPreviewContainer.getMeasuredHeight());

                return true;
            }
        });


        if(!mNativeAdsEnabled) {
            mAdPresenter.stopAdRotation();
        } else {
            animateNativeAdHidden(mNativeAdContainer);
        }
    }

    /**
     * Lowers the controls, hides the preview and resumes ads: the banner presenter, a new native
     * rotation when none runs, or just the slide-in of the running one.
     */
    private void hideMapPreview() {
        animateMapControlsTranslationY(0);
        mPreviewAdapter.hidePreview();

        if(!mNativeAdsEnabled) {
            mAdPresenter.startAdRotation();
        } else if (mAdTimer == null) {
            startNativeAdRotation();
        } else {
            animateNativeAdShown(mNativeAdContainer);
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Unsaved selection changes ask for confirmation first.
        if (showUnsavedSelectionWarningIfNeeded()) {
            return true;
        }

        destroyMapProviderDelayed();
        return super.onBackPressed();
    }

    /**
     * Closes, in order, the suggestion list, then the preview unless a tapped route start is
     * pending, then asks about unsaved selection before leaving.
     */
    @Override
    public boolean onBackPressed() {
        // Return value only indicates if event has been consumed.
        // Dismiss search popup before dismissing the preview
        if (mSearchAutoCompleteTextView != null && mSearchAutoCompleteTextView.isPopupShowing()) {
            mSearchAutoCompleteTextView.dismissDropDown();
            return true;
        }
        // Dismiss preview before exiting activity
        if (!mPendingShowRouteFromMapPoint && mPreviewAdapter.isShowing()) {
            hideMapPreview();
            return true;
        }

        if(showUnsavedSelectionWarningIfNeeded()) {
            return true;
        }

        destroyMapProviderDelayed();
        return super.onBackPressed();
    }

    /**
     * Half a second after leaving, destroys the provider unless it is busy, and tells onDestroy
     * not to destroy it again.
     */
    private void destroyMapProviderDelayed() {
        // Destroy the map provider shortly after leaving the screen
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                MapProvider mapProvider = getMapProvider();
                if (!mapProvider.isInitializing() && !mapProvider.isCreatingMapView()) {
                    getMapProvider().destroy();
                }
                destroyMapProviderInOnDestroy = false;
            }
        }, 500);
    }

    /**
     * Asks only when something is selected and it differs from the preselection; yes finishes
     * without setting a result.
     */
    private boolean showUnsavedSelectionWarningIfNeeded() {
        if(!mSelectionHelper.selected.isEmpty() && !mSelectionHelper.selected.equals(mSelectionHelper.preselected)) {
            ActivityHelper.lockOrientation(getActivity());
            getDialogManager()
                    .showQuestion(null, getString(R.string.dialog_confirm_discard_message), getString(R.string.dialog_yes), getString(R.string.dialog_no), null)
                    .setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                finish();
                            }
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ActivityHelper.unlockOrientation(getActivity());
                }
            });
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
        if (getMapProvider() != null && getMapProvider().isInitialized()) {
            MapProvider mapProvider = getMapProvider();
            // Once initialized, network requests follow connectivity, which can override the
            // offline setting from the load.
            mapProvider.allowNetworkRequests(NetworkManagerInterface.Status.CONNECTED.equals(newStatus));
        }
    }

    private void setUpMaxZoomLevel() {
        MapProvider mapProvider = getMapProvider();
        // Lets the map zoom to its absolute maximum.
        mapProvider.setCurrentMaxZoomLevel(mapProvider.getAbsoluteMaxZoomLevel());
    }

    /**
     * Sets location and id together under the fragment's lock.
     */
    private synchronized void setLastTappedLocation(Location location, int locationId) {
        mLastTappedLocation = location;
        mLastTappedLocationId = locationId;
    }

    /**
     * Builds a Location from the coordinates and hides the search keyboard.
     */
    private void setLastTappedLocation(double latitude, double longitude, int locationId) {
        clearSearchViewFocus();
        Location loc = new Location("garsavex");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        setLastTappedLocation(loc, locationId);
    }

    /**
     * With boundaries, inside means latitude between bottom and top and longitude between left and
     * right of the upper-left and bottom-right corners; without them, inside means within 40,000 m
     * of the guide center.
     */
    private boolean isLocationInsideBoundaries(double latitude, double longitude) {
        Location currentLocation = new Location("CurrentLocation");
        Location guideLocation = new Location("GuideCenter");

        currentLocation.setLatitude(latitude);
        currentLocation.setLongitude(longitude);

        guideLocation.setLatitude(mGuide.getLatitude());
        guideLocation.setLongitude(mGuide.getLongitude());

        // Do the coordinates fall within the bounds of the guide?
        return mBoundaries != null ?
                (latitude >= mBoundaries.getBottomRightLatitude() && latitude <= mBoundaries.getUpperLeftLatitude() &&
                        longitude >= mBoundaries.getUpperLeftLongitude() && longitude <= mBoundaries.getBottomRightLongitude()) :
                currentLocation.distanceTo(guideLocation) <= 40000;
    }

    /**
     * Notify the map that the location of the user has changed
     */
    @Override
    public void onLocationChanged(Location location) {

        MapProvider mapProvider = getMapProvider();
        if (mapProvider != null && mapProvider.isInitialized()) {
            mapProvider.notifyLocationChanged(location);

            // A fix within 20 m of the route target ends the route.
            if (mRouteTarget != null && location != null && location.distanceTo(mRouteTarget) <= ROUTE_TARGET_REACHED_THRESHOLD_METERS) {
                mapProvider.dismissCurrentRoute(false);
            }
        } else {
            TwLog.e(getClass(), "MapProvider is null, could not notify of location change!");
        }


    }

    /**
     * Returns false when the tap only set a route start. Tapping the POI whose preview is open
     * closes it; any other tap highlights it and shows its preview, with the selection state in
     * selection mode.
     */
    @Override
    public boolean onPoiTapped(int locationId, double latitude, double longitude, float x, float y) {
        if (isViewDestroyed() || !isAdded()) {
            return false;
        }

        if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;

        clearHighlightedItem();
        setLastTappedLocation(latitude, longitude, locationId);

        int previousLocationId = mHighlightedPoi;
        mHighlightedPoi = locationId;

        mMapPreviewAction = MapPreviewAction.OPEN_POI_DETAIL;

        // The updating check keeps reselection during model updates from closing the preview.
        if (!mUpdatingModels && locationId == previousLocationId && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        } else {
            if (mSelectionHelper.selectionEnabled) {

                PlaceId placeId = PlaceId.from(locationId);
                mPreviewAdapter.setSelected(mSelectionHelper.selected.contains(placeId));
                mPreviewAdapter.setSelectionModifiable(!mSelectionHelper.preselected.contains(placeId) ||
                        mSelectionHelper.selectionMode != 3);
            }
            showMapPreview(locationId, ContextCompat.getColor(getActivity(), R.color.pin_default_poi));
        }

        return true;
    }

    /**
     * Checks if a pending route is waiting for the user tapping a location on the map.
     * Clears pending route status to allow this method to return <code>false</code>
     * after calling this once.
     *
     * @return <code>true</code> if there is a pending route
     */
    private boolean checkPendingRouteFromMapPoint(double selectedLatitude, double selectedLongitude) {
        // When nothing is pending, the tap is handled normally by the caller.
        if (!mPendingShowRouteFromMapPoint) {
            return false;
        }
        mPendingShowRouteFromMapPoint = false;

        Location selectedLocation = new Location("garsavex");
        selectedLocation.setLatitude(selectedLatitude);
        selectedLocation.setLongitude(selectedLongitude);
        // Routes from the tapped point to the earlier tapped destination; callers return before
        // this tap could replace mLastTappedLocation.
        showRoute(selectedLocation, mLastTappedLocation, mLastTappedLocationId,
                RouteStartingPointType.OTHER_LOCATION);
        return true;
    }

    /**
     * Clears the highlight and closes an open preview when previews on the map are enabled.
     */
    @Override
    public boolean onMapTapped(double latitude, double longitude, float x, float y) {
        if (isViewDestroyed() || !isAdded()) {
            return false;
        }

        if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;

        clearSearchViewFocus();
        clearHighlightedItem();

        if (getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        }

        return true;
    }

    @Override
    public void onMapRegionChanged(float zoomLevel, double latitude, double longitude) {
        updateDebugOverlay();
    }

    /**
     * Hides the preview when no route depends on it, then reloads unless data is not shown yet or
     * the new box overlaps the last loaded one by at least 95%.
     */
    @Override
    public void onZoomLevelChanged(float zoomLevel, final BoundingBox mapBoundingBox) {
        if (isViewDestroyed() || !isAdded()) {
            return;
        }

        // Hide preview on zoom level change unless it's a pending route from a map point
        if (mDisplayedRoute == null && !mPendingShowRouteFromMapPoint &&
                getResources().getBoolean(R.bool.enable_poi_preview_on_map) && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        }

        TwLog.i(getClass(), "Bounding box overlap ratio: " + (mLastPanBoundingBox != null ? mLastPanBoundingBox.overlapRatio(mapBoundingBox) : 0d));
        if (!mInitialMapDataShown || (mLastPanBoundingBox != null && mLastPanBoundingBox.overlapRatio(mapBoundingBox) >= 0.95)) {
            return;
        }

        mLastPanBoundingBox = mapBoundingBox;
        loadMapDataAsync(mapBoundingBox);
    }

    /**
     * Same toggle rule as POIs: a repeated tap on the way point whose preview shows closes it.
     */
    @Override
    public boolean onWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float x, float y) {
        if (isViewDestroyed() || !isAdded()) {
            return false;
        }

        TwLog.i(getClass(), "onWayPointTapped" + ": " + wayPoint);

        if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;

        clearHighlightedItem();

        MapWayPoint previousWayPoint = mHighlightedWaypoint;
        mHighlightedWaypoint = wayPoint;

        setLastTappedLocation(latitude, longitude, 0);

        if(mUpdatingModels || !wayPoint.equals(previousWayPoint) || !mPreviewAdapter.isShowing()) {
            showMapPreview(wayPoint);
        } else {
            hideMapPreview();
        }

        return true;
    }

    /**
     * A null facility shows an error; a repeated tap on the shown facility closes its preview.
     */
    @Override
    public boolean onFacilityTapped(Facility facility, double latitude, double longitude, float x, float y) {
        if (isViewDestroyed() || !isAdded()) {
            return false;
        }

        if (facility == null) {
            showGenericErrorToast();
            return false;
        }

        TwLog.i(getClass(), "onFacilityTapped" + ": " + facility);

        if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;

        clearHighlightedItem();

        setLastTappedLocation(facility.getAndroidLocation(), 0);

        Facility previousFacility = mHighlightedFacility;
        mHighlightedFacility = facility;

        if (!mUpdatingModels && facility.equals(previousFacility) && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        } else {
            showMapPreview(facility);
        }

        return true;
    }

    /**
     * A tap on a different trip or item, or during updates, shows the preview; repeating the shown
     * one closes it.
     */
    @Override
    public boolean onTripItemTapped(PlaceListItem tripItem, PlaceList trip, double latitude,
                                    double longitude, float x, float y) {
        if (isViewDestroyed() || !isAdded()) {
            return false;
        }

        TwLog.i(getClass(), "onTripItemTapped" + ": " + tripItem);

        if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;

        if(tripItem == null || trip == null) {
            showGenericErrorToast();
            return false;
        }

        clearHighlightedItem();
        mMapPreviewAction = MapPreviewAction.OPEN_TRIP_ITEM_DETAIL;

        setLastTappedLocation(latitude, longitude, tripItem.isLocation() ? tripItem.getIntData(PlaceListItemDataType.LOCATION_ID) : 0);

        PlaceList previousTrip = getHighlightedTrip();
        PlaceListItem previousTripItem = mHighlightedTripItem;
        mHighlightedTripItem = tripItem;

        if(mUpdatingModels || !trip.equals(previousTrip) || !mHighlightedTripItem.equals(previousTripItem) || !mPreviewAdapter.isShowing()) {
            showMapPreview(tripItem, trip);
        } else {
            hideMapPreview();
        }

        return true;
    }

    /**
     * Search-result pins toggle their preview like other items; the highlight fields are cleared
     * one by one so the unsaved pin stays set.
     */
    @Override
    public boolean onPlaceSearchResultTapped(PlaceSearchResult result, double latitude,
                                             double longitude, float x, float y) {
        if (isViewDestroyed() || !isAdded()) {
            return false;
        }

        if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;

        PlaceSearchResult previousInstance = mUnsavedAddressPin;
        mUnsavedAddressPin = result;

        mHighlightedPoi = 0;
        mHighlightedTripItem = null;
        mHighlightedFacility = null;
        mHighlightedWaypoint = null;

        TwLog.i(getClass(), "onPlaceSearchResultTapped: " + result);

        setLastTappedLocation(
                result.getLatitude(),
                result.getLongitude(),
                result.getType() == PlaceSearchResultType.POI ? ((TwPoiPlaceSearchResult) result).getGuideLocation().getLocationId() : 0
        );

        // Update UI
        if (mUpdatingModels || !result.equals(previousInstance) || !mPreviewAdapter.isShowing()) {
            showMapPreview(result);
        } else {
            hideMapPreview();
        }


        return true;
    }

    /**
     * The dropped pin keeps its name; tapping it at the same coordinates while its preview shows
     * closes it, otherwise its save preview appears.
     */
    @Override
    public boolean onDroppedPinTapped(double latitude, double longitude, float x, float y) {
        if (isViewDestroyed() || !isAdded()) {
            return false;
        }

        if(checkPendingRouteFromMapPoint(latitude, longitude)) return false;

        mHighlightedPoi = 0;
        mHighlightedTripItem = null;
        mHighlightedFacility = null;
        mHighlightedWaypoint = null;

        mMapPreviewAction = MapPreviewAction.SAVE_CUSTOM_PIN;

        // Tapping the shown dropped pin again hides the preview
        if (!mUpdatingModels && mUnsavedPinName != null
                && mLastTappedLocation.getLatitude() == latitude
                && mLastTappedLocation.getLongitude() == longitude
                && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        } else {
            mPreviewAdapter.setSelected(false);
            mPreviewAdapter.showGeneralPreview(mUnsavedPinName,
                    getString(R.string.common_tap_to_save),
                    getFormattedDistanceFromLastTappedLocation(),
                    ContextCompat.getColor(getActivity(), R.color.pin_default_unsaved_custom_pin),
                    true
            );
            onMapPreviewShown();
        }

        return true;
    }

    /**
     * A trip-day route closed by hand while a single day is selected is not rebuilt on later
     * loads; any other dismissal allows rebuilding. Transport buttons then hide and the controls
     * are lifted to the preview's new height.
     */
    @Override
    public void onRouteDismissed(int routeId, boolean manual) {
        boolean singleTripDaySelected = mPlaceFilterOptions.tripFilterOptions.size() == 1 &&
                mPlaceFilterOptions.tripFilterOptions.iterator().next().dayIds.size() == 1;
        boolean dismissedTripDayRoute = mDisplayedRoute != null &&
                mDisplayedRoute.getStartingPointType() == RouteStartingPointType.TRIP_DAY_START_LOCATION;
        // For example a manual dismissal of a trip-day route with one day selected gives false, an
        // automatic one gives true.
        mRefreshTripDayRoute = !manual || !dismissedTripDayRoute || !singleTripDaySelected;
        mDisplayedRoute = null;
        mRouteTarget = null;

        if (dismissedTripDayRoute || !mPreviewAdapter.isShowingTransportTypes()) {
            return;
        }

        mPreviewAdapter.hideRoutingTransportTypes();

        // Allow the view to be measured before animating it.
        mPreviewContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isViewDestroyed()) {
                    return;
                }
                animateMapControlsTranslationY(-mPreviewContainer.getHeight());
            }
        }, 500);
    }

    @Override
    public void onRouteShown(int routeId) {
    }

    /**
     * Reports distance as the reason when the user is outside the guide, otherwise a general
     * routing failure.
     */
    @Override
    public void onRouteCalculationFailed() {
        if(isViewDestroyed() || !isAdded()) return;
        LocationManager locationManager = LocationManager.getInstance();
        getDialogManager().showInfo(getString(locationManager.isUserLocationInGuide(mGuide) ? R.string.error_route_calculation_failed : R.string.error_too_far_away));
    }

    /**
     * A long press drops a pin when saving is allowed, names it with the next free name in the
     * custom pins trip, and shows a save preview.
     */
    @Override
    public void onMapLongPressed(double latitude, double longitude, float x, float y) {
        if (isViewDestroyed() || !isAdded()) {
            return;
        }

        if(checkPendingRouteFromMapPoint(latitude, longitude)) return;

        clearSearchViewFocus();

        if(!shouldAllowPinSaving()) {
            return;
        }

        clearHighlightedItem();

        setLastTappedLocation(latitude, longitude, 0);

        // Drop pin visual
        getMapProvider().dropPin(latitude, longitude);

        // Show tap to save preview for map pin
        mMapPreviewAction = MapPreviewAction.SAVE_CUSTOM_PIN; // Update what action to take when pin is tapped
        mUnsavedPinName = mMyPinsTrip == null ?
                getString(R.string.trip_planner_new_pin_template, 1) :
                TripPlannerDataHelper.getNextAvailablePinName(SafeMap.get(mListItemMap, mMyPinsTrip, Collections.<PlaceListItem>emptyList()), getActivity());
        String distance = getFormattedDistanceFromLastTappedLocation();
        mPreviewAdapter.setSelected(false);
        mPreviewAdapter.setSelectionModifiable(true);

        mPreviewAdapter.showGeneralPreview(
                mUnsavedPinName,
                getString(R.string.common_tap_to_save),
                distance,
                ContextCompat.getColor(getActivity(), R.color.pin_default_unsaved_custom_pin),
                true
        );
        onMapPreviewShown();
    }

    /**
     * Same loading rule as zoom changes.
     */
    @Override
    public void onMapPanned(final BoundingBox mapBoundingBox) {
        if (isViewDestroyed() || !isAdded()) {
            return;
        }

        clearSearchViewFocus();

        // Hide preview on map pan unless it's a pending route from a map point
        if (mDisplayedRoute == null && !mPendingShowRouteFromMapPoint
                && getResources().getBoolean(R.bool.enable_poi_preview_on_map)
                && mPreviewAdapter.isShowing()) {
            hideMapPreview();
        }

        TwLog.i(getClass(),
                "Bounding box overlap ratio: " + (mLastPanBoundingBox != null ? mLastPanBoundingBox.overlapRatio(mapBoundingBox) : 0d));
        if (!mInitialMapDataShown || (mLastPanBoundingBox != null && mLastPanBoundingBox.overlapRatio(mapBoundingBox) >= 0.95)) {
            return;
        }

        mLastPanBoundingBox = mapBoundingBox;
        loadMapDataAsync(mapBoundingBox);
    }

    /**
     * The compass follows every rotation; only the first one after a reset fades it in.
     */
    @Override
    public void onMapRotated(float degrees) {
        if(isViewDestroyed() || !isAdded()) return;
        mCompass.setRotation(-degrees);
        if(!animateCompassOnRotationChange) {
            return;
        }

        animateCompassOnRotationChange = false;
        mCompass.setVisibility(View.VISIBLE);
        mCompass.animate().alpha(1).setDuration(500).start();
    }

    /**
     * Marks the map view as requested so onMapViewCreated acts on it, then shows the map.
     */
    @Override
    public void onMapProviderInitialized() {
        // Show map container
        mIsMapViewCreateStarted = true;
        displayMapOrThrow();
    }

    /**
     * Adds this fragment as map event listener and puts the map into the container; a failure is
     * rethrown with guide, chapter and POI count in the message.
     */
    private void displayMapOrThrow() {
        if(isViewDestroyed() || !isAdded()) {
            return;
        }

        try {
            final MapProvider mapProvider = getMapProvider();
            mapProvider.addMapViewEventListener(this);
            mapProvider.displayMap(mMapContainer, mGuide.getGuideId());
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder()
                    .append("Failed to display map!")
                    .append("\nOpened from POI Detail: ").append(mOpenedFromDetail)
                    .append("\nLanguage: ").append(isAdded() ? getLanguage() : "N/A")
                    .append("\nGuide: ");
            if (mGuide == null) {
                sb.append(mCurrentChapter != null ? mCurrentChapter.getGuideId() : "N/A");
            } else {
                sb.append(mGuide.getName()).append("|").append(mGuide.getGuideId()).append("|").append(mGuide.getLanguage());
            }
            sb.append("\nParent chapter: ");
            if (mCurrentChapter == null) {
                sb.append("N/A");
            } else {
                sb.append(mCurrentChapter.getTitle()).append("|").append(mCurrentChapter.getLocationId())
                        .append("|").append(mCurrentChapter.getLanguage());
            }
            sb.append("\nLocation count: ").append(mAllPois != null ? mAllPois.size() : "N/A").append("\n");

            throw new IllegalStateException(sb.toString(), e);
        }
    }

    /**
     * Acts once per requested display. Resets overlays and zoom, sets up search, rotation and
     * scale, then restores earlier data and the saved box, or starts the first load, or, when a
     * load is running, shows the known results.
     */
    @Override
    public void onMapViewCreated() {
        if(!mIsMapViewCreateStarted || isViewDestroyed() || !isAdded()) return;
        mIsMapViewCreateStarted = false;

        final MapProvider mapProvider = getMapProvider();
        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

        mapProvider.removeAllMapOverlays();

        mapProvider.setZoomLevel(DEFAULT_ZOOM_LEVEL_COUNTRY, false);

        getActivity().invalidateOptionsMenu();
        setUpMaxZoomLevel();
        initPlaceSearch();

        if (mapProvider.supportsMapRotation()) {
            mapProvider.enableManualMapRotation(true);
            mapProvider.rotateMapToNorth(false);
        }

        if (mapProvider.supportsMapScaleIndicator()) {
            mapProvider.enableMapScaleIndicator(true);
            mapProvider.setDistanceUnit(userSharedPreferences.shouldUseMetricSystem() ? DistanceUnit.KILOMETERS : DistanceUnit.MILES);
        }

        if (mInitialMapDataShown) {
            // Data was already loaded; show it again at the saved position.
            updateAllMapModels(mapProvider, false);
            dismissWaitingDialog();
            mapProvider.zoomToSpan(mSavedBoundingBox);
        } else if(!mIsLoadingMapData) {
            final AtomicBoolean refreshVisibleMapRegion = new AtomicBoolean();

            // Center on the chapter if it is a POI other than the guide itself
            if (mCurrentChapter.isPoi() && mCurrentChapter.getLocationId() != mGuide.getGuideId()) {
                // POI chapters other than the guide itself are centered first, so the first load
                // covers the visible area around them.
                mapProvider.centerOnLocation(mCurrentChapter.getAndroidLocation(), false);
                mapProvider.setZoomLevel(getZoomLevelForLocationType(mCurrentChapter), false);

                // Load POIs and WayPoints which are currently visible
                refreshVisibleMapRegion.set(true);
            }

            // Posted so the load reads the box after the centering above has been applied.
            mMapContainer.post(new Runnable() {
                @Override
                public void run() {
                    if(isViewDestroyed() || !isAdded() || mapProvider.isDestroyed()) return;

                    // Load map data after the centerOnLocation and setZoomLevel methods are called above.
                    loadMapDataAsync(refreshVisibleMapRegion.get() ?
                            mapProvider.getCurrentBoundingBox() :
                            null);
                }
            });
        } else {
            showMapAfterLoad(mInitialMapBoundingBox, mMapStartReferenceLocation, mInitialUserLocationValid,
                    mIsFullOfflineMapAvailable);
        }
    }

    /**
     * Turns magnetometer readings, combined with the latest accelerometer reading, into a heading:
     * azimuth in degrees, adjusted for screen rotation, smoothed, corrected by local declination,
     * and published only on changes over 5 degrees.
     */
    private class MagneticFieldListener implements SensorEventListener {

        private static final int INVALIDATE_DEGREE_THRESHOLD = 5;

        private float mRotation = 0.0f;
        private android.hardware.GeomagneticField mGeomagneticField = null;

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Declination needs a position, so it is computed once from the first available fix.
            if (mGeomagneticField == null) {
                Location location = LocationManager.getInstance().getLastKnownLocation();
                if (location != null) {
                    mGeomagneticField = new android.hardware.GeomagneticField((float) location.getLatitude(),
                            (float) location.getLongitude(), (float) location.getAltitude(),
                            System.currentTimeMillis());
                }
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                final float[] values = event.values;
                float[] R = new float[9];
                float[] orientation = new float[3];
                if (mAccelerometerValues != null) {
                    android.hardware.SensorManager.getRotationMatrix(R, null, mAccelerometerValues, values);
                } else {
                    android.hardware.SensorManager.remapCoordinateSystem(R, android.hardware.SensorManager.AXIS_X,
                            android.hardware.SensorManager.AXIS_Y, R);
                }
                android.hardware.SensorManager.getOrientation(R, orientation);
                float degree = compensateDisplayRotation((float) Math.toDegrees(orientation[0]));

                // set smoothing
                degree = (float) mSmoother.average(degree);

                // apply declination to degree
                if (mGeomagneticField != null) {
                    degree = degree - mGeomagneticField.getDeclination();
                }

                // For example from 10 degrees a reading of 14 is ignored and one of 16 updates
                // compass and provider.
                if(Math.abs(mRotation - degree) > INVALIDATE_DEGREE_THRESHOLD) {
                    mRotation = degree;
                    mCompass.setRotation(-degree);
                    if(getMapProvider().isInitialized()) {
                        getMapProvider().notifyHeadingChanged(mRotation);
                    }
                }
            }
        }

        /**
         * Adds the screen rotation to the azimuth and wraps to -180..180, e.g. 170 at ROTATION_90
         * gives 260, then -100.
         */
        private float compensateDisplayRotation(float deg) {
            switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    deg += 90;
                    break;
                case Surface.ROTATION_180:
                    deg = -deg;
                    break;
                case Surface.ROTATION_270:
                    deg -= 90;
                    break;
                default:
                    break;
            }

            if (deg > 180) {
                deg -= 360;
            } else if (deg < -180) {
                deg += 360;
            }

            return deg;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Keeps the last accelerometer values for MagneticFieldListener.
     */
    private class AccelerometerListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mAccelerometerValues = event.values;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Banner presenter that slides the ad up from its own height below and lifts the map controls
     * by that height; hiding slides it down again.
     */
    private class MapFragmentAdPresenter extends BannerAdRotationPresenter {
        public MapFragmentAdPresenter(Activity activity, Guide guide, ServerSideChapter currentChapter, ViewGroup adLayout, long rotationIntervalMillis) {
            super(activity, guide, adLayout, true, false, rotationIntervalMillis);
        }

        @Override
        protected boolean animateAdShown(ViewGroup adLayout) {
            int adContainerHeight = adLayout.getMeasuredHeight();
            animateMapControlsTranslationY(-adContainerHeight);

            adLayout.setTranslationY(adContainerHeight);
            adLayout.animate().translationY(0).setDuration(getShowAdAnimationDuration()).start();
            return true;
        }

        @Override
        protected boolean animateAdHidden(ViewGroup adLayout) {
            adLayout.animate().translationY(adLayout.getMeasuredHeight()).setDuration(getShowAdAnimationDuration()).start();
            return true;
        }

        @Override
        protected int getHideAdAnimationDuration() {
            return MAP_FRAGMENT_ANIMATION_DURATION;
        }

        @Override
        protected int getShowAdAnimationDuration() {
            return MAP_FRAGMENT_ANIMATION_DURATION;
        }

        @Override
        protected void resetViewChanges() {
        }
    }

    @Override
    public void onMapSnapshotRendered(int snapshotId, File snapshotPath) {
    }

    /**
     * Every move of the controls goes through here, so all use the same duration.
     */
    private void animateMapControlsTranslationY(int translationY) {
        mMapControlsContainer.animate().translationY(translationY).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
    }

    /**
     * Same slide as the banner presenter; skipped for purchased guides.
     */
    protected void animateNativeAdShown(final ViewGroup adLayout) {
        if(GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) return;
        int adContainerHeight = adLayout.getMeasuredHeight();
        animateMapControlsTranslationY(-adContainerHeight);
        adLayout.setTranslationY(adContainerHeight);
        adLayout.animate().translationY(0).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
    }

    /**
     * Slides the native ad below its own height; skipped for purchased guides.
     */
    protected void animateNativeAdHidden(final ViewGroup adLayout) {
        if(GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) return;
        adLayout.animate().translationY(adLayout.getMeasuredHeight()).setDuration(MAP_FRAGMENT_ANIMATION_DURATION).start();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.map_layout;
    }
}
