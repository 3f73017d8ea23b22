/*
 * Startup screen that shows a splash or a two-slide opt-in introduction, then prepares the app in
 * the background and hands off to the deeplink handler. onCreate updates session preferences on a
 * fresh start and posts a delayed runnable. That runnable either shows the slides or calls
 * beginStartupTask; on the slides, the opt-in or opt-out button starts the task instead.
 * StartupTask opens the databases, runs migrations, fires network requests and waits out the
 * minimum splash time, then posts a StartupEvent on the default EventBus. onEventMainThread
 * receives it and launches the next activity or shows a storage error. mIntroductionShowing and
 * mMinimumSplashScreenDurationMilliseconds are written on the main thread and read inside the
 * background task.
 */
package com.garsavex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.viewpager.widget.ViewPager;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.DeeplinkHandlerActivity;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.activities.placedetail.poi.feedback.PoiFeedbackFragment;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.adapters.SlidePagerAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideShortcutManager;
import com.garsavex.guide.PurchaseRestorer;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.map.provider.zentatec.ZentatecMapProvider;
import com.garsavex.migration.MigrationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.Publisher;
import com.garsavex.network.NetworkManager;
import com.garsavex.view.DefaultSplashScreenPresenter;
import com.garsavex.view.LockableViewPager;
import com.garsavex.view.ParallaxPageTransformer;
import com.garsavex.view.SplashScreenPresenter;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * Main application intro activity acts as a splash screen which determines and sends the user to their main activity.
 */
public class Main extends AbstractFragmentActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Events to pseudo-represent what has happened in startup actions
     */
    public enum StartupEvent {
        /**
         * Sent when 'heavy lifting' of initializing guides and migrating databases has started
         */
        MESSAGE_STARTUP_DATABASE_INITIALIZATION_START,

        /**
         * Sent when 'heavy lifting' of initializing guides and migrating databases has finished
         */
        MESSAGE_STARTUP_DATABASE_INITIALIZATION_FINISHED,

        /**
         * Sent when app startup failed because the database file was inaccessible
         */
        MESSAGE_DATABASE_FILE_INACCESSIBLE,

        /**
         * Sent when app startup has been completed but before the main activity is launched
         */
        MESSAGE_STARTUP_COMPLETE
    }

    /**
     * Bundle key that keeps the selected slide across recreation, so showIntroductionSlides
     * reopens the same page.
     */
    private static final String KEY_CURRENT_INTRODUCTION_PAGE = "CURRENT_INTRODUCTION_PAGE";
    /**
     * Bundle key for whether slides were visible; when true after recreation, onCreate skips the
     * splash and rebuilds the slides without the fade-in.
     */
    private static final String KEY_INTRODUCTION_SHOWING = "INTRODUCTION_SHOWING";

    private CirclePageIndicator mIntroPageIndicator;
    private View mIntroPageControlsDivider;
    private LockableViewPager mIntroSlidePager;
    private Button mIntroSkipButton;
    private View mIntroNextButton;
    /**
     * True once showIntroductionSlides has run; it is also read by StartupTask to skip the splash
     * wait and to keep the progress dialog at its default gravity.
     */
    private boolean mIntroductionShowing;
    private int mCurrentIntroductionPage;
    private SlidePagerAdapter mIntroPagerAdapter;

    /**
     * Decides whether skip, next, start, divider and indicator controls are shown;
     * showIntroductionSlides sets it to false before any of these checks run.
     */
    private boolean mShowSlideControls;
    private Button mIntroStartAppButton;
    private View mSplashScreen;
    /**
     * Makes onResume log an introduction screen view; set whenever the slides are shown or
     * scheduled.
     */
    private boolean mTrackAsIntroduction;

    /**
     * Non-null while a startup run exists; beginStartupTask uses it to refuse a second run, and
     * onDestroy cancels it.
     */
    private StartupTask mStartupTask;
    private ProgressDialogFragment mProgressDialog;
    /**
     * Read from the background thread to pad startup to a minimum length; stays 0 when the
     * activity is recreated with slides already showing.
     */
    private long mMinimumSplashScreenDurationMilliseconds;
    private SplashScreenPresenter mSplashScreenPresenter;
    /**
     * Kept so onDestroy can remove the delayed intro or startup callback before it fires on a dead
     * activity.
     */
    private Runnable mSplashDelayRunnable;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        if (savedInstanceState != null) {
            mCurrentIntroductionPage = savedInstanceState.getInt(KEY_CURRENT_INTRODUCTION_PAGE, 0);
            mIntroductionShowing = savedInstanceState.getBoolean(KEY_INTRODUCTION_SHOWING, false);
        } else {
            // A fresh launch marks startup as not complete, so StartupTask applies the minimum
            // splash delay; a recreation leaves the flag as it was.
            AppState.getInstance().setStartupComplete(false);
            // Session counters are bumped only on a fresh launch, not on rotation or other
            // recreation.
            preferences.incrementAppSessionCount();
            preferences.updateLastStartAppVersion();
            preferences.incrementAppSessionCountCurrentVersion();

            // Handling of Zentatec Map versions
            preferences.setLastStartMapVersion(ZentatecMapProvider.getActiveMapVersion());

            // The active map version is stored first and then compared with the bundled maximum
            // version; the reloaded flag is set only when they are equal, and the stored value is
            // then overwritten with the maximum.
            String currentMapVersion = getString(R.string.zentatec_max_version);

            if (preferences.getLastStartMapVersion().equals(currentMapVersion)) {
                preferences.setZentatecMapResourcesReloaded(true);
            }

            // Set the current Map version
            preferences.setLastStartMapVersion(currentMapVersion);

            // Only a first install records the bundled map version as the current one.
            if (preferences.isFirstStartup()) {
                // Set the most current Map version available at installation time. (Necessary for the App
                // Update scenario)
                preferences.setZentatecCurrentVersion(currentMapVersion);
            }

            // Retry refreshing invalid device IDs if necessary
            DeviceInfo.getInstance().refreshInvalidClientIdsAsync();

            // The launch intent may come from a home-screen shortcut; it is logged only on a fresh
            // create, so a rotation does not log it again.
            GuideShortcutManager.ShortcutTemplate shortcutTemplate =
                    GuideShortcutManager.getShortcutTemplate(getIntent());
            if (shortcutTemplate != null) {
                AnalyticsManager.getInstance().logShortcutOpened(shortcutTemplate);
            }
        }

        final int introductionSlideCount = getResources().getInteger(R.integer.intro_slide_count);
        mSplashScreen = findViewById(R.id.splash_screen);

        mIntroSlidePager = findViewById(R.id.Main_IntroductionSlidePager);
        mIntroPagerAdapter = new SlidePagerAdapter();

        mIntroPageIndicator = findViewById(R.id.Main_SlidePageIndicator);
        mIntroSkipButton = findViewById(R.id.Main_IntroductionSkipButton);
        mIntroStartAppButton = findViewById(R.id.Main_IntroductionStartAppButton);
        mIntroNextButton = findViewById(R.id.Main_IntroductionNextButton);
        mIntroPageControlsDivider = findViewById(R.id.Main_IntroductionPageControlsDivider);

        // Restored state wins: if slides were visible before recreation they are rebuilt at once
        // and no splash or delayed runnable is posted.
        if (mIntroductionShowing) {
            mTrackAsIntroduction = true;
            showIntroductionSlides(introductionSlideCount);
        } else {
            mSplashScreenPresenter = new DefaultSplashScreenPresenter();
            mMinimumSplashScreenDurationMilliseconds = mSplashScreenPresenter.getMinimumSplashScreenDurationMilliseconds();
            mSplashScreenPresenter.showSplashScreen(mSplashScreen, getLanguage());

            // Slides are scheduled only when the resources define at least one slide and they have
            // not been completed before; otherwise startup begins after a shorter delay.
            if (introductionSlideCount > 0 && !preferences.isAppIntroductionShown()) {
                mTrackAsIntroduction = true;
                // Shows the slides after 3000 ms of splash; the same 3000 ms is used in
                // showIntroductionSlides to hide the splash and drop its background.
                mSplashScreen.postDelayed(mSplashDelayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        showIntroductionSlides(introductionSlideCount);
                    }
                }, 3000L);
            } else {
                // A returning user reaches beginStartupTask after 1000 ms; the task itself may
                // still sleep to reach the presenter's minimum splash duration.
                mSplashScreen.postDelayed(mSplashDelayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        beginStartupTask();
                    }
                }, 1000L);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Logged once per real visit; a resume caused by a configuration change is not counted
        // again.
        if (!isRecreatedAfterConfigChange() && mTrackAsIntroduction) {
            AnalyticsManager.getInstance().logScreenView(StaticScreenView.INTRODUCTION, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes launchMainActivityAndFinish forward the newest launch
        // intent rather than the one that first created the activity.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved together with the page so onCreate can tell whether to rebuild the slides
        // directly.
        outState.putInt(KEY_CURRENT_INTRODUCTION_PAGE, mCurrentIntroductionPage);
        outState.putBoolean(KEY_INTRODUCTION_SHOWING, mIntroductionShowing);
    }

    @Override
    public void onBackPressed() { /* Back navigation is disabled on this screen. */
    }

    private void showIntroductionSlides(final int slideCount) {
        // After onDestroy nulls the splash view, a late call returns here without touching the
        // destroyed views.
        if (mSplashScreen == null) {
            return;
        }

        ViewHelper.removeViewBackgroundWithDelay(mSplashScreen, 3000);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Captured before mIntroductionShowing is set below: a first showing fades the pager in,
        // and a rebuild after recreation appears at once.
        final boolean shouldAnimate = !mIntroductionShowing;
        // The splash stays behind the fading pager and is hidden after 3000 ms; the null check
        // covers an activity destroyed during the wait.
        mSplashScreen.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSplashScreen != null) {
                    mSplashScreen.setVisibility(View.GONE);
                }
            }
        }, 3000L);

        // An empty override string means the guide count shown on the first slide is the size of
        // the cached server guide list for the current language, formatted by ViewHelper.
        final String numberOfAppGuides = getString(R.string.app_intro_content_count_override);
        final ParallaxPageTransformer transformer = new ParallaxPageTransformer();
        mIntroductionShowing = true;
        mShowSlideControls = false;
        // The pager is marked locked while showing the two opt-in slides.
        mIntroSlidePager.isLocked = true;

        // Hardcoded opt-in slides:
        Language currentLanguage = getLanguage();

        View pagerItem = getLayoutInflater().inflate(R.layout.opt_in_intro_slide_1, mIntroSlidePager, false);
        final Button actionNextButton = pagerItem.findViewById(R.id.action_next);
        actionNextButton.setOnClickListener(this);
        final ImageView publisherBrandLogo = pagerItem.findViewById(R.id.PublisherBrandLogo);
        // The publisher logo is shown only when the language has a default publisher; with
        // Publisher.NONE the image view is hidden.
        Publisher publisher = Publisher.getDefaultForLanguage(currentLanguage, this);
        if (publisher != Publisher.NONE) {
            publisherBrandLogo.setImageResource(DecorationHelper.getPublisherDefaultLogoResId(publisher));
        } else {
            publisherBrandLogo.setVisibility(View.GONE);
        }

        TextView introBody = pagerItem.findViewById(R.id.fts_introduction_slide_bullet_1);
        introBody.setText(getString(R.string.fts_introduction_slide_bullet_1,
                numberOfAppGuides.isEmpty() ?
                        String.valueOf(ViewHelper.getCommunicatedLocationNumberFormat(GuideManager.getInstance().getCachedServerListedGuides(getLanguage()).size()))
                        : numberOfAppGuides));
        final TextView termsAndConditionsText = pagerItem.findViewById(R.id.terms_and_conditions_text);
        mIntroPagerAdapter.addSlide(pagerItem);

        // The link text is wrapped in bold and underline markup, and spaces become non-breaking
        // spaces so the link stays on one line when the HTML is parsed.
        Spanned termsText = HtmlCompat.fromHtml(getString(R.string.privacy_terms_and_conditions_opt_in_text,
                getString(R.string.html_bold,
                        getString(R.string.html_underline, getString(R.string.privacy_terms_and_conditions_opt_in_text_link).replace(" ", "&nbsp;")))), HtmlCompat.FROM_HTML_MODE_LEGACY);
        termsAndConditionsText.setText(termsText);
        termsAndConditionsText.setOnClickListener(this);

        pagerItem = getLayoutInflater().inflate(R.layout.opt_in_intro_slide_2, mIntroSlidePager, false);
        final TextView analyticsPrivacyPolicyLink = pagerItem.findViewById(R.id.analytics_privacy_policy_link);

        Spanned analyticsPrivacyPolicyText = HtmlCompat.fromHtml(getString(R.string.privacy_intro_slide_analytics_opt_in_read_more_text,
                getString(R.string.html_bold, getString(R.string.html_underline,
                        getString(R.string.privacy_intro_slide_analytics_opt_in_read_more_text_link).replace(" ", "&nbsp;")))), HtmlCompat.FROM_HTML_MODE_LEGACY);

        analyticsPrivacyPolicyLink.setText(analyticsPrivacyPolicyText);
        analyticsPrivacyPolicyLink.setOnClickListener(this);

        // Both consent buttons lead to onClick, where either choice ends the introduction and
        // starts startup.
        final View actionOptIn = pagerItem.findViewById(R.id.action_opt_in);
        actionOptIn.setOnClickListener(this);
        final View actionOptOut = pagerItem.findViewById(R.id.action_opt_out);
        actionOptOut.setOnClickListener(this);
        mIntroPagerAdapter.addSlide(pagerItem);

        // Attach the slide pager adapter, set the page transformer and the starting page, and
        // define click behaviors:
        mIntroSlidePager.setAdapter(mIntroPagerAdapter);
        mIntroSlidePager.setPageTransformer(true, transformer);
        // Restores the saved page on recreation; the listener added just below does not receive
        // this initial selection.
        mIntroSlidePager.setCurrentItem(mCurrentIntroductionPage);
        mIntroSkipButton.setOnClickListener(this);
        mIntroNextButton.setOnClickListener(this);
        mIntroStartAppButton.setOnClickListener(this);

        // Wire in page indicators:
        mIntroSlidePager.addOnPageChangeListener(this);

        // Kick the intro into the correct state (based on slide count):
        if (mShowSlideControls) {
            mIntroPageControlsDivider.setVisibility(View.VISIBLE);
        }
        // The circle indicator is wired to the pager for any slide count other than one.
        if (slideCount != 1) {
            mIntroSlidePager.addOnPageChangeListener(mIntroPageIndicator);
            mIntroPageIndicator.setViewPager(mIntroSlidePager);
            if (mShowSlideControls) {
                mIntroPageIndicator.setVisibility(View.VISIBLE);
            }
        }
        // Called by hand because the page change listener was added after setCurrentItem, so the
        // control visibility would otherwise not match the starting page.
        onPageSelected(mCurrentIntroductionPage);

        mIntroSlidePager.setVisibility(View.VISIBLE);

        final View controlContainer = findViewById(R.id.Main_IntroductionControlContainer);

        if (shouldAnimate) {
            mIntroSlidePager.setAlpha(0);
            final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
            mIntroSlidePager
                    .animate()
                    .alpha(1)
                    .setInterpolator(interpolator)
                    .setDuration(500)
                    .start();
            if (controlContainer != null) {
                if (mShowSlideControls) {
                    controlContainer.setAlpha(0);
                    controlContainer.animate()
                            .alpha(1)
                            .setInterpolator(interpolator)
                            .setDuration(500)
                            .start();
                } else {
                    controlContainer.setVisibility(View.GONE);
                }
            }
        }

        // Without slide controls the container is hidden on every path, including a rebuild after
        // recreation where no animation runs.
        if (!mShowSlideControls && controlContainer != null) {
            controlContainer.setVisibility(View.GONE);
        }

        // Give app flavors a chance to tint the intro slides background.
        final int introSlidesBackgroundOverride =
                ContextCompat.getColor(this, R.color.color_intro_slides_background_override);

        // A zero color value, fully transparent, keeps the activity's primary color as it is.
        if (introSlidesBackgroundOverride != 0) {
            setPrimaryColor(introSlidesBackgroundOverride);
        }

    }

    // OnPageChangeListener interface implementations
    // ==========================================================================================

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageSelected(int position) {
        mCurrentIntroductionPage = position;
        // With two slides, position 1 is the last one.
        final boolean lastSlide = (position == mIntroPagerAdapter.getCount() - 1);

        if (mShowSlideControls) {
            mIntroStartAppButton.setVisibility(lastSlide ? View.VISIBLE : View.GONE);
            mIntroSkipButton.setVisibility(lastSlide ? View.GONE : View.VISIBLE);

            // If we're on the last slide, do not show the 'next' button.
            mIntroNextButton.setVisibility(lastSlide ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Handle analytics opt in and opt out interactions.
     *
     * @param optIn True if the user chose 'opt in' analytics collection. False for 'opt out'.
     */
    private void handleOptInChoice(boolean optIn) {
        // The choice is logged before consents change, and each listed consent type is set to the
        // same value.
        AnalyticsManager.getInstance().logIntroductionAnalyticsConsentClicked(optIn);
        // Each string must exactly match a PrivacyConsentType constant name, since Enum.valueOf
        // throws IllegalArgumentException for any other value.
        String[] consentTypesToSet = getResources().getStringArray(R.array.initial_opt_in_consent_types);
        for (String consentTypeString : consentTypesToSet) {
            PrivacyManager.INSTANCE.changeDevicePrivacyConsent(PrivacyConsentType.valueOf(consentTypeString), optIn, true);
        }
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();

        final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();

        switch (viewId) {
            case R.id.action_opt_in:
            case R.id.action_opt_out:
                // One case serves both buttons; the view id decides the consent value passed on.
                final boolean optIn = (viewId == R.id.action_opt_in);

                handleOptInChoice(optIn);
                // Orientation is locked before startup so a rotation does not recreate the
                // activity while the task and its dialogs run.
                ActivityHelper.lockOrientation(this);
                // Marked as shown here, so later launches skip the slides and take the 1000 ms
                // path in onCreate.
                DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);

                analyticsManager.logIntroductionClosed(mIntroSlidePager.getCurrentItem());

                beginStartupTask();

                break;
            case R.id.Main_IntroductionNextButton:
                // ViewPager clamps an index past the last slide, so pressing next on the final
                // slide leaves the page unchanged.
                mIntroSlidePager.setCurrentItem(mIntroSlidePager.getCurrentItem() + 1, true);
                break;
            case R.id.action_next:
                // The first slide's own button jumps straight to the second, consent slide.
                mIntroSlidePager.setCurrentItem(1);
                break;
            case R.id.terms_and_conditions_text:
                // The URL resource is formatted with the language key, so the terms page opens in
                // the current language.
                startActivity(ActivityHelper.createExternalUrlIntent(getString(R.string.terms_and_conditions_url, getLanguage().getKey())));
                break;
            case R.id.analytics_privacy_policy_link:
                startActivity(ActivityHelper.createExternalUrlIntent(getString(R.string.privacy_policy_url, getLanguage().getKey())));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The activity registers only in beginStartupTask, so the check is needed for runs where
        // no task was started.
        final EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        if (mSplashScreenPresenter != null) {
            mSplashScreenPresenter.removeCallbacks();
            mSplashScreenPresenter = null;
        }

        if (mStartupTask != null) {
            // Passing true interrupts the worker thread; a sleep in doInBackground then ends
            // early, and the isCancelled check stops the completion event from being posted.
            mStartupTask.cancel(true);
            mStartupTask = null;
        }
        // Only dismisses when the progress dialog is still the one on top, so another dialog such
        // as a storage error is left alone.
        if (mProgressDialog != null && getDialogManager().isCurrentDialog(mProgressDialog)) {
            getDialogManager().dismissDialog();
        }
        mProgressDialog = null;
        if (mSplashScreen != null) {
            // Removes the pending delayed intro or startup runnable posted in onCreate.
            mSplashScreen.removeCallbacks(mSplashDelayRunnable);
        }
        // View references are cleared so delayed runnables and listeners that check for null stop
        // working after destruction.
        mSplashScreen = null;
        mIntroSlidePager = null;
        mIntroPagerAdapter = null;
        mIntroPageIndicator = null;
        mIntroPageControlsDivider = null;
        mIntroSkipButton = null;
        mIntroNextButton = null;
        mIntroStartAppButton = null;

        super.onDestroy();
    }

    /**
     * Checks free bytes in internal storage against two thresholds, shows a dialog when either is
     * crossed, and returns whether startup may go on.
     */
    private boolean hasEnoughSpaceToStart() {
        // Decimal units: 50,000,000 bytes blocks startup, and anything below 100,000,000 bytes
        // only warns.
        final long MINIMUM_SPACE = 50000000;     // 50MB
        final long WARNING_SPACE = 100000000;    // 100MB

        File internalDir = StorageManager.getInstance().getInternalFilesDir();

        long remainingSpace = StorageHelper.freeBytesInPath(internalDir);
        IDialogManager dialogManager = getDialogManager();

        // For example 40,000,000 free bytes shows the error and returns false, while 70,000,000
        // bytes shows an info dialog and returns true.
        if (remainingSpace < MINIMUM_SPACE) {
            ActivityHelper.lockOrientation(this);
            dialogManager.showError(getString(R.string.service_download_no_space_left)).setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The click handler finishes the activity only if its fragment manager has not
                    // already been destroyed.
                    if (!getSupportFragmentManager().isDestroyed()) {
                        finish();
                    }
                }
            });
            return false;
        } else if (remainingSpace < WARNING_SPACE) {
            dialogManager.showInfo(getString(R.string.warning_running_low_on_space));
        }

        return true;
    }

    /**
     * Launches the main activity and finishes this one.
     */
    public void launchMainActivityAndFinish() {
        // DeeplinkHandlerActivity receives the current intent, which onNewIntent keeps up to date,
        // and decides where the user goes next.
        startActivity(DeeplinkHandlerActivity.newIntent(getIntent(), this));
        finish();
    }

    /**
     * Receiver for application lifecycle events sent by {@link StartupTask}.
     *
     * @param event Incoming event.
     */
    public void onEventMainThread(StartupEvent event) {
        // greenrobot EventBus calls methods named onEventMainThread on the UI thread, so dialogs
        // and activity changes are allowed here even though events are posted from StartupTask's
        // worker thread.
        TwLog.d(getClass(), "Main class onEventMainThread: " + event);
        switch (event) {
            // Start and finish events are not handled on this screen and are ignored.
            default:
                return;
            case MESSAGE_DATABASE_FILE_INACCESSIBLE:
                ActivityHelper.lockOrientation(getActivity());

                // The error dialog offers help, which opens a language-specific help page, and
                // dismissing the dialog closes the activity, so startup ends here.
                getDialogManager().showPromptUser(getString(R.string.common_error),
                        getString(R.string.inaccessible_storage_error),
                        null,
                        getString(R.string.common_help),
                        null,
                        null).setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(ActivityHelper.createExternalUrlIntent(
                                getString(R.string.zendesk_inaccessible_storage_help_link, getLanguage().getKey())));
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                return;
            case MESSAGE_STARTUP_COMPLETE:
                TwLog.i(getClass(), "Received startup complete event");
                // This case is last in the switch, so control leaves after the launch.
                launchMainActivityAndFinish();
        }
    }

    /**
     * Runs the space check, then starts one StartupTask and subscribes this activity to its
     * events.
     */
    private void beginStartupTask() {
        // The space check runs first, so its dialogs can appear even when a task already exists; a
        // non-null task blocks a second run and a second EventBus registration.
        if (!hasEnoughSpaceToStart() || mStartupTask != null) {
            return;
        }
        EventBus.getDefault().register(this);
        mStartupTask = new StartupTask();
        // Runs on the shared thread pool instead of the default serial executor, so it is not
        // queued behind other AsyncTasks.
        mStartupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An asynchronous task that takes care of initialization and validation processes required to make sure that the app will
     * work properly.
     */
    @SuppressLint("StaticFieldLeak")
    private class StartupTask extends AsyncTask<Void, Void, Void> {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            // Locked again here because the returning-user path reaches the task without passing
            // through onClick.
            ActivityHelper.lockOrientation(Main.this);
            UserSharedPreferences sharedPreferences = UserSharedPreferences.get();

            // Show a progress dialog on the first app start or the first start of an app version,
            // unless one is already showing.
            if ((sharedPreferences.isFirstStartup() || sharedPreferences.getAppStartCountCurrentVersion() == 1) &&
                    (mProgressDialog == null || !mProgressDialog.getDialog().isShowing())) {
                // The dialog text says database upgrade only on an app update with pending
                // migrations; a first install gets the generic wait text.
                mProgressDialog = getDialogManager().showProgress(null, getString(
                        !sharedPreferences.isFirstStartup() && MigrationManager.hasPendingMigrations() ?
                                R.string.database_upgrade_progress : R.string.dialog_wait_text), -1, null, false);
                // While the splash is visible the dialog is placed at the bottom of the window.
                if (!mIntroductionShowing) {
                    mProgressDialog.setWindowGravity(Gravity.BOTTOM);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Void doInBackground(Void... nothing) {
            // The application context is used for work that outlives this activity, such as the
            // startup requests.
            final Context context = getApplicationContext();
            final Language language = getLanguage();
            final UserAccountManager userAccountManager = UserAccountManager.getInstance();   // need an instance of this to get a userId
            final long userId = userAccountManager.getSignedInUserId();
            final long startupStartTime = System.currentTimeMillis();

            TwLog.i(getClass(), "Startup task first line");

            // Cached database helpers are dropped so every database below is opened fresh.
            DBHelperFactory.removeHelpers();

            // Opening the core database and then each guide database found in it brings them up
            // now; any failure ends startup with the inaccessible-file event.
            try {
                // wake up core database
                DBHelperFactory.getHelper(DatabaseType.CORE).getWritableDatabase();

                // wake up guide databases
                for (int guideId : DBHelperFactory
                        .getHelper(DatabaseType.CORE).getCloudGuideLanguageDao().getDistinctGuideIds()) {
                    DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getWritableDatabase();
                }
            } catch (final Exception e) {
                TwLog.e(getClass(), "Guide initialization failed", e);
                // No event is posted after cancellation, because onDestroy has already
                // unregistered the activity.
                if (!isCancelled()) {
                    EventBus.getDefault().post(StartupEvent.MESSAGE_DATABASE_FILE_INACCESSIBLE);
                }
                return null;
            }

            // Migrations run only after all databases opened successfully.
            final MigrationManager migrationManager = MigrationManager.getInstance();
            migrationManager.migrate();

            final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
            analyticsManager.onAppOpen(context);

            // Network work is started from here, and the sleep below is computed after this call
            // returns.
            doStartupRequests(getNetworkManager(), userAccountManager, GuideManager.getInstance(),
                    ApiManager.getInstance(), userId, context, language);

            // For example, a minimum of 2000 ms and 500 ms of work gives a 1500 ms sleep; work
            // longer than the minimum gives a negative value and no sleep.
            long sleepDuration = mMinimumSplashScreenDurationMilliseconds -
                    (System.currentTimeMillis() - startupStartTime);

            // No waiting when the slides are up or startup already finished earlier in the
            // process.
            if (AppState.getInstance().isStartupComplete() || mIntroductionShowing) {
                // Intro is showing or app is resuming
                sleepDuration = 0;
            }

            if (sleepDuration > 0) {
                try {
                    // An interrupt from cancel(true) ends the sleep; it is logged and the task
                    // goes on to the isCancelled check.
                    Thread.sleep(sleepDuration);
                } catch (InterruptedException e) {
                    TwLog.i(getClass(), "Sleep interrupted: ", e);
                }
            }

            // Set even when cancelled, so a later StartupTask in the same process skips the splash
            // wait.
            AppState.getInstance().setStartupComplete(true);

            if (!isCancelled()) {
                TwLog.i(getClass(), "Sending startup complete event");
                EventBus.getDefault().post(StartupEvent.MESSAGE_STARTUP_COMPLETE);
            }

            return null;
        }

        /**
         * Left empty, so cancellation does not post any event or call onPostExecute.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Void unused) {
            // Undoes the lock taken in onPreExecute once background work returns, including the
            // early return after a database error.
            ActivityHelper.unlockOrientation(Main.this);
        }
    }

    /**
     * Static so the runnables capture only the passed managers and the application context, not
     * the activity.
     */
    private static void doStartupRequests(final NetworkManager networkManager,
                                          final UserAccountManager userAccountManager,
                                          final GuideManager guideManager,
                                          final ApiManager apiManager,
                                          final long userId,
                                          final Context context,
                                          final Language language) {
        // Two runnables go to Asyncer.doAsync: the first runs the server calls in the order
        // listed, and the second restores purchases.
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                // The session refresh receives whether a network connection is active at this
                // moment.
                userAccountManager.extendSession(true, true, networkManager.isActiveNetworkConnected(), language);
                guideManager.updateGuideList(userId, language);
                guideManager.updatePackageList(userId, language);
                apiManager.registerDevice(null, context, language);
                guideManager.syncDown(userId, true, language);
                guideManager.retryPendingMobileSales(userId, language);
                PrivacyManager.INSTANCE.sendConsentsToServer();
                PoiFeedbackFragment.sendPendingPoiFeedback(context);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // A new PurchaseRestorer is built for the signed-in user id captured when the task
                // started.
                new PurchaseRestorer(userId, context, language).restoreAsync();
            }
        });
    }
}
