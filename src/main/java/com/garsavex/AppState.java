/*
 * Sets up the app's shared managers in a fixed order when the process starts, but skips all setup
 * in the LeakCanary analyzer process. It keeps a static reference to itself, a context adjusted to
 * the app language that is rebuilt when that language changes, and a cached server config. When
 * setup is done it registers with a foreground monitor. Coming to the foreground hands consent,
 * session, guide sync, location and consent-upload work to Asyncer, while going to the background
 * only reapplies background location settings. Every configuration change is rebroadcast on the
 * default EventBus as a ConfigurationChangeEvent.
 */
package com.garsavex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;

import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.squareup.leakcanary.LeakCanary;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.MapAbTestSource;
import com.garsavex.analytics.firebase.FirebaseAbTestSource;
import com.garsavex.api.ApiManager;
import com.garsavex.deeplink.DeeplinkManager;
import com.garsavex.extensions.android.context.Contexts;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.ForegroundStateMonitor;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.location.LocationManager;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.migration.MigrationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.ServerConfig;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.sscdisplay.SscVisualIdentityManager;

import de.greenrobot.event.EventBus;

public class AppState extends MultiDexApplication implements ForegroundStateMonitor.Listener {

    /**
     * Assigned in onCreate before the LeakCanary check, so getInstance returns this object even in
     * the analyzer process, where nothing else is initialized.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppState sInstance;
    private ForegroundStateMonitor mForegroundStateMonitor;
    private ServerConfig mServerConfig;
    /**
     * Cached context built by LanguageManager; it stays null until an app language is available.
     */
    private Context localizedContext;

    /**
     * @return The singleton instance.
     */
    public static AppState getInstance() {
        // Returns null if called before onCreate has run.
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code reached from initialize can already call getInstance.
        sInstance = this;
        // In the LeakCanary heap-analysis process, onCreate returns without installing LeakCanary
        // or calling initialize.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        LeakCanary.install(this);
        initialize();
    }

    /**
     * Preferences, storage and language are set up with the plain application context, and
     * language comes before the first call to getLocalizedAppContext, which reads the app
     * language. initializeDeveloperOptions reads preferences through DataController, so it runs
     * after initializeUserSharedPreferences.
     */
    public void initialize() {
        // keep the order
        initializeUserSharedPreferences();
        initializeStorage();
        initializeLanguage();
        initializeDeviceInfo();
        initializeNetwork();
        initializeApiManager();
        initializeLocationManager();
        // we must initialize the consent manager before initializing the AB testing and analytics manager
        // as it depends on the current user consent to set up Firebase or MAP AB testing source
        initializePrivacyManager();
        initializeAbTestingConfig();
        initializeCrashLogging();
        initializeAnalytics();
        initializeDeveloperOptions();
        initializeAccountManager();
        initializeGuideManager();
        initializePreviewRestriction();
        initializeDeeplinkManager();
        initializeImageLoading();
        initializeDefaultTypeFace();
        initializeMigrationManager();
        initializeSscVisualIdentities();
        initializeColors();
        initializeElneViaSdk();

        // The foreground listener is added only after every initializer above has run.
        mForegroundStateMonitor = new ForegroundStateMonitor(getLocalizedAppContext());
        mForegroundStateMonitor.addListener(this);
    }

    private void initializePrivacyManager() {
        PrivacyManager.INSTANCE.initialize(getLocalizedAppContext());
    }

    private void initializeElneViaSdk() {
        ElneViaSdkManager.getInstance().initialize(getLocalizedAppContext(), LanguageManager.getInstance().getAppLanguage());
    }

    private void initializeDeeplinkManager() {
        DeeplinkManager.get().initialize(getLocalizedAppContext());
    }

    private void initializeGuideManager() {
        GuideManager.getInstance().initialize(getLocalizedAppContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Subscribers read the new Configuration from the posted event.
        EventBus.getDefault().post(new ConfigurationChangeEvent(newConfig));
    }

    private void initializeDefaultTypeFace() {
    }

    private void initializeDeviceInfo() {
        DeviceInfo.getInstance().initialize(getLocalizedAppContext());
    }

    private void initializeStorage() {
        // Storage, like preferences and language, gets the unlocalized application context.
        StorageManager.getInstance().initialize(getApplicationContext());
    }

    private void initializeNetwork() {
        NetworkManager.getInstance().initialize(getLocalizedAppContext());
    }

    private void initializeUserSharedPreferences() {
        UserSharedPreferences.get().initialize(getApplicationContext());
    }

    private void initializePreviewRestriction() {
        PreviewRestrictionManager.getInstance().initialize(getLocalizedAppContext());
    }

    private void initializeLocationManager() {
        LocationManager.getInstance().initialize(getLocalizedAppContext());
    }

    private void initializeApiManager() {
        ApiManager.getInstance().initialize(getLocalizedAppContext());
    }

    private void initializeImageLoading() {
        // Glide.get is called only to build Glide's singleton now, and its return value is
        // dropped.
        Glide.get(getLocalizedAppContext());
    }

    private void initializeDeveloperOptions() {
        // A stored false is overwritten with BuildConfig.DEBUG, but a stored true is never reset.
        // In a release build with the flag off, nothing changes and no task runs. Once the flag is
        // on, each start runs the task on the AsyncTask thread pool.
        DataController controller = DataController.getInstance();
        UserSharedPreferences prefs = controller.getUserSharedPreferences();
        if (!prefs.areDeveloperOptionsEnabled()) {
            prefs.setDeveloperOptionsEnabled(BuildConfig.DEBUG);
        }

        if (prefs.areDeveloperOptionsEnabled()) {
            new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initializeAccountManager() {
        UserAccountManager.getInstance().initialize(getLocalizedAppContext());
    }

    private void initializeAnalytics() {
        AnalyticsManager.getInstance().initialize(getLocalizedAppContext());

    }

    public void initializeAbTestingConfig() {
        final AbTestConfig abTestingConfig = AbTestConfig.get();
        // Consent comes from PrivacyManager, which initializePrivacyManager set up earlier. The
        // resource flag picks the source, and the enabled state follows consent alone. For
        // example, with the flag true and consent false, this gives new
        // FirebaseAbTestSource(false) and setEnabled(false).
        final boolean isAbTestingConsentGranted =
                PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.FIREBASE_REMOTE_CONFIG);
        abTestingConfig.initialize(getResources().getBoolean(R.bool.ab_testing_enabled)
                ? new FirebaseAbTestSource(isAbTestingConsentGranted)
                : new MapAbTestSource());
        abTestingConfig.setEnabled(isAbTestingConsentGranted);
    }

    public void initializeMigrationManager() {
        MigrationManager.getInstance().initialize(getLocalizedAppContext());
    }

    private void initializeSscVisualIdentities() {
        SscVisualIdentityManager.getInstance().initialize(getLocalizedAppContext());
    }

    private void initializeColors() {
        ColorManager.getInstance().initialize(getLocalizedAppContext());
    }

    private void initializeCrashLogging() {
        CrashLogger.getInstance().initialize(getLocalizedAppContext());
    }

    private void initializeLanguage() {
        LanguageManager.getInstance().initialize(getApplicationContext());
    }

    public Context getLocalizedAppContext() {
        LanguageManager languageManager = LanguageManager.getInstance();
        Language language = languageManager.getAppLanguage();
        // Rebuilds when a language is known and either nothing is cached or the cached primary
        // locale differs, for example after switching from English to German. Because ||
        // short-circuits, getPrimaryLocale is only reached with a non-null cached context. If the
        // language is null, the cached value, which may be null, is returned.
        if ((localizedContext == null && language != null)
                || language != null && !Contexts.getPrimaryLocale(localizedContext).equals(language.getLocale())) {
            localizedContext = languageManager.newLocalizedContext(getApplicationContext());
        }

        return localizedContext;
    }

    public ServerConfig getServerConfig() {
        // Reloads the serialized copy when nothing is cached or the cached config is not status
        // OK, and returns ServerConfig.EMPTY rather than null.
        if (mServerConfig == null || !mServerConfig.isStatusOK())  {
            mServerConfig = ServerConfig.getSerialized();
        }

        return mServerConfig == null ? ServerConfig.EMPTY : mServerConfig;
    }

    public void setServerConfig(ServerConfig config) {
        mServerConfig = config;
        // Passing null clears the cache without serializing, so the next getServerConfig falls
        // back to ServerConfig.getSerialized.
        if (mServerConfig != null) {
            mServerConfig.serialize(getLocalizedAppContext());
        }
    }

    @Override
    public void onTransitionedToForeground() {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                UserSharedPreferences prefs = UserSharedPreferences.get();
                PrivacyManager privacyManager = PrivacyManager.INSTANCE;
                privacyManager.updateSystemManagedConsentsState();

                // A guide-sync push received in the background is read here, for syncDown below,
                // and then cleared.
                final boolean isPendingPushToSyncGuides = prefs.isPendingPushToSyncGuides();
                // The flag is cleared before the startup check, so a push that arrives before
                // startup is complete is dropped rather than kept for a later foreground.
                prefs.setPendingPushToSyncGuides(false);

                // Until startup is complete, only the consent refresh and the flag reset above
                // take effect.
                if (!isStartupComplete()) {
                    return;
                }

                Language appLanguage = LanguageManager.getInstance().getAppLanguage();

                UserAccountManager accountManager = UserAccountManager.getInstance();

                accountManager.extendSession(
                        false, true, NetworkManager.getInstance().isActiveNetworkConnected(), appLanguage);

                GuideManager.getInstance().syncDown(
                        accountManager.getSignedInUserId(), isPendingPushToSyncGuides, appLanguage);

                // The same stored distance and time are applied on both foreground and background
                // transitions.
                LocationManager.getInstance().configureBackgroundLocationUpdates(
                        prefs.getBackgroundLocationDistance(), prefs.getBackgroundLocationTime());

                privacyManager.sendConsentsToServer();
            }
        });
    }

    @Override
    public void onTransitionedToBackground() {
        // Unlike the foreground path, this runs directly on the calling thread.
        final UserSharedPreferences prefs = UserSharedPreferences.get();
        LocationManager.getInstance().configureBackgroundLocationUpdates(
                prefs.getBackgroundLocationDistance(), prefs.getBackgroundLocationTime());
    }

    /**
     * @return whether the app is displayed in foreground
     */
    public boolean isInForeground() {
        // mForegroundStateMonitor is assigned only at the end of initialize, so it stays null in
        // the analyzer process.
        return mForegroundStateMonitor.isInForeground();
    }

    public void setStartupComplete(boolean isComplete) {
        // The startup flag is kept in UserSharedPreferences, not in a field of this class.
        UserSharedPreferences.get().setStartupComplete(isComplete);
    }

    public boolean isStartupComplete() {
        return UserSharedPreferences.get().isStartupComplete();
    }

    /**
     * Carries the Configuration given to onConfigurationChanged; it has no setter.
     */
    public static class ConfigurationChangeEvent {
        private Configuration mConfiguration;

        ConfigurationChangeEvent(Configuration configuration) {
            mConfiguration = configuration;
        }

        public Configuration getConfiguration() {
            return mConfiguration;
        }
    }
}
