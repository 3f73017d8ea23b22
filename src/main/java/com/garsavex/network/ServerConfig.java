/*
 * Snapshot of server-supplied configuration, built once from a ServerConfigResponse and read
 * through getters that replace missing values with empty collections, empty strings or fixed
 * defaults. refresh issues a ServerConfigRequest. Its listener builds a config, and only when both
 * HTTP and API status are OK does it install the config in AppState, store the guide version and
 * background location settings, load exchange rates, reconfigure background location, schedule
 * notifications and post a sticky success event. A failed or erroring refresh posts a sticky
 * failure event carrying the config AppState already holds. A config can be written to and loaded
 * back from server.cfg through FileHelper.
 */
package com.garsavex.network;

import android.content.Context;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.ads.AdNetwork;
import com.garsavex.helpers.ExchangeRatesManager;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Publisher;
import com.garsavex.network.api.ServerConfigRequest;
import com.garsavex.network.api.ServerConfigResponse;
import com.garsavex.notification.TwNotificationManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ServerConfig implements Serializable {

    private static final long serialVersionUID = -6262028705523010875L;

    /**
     * Posted sticky on the default EventBus after each finished or failed refresh, so a subscriber
     * that registers later still gets the latest outcome; on failure it carries the previous
     * config and success false.
     */
    public static final class ServerConfigRefreshedEvent {
        private final ServerConfig mServerConfig;
        private final ServerConfigResponse mServerConfigResponse;
        private final boolean mIsSuccess;

        public ServerConfigRefreshedEvent(@Nullable ServerConfig serverConfig, @Nullable ServerConfigResponse serverConfigResponse, boolean isSuccess) {
            mServerConfig = serverConfig;
            mServerConfigResponse = serverConfigResponse;
            mIsSuccess = isSuccess;
        }

        public @Nullable ServerConfig getServerConfig() {
            return mServerConfig;
        }

        public @Nullable ServerConfigResponse getServerConfigResponse() {
            return mServerConfigResponse;
        }

        public boolean isSuccess() {
            return mIsSuccess;
        }
    }

    @SuppressWarnings({"ConstantConditions", "RedundantSuppression"})
    public static final ServerConfig EMPTY = new ServerConfig(null);

    public static final String SERVER_CONFIG_FILE_NAME = "server.cfg";

    private int mGuideVersion = 0;
    private List<String> mZentatecAvailableVersions;
    private @Nullable List<AdNetwork> mAdNetworkPrioritiesFree;
    private @Nullable List<AdNetwork> mAdNetworkPrioritiesPaid;
    private @Nullable String mExchangeRatesFromEURcsv;
    private @Nullable String mBlogUrl;
    private boolean mIsStatusOk;
    private Map<String, Integer> mCrmNotificationInts;
    private Map<String, String> mCrmNotificationStrings;
    private boolean mEnhancedRatingEnabled;
    private long mSessionCheckHoldoffSeconds;
    private long mGetMobileSalesHoldoffSeconds;
    private boolean mFlightBookingEnabled;
    /**
     * Null here makes isFlightBookingBlacklisted report every location as blacklisted.
     */
    private Set<Integer> mFlightBookingLocationBlacklist;
    private boolean mOpenHelpAsEmail;
    private Map<String, String> mAbTestEntries;
    private @Nullable Set<Integer> mChapterIdBlackList;
    /**
     * Maps a publisher id to the set of its author ids; getPublisherForAuthorId searches the
     * values and getAuthorIdForPublisher searches the keys.
     */
    private @Nullable Map<Integer, Set<Integer>> publisherIdToAuthorIds;
    private Map<String, String> stringTransliterations;
    /**
     * Keyed by client id, with each value holding the audiences that client id serves;
     * getGoogleSignInClientId searches it by audience.
     */
    private @Nullable Map<String, Set<String>> googleSignInClientIds;
    private @Nullable String instagramUrl;
    private long backgroundLocationDistance;
    private long backgroundLocationTime;
    private boolean facebookLoginEnabled;
    private boolean googleLoginEnabled;
    private boolean whatsNewEnabled;

    public ServerConfig(@Nullable ServerConfigResponse serverConfigResponse) {
        // A null response leaves every field at its default, which is how EMPTY is built.
        if (serverConfigResponse == null) {
            return;
        }
        // Both the HTTP status and the API status must be OK; otherwise the listener does not
        // install this config.
        mIsStatusOk = serverConfigResponse.isHttpStatusOk() && serverConfigResponse.isApiStatusOK();
        mGuideVersion = serverConfigResponse.getGuideVersion();
        mZentatecAvailableVersions = serverConfigResponse.getZentatecAvailableVersions();
        mAdNetworkPrioritiesFree = serverConfigResponse.getAdNetworkFree();
        mAdNetworkPrioritiesPaid = serverConfigResponse.getAdNetworkPaid();
        mExchangeRatesFromEURcsv = serverConfigResponse.getExchangeRatesFromEURcsv();
        mBlogUrl = serverConfigResponse.getBlogUrl();
        mCrmNotificationInts = serverConfigResponse.getCrmNotificationInts();
        mCrmNotificationStrings = serverConfigResponse.getCrmNotificationStrings();
        mEnhancedRatingEnabled = serverConfigResponse.isEnhancedRatingEnabled();
        mSessionCheckHoldoffSeconds = serverConfigResponse.getSessionCheckHoldoffSeconds();
        mGetMobileSalesHoldoffSeconds = serverConfigResponse.getGetMobileSalesHoldoffSeconds();
        mFlightBookingEnabled = serverConfigResponse.isFlightBookingEnabled();
        mFlightBookingLocationBlacklist = serverConfigResponse.getFlightBookingLocationBlacklist();
        mOpenHelpAsEmail = serverConfigResponse.shouldOpenHelpAsEmail();
        mAbTestEntries = serverConfigResponse.getAbTestEntries();
        mChapterIdBlackList = serverConfigResponse.getChapterIdBlacklist();
        publisherIdToAuthorIds = serverConfigResponse.getPublisherIdToAuthorIds();
        stringTransliterations = serverConfigResponse.getStringTransliterations();
        googleSignInClientIds = serverConfigResponse.getGoogleSignInClientIds();
        instagramUrl = serverConfigResponse.getInstagramUrl();
        backgroundLocationDistance = serverConfigResponse.getBackgroundLocationDistance();
        backgroundLocationTime = serverConfigResponse.getBackgroundLocationTime();
        facebookLoginEnabled = serverConfigResponse.isFacebookLoginEnabled();
        googleLoginEnabled = serverConfigResponse.isGoogleLoginEnabled();
        whatsNewEnabled = serverConfigResponse.isWhatsNewEnabled();
    }

    public int getGuideVersion() {
        return mGuideVersion;
    }

    public List<String> getZentatecAvailableVersions() {
        return mZentatecAvailableVersions == null ? Collections.<String>emptyList() : mZentatecAvailableVersions;
    }

    public List<AdNetwork> getAdNetworkPrioritiesFree() {
        return mAdNetworkPrioritiesFree == null ? Collections.<AdNetwork>emptyList() : mAdNetworkPrioritiesFree;
    }

    public List<AdNetwork> getAdNetworkPrioritiesPaid() {
        return mAdNetworkPrioritiesPaid == null ? Collections.<AdNetwork>emptyList() : mAdNetworkPrioritiesPaid;
    }

    public Map<String, Integer> getCrmNotificationInts() {
        return mCrmNotificationInts == null ? Collections.<String, Integer>emptyMap() : mCrmNotificationInts;
    }

    public Map<String, String> getCrmNotificationStrings() {
        return mCrmNotificationStrings == null ? Collections.<String, String>emptyMap() : mCrmNotificationStrings;
    }

    public boolean isEnhancedRatingEnabled() {
        return mEnhancedRatingEnabled;
    }

    public @NotNull String getExchangeRatesFromEURcsv() {
        return mExchangeRatesFromEURcsv == null ? "" : mExchangeRatesFromEURcsv;
    }

    public @NotNull String getBlogUrl() {
        return mBlogUrl == null ? "" : mBlogUrl;
    }

    public @NotNull String getInstagramUrl() {
        return (instagramUrl == null) ? "" : this.instagramUrl;
    }

    /** Indicates the amount of time that has to go between user "is-logged-in" checks. */
    public long getSessionCheckHoldoffSeconds() {
        // 0 means unset and becomes 10 minutes, which is 600 seconds; any other value, negative
        // ones included, is returned unchanged.
        return mSessionCheckHoldoffSeconds == 0
                ? TimeUnit.SECONDS.convert(10, TimeUnit.MINUTES)
                : mSessionCheckHoldoffSeconds;
    }

    /** Indicates the amount of time that has to go between fetches of mobile sales. */
    public long getGetMobileSalesHoldoffSeconds() {
        // Same rule with a 15-minute default, so a stored 0 yields 900 seconds.
        return mGetMobileSalesHoldoffSeconds == 0
                ? TimeUnit.SECONDS.convert(15, TimeUnit.MINUTES)
                : mGetMobileSalesHoldoffSeconds;
    }

    public static @Nullable ServerConfig getSerialized() {
        // Reads from StorageManager's internal files directory; the cast assumes the file holds a
        // ServerConfig as written by serialize.
        final File serverConfigFile = new File(StorageManager.getInstance().getInternalFilesDir(), SERVER_CONFIG_FILE_NAME);
        return (ServerConfig) FileHelper.loadObject(serverConfigFile);
    }

    public void serialize(Context context) {
        // Writes the whole object, so every field type must stay serializable for the write to
        // succeed.
        final File serverConfigFile = new File(context.getFilesDir(), SERVER_CONFIG_FILE_NAME);
        FileHelper.writeObject(this, serverConfigFile);
    }

    public boolean isStatusOK() {
        return mIsStatusOk;
    }

    public boolean isFlightBookingEnabled() {
        return mFlightBookingEnabled;
    }

    public boolean isFlightBookingBlacklisted(int locationId) {
        // A missing blacklist counts every location as blacklisted, so flight booking stays
        // blocked until the server sends one; for example, a null set with location 5 returns
        // true.
        return mFlightBookingLocationBlacklist == null || mFlightBookingLocationBlacklist.contains(locationId);
    }

    public boolean shouldOpenHelpAsEmail() {
        return mOpenHelpAsEmail;
    }

    public Map<String, String> getAbTestEntries() {
        if (mAbTestEntries == null) {
            // When no entries were received, a new empty HashMap is returned on each call, so
            // anything put into it is not kept.
            return new HashMap<>();
        } else {
            return mAbTestEntries;
        }
    }

    public Set<Integer> getChapterIdBlackList() {
        return (mChapterIdBlackList == null) ? Collections.<Integer>emptySet() : mChapterIdBlackList;
    }

    public boolean isChapterBlacklisted(int chapterId) {
        return getChapterIdBlackList().contains(chapterId);
    }

    public @NotNull Publisher getPublisherForAuthorId(int authorId) {
        if (publisherIdToAuthorIds != null) {
            // Returns the publisher of the first entry, in the map's iteration order, whose author
            // set contains the id; no match or no map gives Publisher.NONE.
            for (Map.Entry<Integer, Set<Integer>> publisherEntry : publisherIdToAuthorIds.entrySet()) {
                if (publisherEntry.getValue().contains(authorId)) {
                    return Publisher.fromPublisherId(publisherEntry.getKey());
                }
            }
        }
        return Publisher.NONE;
    }

    public @Nullable Integer getAuthorIdForPublisher(Publisher publisher) {
        if (publisherIdToAuthorIds != null) {
            final Set<Integer> authorIds = publisherIdToAuthorIds.get(publisher.id);
            if (authorIds != null) {
                // Takes the first author id in the set's iteration order; an empty set makes
                // next() throw NoSuchElementException.
                return authorIds.iterator().next();
            }
        }
        return null;
    }

    public @NotNull Map<String, String> getStringTransliterations() {
        return stringTransliterations == null ? Collections.<String, String>emptyMap() : stringTransliterations;
    }

    public @NotNull String getGoogleSignInClientId(String audience) {
        if (googleSignInClientIds == null) {
            return "";
        }
        // Returns the first client id whose audience set contains the audience, or an empty string
        // when none does or no map was received.
        for (Map.Entry<String, Set<String>> clientEntry : googleSignInClientIds.entrySet()) {
            if (clientEntry.getValue().contains(audience)) {
                return clientEntry.getKey();
            }
        }
        return "";
    }

    public long getBackgroundLocationDistance() { return backgroundLocationDistance; }

    public long getBackgroundLocationTime() { return backgroundLocationTime; }

    public boolean isFacebookLoginEnabled() { return facebookLoginEnabled; }

    public boolean isGoogleLoginEnabled() { return googleLoginEnabled; }

    public boolean isWhatsNewEnabled() { return whatsNewEnabled; }

    /**
     * Sends a request to the server for a new {@link ServerConfig} object.
     */
    public static void refresh() {
        // Built with the localized app context and the current app language; the outcome arrives
        // only through ServerConfigListener.
        final ServerConfigRequest request = new ServerConfigRequest(AppState.getInstance().getLocalizedAppContext(), LanguageManager.getInstance().getAppLanguage());

        NetworkManager.getInstance().executeAsync(request, new ServerConfigListener());
    }

    /**
     * Listens for the ServerConfigRequest to finish and processes the ServerConfig object.
     */
    private final static class ServerConfigListener implements ConnectionListener<ServerConfigResponse> {

        @Override
        public void onStart(Request<ServerConfigResponse> request) {
            // intentionally empty
        }

        @Override
        public void onFinish(Request<ServerConfigResponse> request, final ServerConfigResponse response) {
            // A new config replaces the current one only when its status is OK.
            final ServerConfig serverConfig = new ServerConfig(response);
            // A config that is not OK is never installed, and the event reuses AppState's current
            // config so subscribers keep working with it.
            if (!serverConfig.isStatusOK()) {
                EventBus.getDefault().postSticky(new ServerConfigRefreshedEvent(AppState.getInstance().getServerConfig(), response, false));
                return;
            }
            final AppState appState = AppState.getInstance();
            // Installed first, so every later step and the success event run while AppState
            // already holds the new config.
            appState.setServerConfig(serverConfig);

            final DataController dataController = DataController.getInstance();
            final UserSharedPreferences userSharedPrefs = dataController.getUserSharedPreferences();
            userSharedPrefs.setGuideVersion(serverConfig.getGuideVersion());
            // Background location values come straight from the response; the config holds the
            // same values, copied in its constructor.
            userSharedPrefs.setBackgroundLocationDistance(response.getBackgroundLocationDistance());
            userSharedPrefs.setBackgroundLocationTime(response.getBackgroundLocationTime());

            if (serverConfig.getExchangeRatesFromEURcsv() != null) {
                try {
                    // Parse failures are caught and printed, so they don't stop the location,
                    // notification and event steps that follow.
                    ExchangeRatesManager.getInstance().parseAndStoreEuroExchangeRates(serverConfig.getExchangeRatesFromEURcsv());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            final LocationManager locationManager = LocationManager.getInstance();
            // Applies the distance and time just stored in preferences to live background location
            // updates.
            locationManager.configureBackgroundLocationUpdates(response.getBackgroundLocationDistance(), response.getBackgroundLocationTime());

            TwNotificationManager.scheduleNoGuideReminders(appState.getApplicationContext());
            TwNotificationManager.scheduleEventBasedDiscount(appState.getApplicationContext());

            TwLog.i(getClass(), "Server configuration processed.");
            // The success event is posted last, after all side effects have run.
            EventBus.getDefault().postSticky(new ServerConfigRefreshedEvent(serverConfig, response, true));
        }

        @Override
        public void onCancel(Request<ServerConfigResponse> request) {
            // intentionally empty
        }

        @Override
        public void onError(Request<ServerConfigResponse> request, Exception exception) {
            // An error has no response, so the event carries the current config, a null response
            // and success false.
            EventBus.getDefault().postSticky(new ServerConfigRefreshedEvent(AppState.getInstance().getServerConfig(), null, false));
        }
    }
}
