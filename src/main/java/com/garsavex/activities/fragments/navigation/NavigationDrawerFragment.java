/*
 * Builds and drives the navigation drawer list: a list of NavigationItem entries, optionally
 * topped by an account header showing the signed-in user or a pulsing signed-out message. On every
 * resume, and on developer-options or server-config events, updateViews rebuilds a
 * NavigationDrawerConfig from a resource override array, preferences and server config, then feeds
 * it to the adapter. Clicks on list rows or on the header go through handleNavigationItemClick,
 * which builds an Intent, notifies the registered listener and starts the activity.
 * setSelectedItem and the adapter data share list positions, so every position is offset by the
 * header count.
 */
package com.garsavex.activities.fragments.navigation;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.TermsAndConditionsActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.account.EditAccountActivity;
import com.garsavex.activities.account.UserAccountDecorationHelper;
import com.garsavex.activities.developer.DeveloperOptionsActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.welcome.WelcomeAccountFragment;
import com.garsavex.adapters.NavigationDrawerAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.ServerConfig;
import com.garsavex.settings.SettingsActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NavigationDrawerFragment extends AbstractFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DrawerLayout.DrawerListener
{
	/**
	 * A resource array entry equal to this marks a section break rather than an item.
	 */
	private static final String NAVIGATION_DRAWER_SECTION_DIVIDER = "---";

	private OnNavigationItemClickListener mOnItemClickListener;

	private NavigationDrawerAdapter mAdapter;
	/**
	 * The item representing the current screen; when set, clicking it does nothing and choosing
	 * any other item finishes the host activity.
	 */
	private NavigationItem mSelectedItem;
	private ListView mListView;

	private View mAccountHeader;
	private ImageView mProfileImage;
	private View mAccountInfoContainer;
	private TextView mAccountName;
	private TextView mAccountEmail;
	private View mLoggedOutMessage;
	/**
	 * Loaded only while signed out and cleared on sign-in, so onDrawerOpened uses its nullness to
	 * decide whether to pulse.
	 */
	private Animation mPulseAnimation;

	public interface OnNavigationItemClickListener
	{
		void onItemClick(NavigationItem navigationItem);
	}

	public void setOnItemClickListener(OnNavigationItemClickListener onNavigationItemClickListener)
	{
		mOnItemClickListener = onNavigationItemClickListener;
	}

	/**
	 * Needs mListView, so call this only after onCreateView and before onDestroyView.
	 */
	public void setSelectedItem(NavigationItem selectedItem)
	{
		mSelectedItem = selectedItem;

		if (mSelectedItem == null)
		{
			mListView.clearChoices();
		}
		else
		{
			setSelectedItemChecked();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mAdapter = new NavigationDrawerAdapter(getActivity());
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mListView = (ListView) findViewById(android.R.id.list);

		if (mListView != null)
		{
			mListView.setDividerHeight(0);
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mListView.setOnItemClickListener(this);
		}

		// Paired with the unregister in onDestroyView so events only arrive while the list view
		// exists.
		EventBus.getDefault().register(this);

		return mContentView;
	}

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.nav_drawer_fragment;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		updateViews();
	}

	/**
	 * The header is created and added once, guarded by mAccountHeader being null; the adapter is
	 * set once, while items and dividers are replaced on every call.
	 */
	private void updateViews()
	{
		NavigationDrawerConfig navigationDrawerConfig = getNavigationDrawerConfig();

		if (navigationDrawerConfig.hasAccountSection() && mAccountHeader == null)
		{
			initializeAccountHeader();
			mListView.addHeaderView(mAccountHeader, NavigationItem.LOGIN, false);
		}

		// The status bar top padding is applied only when no account header sits at the top of the
		// list.
		if (!navigationDrawerConfig.hasAccountSection() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			mListView.setPadding(0, ViewHelper.getStatusBarHeight(getResources()), 0, 0);
		}

		if (mListView.getAdapter() == null)
		{
			mListView.setAdapter(mAdapter);
		}

		mAdapter.setSectionDividerIndices(navigationDrawerConfig.getSectionDividerIndices());
		mAdapter.setDataSource(navigationDrawerConfig.getNavigationItems());
		mAdapter.notifyDataSetChanged();

		updateAccountHeader();
	}

	private void initializeAccountHeader()
	{
		if (getActivity() == null)
		{
			showGenericErrorToast();
			return;
		}

		mAccountHeader = getActivity().getLayoutInflater().inflate(R.layout.nav_drawer_account_header, mListView, false);
		mProfileImage = mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_ProfileImage);
		mAccountInfoContainer = mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_AccountInfoContainer);
		mLoggedOutMessage = mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_LoggedOutMessage);
		mAccountName = mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_Name);
		mAccountEmail = mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_Email);

		mAccountHeader.setOnClickListener(this);
	}

	@Override
	public void onDestroyView()
	{
		// Unregistering before nulling the views keeps a late event from calling updateViews on a
		// null mListView.
		EventBus.getDefault().unregister(this);

		mListView = null;
		mAccountHeader = null;
		mProfileImage = null;
		mAccountInfoContainer = null;
		mAccountName = null;
		mAccountEmail = null;
		mLoggedOutMessage = null;
		mPulseAnimation = null;

		super.onDestroyView();
	}

	@SuppressWarnings("UnusedDeclaration")
	public void onEventMainThread(OnDeveloperOptionsStateChangedTask.DeveloperOptionsStateChangedEvent event)
	{
		updateViews();
	}

	@SuppressWarnings("UnusedDeclaration")
	public void onEventMainThread(ServerConfig.ServerConfigRefreshedEvent event)
	{
		updateViews();
	}

	/**
	 * With an override array, items are taken in array order, LOGIN only switches on the account
	 * section and is never listed, and "---" entries become divider indices. Without one, every
	 * enum constant is used in declaration order. Rating, developer options and What's New are
	 * then filtered.
	 */
	private NavigationDrawerConfig getNavigationDrawerConfig()
	{
		List<Integer> sectionDividerIndices = new ArrayList<>();
		List<NavigationItem> navigationItems;
		boolean userHasAccountSection;

		UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
		String[] overriddenItems = getResources().getStringArray(R.array.override_top_level_navigation_drawer_items);

		if (overriddenItems.length > 0)
		{
			userHasAccountSection = false;
			navigationItems = new ArrayList<>(overriddenItems.length + 1);
			NavigationItem navigationItem = null;

			for (int itemIndex = 0, overriddenItemsLength = overriddenItems.length; itemIndex < overriddenItemsLength; itemIndex++)
			{
				String overriddenItem = overriddenItems[itemIndex];

				if (NAVIGATION_DRAWER_SECTION_DIVIDER.equals(overriddenItem))
				{
					// The divider goes before the next item added (LOGIN and dividers are no items)
					sectionDividerIndices.add(navigationItems.size());
					continue;
				}

				try
				{
					navigationItem = NavigationItem.valueOf(overriddenItem);
				}
				catch (IllegalArgumentException ignored)
				{
					TwLog.e(getClass(), "Invalid override item specified for the top level navigation drawer items: " + overriddenItem + "\nCheck the override_top_level_navigation_drawer_items array in config common and make sure that the entries match the members of the NavigationItem enum!");
				}

				if (navigationItem == NavigationItem.LOGIN)
				{
					userHasAccountSection = true;
				}
				else
				{
					navigationItems.add(navigationItem);
				}
			}
		}
		else
		{
			userHasAccountSection = false;
			navigationItems = new ArrayList<>(Arrays.asList(NavigationItem.values()));
		}


		if (getActivity() != null && new AppPrompter((AbstractFragmentActivity) getActivity()).isDeviceBlackListedFromRating())
		{
			navigationItems.remove(NavigationItem.RATE_THE_APP);
		}

		//noinspection ConstantConditions
		if (userSharedPreferences.areDeveloperOptionsEnabled() && !navigationItems.contains(NavigationItem.DEVELOPER_OPTIONS))
		{
			navigationItems.add(NavigationItem.DEVELOPER_OPTIONS);
		}
		else if (!userSharedPreferences.areDeveloperOptionsEnabled())
		{
			navigationItems.remove(NavigationItem.DEVELOPER_OPTIONS);
		}

		if (!AppState.getInstance().getServerConfig().isWhatsNewEnabled())
		{
			navigationItems.remove(NavigationItem.WHATS_NEW);
		}

		// The account header is suppressed while the host activity belongs to an account screen.
		return new NavigationDrawerConfig(navigationItems, sectionDividerIndices, userHasAccountSection && !isInAccountScreenHierarchy());
	}

	private boolean isInAccountScreenHierarchy()
	{
		if (!isAdded())
		{
			return false;
		}

		FragmentActivity activity = getActivity();

		if (activity == null)
		{
			return false;
		}

		// Example: an activity class in com.garsavex.activities.account has a package name
		// containing ".account", so this returns true.
		Package activityPackage = activity.getClass().getPackage();
		String activityPackageName = activityPackage != null ? activityPackage.getName() : null;
		return activityPackageName != null && activityPackageName.contains(".account");
	}

	private void updateAccountHeader()
	{
		if (mAccountHeader == null)
		{
			return;
		}

		// Signed out shows only the logged-out message; signed in shows name, email and profile
		// picture.
		User user = UserAccountManager.getInstance().getSignedInUser();

		if (user == null)
		{
			mAccountInfoContainer.setVisibility(View.GONE);
			mProfileImage.setVisibility(View.GONE);
			mLoggedOutMessage.setVisibility(View.VISIBLE);

			if (mPulseAnimation == null)
			{
				mPulseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
			}
		}
		else
		{
			mPulseAnimation = null;

			mAccountInfoContainer.setVisibility(View.VISIBLE);
			mProfileImage.setVisibility(View.VISIBLE);
			mLoggedOutMessage.setVisibility(View.GONE);

			mAccountName.setText(user.getUsername());
			mAccountEmail.setText(user.getEmail());

			UserAccountDecorationHelper.loadUserProfilePicture(user, mProfileImage, false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Adapter indices exclude header views, so the account header count is subtracted; with
		// one header, list position 3 maps to item 2.
		int itemPosition = position - mListView.getHeaderViewsCount();

		// If there's a selected item, clicking that works only to close the drawer
		if (mSelectedItem != null)
		{
			if (mSelectedItem == mAdapter.getItem(itemPosition))
			{
				return;
			}

			// Restores the check mark on the current item so the row tapped does not appear
			// selected.
			setSelectedItemChecked();
		}
		else
		{
			mListView.setItemChecked(itemPosition, false);
		}

		handleNavigationItemClick(mAdapter.getItem(itemPosition));
	}

	@Override
	public void onClick(@NonNull View view)
	{
		if (view.getId() == R.id.NavigationDrawerAccountHeader)
		{
			handleNavigationItemClick(NavigationItem.LOGIN);
		}
	}

	/**
	 * Every case either builds an Intent, acts directly, or shows the go-online dialog; any path
	 * leaving intent null returns early without notifying the listener or finishing. RATE_THE_APP
	 * starts its own activity or dialog and leaves intent null.
	 */
	private void handleNavigationItemClick(NavigationItem navigationItem)
	{
		FragmentActivity activity = getActivity();

		if (activity == null)
		{
			showGenericErrorToast();
			return;
		}

		Intent intent = null;

		switch (navigationItem)
		{
			case LOGIN:
				// Signed out opens the account intro; signed in opens the edit screen or the
				// account screen depending on WelcomeAccountFragment.USE_WELCOME_ACCOUNT_SCREEN.
				intent = UserAccountManager.getInstance().getSignedInUser() == null
						? AccountActivity.newIntroIntent(activity)
						: WelcomeAccountFragment.USE_WELCOME_ACCOUNT_SCREEN
						? EditAccountActivity.newIntent(activity)
						: AccountActivity.newAccountIntent(activity);
				break;

			case RESTORE_PURCHASES:
				AnalyticsManager.getInstance().logRestorePurchaseClicked();
				intent = RestorePurchasesActivity.newIntent(MainActivity.StartScreenPage.GUIDES, activity);
				break;

			case RATE_THE_APP:
				ServerConfig serverConfig = AppState.getInstance().getServerConfig();

				if (serverConfig != null && serverConfig.isEnhancedRatingEnabled())
				{
					new AppPrompter((AbstractFragmentActivity) activity).handleGeneralRateDialog();
				}
				else
				{
					startActivity(ActivityHelper.createPlayStoreIntent(activity));
				}
				break;

			case SETTINGS:
				intent = new Intent(activity, SettingsActivity.class);
				break;

			case HELP:
				if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED)
				{
					getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
				}
				else
				{
					intent = ActivityHelper.getHelpIntent(activity);
				}
				break;

			case FEEDBACK:
				if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED)
				{
					getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
				}
				else
				{
					intent = ActivityHelper.getSendFeedbackIntent(activity);
				}
				break;

			case TERMS_AND_CONDITIONS:
				if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED)
				{
					getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
				}
				else if (getResources().getBoolean(R.bool.open_terms_and_conditions_in_browser))
				{
					intent = ActivityHelper.createExternalUrlIntent(getString(R.string.terms_and_conditions_url, getLanguage().getKey()));
				}
				else
				{
					intent = new Intent(activity, TermsAndConditionsActivity.class);
				}
				break;

			case PRIVACY_POLICY:
				if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED)
				{
					getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
				}
				else
				{
					intent = ActivityHelper.createExternalUrlIntent(getString(R.string.privacy_policy_url, getLanguage().getKey()));
				}
				break;

			case WHATS_NEW:
				if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED)
				{
					getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
				}
				else
				{
					intent = ActivityHelper.createWhatsNewIntent(activity, getLanguage());
				}
				break;

			case GARSAVEX_BLOG:
				if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED)
				{
					getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
				}
				else
				{
					ServerConfig serverConfig1 = AppState.getInstance().getServerConfig();
					// A missing or empty server blog URL falls back to the localized template plus
					// the drawer tracking suffix.
					String url = serverConfig1 != null ? serverConfig1.getBlogUrl() : null;

					intent = ActivityHelper.createExternalUrlIntent
					(
						TextUtils.isEmpty(url)
						? getString(R.string.garsavex_blog_url_template, LanguageManager.getInstance().getAppLanguage().getKey()) + getString(R.string.garsavex_blog_utm_tracking_nav_drawer)
						: url
					);
				}
				break;

			case INSTAGRAM:
				if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED)
				{
					getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
				}
				else
				{
					ServerConfig serverConfig1 = AppState.getInstance().getServerConfig();
					// A missing or empty server Instagram URL falls back to the string resource.
					String url = serverConfig1 != null ? serverConfig1.getInstagramUrl() : null;

					intent = ActivityHelper.createExternalUrlIntent
					(
						TextUtils.isEmpty(url)
						? getString(R.string.instagram_url)
						: url
					);
				}
				break;

			case DEVELOPER_OPTIONS:
				intent = new Intent(activity, DeveloperOptionsActivity.class);
				break;
		}

		if (intent == null)
		{
			return;
		}

		// Added to any existing flags so an already running instance of the target is brought to
		// the top instead of stacked again.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (mOnItemClickListener != null)
		{
			// The listener hears of the click before the activity starts, and only when an Intent
			// was built.
			mOnItemClickListener.onItemClick(navigationItem);
		}

		try
		{
			startActivity(intent);
		}
		catch (Exception e)
		{
			showGenericErrorToast();
		}

		if (mSelectedItem != null)
		{
			// Whether the start was successful or not, finish the current Activity when an item is selected
			finish();
		}
	}

	private void setSelectedItemChecked()
	{
		int selectedItemPosition = getSelectedItemPosition();
		mListView.setItemChecked(selectedItemPosition, true);
	}

	@SuppressWarnings("WeakerAccess")
	public int getSelectedItemPosition()
	{
		// Example: with one header view and the selected item at data index 2 this returns 3; with
		// no selection it returns -1.
		return mSelectedItem == null ? -1 : mAdapter.getDataSet().indexOf(mSelectedItem) + mListView.getHeaderViewsCount();
	}

	@Override
	public void onDrawerOpened(@NonNull View drawerView)
	{
		// Run the pulse animation on the logged out message in the account header, if it exists
		if (mLoggedOutMessage == null || mPulseAnimation == null || mLoggedOutMessage.getVisibility() != View.VISIBLE)
		{
			return;
		}

		mLoggedOutMessage.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Rechecked after the 500 ms delay because the view may be destroyed or the user
				// signed in meanwhile.
				if (!isViewDestroyed() && UserAccountManager.getInstance().getSignedInUser() == null)
				{
					mLoggedOutMessage.startAnimation(mPulseAnimation);
				}
			}
		}, 500);
	}

	@Override
	public void onDrawerClosed(@NonNull View drawerView)
	{

	}

	@Override
	public void onDrawerSlide(@NonNull View drawerView, float slideOffset)
	{

	}

	@Override
	public void onDrawerStateChanged(int newState)
	{

	}

	/**
	 * Snapshot of what the drawer should show, produced by getNavigationDrawerConfig and consumed
	 * by updateViews.
	 */
	private static final class NavigationDrawerConfig
	{
		private List<NavigationItem> mNavigationItems;
		private List<Integer> mSectionDividerIndices;
		private boolean mHasAccountSection;

		NavigationDrawerConfig(List<NavigationItem> navigationItems, List<Integer> sectionDividerIndices, boolean hasAccountSection)
		{
			// Null inputs fall back to every enum constant and to no dividers.
			mNavigationItems = navigationItems == null ? Arrays.asList(NavigationItem.values()) : navigationItems;
			mSectionDividerIndices = sectionDividerIndices == null ? Collections.<Integer>emptyList() : sectionDividerIndices;
			mHasAccountSection = hasAccountSection;
		}

		List<Integer> getSectionDividerIndices()
		{
			return mSectionDividerIndices;
		}

		List<NavigationItem> getNavigationItems()
		{
			return mNavigationItems;
		}

		boolean hasAccountSection()
		{
			return mHasAccountSection;
		}
	}
}
