/*
 * Shows the signed-in user's profile and a list of their devices, and keeps both current through a
 * chain of asynchronous refreshes delivered on an EventBus. onCreateView fills the views from the
 * cached signed-in user. onResume starts a user-data refresh; its success event requests a
 * device-list refresh, and that success event rebuilds the list. Tapping a device other than the
 * current one asks for confirmation and starts a deactivation, whose success event restarts the
 * refresh chain. A title bar fades in once scrolling passes the cover image, and its visible flag
 * is saved across recreation.
 */
package com.garsavex.activities.account;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.garsavex.R;
import com.garsavex.account.DeactivateDeviceFailedEvent;
import com.garsavex.account.DeactivateDeviceSuccessfulEvent;
import com.garsavex.account.RefreshDeviceListFailedEvent;
import com.garsavex.account.RefreshDeviceListSuccessfulEvent;
import com.garsavex.account.RefreshUserDataFailedEvent;
import com.garsavex.account.RefreshUserDataSuccessfulEvent;
import com.garsavex.account.UpdateUserDataSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.guide.SyncUpFailedEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.UserDeviceSyncDatePropertyExtractor;
import com.garsavex.view.ViewTreeScrollDetector;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

public class SignedInAccountFragment extends AbstractFragment implements ViewTreeScrollDetector.ViewTreeScrollListener {

	/**
	 * Bundle key under which onSaveInstanceState stores mIsScrollDependentTitleVisible and
	 * onCreateView reads it back.
	 */
	private static final String SCROLL_DEPENDENT_TITLE_VISIBLE = "SCROLL_DEPENDENT_TITLE_VISIBLE";

	/**
	 * ObjectAnimator drives the title container's alpha through this property name, so it must
	 * match the View alpha setter.
	 */
	private static final String PROPERTY_NAME_ALPHA = "alpha";

	private ScrollView mScrollView;
	private ImageView mProfileImage;
	private TextView mUsername;
	private TextView mEmail;
	private View mScrollDependentTitleContainer;
	private ImageView mCoverImage;
	private LinearLayout mDeviceListContainer;
	private TextView mDeviceListDescription;
	private TextView mDeviceListErrorMessage;
	private ProgressBar mDeviceListProgress;
	private ViewTreeScrollDetector mScrollDetector;
	/**
	 * Current shown or hidden state of the title, compared against each scroll position so the
	 * fade only runs when the threshold is crossed.
	 */
	private boolean mIsScrollDependentTitleVisible;
	/**
	 * Scroll offset at which the title appears, measured after layout in
	 * prepareScrollDependentViews; it stays 0 until then.
	 */
	private int mScrollDependentTitleScrollTriggerHeight;
	private int mScrollDependentTitleElevation;
	private ObjectAnimator mScrollDependentTitleToOpaqueAnimator;
	/**
	 * Filtered, ordered device list last rendered; onErrorRefreshingData reads it to choose
	 * between the stale-information warning and the general error. It stays null until a non-empty
	 * list arrives, and an empty list leaves the previous value.
	 */
	private List< UserDevice > mDevices;
	private Comparator< UserDevice > mDeviceLastSyncedDescendingComparator;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Built once here and reused for every sort in showDeviceList; it compares devices by the
		// date UserDeviceSyncDatePropertyExtractor pulls from each one.
		mDeviceLastSyncedDescendingComparator = ComparatorFactory.newDateComparator( new UserDeviceSyncDatePropertyExtractor(), false );
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu( true );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		super.onCreateView( inflater, container, savedInstanceState );
		// On first creation there is no bundle, so the title starts hidden.
		mIsScrollDependentTitleVisible = savedInstanceState != null && savedInstanceState.getBoolean( SCROLL_DEPENDENT_TITLE_VISIBLE, false );
		mScrollView = ( ScrollView )findViewById( R.id.signed_in_account_fragment_scroll_view );
		mProfileImage = ( ImageView )findViewById( R.id.signed_in_account_fragment_profile_image );
		mUsername = ( TextView )findViewById( R.id.signed_in_account_fragment_user_name );
		mEmail = ( TextView )findViewById( R.id.signed_in_account_fragment_email );
		mDeviceListContainer = ( LinearLayout )findViewById( R.id.signed_in_account_fragment_device_list_container );
		mDeviceListDescription = ( TextView )findViewById( R.id.signed_in_account_fragment_device_list_description );
		mDeviceListProgress = ( ProgressBar )findViewById( R.id.signed_in_account_fragment_device_list_progress );
		mDeviceListErrorMessage = ( TextView )findViewById( R.id.signed_in_account_fragment_device_list_error_message );
		mCoverImage = ( ImageView )findViewById( R.id.signed_in_account_fragment_cover_image );
		mScrollDependentTitleContainer = findViewById( R.id.signed_in_account_fragment_scroll_dependent_title_container );
		// Some layouts may lack the title container; then no scroll detector or animator is
		// created, and updateScrollDependentTitleViewVisibility returns early.
		if( mScrollDependentTitleContainer != null ) {
			prepareScrollDependentViews();
		}
		// The fragment is the click listener for this container and for every device row; onClick
		// tells them apart by view id.
		findViewById( R.id.signed_in_account_fragment_account_info_container ).setOnClickListener( this );
		// Expects a signed-in user, since the result is dereferenced directly.
		User user = UserAccountManager.getInstance().getSignedInUser();
		List< UserDevice > devices = user.getImmutableDeviceList();
		showUserInformation( user );
		showDeviceList( devices, user.getActiveDeviceLimit() );
		// Registered only after the views are bound, so the onEventMainThread handlers can use
		// them; the matching unregister is in onDestroyView.
		EventBus.getDefault().register( this );
		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		UserAccountManager manager = UserAccountManager.getInstance();
		boolean hasDevices = !( manager.getSignedInUser().getImmutableDeviceList().isEmpty() );
		if( isInternetConnectionAvailable( null ) ) {
			// The spinner shows only when there is nothing cached to display; with cached devices
			// the old list stays on screen without a spinner while refreshing.
			showDeviceListProgress( !hasDevices );
			// First step of the chain: RefreshUserDataSuccessfulEvent requests the device list,
			// and RefreshDeviceListSuccessfulEvent redraws it.
			manager.refreshUserDataAsync( getLanguage() );
		} else {
			// When offline, no refresh is attempted; cached devices get the stale-information
			// warning, otherwise the network error is shown.
			showDeviceListErrorMessage( getString( hasDevices ? R.string.common_warning_stale_information : R.string.common_network_error ) );
		}
	}

	private void prepareScrollDependentViews() {
		// Posting defers the work until after layout, so the measured heights read below are real
		// rather than 0.
		mScrollDependentTitleContainer.post( new Runnable() {
			@Override
			public void run() {
				// Prevent from being called after the view is destroyed.
				if( isViewDestroyed() || ( mCoverImage == null ) || ( mScrollDependentTitleContainer == null ) ) {
					return;
				}
				// Prepare views.
				mScrollDependentTitleScrollTriggerHeight = mCoverImage.getMeasuredHeight() - mScrollDependentTitleContainer.getMeasuredHeight();
				mScrollDependentTitleElevation = getResources().getDimensionPixelSize( R.dimen.elevation_navigation_layer );
				// Fades alpha from 0 to 1 over 300 ms; reverse() plays the same animator back
				// toward 0.
				mScrollDependentTitleToOpaqueAnimator = ObjectAnimator.ofObject( mScrollDependentTitleContainer, PROPERTY_NAME_ALPHA, new FloatEvaluator(),
						0,
						1 ).setDuration( 300 );
				// From here on, scroll changes of mScrollView arrive in onScrollChanged.
				mScrollDetector = new ViewTreeScrollDetector( SignedInAccountFragment.this );
				mScrollDetector.setTargetView( mScrollView );
				// Apply the restored visible state, since the scroll check below does not animate it.
				if( mIsScrollDependentTitleVisible ) {
					mScrollDependentTitleContainer.setAlpha( 1 );
					ViewCompat.setElevation( mScrollDependentTitleContainer, mScrollDependentTitleElevation );
				}
				// We need to fire this method to check initial scroll position.
				updateScrollDependentTitleViewVisibility( mScrollView.getScrollY() );
			}
		} );
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		super.onCreateOptionsMenu( menu, inflater );
		inflater.inflate( R.menu.menu_signed_in_account_fragment, menu );
	}

	private void showDeviceList( List< UserDevice > devices, int limit ) {
		// This resource flag hides the whole device section; showDeviceListErrorMessage and
		// showDeviceListProgress check the same flag and do nothing when it is off.
		if( !getResources().getBoolean( R.bool.account_profile_show_device_list ) ) {
			findViewById( R.id.signed_in_account_fragment_device_list_animation_container ).setVisibility( View.GONE );
			findViewById( R.id.signed_in_account_fragment_device_list_header ).setVisibility( View.GONE );
			mDeviceListProgress.setVisibility( View.GONE );
			return;
		}
		// Rows are rebuilt from scratch on every call, because each successful device refresh
		// calls this again.
		mDeviceListContainer.removeAllViews();
		if( devices.isEmpty() ) {
			mDeviceListContainer.setVisibility( View.GONE );
			mDeviceListDescription.setVisibility( View.GONE );
		} else {
			// The filtering below removes entries, so it works on a mutable copy instead of the
			// list taken from getImmutableDeviceList.
			List< UserDevice > copyDevices = new ArrayList< UserDevice >( devices );
			// Remove inactive devices from the list and take the current device out of it.
			UserDevice currentDevice = null;
			// Inactive devices are dropped, and the active current device is pulled aside. For
			// example, A current, B inactive, and C and D active gives A first, then C and D in
			// comparator order, with B not shown. If every device is inactive, the container is
			// shown with no rows.
			for( ListIterator< UserDevice > deviceIterator = copyDevices.listIterator(); deviceIterator.hasNext(); ) {
				UserDevice userDevice = deviceIterator.next();
				if( !userDevice.isActive() ) {
					deviceIterator.remove();
				} else if( userDevice.isCurrent() ) {
					deviceIterator.remove();
					currentDevice = userDevice;
				}
			}
			// Sort devices by date.
			Collections.sort( copyDevices, mDeviceLastSyncedDescendingComparator );
			// Place current device, if any, at the top of list.
			if( currentDevice != null ) {
				copyDevices.add( 0, currentDevice );
			}
			// Recorded only on this non-empty path, for later use by onErrorRefreshingData.
			mDevices = copyDevices;
			// Show remaining devices on list.
			mDeviceListContainer.setVisibility( View.VISIBLE );
			if( getResources().getBoolean( R.bool.account_profile_show_device_limit_description ) ) {
				// The active device limit is formatted into the description string.
				mDeviceListDescription.setText( getString( R.string.signed_in_account_fragment_device_list_description, limit ) );
				mDeviceListDescription.setVisibility( View.VISIBLE );
			} else {
				mDeviceListDescription.setVisibility( View.GONE );
			}
			LayoutInflater inflater = getActivity().getLayoutInflater();
			for( int i = 0, count = copyDevices.size(); i < count; i++ ) {
				UserDevice device = copyDevices.get( i );
				UserDeviceListItemModel userDeviceItemModel = UserAccountDecorationHelper.newUserDeviceListItemModel( device, getActivity() );
				View deviceListItem = inflater.inflate( R.layout.user_device_list_item, mDeviceListContainer, false );
				( ( ImageView )deviceListItem.findViewById( R.id.user_device_list_item_icon ) ).setImageResource( userDeviceItemModel.getIconResId() );
				( ( TextView )deviceListItem.findViewById( R.id.user_device_list_item_title ) ).setText( userDeviceItemModel.getTitle() );
				// The tag carries the device to onClick. onClick matches the row's root id,
				// user_device_list_item_root_view, which comes from this inflated layout.
				deviceListItem.setTag( device );
				deviceListItem.setOnClickListener( this );
				// A null or empty subtitle hides the subtitle view instead of leaving a blank
				// line.
				if( TextUtils.isEmpty( userDeviceItemModel.getSubtitle() ) ) {
					deviceListItem.findViewById( R.id.user_device_list_item_subtitle ).setVisibility( View.GONE );
				} else {
					( ( TextView )deviceListItem.findViewById( R.id.user_device_list_item_subtitle ) ).setText( userDeviceItemModel.getSubtitle() );
				}
				mDeviceListContainer.addView( deviceListItem );
			}
		}
	}

	private void showDeviceListErrorMessage( String errorMessage ) {
		if (!getResources().getBoolean(R.bool.account_profile_show_device_list)) {
			return;
		}
		// A null message hides the error view; this is how a successful refresh clears an earlier
		// error.
		if( errorMessage != null ) {
			mDeviceListErrorMessage.setVisibility( View.VISIBLE );
			mDeviceListErrorMessage.setText( errorMessage );
		} else {
			mDeviceListErrorMessage.setVisibility( View.GONE );
		}
	}

	private void showDeviceListProgress( boolean show ) {
		if (!getResources().getBoolean(R.bool.account_profile_show_device_list)) {
			return;
		}
		mDeviceListProgress.setVisibility( show ? View.VISIBLE : View.GONE );
	}

	private void showUserInformation( User user ) {
		mUsername.setText( user.getUsername() );
		mEmail.setText( user.getEmail() );
		UserAccountDecorationHelper.loadUserProfilePicture( user, mProfileImage, true );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if( item.getItemId() == R.id.action_edit ) {
			// Editing requires a connection; the item is reported as handled even when offline and
			// nothing starts.
			if( isInternetConnectionAvailable( getString( R.string.common_network_error ) ) ) {
				startActivity( EditAccountActivity.newIntent( getActivity() ) );
			}
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onScrollChanged( View view, float scrollX, float scrollY ) {
		updateScrollDependentTitleViewVisibility( scrollY );
	}

	private void updateScrollDependentTitleViewVisibility( float scrollY ) {
		// Prevent treatment after the view is destroyed
		if( isViewDestroyed() || ( mScrollDependentTitleContainer == null ) ) {
			return;
		}
		// Reaching the trigger height exactly counts as visible.
		boolean showScrollDependentTitle = scrollY >= mScrollDependentTitleScrollTriggerHeight;
		if( showScrollDependentTitle == mIsScrollDependentTitleVisible ) {
			return;
		}
		// The flag flips before animating, so later scroll events at the same side of the
		// threshold return early above.
		mIsScrollDependentTitleVisible = !mIsScrollDependentTitleVisible;
		if( showScrollDependentTitle ) {
			mScrollDependentTitleToOpaqueAnimator.start();
		} else {
			mScrollDependentTitleToOpaqueAnimator.reverse();
		}
		// Elevation switches immediately, while alpha animates over 300 ms.
		ViewCompat.setElevation( mScrollDependentTitleContainer, showScrollDependentTitle ? mScrollDependentTitleElevation : 0 );
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putBoolean( SCROLL_DEPENDENT_TITLE_VISIBLE, mIsScrollDependentTitleVisible );
	}

	@Override
	public void onClick( View view ) {
		switch( view.getId() ) {
			case R.id.signed_in_account_fragment_account_info_container:
				if( isInternetConnectionAvailable( getString( R.string.common_network_error ) ) ) {
					startActivity( EditAccountActivity.newIntent( getActivity() ) );
				}
				break;
			case R.id.user_device_list_item_root_view:
				UserDevice userDevice = ( UserDevice )view.getTag();
				// The current device can never be offered for deactivation, and a row without a
				// device tag is ignored.
				if( isInternetConnectionAvailable( getString( R.string.common_network_error ) ) && ( userDevice != null ) && !userDevice.isCurrent() ) {
					showDeactivationConfirmation( userDevice );
				}
				break;
		}
	}

	private void showDeactivationConfirmation( final UserDevice device ) {
		// Orientation stays locked from here until the user declines the prompt or a deactivate
		// success or failure event arrives; each of those paths unlocks it.
		ActivityHelper.lockOrientation( getActivity() );
		getDialogManager().showPromptUser( getString( R.string.common_are_you_sure ),
				getString( R.string.device_limit_reached_fragment_deactivate_confirmation_message, device.getModel() ), null, getString( R.string.dialog_yes ),
				getString( R.string.dialog_cancel ), null ).setOnClickListener( new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						// Any button other than the positive one.
						if( which != DialogInterface.BUTTON_POSITIVE ) {
							ActivityHelper.unlockOrientation( getActivity() );
							return;
						}
						// The waiting dialog stays up until DeactivateDeviceSuccessfulEvent or
						// DeactivateDeviceFailedEvent dismisses it.
						showWaitingDialog();
						UserAccountManager manager = UserAccountManager.getInstance();
						manager.deactivateDeviceAsync( manager.getSignedInUserId(), null, device, getLanguage() );
					}
				} );
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister( this );
		// The animator and detector exist only if prepareScrollDependentViews ran its posted work,
		// so they are cleared together.
		if( mScrollDetector != null ) {
			mScrollDependentTitleToOpaqueAnimator = null;
			mScrollDetector.removeFromViewTreeObserver();
			mScrollDetector = null;
		}
		// Clearing view references makes the posted runnable and the scroll handler bail out if
		// they run after this point.
		mScrollView = null;
		mScrollDependentTitleContainer = null;
		mProfileImage = null;
		mUsername = null;
		mEmail = null;
		mDeviceListContainer = null;
		mDeviceListProgress = null;
		mDeviceListErrorMessage = null;
		mCoverImage = null;
		super.onDestroyView();
	}

	private void onErrorRefreshingData( int errorCode, String errorMessage ) {
		showDeviceListProgress( false );
		// Error code 1001 is reported in an info dialog with the event's message. Other codes use
		// the event's message inline; if it is null, they fall back to the stale-information
		// warning when devices were shown, otherwise the general error.
		if( errorCode != 1001 ) {
			showDeviceListErrorMessage( errorMessage == null ? getString( ( mDevices != null && !mDevices.isEmpty() ) ? R.string.common_warning_stale_information : R.string.common_general_error ) : errorMessage );
		} else {
			// Instead of showing the user a warning message on device list
			// we show a dialog
			getDialogManager().showInfo( errorMessage );
		}
	}

	public void onEventMainThread( RefreshUserDataFailedEvent event ) {
		onErrorRefreshingData( event.getErrorCode(), event.getErrorMessage() );
	}

	/**
	 * On success the profile is updated first, then the device list is requested; its events are
	 * handled below.
	 */
	public void onEventMainThread( RefreshUserDataSuccessfulEvent event ) {
		showUserInformation( event.getUser() );
		UserAccountManager manager = UserAccountManager.getInstance();
		manager.refreshDeviceListAsync( getLanguage() );
	}

	public void onEventMainThread( RefreshDeviceListFailedEvent event ) {
		onErrorRefreshingData( event.getErrorCode(), event.getErrorMessage() );
	}

	public void onEventMainThread( RefreshDeviceListSuccessfulEvent event ) {
		// Clears both the spinner and any earlier error before the list is rebuilt.
		showDeviceListProgress( false );
		showDeviceListErrorMessage( null );
		showDeviceList( event.getUser().getImmutableDeviceList(), event.getUser().getActiveDeviceLimit() );
	}

	public void onEventMainThread( UpdateUserDataSuccessfulEvent event ) {
		showUserInformation( event.getUser() );
	}

	public void onEventMainThread( SyncUpFailedEvent event ) {
		// Only code 1001 from a failed sync-up is surfaced here; other codes are ignored by this
		// fragment.
		if( event.getErrorCode() == 1001 ) {
			getDialogManager().showInfo( event.getErrorMessage() );
		}
	}

	public void onEventMainThread( DeactivateDeviceSuccessfulEvent event ) {
		ActivityHelper.unlockOrientation( getActivity() );
		dismissWaitingDialog();
		// Restarts the refresh chain so the device list is rebuilt from fresh server data after
		// the deactivation.
		UserAccountManager.getInstance().refreshUserDataAsync( getLanguage() );
	}

	public void onEventMainThread( DeactivateDeviceFailedEvent event ) {
		ActivityHelper.unlockOrientation( getActivity() );
		dismissWaitingDialog();
		// A failure leaves the list as it was and shows only a generic toast.
		showGenericErrorToast();
	}

	@Override
	protected int getContentViewResourceId() {
		// Layout resource that has to contain every view id looked up in onCreateView and
		// showDeviceList.
		return R.layout.fragment_account_signed_in;
	}
}
