/*
 * Shows and edits one pin, a place list item, inside the place detail screen. newInstance packs
 * the guide, the item, the colour and the limited-mode flag into the arguments, and onCreate reads
 * them back and registers with EventBus. onCreateView binds the toolbar and cover views, then
 * loads the full PlaceListItem from the core database off the main thread. When that load returns,
 * it builds the trip panel, the cover and the section list, which updateContentContainer lays out
 * in PinDetailSection order. Edits to notes, address, icon and title change the in-memory item and
 * are then saved by UpdatePlaceListItemDataTask. The trip button label follows mAddedToTripCount,
 * which is seeded by DetermineAddedToTripCountTask and then raised or lowered by EventBus events.
 */
package com.garsavex.activities.placedetail.pin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.activities.placedetail.PlaceDetailListener;
import com.garsavex.activities.placedetail.PlaceDetailTitleEditListener;
import com.garsavex.activities.placedetail.PlaceListItemIdPredicate;
import com.garsavex.activities.placedetail.poi.GoogleMapsLinkItem;
import com.garsavex.activities.tripplanner.DetermineAddedToTripCountTask;
import com.garsavex.activities.tripplanner.DeterminedAddedToTripCountEvent;
import com.garsavex.activities.tripplanner.ItemAddedToPlaceListEvent;
import com.garsavex.activities.tripplanner.ItemRemovedFromPlaceListsEvent;
import com.garsavex.activities.tripplanner.SimplePlaceListItemProvider;
import com.garsavex.activities.tripplanner.TripManagementPanel;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.activities.tripplanner.UpdatePlaceListItemDataTask;
import com.garsavex.adapters.SimpleItemPlugin;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.TripFilterOption;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.location.ElneViaAddress;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.map.GoogleMapsUniversalLinker;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.sscdisplay.SscNativeAdBannerItem;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Implements PlaceDetailTitleEditListener so the host can pass a finished title edit here.
 * canEditTitle returns true, so the title is editable whenever this fragment is shown.
 */
public class PinDetailFragment extends AbstractFragment implements PlaceDetailTitleEditListener {
    /**
     * Alpha values applied to the navigate icon by updateNavigateButtonEnabled, depending on
     * whether the item has both coordinates.
     */
    public static final float BUTTON_DISABLED_ALPHA = 0.5f;
    public static final float BUTTON_ENABLED_ALPHA = 1f;
    /**
     * Bundle key for mScrollFactor, written in onSaveInstanceState and read back in
     * parseArguments.
     */
    private static final String KEY_SCROLL_FACTOR = "SCROLL_VIEW_POSITION";
    private static final String KEY_GUIDE = "GUIDE";
    /**
     * Request code handed to PermissionHelper when asking for fine location before routing, so the
     * result can be matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE = 1;
    private Guide mGuide;
    /**
     * Stays null until the background query in onCreateView finishes. Methods that dereference it,
     * such as hasCoordinates and the section builders, must only run after that load.
     */
    private PlaceListItem mPlaceListItem;
    private int mPrimaryColor;
    /**
     * Non-null while a notes or address edit prompt is open. It is cleared by the dialog's dismiss
     * listener, and onDestroyView uses it to decide whether a dialog must be dismissed.
     */
    private PlaceListItemDataType mPendingDataTypeEdit;
    /**
     * Inflated lazily on the first edit prompt and reused for later prompts until onDestroyView
     * drops it.
     */
    private EditText mDataEditText;
    private ScrollView mScrollView;
    private View mButtonToolbar;
    private View mCoverContainer;
    private ImageView mCustomPinCoverImage;
    private ImageView mCoverImage;
    private View mCoverImageScrim;
    private TextView mTripText;
    private ImageView mNavigateIcon;
    private TextView mNavigateText;
    private ViewGroup mColorOverlayContainer;
    private boolean mLimitedMode;
    private PlaceDetailListener mPlaceDetailListener;
    /**
     * Text views recoloured with the primary colour by applyColorSet. Nothing in this class adds
     * to this list.
     */
    private List<TextView> mColorPrimaryTextViews;
    /**
     * Section header titles, which decorateSectionHeader adds as each section is built and
     * applyColorSet tints with the dark primary colour.
     */
    private List<TextView> mColorPrimaryDarkTextViews;
    /**
     * Becomes true after the ElneVia row is tapped once. From then on, rebuilt sections show the
     * words instead of the label.
     */
    private boolean mIsWhat3WordVisible;

    /**
     * Scroll position as a fraction of the scroll content height, so it survives a layout of
     * different height. For example, scrollY 600 with a child height of 2400 gives 0.25.
     */
    private float mScrollFactor;

    private PermissionHelper mPermissionHelper;
    /**
     * Optional dedicated container for the trip panel. If the layout has none, the panel is placed
     * in the content container instead.
     */
    private ScrollView tripPanelContainer;
    private TripManagementPanel tripPanel;
    private NativeExpressAdView mNativeAdView;
    /**
     * Non-null while ad rotation is set up. startNativeAdRotation compares against it by identity
     * to spot a timer that was stopped before it was scheduled.
     */
    private Timer mAdTimer;
    /**
     * The item passed through the arguments. Its getData() UUID is the database id queried on
     * load, and it is also the key used to match trip events.
     */
    private PlaceDetailItem<UUID> mPlaceDataDetailItem;
    /**
     * Read from the arguments under "PARENT_PLACE_LIST". newInstance does not put it, so it is
     * null unless that key is added to the arguments elsewhere. When set, showOnMap adds a trip
     * day filter.
     */
    private PlaceList mPlaceList;
    private int mAddedToTripCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionHelper = new PermissionHelper();
        // The count starts at zero. The real value arrives later through
        // DeterminedAddedToTripCountEvent.
        mAddedToTripCount = 0;
        parseArguments(savedInstanceState);
        mColorPrimaryTextViews = new ArrayList<>();
        mColorPrimaryDarkTextViews = new ArrayList<>();
        setHasOptionsMenu(true);
        // Registration lasts for the whole fragment lifetime and is matched by unregister in
        // onDestroy, so the onEventMainThread handlers also fire while the view is destroyed.
        // updateMangeTripsButtonText guards against that case.
        EventBus.getDefault().register(this);
    }

    private void parseArguments(Bundle savedInstanceState) {
        // On first creation there is no saved state, so the arguments bundle is used instead.
        // newInstance writes colour and limited mode under the same keys, and the scroll factor is
        // missing there, so it reads as 0f.
        if(savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        // Fragment arguments
        mGuide = (Guide) getArguments().getSerializable(KEY_GUIDE);
        // The guide, item and parent list are always taken from the arguments, even when saved
        // state exists, because onSaveInstanceState does not store them.
        mPlaceDataDetailItem = (PlaceDetailItem) getArguments().getSerializable("FRAGMENT_PLACE_DETAIL_ITEM");
        mPlaceList = (PlaceList) getArguments().getSerializable("PARENT_PLACE_LIST");

        // Instance state
        mPrimaryColor = savedInstanceState.getInt("KEY_PRIMARY_COLOR");
        mLimitedMode = savedInstanceState.getBoolean("KEY_LIMITED_MODE");
        // A missing key yields 0f, which updateViewsPostLoad treats as "no scroll to restore".
        mScrollFactor = savedInstanceState.getFloat(KEY_SCROLL_FACTOR);
    }

    /**
     * Called eagerly in newInstance and again in the load callback. There, a failed or empty
     * database query leaves the item null, so this throws IllegalArgumentException on the main
     * thread. A colour of 0 is rejected as well.
     */
    private static void validateArgsAndThrow(Guide guide, PlaceListItem POLItem, int primaryColorToUse) {
        if(guide == null) {
            throw new IllegalArgumentException("The passed guide must not be null!");
        } else if(POLItem == null) {
            throw new IllegalArgumentException("The passed placeListItem must not be null");
        } else if(primaryColorToUse == 0) {
            throw new IllegalArgumentException("A default primary color must be passed!");
        }
    }

    /**
     * Only colour, limited mode and scroll factor are written here; the other values are read
     * again from the arguments when the fragment is recreated.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_PRIMARY_COLOR", mPrimaryColor);
        outState.putBoolean("KEY_LIMITED_MODE", mLimitedMode);
        outState.putFloat(KEY_SCROLL_FACTOR, mScrollFactor);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // May be null when the layout has no such container. The trip panel then falls back to the
        // content container.
        tripPanelContainer = (ScrollView) findViewById(R.id.trip_management_panel_container);

        mScrollView = (ScrollView) findViewById(R.id.PinDetailFragment_ScrollView);

        // Bottom button toolbar
        mButtonToolbar = findViewById(R.id.PinDetailFragment_ButtonToolbar);
        mCustomPinCoverImage = (ImageView) findViewById(R.id.PinDetailFragment_CustomPinCoverImage);
        View navigate = mButtonToolbar.findViewById(R.id.PinDetailFragment_ButtonNavigate);
        mNavigateIcon = (ImageView) navigate.findViewById(R.id.PinDetailFragment_IconNavigate);
        mNavigateText = (TextView) navigate.findViewById(R.id.PinDetailFragment_TextNavigate);

        // Routing can be switched off per build through a boolean resource. The button is then
        // removed from layout, not merely disabled.
        boolean enableRouting = getResources().getBoolean(R.bool.enable_routing);
        navigate.setVisibility(enableRouting ? View.VISIBLE : View.GONE);

        View trip = mButtonToolbar.findViewById(R.id.PinDetailFragment_ButtonTrip);
        TextView tripText = ((TextView) trip.findViewById(R.id.PinDetailFragment_TextTrip));
        mTripText = tripText;
        // Sets the label with the current count, normally zero at this point. Later count changes
        // call this method again.
        updateMangeTripsButtonText();

        // Both buttons route to this fragment's onClick, which tells them apart by view id.
        navigate.setOnClickListener(this);
        trip.setOnClickListener(this);

        // Visibilities
        boolean showButtonToolbar = !mLimitedMode && getResources().getBoolean(R.bool.poi_detail_show_button_toolbar);
        // Limited mode always hides the toolbar. Otherwise a boolean resource decides, and both
        // shadow views follow the same choice.
        mButtonToolbar.setVisibility(showButtonToolbar ? View.VISIBLE : View.GONE);
        findViewById(R.id.PinDetailFragment_ButtonToolbar_ShadowTop)
                .setVisibility(showButtonToolbar ? View.VISIBLE : View.GONE);
        findViewById(R.id.PinDetailFragment_ButtonToolbar_ShadowBottom)
                .setVisibility(showButtonToolbar ? View.VISIBLE : View.GONE);

        // Cover image
        mCoverImageScrim = findViewById(R.id.PinDetailFragment_CoverImageScrim);
        mCoverContainer = findViewById(R.id.PinDetailFragment_CoverContainer);

        // Color overlay
        mColorOverlayContainer = (ViewGroup) findViewById(R.id.PinDetailFragment_ColorOverlayContainer);
        // Recreated for each new view because onDestroyView clears these lists and sets them to
        // null.
        mColorPrimaryTextViews = new ArrayList<>();
        mColorPrimaryDarkTextViews = new ArrayList<>();

        mCoverImage = (ImageView) findViewById(R.id.PinDetailFragment_CoverImage);
        mCoverImage.setOnClickListener(this);

        // At this point no section headers exist yet, so only the pin cover, toolbar and scrim are
        // coloured. updateContentContainer applies the colours again after it adds headers.
        applyColorSet(new ColorManager.ColorSet(getPrimaryColor()));

        // PinListItem creation (may load very long)
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                // Runs on a background thread and looks the item up by the UUID from the
                // arguments. A SQLException is only printed, which leaves mPlaceListItem null, so
                // the callback below then throws in validateArgsAndThrow.
                if(mPlaceDataDetailItem != null) {
                    try {
                        mPlaceListItem = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().queryForId(mPlaceDataDetailItem.getData());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Just in case we got asynchronously removed from the view
                if(isViewDestroyed()) {
                    return;
                }

                // Checks the loaded item before anything dereferences it.
                validateArgsAndThrow(mGuide, mPlaceListItem, mPrimaryColor);

                // The predicate and provider tie the panel to this item. The runnable handed to it
                // repeats the added-to-trip count query.
                tripPanel = new TripManagementPanel(mGuide,
                        new PlaceListItemIdPredicate(mPlaceListItem.getPlaceListItemId()),
                        new SimplePlaceListItemProvider(mPlaceListItem),
                        tripPanelContainer != null ?
                        tripPanelContainer :
                        (ViewGroup) findViewById(R.id.PinDetailFragment_ContentContainer),
                        new Runnable() {
                    @Override
                    public void run() {
                        determineAddedToTripCountAsync();
                    }
                });

                // The cover is loaded only while the page is visible. Otherwise setUserVisibleHint
                // loads it the first time it becomes visible with an empty cover drawable.
                if(getUserVisibleHint()) {
                    loadCoverImage();
                }
                // Builds sections, menu, title and navigate state now that the item exists, then
                // queries the initial trip count.
                updateViewsPostLoad();

                determineAddedToTripCountAsync();
            }
        });

        return mContentView;
    }

    private void determineAddedToTripCountAsync() {
        // Runs on the shared thread pool. Its result comes back as a
        // DeterminedAddedToTripCountEvent that onEventMainThread filters by item, guide and user.
        new DetermineAddedToTripCountTask(mPlaceDataDetailItem.getData(), mGuide.getGuideId(),
                UserAccountManager.getInstance().getSignedInUserId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateMangeTripsButtonText() {
        // EventBus can deliver count events after the view is gone, because registration outlives
        // the view, so updates without a view are dropped.
        if(isViewDestroyed()) {
            return;
        }

        // Zero shows the plain "add to trip" text. A count of 3, for example, is formatted into
        // the counted string with 3.
        if(mAddedToTripCount == 0) {
            mTripText.setText(R.string.trip_planner_add_to_trip);
        } else {
            mTripText.setText(getString(R.string.trip_planner_added_to_trip_count, mAddedToTripCount));
        }
    }

    public void onEventMainThread(DeterminedAddedToTripCountEvent event) {
        // Every registered fragment receives every count event, so events for another item, guide
        // or signed-in user are ignored.
        if(!event.isFor(mPlaceDataDetailItem.getData(), mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
            return;
        }

        mAddedToTripCount = event.getAddedToTripCount();
        updateMangeTripsButtonText();
    }

    public void onEventMainThread(ItemRemovedFromPlaceListsEvent event) {
        if(event.isFor(mPlaceDataDetailItem.getData())) {
            // The count is never lowered below zero, even if a removal event arrives before the
            // initial count.
            if(mAddedToTripCount != 0) {
                mAddedToTripCount--;
                updateMangeTripsButtonText();
            }
        }
    }

    public void onEventMainThread(ItemAddedToPlaceListEvent event) {
        if(!event.isFor(mPlaceDataDetailItem.getData())) {
            return;
        }

        // Each add event adds one without querying again. This relies on one event per added list
        // entry.
        mAddedToTripCount = mAddedToTripCount + 1;
        updateMangeTripsButtonText();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.PIN_DETAIL, getActivity());
        // The panel exists only after the item load, so a resume before that skips the refresh.
        if (tripPanel != null)
            tripPanel.refresh();
    }

    private void startNativeAdRotation() {
        // Does nothing if rotation is already running or if no ad view exists, which happens when
        // getAdView declined to build a banner.
        if(mAdTimer != null || mNativeAdView == null) {
            return;
        }

        final Timer timer = new Timer();
        mAdTimer = timer;
        // Scheduling waits for the ad view's message queue. The identity check means a stop or a
        // new start in between leaves this timer unscheduled.
        mNativeAdView.post(new Runnable() {
            @Override
            public void run() {
                if(mAdTimer != timer) {
                    return;
                }
                // Fires at once and then every 15000 ms. Timer tasks run on the timer's own
                // thread, so the ad load is posted back to the view's thread.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        mNativeAdView.post(new Runnable() {
                            @Override
                            public void run() {
                                TwLog.i("nativead", "Pin Detail native ad loading");
                                mNativeAdView.loadAd(new AdRequest.Builder().build());
                            }
                        });
                    }
                }, 0, 15000);
            }
        });
    }
    private void stopNativeAdRotation() {
        if(mAdTimer != null) {
            TwLog.i("nativead", "Pin Detail native ad stopping");
            // A cancelled Timer cannot be reused, so the field is also set to null to let a later
            // start create a new timer.
            mAdTimer.cancel();
        }
        mAdTimer = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rotation only starts on start if the page is the visible one. Pages that become visible
        // later start through setUserVisibleHint.
        if(getUserVisibleHint()){
            startNativeAdRotation();
        }
    }

    @Override
    public void onStop() {
        // Stops rotation before super.onStop so no ad reload is posted while the fragment is
        // stopped.
        stopNativeAdRotation();
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before the view exists. The start method returns early without an ad
        // view, and the stop method handles a null timer.
        if(isVisibleToUser) {
            startNativeAdRotation();
        } else {
            stopNativeAdRotation();
        }

        // Loads the cover lazily the first time the page is shown after the item has loaded,
        // provided nothing has set a drawable yet.
        if((mCoverImage != null) && (mCoverImage.getDrawable() == null) && (mPlaceListItem != null)) {
            loadCoverImage();
        }

        if (isVisibleToUser)
            scheduleAddToTripTutorial();
    }

    private void scheduleAddToTripTutorial(){
        // Checked both now and inside the delayed runnable, because the fragment may be detached
        // or lose its view during the one-second delay.
        if (!isAdded() || isViewDestroyed())
            return;

        mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || isViewDestroyed())
                    return;

                View targetView = findViewById(R.id.PinDetailFragment_ButtonTrip);
                if (targetView == null)
                    return;

                Rect rect = new Rect();
                targetView.getGlobalVisibleRect(rect);

                // Skips the tutorial when the trip button is not on screen, for example when the
                // toolbar is gone and the rect is empty, or when it sits at the top edge.
                if (rect.height() == 0 || rect.width() == 0 || rect.top == 0)
                    return;

                showTutorialOverlay(PlaceDetailActivity.newAddToTripOnPlaceDetailOpenTutorial(mGuide),
                        targetView, getResources().getDimensionPixelSize(R.dimen.square_size_list_item_thumbnail_small), null);
            }
        }, 1000);
    }

    private void loadCoverImage() {
        // The fallback map snapshot fills the cover, and the pin type icon is drawn over it in a
        // separate view.
        Glide.with(this).load(R.drawable.bg_map_snapshot_fallback).into(mCoverImage);

        // An item without a pin type uses id 0 for its icon, the same default that getIconView
        // uses for selection.
        Integer pinTypeId = mPlaceListItem.getIntData(PlaceListItemDataType.PIN_TYPE_ID);
        if(pinTypeId == null) {
            pinTypeId = 0;
        }
        mCustomPinCoverImage.setImageResource(PlaceItemPinType.getById(pinTypeId).getDrawableResId());
    }

    @Override
    public void onPause() {
        // Pausing without a view skips saving and keeps the earlier scroll factor.
        if(mScrollView == null) {
            super.onPause();
            return;
        }

        View child = mScrollView.getChildAt(0);
        // A zero-height child would make the division produce NaN or Infinity, so the previous
        // factor is kept instead.
        if(child.getHeight() == 0) {
            super.onPause();
            return;
        }

        // Stored as a fraction. For example, scrollY 300 with a child height of 1200 gives 0.25,
        // which updateViewsPostLoad turns back into pixels.
        mScrollFactor = (float)mScrollView.getScrollY() / child.getHeight();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No own results expected to happen currently
    }

    @Override
    public void onDestroyView() {
        stopNativeAdRotation();
        mNativeAdView = null;

        // An open edit prompt is tied to the view being destroyed, so it is dismissed and its edit
        // text is dropped. The next prompt then inflates a fresh one.
        if(mPendingDataTypeEdit != null) {
            mPendingDataTypeEdit = null;
            mDataEditText = null;
            getDialogManager().dismissDialog(); // There is an open data field edit prompt
        }

        // Cancels any pending Glide load into the cover before the reference is dropped.
        Glide.with(getApplicationContext()).clear(mCoverImage);

        mCoverContainer.setBackground(null);
        mCoverContainer = null;

        mCustomPinCoverImage = null;
        mScrollView = null;
        mButtonToolbar = null;
        mCoverImage = null;
        mCoverImageScrim = null;
        mTripText = null;
        mNavigateIcon = null;
        mNavigateText = null;
        // The lists are cleared and set to null here, and onCreateView recreates them for the next
        // view.
        mColorPrimaryTextViews.clear();
        mColorPrimaryTextViews = null;
        mColorPrimaryDarkTextViews.clear();
        mColorPrimaryDarkTextViews = null;
        mColorOverlayContainer.removeAllViews();
        mColorOverlayContainer = null;
        super.onDestroyView();
    }

    @Override
    public boolean shouldAutoHideNavigationBar() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The map action is added only when the item is loaded, has both coordinates and the
        // fragment is not in limited mode. updateViewsPostLoad invalidates the menu after the load
        // so this check runs again.
        if(mPlaceListItem != null && hasCoordinates() && !mLimitedMode) {
            inflater.inflate(R.menu.menu_action_map, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_map:
                showOnMap(false);
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement PlaceDetailListener. Otherwise attaching fails at
            // once with a message that names the context.
            mPlaceDetailListener = (PlaceDetailListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PlaceDetailListener interface!");
        }
    }

    @Override
    public void onDetach() {
        mPlaceDetailListener = null;
        super.onDetach();
    }

    private boolean hasCoordinates() {
        // Both values must be present. A coordinate of 0.0 still counts here, unlike in
        // getGoogleMapsView.
        Double lng = mPlaceListItem.getDoubleData(PlaceListItemDataType.LONGITUDE);
        Double lat = mPlaceListItem.getDoubleData(PlaceListItemDataType.LATITUDE);
        return (lng != null) && (lat != null);
    }

    private void updateContentContainer() {
        // Rebuilds all sections from the current item state. It is called after the load and after
        // every saved notes or address edit.
        ViewGroup container = (ViewGroup) findViewById(R.id.PinDetailFragment_ContentContainer);
        findViewById(R.id.PinDetailFragment_ContentLoadingIndicator).setVisibility(View.GONE);
        // Walks backwards so removals do not shift the children still to be visited. The trip
        // panel is kept so it survives rebuilds.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View view = container.getChildAt(i);
            if (view.getId() == R.id.trip_management_panel)
                continue;
            container.removeView(view);
        }

        // Each shown section is followed by a top-to-bottom shadow, and every section after the
        // first is also preceded by a bottom-to-top one. For example, ICON and NOTES alone give
        // ICON, shadow, shadow, NOTES, shadow.
        boolean usedUpSection = false;
        // Sections appear in the declaration order of PinDetailSection, and a section whose
        // builder returns null is skipped entirely.
        for(PinDetailSection currentSection : PinDetailSection.values()) {
            View currentSectionView = getView(currentSection, container);
            if(currentSectionView != null) {
                if(usedUpSection) {
                    container.addView(getActivity().getLayoutInflater().inflate(R.layout.edge_shadow_bottom_to_top, container, false));
                }
                container.addView(currentSectionView);
                container.addView(getActivity().getLayoutInflater().inflate(R.layout.edge_shadow_top_to_bottom, container, false));
                usedUpSection = true;
            }
        }
        // Applied again here because the section builders just added new header text views to the
        // recolour list.
        applyColorSet(new ColorManager.ColorSet(mPrimaryColor));
    }

    private View getView(PinDetailSection section, ViewGroup parent) {
        switch(section) {
            case ICON:
                return getIconView(parent);
            case NOTES:
                return getNotesView(parent);

            case ADDRESS:
                return getAddressView(parent);

            case NATIVE_BANNER:
                return getAdView(parent);

            case ELNEVIA:
                return getElneViaView(parent);

            case GOOGLE_MAPS:
                return getGoogleMapsView(parent);

            default:
                return null;
        }
    }

    private View getGoogleMapsView(ViewGroup parent) {
        final Location location = mPlaceListItem != null ? mPlaceListItem.getAndroidLocation() : null;
        // A location at exactly (0, 0) is treated as no location, and the section is left out.
        if (location == null || (location.getLatitude() == 0.0 && location.getLongitude() == 0.0)) {
            return null;
        }

        final SimpleItemPlugin<GoogleMapsLinkItem> plugin = new SimpleItemPlugin<>(GoogleMapsLinkItem.class,
                R.layout.google_maps_link_item,
                true, new Function1<GoogleMapsLinkItem, Unit>() {
            @Override
            public Unit invoke(GoogleMapsLinkItem googleMapsLinkItem) {
                AnalyticsManager.getInstance().logExternalMapsLinkClicked("pin");

                // Offers directions when the user's location is inside the guide's area, and a map
                // search for the place otherwise.
                if (LocationManager.getInstance().isUserLocationInGuide(mGuide)) {
                    GoogleMapsUniversalLinker.showDirections(location, getActivity());
                } else {
                    GoogleMapsUniversalLinker.search(location, getActivity());
                }

                return Unit.INSTANCE;
            }
        });

        // The list item plugin is used outside a list, so its holder is created and bound by hand.
        SimpleItemPlugin.SimpleItemHolder holder = plugin.newHolder(getLayoutInflater().inflate(plugin.getLayoutResId(), parent, false));
        plugin.onBindHolder(holder, new GoogleMapsLinkItem());
        holder.itemView.setBackgroundResource(R.drawable.selector_list_item_light);
        ImageView icon = holder.itemView.findViewById(R.id.icon);

        icon.setImageResource(R.drawable.product_logo_maps_launcher_color_48);

        // Clears any tint so the launcher logo keeps its own colours.
        DrawableCompat.setTintList(icon.getDrawable(), null);

        return holder.itemView;
    }

    private View getAddressView(ViewGroup parent) {
        PlaceListItemDataType type = PlaceListItemDataType.ADDRESS;
        String address = mPlaceListItem.getStringData(type);
        // The address section exists only when the item already has an address, so the edit prompt
        // can only be reached for a stored value.
        if(address == null) {
            return null;
        }
        ViewGroup sectionContainer = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.poi_detail_section, parent, false);
        decorateSectionHeader(sectionContainer, getString(R.string.common_address));
        TextView addressView = (TextView)getActivity().getLayoutInflater().inflate(R.layout.poi_detail_flowing_text, parent, false);
        addressView.setHint(getString(R.string.pin_detail_hint_address));
        addressView.setText(address);
        // The data type tag makes onClick open the edit prompt for this field instead of the id
        // switch.
        addressView.setTag(type);
        addressView.setOnClickListener(this);
        sectionContainer.addView(addressView);
        return sectionContainer;
    }

    private View getElneViaView(ViewGroup parent) {
        final ElneViaAddress address = ElneViaSdkManager.getInstance().reverseGeocode(mPlaceListItem.getAndroidLocation());
        // ElneViaAddress.EMPTY is compared by identity. When the lookup returns it, the section is
        // left out.
        if (address == ElneViaAddress.EMPTY) return null;
        final View layout = getActivity().getLayoutInflater().inflate(R.layout.poi_detail_elnevia, parent, false);
        layout.findViewById(R.id.icon_tap_detector_elnevia).setOnClickListener(this);
        TextView w3wTextView = (TextView)layout.findViewById(R.id.text);
        // Before the first tap only a label is shown. The words are stored in the tag and revealed
        // by onClick.
        if (mIsWhat3WordVisible) {
            w3wTextView.setText(address.words);
        } else {
            w3wTextView.setText(getString(R.string.elnevia_address_fact_label));
        }
        layout.setTag(address.words);
        // This id routes taps on the row to the copy-to-clipboard case in onClick, and the tag
        // carries the words to copy.
        layout.setId(R.id.elnevia_address_copy_on_tap_view);
        layout.setOnClickListener(this);
        return layout;
    }

    private void updatePlaceListItemDataAsync(PlaceListItemDataType... changedFields) {
        // Only the listed fields are passed for saving. The task runs on the shared pool while the
        // in-memory item has already changed.
        new UpdatePlaceListItemDataTask(mPlaceListItem, Arrays.asList(changedFields)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private View getNotesView(ViewGroup parent) {
        PlaceListItemDataType type = PlaceListItemDataType.NOTES;
        String notes = mPlaceListItem.getStringData(type);
        if(notes == null) {
            return null;
        }
        ViewGroup sectionContainer = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.poi_detail_section, parent, false);
        decorateSectionHeader(sectionContainer, getString(R.string.pin_detail_title_notes));
        TextView notesView = (TextView)getActivity().getLayoutInflater().inflate(R.layout.poi_detail_flowing_text, parent, false);
        notesView.setHint(getString(R.string.pin_detail_notes_section_hint));
        notesView.setText(notes);
        notesView.setTag(type);
        notesView.setOnClickListener(this);
        sectionContainer.addView(notesView);
        return sectionContainer;
    }

    private View getIconView(ViewGroup parent) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final ViewGroup sectionContainer = (ViewGroup) inflater.inflate(R.layout.poi_detail_section, parent, false);
        decorateSectionHeader(sectionContainer, getString(R.string.pin_detail_title_icon));
        // Inflating with attachToRoot true returns the section container, so the icon row is then
        // looked up inside it.
        ViewGroup iconsContainer = (ViewGroup) inflater.inflate(R.layout.pin_detail_icons_container, sectionContainer, true).findViewById(R.id.PinDetailFragment_CustomIconContainer);

        Integer selectedPinId = mPlaceListItem.getIntData(PlaceListItemDataType.PIN_TYPE_ID);
        if(selectedPinId == null) {
            selectedPinId = 0;
        }

        final List<ImageView> iconsList = new ArrayList<>();

        for(PlaceItemPinType pinType : PlaceItemPinType.values()) {
            ImageView icon = (ImageView) inflater.inflate(R.layout.pin_detail_custom_icon_item, iconsContainer, false);
            iconsList.add(icon);
            // Highlights the stored pin type. Ids are compared after a missing value has been
            // replaced by 0.
            if(pinType.getId() == selectedPinId) {
                icon.setSelected(true);
            }
            icon.setColorFilter(mPrimaryColor);
            icon.setImageResource(pinType.getDrawableResId());
            icon.setTag(pinType);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlaceItemPinType pinType = (PlaceItemPinType) view.getTag();
                    // The id is stored as a string. The selection moves to the tapped icon, the
                    // cover pin updates at once, and the change is saved in the background.
                    mPlaceListItem.setDataValue(String.valueOf(pinType.getId()), PlaceListItemDataType.PIN_TYPE_ID);
                    for(View child : iconsList) {
                        child.setSelected(false);
                    }
                    view.setSelected(true);
                    mCustomPinCoverImage.setImageResource(pinType.getDrawableResId());
                    updatePlaceListItemDataAsync(PlaceListItemDataType.PIN_TYPE_ID);
                }
            });
            iconsContainer.addView(icon);
        }

        return sectionContainer;
    }

    private View getAdView(ViewGroup parent) {
        // Check A/B test variant
        if("A".equals(AbTestConfig.get().getVariant("bannerVsNativeAds2"))) {
            return null;
        }

        // Check if users bought the guide
        if(GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
            return null;
        }

        // Check if language enables Native Ads
        boolean isAllowed = Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages)).contains(getLanguage().getKey());
        if(!isAllowed) {
            return null;
        }

        // Reuse the native ad item's layout inside a plain container to show it as a banner
        final FrameLayout maskContainer = new FrameLayout(getActivity());
        maskContainer.setBackgroundColor(Color.WHITE);
        maskContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The banner item is used only for its layout and view holder.
        SscNativeAdBannerItem item = new SscNativeAdBannerItem(null, 15000);
        View adItemView = getLayoutInflater().inflate(item.getItemLayoutId(), maskContainer, false);

        maskContainer.addView(adItemView);
        // Setting this makes startNativeAdRotation able to run. A later section rebuild replaces
        // it with the new banner's ad view.
        mNativeAdView = item.onCreateViewHolder(adItemView).getAdView();
        return maskContainer;
    }

    private void decorateSectionHeader(ViewGroup sectionContainer, String text) {
        TextView sectionTitle = (TextView) sectionContainer.findViewById(R.id.PoiDetailSection_HeaderText);
        sectionTitle.setText(text);
        // Registers the header so applyColorSet tints it with the dark primary colour.
        mColorPrimaryDarkTextViews.add(sectionTitle);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        Object tagObject = view.getTag();
        // Data field taps are handled by tag before the id switch, so the notes and address text
        // views need no ids of their own.
        if((tagObject != null) && (tagObject instanceof PlaceListItemDataType)) {
            handleDataTypeFieldTap((PlaceListItemDataType)tagObject);
            return;
        }

        switch(view.getId()) {
            case R.id.PinDetailFragment_CoverImage:
                showOnMap(false);
                break;

            case R.id.PinDetailFragment_ButtonNavigate:
                // The navigate button does nothing until the item has loaded.
                if (mPlaceListItem == null) {
                    break;
                }
                if (!hasCoordinates()) {
                    getDialogManager().showInfo(getString(R.string.error_location_unknown));
                } else {
                    navigateTo();
                }

                break;

            case R.id.PinDetailFragment_ButtonTrip:
                if (tripPanel == null) {
                    break;
                }
                if (tripPanel.isShown()) {
                    tripPanel.hide();
                } else {
                    tripPanel.show();
                }

                // Resets the container to the top after toggling so the panel's start is visible.
                if (tripPanelContainer != null)
                    tripPanelContainer.scrollTo(0, 0);
                break;
            case R.id.elnevia_address_copy_on_tap_view:
                // Copies the stored words, shows them in place of the label, and sets the flag so
                // later rebuilds keep showing them.
                copyToClipboard(getString(R.string.elnevia_section_header), view.getTag().toString());
                mIsWhat3WordVisible = true;
                ((TextView)view.findViewById(R.id.text)).setText(view.getTag().toString());
                break;
        }
    }

    private void copyToClipboard(CharSequence label, CharSequence text) {
        ClipboardManager clipboardManager = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, text);
        clipboardManager.setPrimaryClip(clipData);

        Toast.makeText(getApplicationContext(), R.string.common_copied, Toast.LENGTH_LONG).show();
    }

    private void handleDataTypeFieldTap(final PlaceListItemDataType type) {
        // Marks an edit as pending. The dismiss listener clears it, and onDestroyView checks it to
        // close the prompt.
        mPendingDataTypeEdit = type;
        String hint = null;
        switch(type) {
            case NOTES:
                hint = getString(R.string.pin_detail_notes_section_hint);
                break;
            case ADDRESS:
                hint = getString(R.string.pin_detail_hint_address);
                break;
            default:
                break;
        }
        // The edit text is reused between prompts and allows multi-line input of up to 100 lines.
        if(mDataEditText == null) {
            mDataEditText = (EditText)getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null, false).findViewById(R.id.Dialog_EditText);
            mDataEditText.setSingleLine(false);
            mDataEditText.setMaxLines(100);
        }
        mDataEditText.setText(mPlaceListItem.getStringData(type));
        // Posted so that selecting all the text runs later on the view's queue rather than right
        // away.
        mDataEditText.post(new Runnable() {
            @Override
            public void run() {
                mDataEditText.setSelection(0, mDataEditText.getText().length());
            }
        });
        // The prompt shows the edit text's parent from the dialog layout as its custom view, with
        // the field's hint as the message.
        AlertDialogFragment dialog = getDialogManager().showPromptUser(hint, null, (View)mDataEditText.getParent(), getString(R.string.action_save), getString(R.string.dialog_cancel), null);
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Only Save writes the trimmed text. The sections are then rebuilt to show
                        // it, and the field is saved in the background.
                        mPlaceListItem.setDataValue(mDataEditText.getText().toString().trim(), type);
                        updateContentContainer();
                        updatePlaceListItemDataAsync(type);
                        break;
                }
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mPendingDataTypeEdit = null;
            }
        });

        // Requests the soft keyboard to show together with the prompt.
        dialog.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void navigateTo() {
        String permission = android.Manifest.permission.ACCESS_FINE_LOCATION;
        // Navigation continues only when checkAndRequest returns true. Otherwise the method
        // returns and onRequestPermissionsResult calls it again once permission is granted.
        final boolean pendingRequest = mPermissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE,
                permission, getString(R.string.permission_rationale_location),
                getString(R.string.error_location_unknown), this);
        if(!pendingRequest) {
            return;
        }

        LocationManager locationManager = LocationManager.getInstance();
        // Without a last known location, the user is first asked to make one available, and
        // navigateTo is retried from the dialog's callback.
        if(locationManager.getLastKnownLocation() == null) {
            // Routing needs a location, so ask for one first
            LocationRequiredDialog dialog = new LocationRequiredDialog(locationManager, getActivity(), null);
            dialog.checkLocationAvailability(true, false, new Runnable() {
                @Override
                public void run() {
                    navigateTo();
                }
            });
            return;
        }

        // Opens the map with routing to the pin requested.
        showOnMap(true);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results that PermissionHelper reports as not valid are ignored.
        PermissionHelper.PermissionCheckResult permissionCheckResult = mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if (!permissionCheckResult.isValid()) {
            return;
        }

        boolean isGranted = permissionCheckResult.isGranted();
        if (isGranted) {
            // Calls getLastKnownLocation once before retrying navigateTo, which checks that value
            // itself.
            LocationManager.getInstance().getLastKnownLocation();
            navigateTo();
        }
        // The permission request is logged unless it was denied with "don't ask again" checked and
        // no rationale was shown.
        if (isGranted || permissionCheckResult.isPermissionRationaleShown() || !permissionCheckResult.isDontAskAgainChecked()) {
            AnalyticsManager.getInstance().logPermissionRequested(android.Manifest.permission.ACCESS_FINE_LOCATION, "PLACE_DETAIL", "ROUTE", isGranted);
        }
    }

    private void updateNavigateButtonEnabled() {
        if(isViewDestroyed()) {
            return;
        }

        boolean hasCoordinates = hasCoordinates();
        // Without both coordinates the navigate icon and text use the disabled colour and half
        // alpha. The click handler then shows an error instead of navigating.
        int iconTextColor = hasCoordinates ? ContextCompat.getColor(getActivity(), R.color.poi_detail_button_enabled) : ContextCompat.getColor(getActivity(), R.color.poi_detail_button_disabled);
        float alpha = hasCoordinates ? BUTTON_ENABLED_ALPHA : BUTTON_DISABLED_ALPHA;

        mNavigateIcon.setAlpha(alpha);
        mNavigateIcon.setColorFilter(iconTextColor);
        mNavigateText.setTextColor(iconTextColor);
    }

    private void showOnMap(boolean startNavigation) {
        // MapActivity opens focused on this pin, with routing started when startNavigation is
        // true.
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("current_guide", mGuide);
        intent.putExtra("OPENED_FROM_DETAIL", true);
        intent.putExtra("preselected_place_list_item", mPlaceListItem);
        intent.putExtra("route_to_selected_on_open", startNavigation);

        // When the pin was opened from a place list, the map is filtered to that list's days. If
        // loading the day ids fails, the map opens without the filter.
        if (mPlaceList != null) {
            try {
                PlaceFilterOptions filterOptions =
                        new PlaceFilterOptions.Builder().setTripFilterOptions(new HashSet<>(
                                Collections.singletonList(
                                        new TripFilterOption(
                                                mPlaceList.getPlaceListId(),
                                                mPlaceList.isMyPinsList(),
                                                TripPlannerDataHelper.getPlaceListDayIds(mPlaceList)
                                        )))).build();

                intent.putExtra("key_place_filter_options", filterOptions);
            } catch (SQLException e) {
                // Proceed without starting on day context
                TwLog.e(getClass(), "Could not load day Ids", e);
            }
        }

        intent.putExtra("current_guide", mGuide);
        startActivity(intent);
    }

    private void notifyTitleListener(String title) {
        if(mPlaceDetailListener == null) {
            return;
        }

        // Sends the loaded name to the host. Nothing is sent while detached, because onDetach sets
        // the listener to null.
        mPlaceDetailListener.onTitleLoaded(mPlaceDataDetailItem, title);
    }

    @Override
    public void applyColorSet(ColorManager.ColorSet colorSet) {
        // Can be called before the view exists or after it is destroyed. All targets below are
        // view references, so nothing happens in those cases.
        if(isViewDestroyed()){
            return;
        }

        // Color pin cover
        mCustomPinCoverImage.setColorFilter(getPrimaryColor());

        // Button toolbar
        mButtonToolbar.setBackgroundColor(colorSet.getPrimary());

        // Scrim
        mCoverImageScrim.setBackgroundColor(colorSet.getPrimary());

        // Section headers
        for(TextView primaryDarkTextView : mColorPrimaryDarkTextViews) {
            // Section headers use the darker shade, and other registered text views use the
            // primary shade.
            primaryDarkTextView.setTextColor(colorSet.getPrimaryDark());
        }

        for(TextView primaryTextView : mColorPrimaryTextViews) {
            primaryTextView.setTextColor(colorSet.getPrimary());
        }
    }

    /**
     * The intended way to create this fragment. Bad input is rejected here, before any fragment
     * transaction.
     */
    public static PinDetailFragment newInstance(Guide guide, PlaceListItem POLItem, int primaryColorToUse, boolean limitedMode) {
        validateArgsAndThrow(guide, POLItem, primaryColorToUse);

        Bundle args = new Bundle();
        args.putSerializable(KEY_GUIDE, guide);
        // Read back as mPlaceDataDetailItem, whose getData() gives the id used for the database
        // query.
        args.putSerializable("FRAGMENT_PLACE_DETAIL_ITEM", POLItem);

        // Stored under the same keys as the saved state, so parseArguments reads colour and
        // limited mode from either bundle.
        args.putInt("KEY_PRIMARY_COLOR", primaryColorToUse);
        args.putBoolean("KEY_LIMITED_MODE", limitedMode);

        PinDetailFragment fragment = new PinDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateViewsPostLoad() {
        if(isViewDestroyed()) {
            return;
        }

        updateNavigateButtonEnabled();
        // Rebuilds the options menu so onCreateOptionsMenu can add the map action now that the
        // item is known.
        getActivity().invalidateOptionsMenu();
        notifyTitleListener(mPlaceListItem.getStringData(PlaceListItemDataType.NAME));
        updateContentContainer();

        if (getUserVisibleHint())
            scheduleAddToTripTutorial();

        // A factor of zero means the top position, so no restore is needed.
        if(mScrollFactor == 0f) {
            return;
        }

        // Scroll view cannot be scrolled before it is laid out, so wait for the first pre-draw
        mScrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first so the restore runs only on the first
                // pre-draw.
                mScrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Converts the fraction back to pixels. For example, 0.25 of a 2400 pixel child
                // scrolls to 600.
                int yPosition = (int)(mScrollView.getChildAt(0).getHeight() * mScrollFactor);
                mScrollView.scrollTo(0, yPosition);
                return true;
            }
        });
    }

    @Override
    public View getMainScrollableView() {
        return mScrollView;
    }

    @Override
    public String getTitle(Resources resources) {
        // Shows a loading text until the async load has set the item.
        return mPlaceListItem != null
                ? mPlaceListItem.getStringData(PlaceListItemDataType.NAME)
                : resources.getString(R.string.common_loading_data);
    }

    @Override
    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    @Override
    public void onTitleEditCompleted(String title) {
        // Changes the in-memory name and saves only the NAME field in the background.
        mPlaceListItem.setDataValue(title, PlaceListItemDataType.NAME);
        updatePlaceListItemDataAsync(PlaceListItemDataType.NAME);
    }

    @Override
    public boolean canEditTitle() {
        return true;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_pin_detail;
    }

    /**
     * The declaration order sets the on-screen order of sections in updateContentContainer.
     */
    private enum PinDetailSection {
        ICON,
        NATIVE_BANNER,
        ADDRESS,
        ELNEVIA,
        GOOGLE_MAPS,
        NOTES
    }
}
