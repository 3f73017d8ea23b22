/*
 * Robolectric tests that each launch the home screen themselves and reach a screen through taps,
 * EventBus posts or started intents. The screens covered are the signed-in guide row, the
 * unlimited package banner, the package offers with guide search, the map upgrade wizard and the
 * device-limit list. Before each test the database helpers are removed and the introduction is
 * marked as shown. Where a test needs them, map entries or a device limit on the backend's server
 * are set up before the launch. Started activities and services are read from shadows and run by
 * hand, and scrollToEnd brings lower rows into view while a wait polls.
 */
package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import android.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapUpgradeActivity;
import com.garsavex.activities.account.DeviceLimitReachedActivity;
import com.garsavex.activities.account.SignInActivity;
import com.garsavex.activities.guide.SearchGuidesActivity;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.activities.welcome.WelcomeAccountFragment;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.LocationMapEntryDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.LocationMapEntry;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Screens reached from the app's start: the signed-in home screen's guide row, guide search, the
 * map upgrade wizard and the device-limit list, and the offers that the welcome page's banner and
 * the offers page show.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutScreensTest {
    /**
     * Id under which the unlimited package is looked up in the package list before its banner is
     * searched for.
     */
    private static final int UNLIMITED = 104;

    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @Before
    public void startAfresh() {
        // Runs before each test, ahead of any launch, so the databases are reached through helpers
        // created during that test.
        DBHelperFactory.removeHelpers();
        UserSharedPreferences.get().setAppIntroductionShown(true);
    }

    @Test
    public void theSignedInHomeScreenShowsItsGuideRow() {
        MainActivity home = AppLaunch.launchHome(RuntimeEnvironment.getApplication());
        // The account header starts sign-in, and AppLaunch.signIn completes it with the password;
        // the test then polls until the account reports signed in.
        home.findViewById(R.id.NavigationDrawerAccountHeader).performClick();
        AppLaunch.signIn("demo1234");
        AppLaunch.await(() -> UserAccountManager.getInstance().isSignedIn());

        // back on the home screen, the user swipes to the guides and back to the welcome page
        EventBus.getDefault().post(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
        EventBus.getDefault().post(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.HUB));
        // The welcome fragment's view is searched for the guide card, which fills asynchronously
        // and is therefore awaited.
        View welcome = home.getSupportFragmentManager().getFragments().stream()
                .filter(WelcomeAccountFragment.class::isInstance).findFirst().get().getView();
        AppLaunch.await(() -> AppLaunch.find(welcome, R.id.GuideGridItem_PrimaryTapDetector, "Sampleton") != null);
    }

    /**
     * The welcome page's unlimited banner opens the unlimited package's purchase screen, with the
     * store's price of the package and the listed single-guide option's price (2.99 EUR, which the
     * backend gives in the device's currency, US$3.23).
     */
    @Test
    public void theWelcomePagesUnlimitedBannerOpensItsPurchaseScreen() {
        MainActivity home = AppLaunch.launchHome(RuntimeEnvironment.getApplication());
        RecyclerView welcome = home.getSupportFragmentManager().getFragments().stream()
                .filter(WelcomeAccountFragment.class::isInstance).findFirst().get().getView().findViewById(R.id.recycler_view);
        String bannerTitle = home.getString(R.string.guide_purchase_unlimited_package_title);
        View[] banner = new View[1];
        // Polls until the package list holds the unlimited package and a visible welcome row shows
        // the banner title. Until then scrollToEnd moves to the last row and returns false, so the
        // next poll sees rows further down. The matching row is kept in banner[0].
        AppLaunch.await(() -> GuideManager.getInstance().getCurrentPackageList().getPackageDataModel(UNLIMITED) != null
                && (banner[0] = IntStream.range(0, welcome.getChildCount()).mapToObj(welcome::getChildAt)
                .filter(row -> AppLaunch.showsText(row, bannerTitle)).findFirst().orElse(null)) != null || scrollToEnd(welcome));
        banner[0].performClick();

        PurchaseActivity purchase = AppLaunch.start(PurchaseActivity.class, shadowOf(home).getNextStartedActivity());
        assertTrue(AppLaunch.showsText(purchase, "All guides"));
        // The package name shows at once, but both prices come later and are awaited together.
        AppLaunch.await(() -> AppLaunch.showsText(purchase, "€19.99") && AppLaunch.showsText(purchase, "US$3.23"));
    }

    @Test
    public void guideSearchFindsAGuide() {
        MainActivity home = AppLaunch.launchHome(RuntimeEnvironment.getApplication());
        // Taps the Three guides package card on the offers page and receives its purchase screen.
        // The home screen stays behind it for the checks that follow.
        PurchaseActivity purchase = AppLaunch.tapCard(home, MainActivity.StartScreenPage.SPECIAL_OFFERS,
                R.id.package_card_primary_tap_detector, "Three guides", PurchaseActivity.class);
        // the offers page lists the unlimited package beside it
        assertNotNull(AppLaunch.find(home.getWindow().getDecorView(), R.id.package_card_primary_tap_detector, "All guides"));
        // at the list's top, the offers page's first row, its intro card, starts below the app bar and tabs
        RecyclerView offers = home.findViewById(R.id.PackageGridFragment_RecyclerView);
        AppLaunch.scrollToTop(offers);
        // getTop is relative to the list's parent and is compared with the container's height,
        // which relies on both starting at the same top.
        assertTrue(offers.getChildAt(0).getTop() >= home.findViewById(R.id.MainActivity_NavigationContainer).getHeight());

        // buying a single guide first asks which one
        purchase.findViewById(R.id.single_guide_card).performClick();
        // The single-guide card starts the guide search. Its SearchView is the action view of the
        // search item in the app bar's menu.
        SearchGuidesActivity search = AppLaunch.start(SearchGuidesActivity.class, shadowOf(purchase).getNextStartedActivity());
        Toolbar appBar = search.findViewById(R.id.garsavex_AppBar);
        SearchView searchView = (SearchView) appBar.getMenu().findItem(R.id.action_search).getActionView();
        AppLaunch.await(() -> AppLaunch.showsText(search, "Sampleton"));
        // The query is typed without submitting. A two-second idle lets the filter run, then
        // Sampleton must drop out while Exampleburg stays.
        searchView.setQuery("Example", false);
        AppLaunch.idle(Duration.ofSeconds(2));
        AppLaunch.await(() -> !AppLaunch.showsText(search, "Sampleton"));
        assertTrue(AppLaunch.showsText(search, "Exampleburg"));
    }

    @Test
    public void theMapUpgradeWizardUpgradesOlderMaps() throws Exception {
        // an earlier install left maps of an older version on the device
        UserSharedPreferences.get().setAppStartCount(5);
        UserSharedPreferences.get().setZentatecCurrentVersion("20170101");
        LocationMapEntryDao maps = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao();
        // Entry 2001 is named Sampleton and entry 2002 Exampleburg. Both carry the same older
        // version as the preference set above.
        for (int locationId : new int[] {2001, 2002}) {
            LocationMapEntry entry = new LocationMapEntry();
            entry.setLocationId(locationId);
            entry.setName(locationId == 2001 ? "Sampleton" : "Exampleburg");
            entry.setVersion("20170101");
            maps.create(entry);
        }

        MainActivity home = AppLaunch.launchHome(RuntimeEnvironment.getApplication());
        // Three idle seconds pass before the started intent is awaited and started as
        // MapUpgradeActivity. The wizard must stay open on its second slide, with the upgrade
        // button showing.
        AppLaunch.idle(Duration.ofSeconds(3));
        MapUpgradeActivity upgrade = AppLaunch.start(MapUpgradeActivity.class, AppLaunch.awaitStartedActivity(home));
        assertFalse(upgrade.isFinishing());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.MapUpgradeFragment_Slide2).getVisibility());
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.MapUpgradeFragment_Button_Upgrade).getVisibility());

        // Upgrade downloads and installs both maps, one after the other, and their entries take the new version
        AppLaunch.await(() -> AppLaunch.showsText(upgrade, "Sampleton") && AppLaunch.showsText(upgrade, "Exampleburg"));
        upgrade.findViewById(R.id.MapUpgradeFragment_Button_Upgrade).performClick();
        // One service instance receives both download intents in turn, with start ids 1 and 2,
        // because Robolectric does not run started services itself. Each intent is awaited, since
        // the downloads come one after the other.
        ServiceController<DownloadManagerService> service = Robolectric.buildService(DownloadManagerService.class).create();
        for (int i = 1; i <= 2; i++) {
            Intent[] download = new Intent[1];
            AppLaunch.await(() -> (download[0] = shadowOf(upgrade).getNextStartedService()) != null);
            service.withIntent(download[0]).startCommand(0, i);
        }
        AppLaunch.await(() -> upgrade.findViewById(R.id.MapUpgradeFragment_Slide2_SuccessfulMessage).getVisibility() == View.VISIBLE);
        // Destroyed once success shows, so the service's lifecycle ends within the test.
        service.destroy();
        // After success the total size is hidden, and both entries remain but now hold the max
        // version string resource.
        assertEquals(View.INVISIBLE, upgrade.findViewById(R.id.MapUpgradeFragment_Slide2_Total_Size).getVisibility());
        List<LocationMapEntry> upgraded = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().queryForAll();
        assertEquals(2, upgraded.size());
        for (LocationMapEntry entry : upgraded) {
            assertEquals(upgrade.getString(R.string.zentatec_max_version), entry.getVersion());
        }
    }

    @Test
    public void aRowOfTheDeviceLimitListDeactivatesThatDevice() throws Exception {
        // With a limit of one device, a sign-in from another device fills the limit first, so this
        // device's sign-in leads to the device-limit screen.
        backend.server().setDeviceLimit(1);
        signInFromAnotherDevice("demo@example.com", "demo1234");
        MainActivity home = AppLaunch.launchHome(RuntimeEnvironment.getApplication());
        home.findViewById(R.id.NavigationDrawerAccountHeader).performClick();
        SignInActivity signIn = AppLaunch.signIn("demo1234");
        DeviceLimitReachedActivity limit = AppLaunch.start(DeviceLimitReachedActivity.class, AppLaunch.awaitStartedActivity(signIn));

        ViewGroup rows = limit.findViewById(R.id.device_limit_reached_fragment_device_list_container);
        // Only the other device is listed: a single row labelled with the device model that
        // signInFromAnotherDevice sent.
        assertEquals(1, rows.getChildCount());
        assertTrue(AppLaunch.showsText(limit, "Other phone"));
        rows.getChildAt(0).performClick();
        // A short idle lets the confirmation dialog appear before its positive button is read and
        // clicked.
        AppLaunch.idle(Duration.ofMillis(100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // with that device deactivated, this one is signed in and back on the home screen
        Intent next = AppLaunch.awaitStartedActivity(limit);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(UserAccountManager.getInstance().isSignedIn());
    }

    /**
     * Scrolls the list to its end; false, so that a wait on it goes on.
     */
    private static boolean scrollToEnd(RecyclerView list) {
        // The guard keeps a list with no adapter or no items from being scrolled to position -1;
        // the false return keeps the caller's wait polling.
        if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        }
        return AppLaunch.later();
    }

    private void signInFromAnotherDevice(String email, String password) throws Exception {
        // Posts a form sign-in straight to the backend server's sign-in path, outside the app. It
        // uses a different device hash and model from this device, which is what fills the
        // one-device limit.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.server().url() + "/user_mgmt_sign_in").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("provider=garsavex&ua_hash=other-phone&device_model=Other+phone&email=" + email + "&password=" + password)
                    .getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the request, and the server must answer 200 before the app's
        // own sign-in runs.
        assertEquals(200, connection.getResponseCode());
    }
}
