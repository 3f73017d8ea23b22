/*
 * Lets the user choose a point by long-pressing a map and returns it to the calling activity. The
 * coordinates and the flag for a user-placed pin come from saved state when there is any, else
 * from the launch arguments. The map callbacks and the save item share them. Setup runs in order:
 * the provider is initialized if needed, onMapProviderInitialized displays the map, and
 * onMapViewCreated centers it and may drop a preset pin. Saving puts the coordinates into a result
 * Intent, which callers decode with getActivityResult.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwPair;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.location.LocationManager;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import java.io.File;

@SuppressWarnings("FieldCanBeLocal")
public class PickCoordinatesFragment extends AbstractFragment implements MapProvider.MapProviderInitializationListener, MapProvider.MapViewEventListener {

	/**
	 * The launch extras, the saved state and the result Intent all use these keys, so the three
	 * must agree.
	 */
	private static final String KEY_LATITUDE = "KEY_LATITUDE";
	private static final String KEY_LONGITUDE = "KEY_LONGITUDE";
	private static final String KEY_USER_PIN_DROPPED = "KEY_USER_PIN_DROPPED";
	private static final String KEY_LOCATION_NAME = "KEY_LOCATION_NAME";

	private MapProvider mMapProvider;
	private Snackbar mHintSnackbar;
	/**
	 * A latitude and longitude that are both exactly 0 mean no point is known yet; the menu and
	 * the map setup test for that pair.
	 */
	private double mCurrentLatitude;
	private double mCurrentLongitude;
	/**
	 * Only a long press sets this. A pin dropped for preset coordinates leaves it false, so save
	 * stays disabled until the user picks a point.
	 */
	private boolean mUserPinDropped;
	private String mLocationName;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_pick_coordinates;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		parseArguments(savedInstanceState);

		setTitle(R.string.pick_coordinates_fragment_title);
		setSubtitle(mLocationName);

		mMapProvider = MapProviderFactory.getMapProvider(getApplicationContext());

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = super.onCreateView(inflater, container, savedInstanceState);

		// The listener is added before the map is displayed, so that onMapViewCreated, which
		// dismisses the waiting dialog, reaches this fragment.
		mMapProvider.addMapViewEventListener(this);

		if (!mMapProvider.isInitialized()) {
			showWaitingDialog();

			if (!mMapProvider.isInitializing()) {
				mMapProvider.initialize(this);
			}
		} else {
			onMapProviderInitialized();
		}

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
		}

		return mContentView;
	}

	private void parseArguments(@Nullable Bundle savedInstanceState) {
		Bundle intent = savedInstanceState;

		// Saved state wins over the launch arguments, so a recreated screen keeps a point the user
		// already picked.
		if (intent == null)
			intent = getArguments();

		mCurrentLatitude = intent.getDouble(KEY_LATITUDE, 0);
		mCurrentLongitude = intent.getDouble(KEY_LONGITUDE, 0);
		// The location name is never saved, so it is always read from the arguments; a missing
		// name becomes the empty string.
		mLocationName = getArguments().getString(KEY_LOCATION_NAME, "");
		// The Intent builder below never sets this key, so a fresh launch starts with false.
		mUserPinDropped = intent.getBoolean(KEY_USER_PIN_DROPPED);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putDouble(KEY_LATITUDE, mCurrentLatitude);
		outState.putDouble(KEY_LONGITUDE, mCurrentLongitude);
		outState.putBoolean(KEY_USER_PIN_DROPPED, mUserPinDropped);
	}

	@Override
	public void onDestroyView() {
		// The hint is attached to the content view, so it is dismissed before that view goes away.
		if (mHintSnackbar != null && mHintSnackbar.isShown()) {
			mHintSnackbar.dismiss();
			mHintSnackbar = null;
		}

		// Undoes the registration in onCreateView, so a destroyed view gets no more map events.
		mMapProvider.removeMapViewEventListener(this);

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		mMapProvider.destroy();

		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_action_save, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Example: a long press at exactly 0,0 still leaves save disabled, because that pair means
		// no point.
		boolean invalidCoordinates = mCurrentLatitude == 0 && mCurrentLongitude == 0;

		// Relies on the save item being the first item in menu_action_save.
		menu.getItem(0).setEnabled(mUserPinDropped && !invalidCoordinates);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			Intent intent = new Intent();
			intent.putExtra(KEY_LATITUDE, mCurrentLatitude);
			intent.putExtra(KEY_LONGITUDE, mCurrentLongitude);

			getActivity().setResult(Activity.RESULT_OK, intent);
		}

		// Runs for every item. Any item other than save, such as the close icon set as the home
		// indicator, finishes without setting a result, which the caller sees as cancelled.
		finish();

		return true;
	}

	public static TwPair<Double, Double> getActivityResult(Intent intent) {
		// Missing extras decode as 0,0, the same pair the picker treats as no point.
		return TwPair.of(intent.getDoubleExtra(KEY_LATITUDE, 0), intent.getDoubleExtra(KEY_LONGITUDE, 0));
	}

	@Override
	public void finish() {
		ActivityHelper.transitionSlideDown(getActivity());

		super.finish();
	}

	public static Intent newIntent(double currentLatitude, double currentLongitude, String locationName, Context context,
								   Class<? extends Activity> destinationClass) {
		// The destination class is a parameter, so any host activity can be the target; only the
		// coordinates come back in the result, not the name.
		Intent intent = new Intent(context, destinationClass);

		intent.putExtra(KEY_LATITUDE, currentLatitude);
		intent.putExtra(KEY_LONGITUDE, currentLongitude);
		intent.putExtra(KEY_LOCATION_NAME, locationName);

		return intent;
	}

	@Override
	public void onMapProviderInitialized() {
		// Initialization can finish after the fragment was removed or lost its view, and then
		// there is no container to display the map in.
		if (isViewDestroyed() || !isAdded()) {
			return;
		}

		mMapProvider.displayMap((ViewGroup) findViewById(R.id.map_container), 0);
	}

	@Override
	public void onMapViewCreated() {
		dismissWaitingDialog();

		// Each new map view starts from the same state, with overlays cleared and zoom at 18,
		// before any pin is placed.
		mMapProvider.removeAllMapOverlays();
		mMapProvider.setZoomLevel(18f, false);

		Location centerOn;
		boolean dropPin;

		if (mCurrentLatitude == 0 && mCurrentLongitude == 0) {
			Location lastLocation = LocationManager.getInstance().getLastKnownLocation();
			Guide guide = DataController.getInstance().getCurrentGuide();

			// && binds tighter than ||. The guide's location is used when there is no last fix, or
			// when a guide exists and the fix is more than 40000 meters from it. Example: a fix
			// 100 km from the guide centers the map on the guide. With no guide and no fix, the
			// office location is used.
			if (lastLocation == null || guide != null && guide.getAndroidLocation().distanceTo(lastLocation) > 40000) {
				if (guide != null) {
					centerOn = guide.getAndroidLocation();
				} else {
					centerOn = LocationManager.GARSAVEX_OFFICE_LOCATION;
				}
			} else {
				centerOn = lastLocation;
			}

			if (lastLocation != null) {
				mMapProvider.notifyLocationChanged(lastLocation);
			}

			dropPin = false;
		} else {
			dropPin = true;
			centerOn = new Location("garsavex");
			centerOn.setLatitude(mCurrentLatitude);
			centerOn.setLongitude(mCurrentLongitude);
		}

		mMapProvider.centerOnLocation(centerOn, false);

		if (dropPin) {
			final Location location = centerOn;

			// The pin is dropped 500 ms after centering. The check inside skips it if the view,
			// the fragment or the provider was torn down in the meantime.
			mContentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isViewDestroyed() || !isAdded() || mMapProvider.isDestroyed()) {
						return;
					}

					mMapProvider.dropPin(location.getLatitude(), location.getLongitude());
				}
			}, 500);

			// After 3000 ms the hint appears only if the user has not long-pressed yet. It is
			// indefinite, so it stays until a long press or onDestroyView dismisses it.
			mContentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mUserPinDropped) {
						return;
					}

					if (isViewDestroyed() || !isAdded() || mMapProvider.isDestroyed()) {
						return;
					}

					mHintSnackbar = Snackbar.make(mContentView, R.string.pick_coordinates_fragment_hint, Snackbar.LENGTH_INDEFINITE);
					mHintSnackbar.show();
				}
			}, 3000);
		}
	}

	@Override
	public void onMapLongPressed(double latitude, double longitude, float xPos, float yPos) {
		mUserPinDropped = true;

		if (mHintSnackbar != null && mHintSnackbar.isShown()) {
			mHintSnackbar.dismiss();
			mHintSnackbar = null;
		}

		mMapProvider.dropPin(latitude, longitude);
		mCurrentLatitude = latitude;
		mCurrentLongitude = longitude;

		// Makes onPrepareOptionsMenu run again, so the save item is enabled for the new point.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onMapSnapshotRendered(int snapshotId, File snapshot) {

	}

	@Override
	public void onMapPanned(BoundingBox visibleMapRegion) {

	}

	@Override
	public void onMapRotated(float mapRotation) {

	}

	@Override
	public void onMapRegionChanged(float zoomLevel, double centerLatitude, double centerLongitude) {

	}

	@Override
	public void onZoomLevelChanged(float newZoomLevel, BoundingBox visibleMapRegion) {

	}

	@Override
	public boolean onMapTapped(double latitude, double longitude, float xPos, float yPos) {
		return false;
	}

	@Override
	public boolean onDroppedPinTapped(double latitude, double longitude, float xPos, float yPos) {
		return false;
	}

	@Override
	public boolean onFacilityTapped(Facility facility, double latitude, double longitude, float xPos, float yPos) {
		return false;
	}

	@Override
	public boolean onPoiTapped(int poiCategory, double latitude, double longitude, float xPos, float yPos) {
		return false;
	}

	@Override
	public boolean onWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float xPos, float yPos) {
		return false;
	}

	@Override
	public boolean onPlaceSearchResultTapped(PlaceSearchResult placeSearchResult, double latitude, double longitude, float xPos, float yPos) {
		return false;
	}

	@Override
	public boolean onTripItemTapped(PlaceListItem tripItem, PlaceList parentTrip, double latitude, double longitude, float xPos, float yPos) {
		return false;
	}

	@Override
	public void onRouteShown(int numSteps) {

	}

	@Override
	public void onRouteDismissed(int remainingRoutes, boolean dismissedByUser) {

	}

	@Override
	public void onRouteCalculationFailed() {

	}
}
