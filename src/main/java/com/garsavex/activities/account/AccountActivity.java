package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsavex.R;
import com.garsavex.account.SendSignUpEmailSuccessfulEvent;
import com.garsavex.account.SignOutSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.welcome.WelcomeAccountFragment;
import com.garsavex.helpers.TwLog;

import de.greenrobot.event.EventBus;

/**
 * This activity is hosting either the {@link SignedInAccountFragment} or the {@link SignedOutAccountFragment}.
 * 
 */
public class AccountActivity extends AbstractFragmentActivity {

	/**
	 * Set true in onResume and false in onPause, so it marks the window in which fragment
	 * transactions can be committed; sign-out events arriving outside it are dropped and handled
	 * by the next onResume.
	 */
	private boolean mIsStarted;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account);

		// adjust layout
		final ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) findViewById(R.id.AccountActivity_FragmentContainer).getLayoutParams());
		// The layout reserves a margin for the app bar; clearing it lets the fragment draw
		// underneath the transparent toolbar.
		layoutParams.setMargins(0, 0, 0, 0);
		findViewById(R.id.AccountActivity_AppBarShadow).setVisibility(View.GONE);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.garsavex_AppBar); // needed to remove background
		// A transparent toolbar with zero elevation shows the fragment's own background behind it
		// and casts no shadow.
		toolbar.setBackgroundColor(Color.TRANSPARENT);
		ViewCompat.setElevation(toolbar, 0);

		// set up App Bar title
		setTitle(R.string.account_activity_title);
		// The activity title is set before the toolbar is attached, and the action bar title is
		// then blanked, so the toolbar shows only the up button.
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle("");
		}

		// Registered here and unregistered in onDestroy, so events posted while paused still
		// arrive and are filtered by mIsStarted.
		EventBus.getDefault().register(this);
	}

	@Override
	protected boolean shouldApplyPrimaryColorToAppBar() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsStarted = true;
		// Called on every resume so the screen follows sign-in or sign-out changes made while the
		// activity was in the background.
		updateActiveFragment();
	}

	@Override
	protected void onPause() {
		mIsStarted = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Replaces the current Account sub-screen depending on whether the user is
	 * signed in or not.
	 */
	private void updateActiveFragment() {
		Class<? extends Fragment> activeFragmentClass;
		Class<? extends Fragment> inactiveFragmentClass;
		if (isUserSignedIn()) {
			if (WelcomeAccountFragment.USE_WELCOME_ACCOUNT_SCREEN) {
				// When the welcome account screen is in use, a signed-in user has nothing to see
				// here, so the activity closes instead of showing the signed-in fragment.
				finish();
				return;
			} else {
				activeFragmentClass = SignedInAccountFragment.class;
				inactiveFragmentClass = SignedOutAccountFragment.class;
			}
		} else {
			activeFragmentClass = SignedOutAccountFragment.class;
			inactiveFragmentClass = SignedInAccountFragment.class;
		}

		// don't replace active fragment
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// Each fragment's simple class name is its tag, so both the active and the inactive
		// fragment can be found again after recreation.
		final String activeFragmentTag = activeFragmentClass.getSimpleName();
		// Skips the transaction when the right fragment is already attached, which keeps resumes
		// and rotations from rebuilding it.
		if (fragmentManager.findFragmentByTag(activeFragmentTag) == null) {
			try {
				// find out if we're replacing an existing fragment (animate if so)
				final String inactiveFragmentTag = inactiveFragmentClass.getSimpleName();
				final boolean isFragmentReplaced = (fragmentManager.findFragmentByTag(inactiveFragmentTag) != null);
				Fragment fragment = activeFragmentClass.newInstance();
				// The activity's intent extras, such as the intro page order and first slide
				// message, are handed through as the fragment's arguments.
				fragment.setArguments(getIntent().getExtras());

				// begin transaction and replace fragment
				final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// Fades in only when an existing fragment is being swapped out; the first fragment
				// shown appears without an enter animation.
				final int enterAnimation = isFragmentReplaced ? R.anim.fade_in : 0;
				final int exitAnimation = R.anim.fade_out;
				fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation);
				fragmentTransaction.replace(R.id.AccountActivity_FragmentContainer, fragment, activeFragmentTag);
				fragmentTransaction.commit();

			} catch (InstantiationException e) {
				TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return true if the user is currently signed in.
	 */
	private boolean isUserSignedIn() {
		return UserAccountManager.getInstance().getSignedInUser() != null;
	}

	/**
	 * Event handler, hides the account screen after the user has successfully signed up.
	 */
	public void onEventMainThread(final SendSignUpEmailSuccessfulEvent ignored) {
		finish();
	}

	/**
	 * Event handler, replaces the displayed fragment after the user has signed out.
	 */
	public void onEventMainThread(final SignOutSuccessfulEvent ignored) {
		// Fragment commits after onPause can fail with state loss, so while paused the update is
		// deferred to onResume.
		if (mIsStarted) {
			updateActiveFragment();
		}
	}

	public static Intent newIntroIntent(final Context context) {
		return newIntentInternal(context);
	}

	public static Intent newAccountIntent(final Context context) {
		// With the welcome screen enabled, account requests open the main screen on its hub page;
		// the sticky post lets MainActivity receive the page selection after it starts.
		if (WelcomeAccountFragment.USE_WELCOME_ACCOUNT_SCREEN) {
			final Intent homeScreenIntent = new Intent(context, MainActivity.class);
			// NEW_TASK together with CLEAR_TASK replaces the whole task with a fresh main screen.
			homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			EventBus.getDefault().postSticky(MainActivity.StartScreenPageSelectedEvent.HUB_PAGE_INSTANCE);
			return homeScreenIntent;
		} else {
			return newIntentInternal(context);
		}
	}

	public static Intent newIntentInternal(final Context context) {
		final Intent intent = new Intent(context, AccountActivity.class);
		// CLEAR_TOP brings back an existing AccountActivity instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Creates an intro intent that displays the specified slides.
	 */
	public static Intent newIntroIntent(final Activity context, int[] pages) {
		Intent introIntent = newIntentInternal(context);
		introIntent.putExtra("ACCOUNT_INTRO_PAGE_ORDER", pages);
		return introIntent;
	}

	/**
	 * Creates an intro intent with the provided message replacing the first slide message.
	 */
	public static Intent newIntroIntent(final Activity context, final String firstSlideMessage) {
		Intent introIntent = newIntentInternal(context);
		introIntent.putExtra("FIRST_SLIDE_MESSAGE_OVERRIDE", firstSlideMessage);
		return introIntent;
	}

	/**
	 * Creates an intro intent with the provided pages and also replacing the first slide message.
	 */
	public static Intent newIntroIntent(final Activity context, int[] pages, final String firstSlideMessage) {
		Intent introIntent = newIntentInternal(context);
		introIntent.putExtra("ACCOUNT_INTRO_PAGE_ORDER", pages);
		introIntent.putExtra("FIRST_SLIDE_MESSAGE_OVERRIDE", firstSlideMessage);
		return introIntent;
	}
}
