package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.DeeplinkHandlerActivity;
import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.garsavex.activities.tripplanner.DayOverviewActivity;
import com.garsavex.activities.tripplanner.LocationPlaceListItemProvider;
import com.garsavex.activities.tripplanner.TripOverviewActivity;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseContext;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideShortcutManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.TransientGuide;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs of a downloaded guide and its trips, each from the app's start: links into the guide,
 * its place search, its deletion and the trip sync.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {
    private static final int SAMPLETON = 2001;

    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @Before
    public void startTheApp() {
        UserSharedPreferences.get().setAppIntroductionShown(true);
        AppLaunch.launchHome(context);
    }

    @After
    public void tearDown() {
        // The screens' delayed work ends here, on this test's databases, not in the next test.
        AppLaunch.idle(Duration.ofSeconds(2));
        DBHelperFactory.removeHelpers();
    }

    /**
     * Starts the app with the link as a launcher shortcut or a browser does, and follows the router
     * to the screen it starts.
     */
    private <A extends Activity> A openLink(Intent link, Class<A> screen) {
        Robolectric.buildActivity(Main.class, link.setClass(context, Main.class)).setup();
        AppLaunch.idle(Duration.ofSeconds(1));
        Robolectric.buildActivity(DeeplinkHandlerActivity.class, awaitStarted(DeeplinkHandlerActivity.class, link.getData())).setup();
        return Robolectric.buildActivity(screen, awaitStarted(screen, null)).setup().get();
    }

    /**
     * Waits for the app to start the screen (with the data, if given), passing over the others.
     */
    private Intent awaitStarted(Class<?> screen, Uri data) {
        Intent[] started = new Intent[1];
        AppLaunch.await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())
                    && (data == null || data.equals(next.getData()))) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    @Test
    public void aLinkToAPlaceOpensItsPageAndTheTripShortcutOpensTheTrip() throws Exception {
        TransientGuide guide = AppLaunch.downloadGuide(SAMPLETON);
        Activity place = openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travel-app.example/locations/5101")),
                PlaceDetailActivityB.class);
        AppLaunch.await(() -> "Clock Tower".contentEquals(place.getTitle()));

        PlaceList trip = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Weekend", 0xFF326EE8,
                SAMPLETON, 0L, Language.en, null, false);
        GuideShortcutManager.INSTANCE.createAllShortcuts(guide, 0L, context, trip);
        Intent shortcut = null;
        for (ShortcutInfo info : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (info.getIntent().getDataString().contains("/trips/")) {
                shortcut = info.getIntent();
            }
        }
        Activity overview = openLink(shortcut, TripOverviewActivity.class);
        AppLaunch.await(() -> AppLaunch.showsText(overview, "Weekend"));
    }

    /**
     * A place added to a new trip shows in the trip's first day, opened from the trip's days screen,
     * under the day screen's tutorial, which shows once and goes on a tap.
     */
    @Test
    public void aPlaceAddedToANewTripShowsInItsDayUnderTheTutorialOnce() throws Exception {
        TransientGuide guide = AppLaunch.downloadGuide(SAMPLETON);
        PlaceList trip = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Weekend", 0xFF326EE8,
                SAMPLETON, 0L, Language.en, null, false);
        // As the place page's trip panel adds it: the page's item for the place, at the end of the trip.
        TripPlannerDataHelper.addItemToPlaceList(new LocationPlaceListItemProvider(5101, SAMPLETON, Language.en).getPlaceListItem(), trip);

        Activity days = AppLaunch.start(TripOverviewActivity.class, TripOverviewActivity.newIntent(trip, "Weekend", guide, context));
        AppLaunch.await(() -> days.findViewById(R.id.root_container) != null || AppLaunch.later());
        days.findViewById(R.id.root_container).performClick();
        for (int visit = 0; visit < 2; visit++) {
            Activity day = AppLaunch.start(DayOverviewActivity.class, shadowOf(days).getNextStartedActivity());
            AppLaunch.await(() -> AppLaunch.showsText(day, "Clock Tower") || AppLaunch.later());
            // The tutorial over the day's add button comes a second after the list, on the first visit only.
            AppLaunch.idle(Duration.ofSeconds(2));
            String tutorial = day.getString(R.string.trip_planner_add_places_to_day_tutorial);
            assertEquals(visit == 0, AppLaunch.showsText(day, tutorial));
            View screen = day.getWindow().getDecorView();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
            }
            assertFalse(AppLaunch.showsText(day, tutorial));
            days.findViewById(R.id.root_container).performClick();
        }
    }

    @Test
    public void aSignedInTripSyncsUpAndAfterTheLocalDataIsClearedSyncsDownTwice() throws Exception {
        UserAccountManager accounts = UserAccountManager.getInstance();
        accounts.signInAsync(new GarsavexIdentityProvider("demo1234"), "demo@example.com", null, null, true, false, null, Language.en);
        AppLaunch.await(() -> accounts.getSignedInUser() != null);
        long userId = accounts.getSignedInUserId();
        TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Weekend", 0xFF326EE8, SAMPLETON, userId,
                Language.en, null, false);
        assertTrue(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false, SAMPLETON));

        for (int i = 0; i < 2; i++) {
            DBHelperFactory.getHelper(DatabaseType.CORE).deleteDatabase();
            assertTrue(TripPlannerDataHelper.getAllPlaceLists(SAMPLETON, userId).isEmpty());
            assertTrue(TripPlannerDataHelper.syncTrips(userId, true, context, Language.en, false, SAMPLETON));
            assertEquals("Weekend", TripPlannerDataHelper.getAllPlaceLists(SAMPLETON, userId).get(0).getName());
        }
    }

    /**
     * Starts the app again, with Sampleton downloaded, and taps the guide's card on the home screen's
     * guides page.
     */
    private GuideStartActivity openSampleton() {
        MainActivity home = AppLaunch.launchHome(context);
        EventBus.getDefault().post(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
        View[] card = new View[1];
        AppLaunch.await(() -> (card[0] = AppLaunch.find(home.getWindow().getDecorView(), R.id.GuideGridItem_PrimaryTapDetector, "Sampleton")) != null);
        card[0].performClick();
        return AppLaunch.start(GuideStartActivity.class, AppLaunch.awaitStartedActivity(home));
    }

    /**
     * The guide's search button opens its place search, where "Clock" finds the Clock Tower alone.
     */
    @Test
    public void theGuidesSearchFindsItsPlaceByName() throws Exception {
        AppLaunch.downloadGuide(SAMPLETON);
        GuideStartActivity start = openSampleton();
        shadowOf(start).clickMenuItem(R.id.action_search);
        Activity search = AppLaunch.start(TopLevelGuidePoiSearchActivity.class, AppLaunch.awaitStartedActivity(start));
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Clock", false);
        RecyclerView results = search.findViewById(R.id.SscGridFragment_RecyclerView);
        AppLaunch.await(() -> results.getAdapter().getItemCount() == 1 && AppLaunch.showsText(search, "Clock Tower") || AppLaunch.later());
    }

    /**
     * The download screen's delete button, once confirmed, removes the guide's files and returns to
     * the home screen.
     */
    @Test
    public void theDownloadScreensDeleteButtonRemovesTheGuideAndReturnsHome() throws Exception {
        TransientGuide guide = AppLaunch.downloadGuide(SAMPLETON);
        GuideStartActivity start = openSampleton();
        File database = new DatabaseContext(context, DatabaseType.GUIDES).getDatabasePath("guidedata_2001.sqlite");
        assertTrue(database.exists());
        GuideDownloadActivity download = AppLaunch.start(GuideDownloadActivity.class,
                GuideDownloadActivity.newIntent(guide, start, false));
        // The download screen covers the guide's start screen, which the system pauses and stops
        // before the guide can go (the start screen's pause reads the guide's restrictions).
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(start);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(start);
        // The screen's waiting dialog covers it while the guide's map list loads, and the list, once
        // in, is looked up in the guide's database: a user taps delete after it, and so does the test.
        AppLaunch.await(() -> !download.getDialogManager().isShowingDialog());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        download.findViewById(R.id.GuideDownloadFragment_Button_Delete).performClick();
        AppLaunch.idle(Duration.ofMillis(100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] delete = new Intent[1];
        AppLaunch.await(() -> (delete[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        Robolectric.buildService(DownloadManagerService.class).create().withIntent(delete[0]).startCommand(0, 1);

        awaitStarted(MainActivity.class, null);
        AppLaunch.await(() -> !database.exists() && !GuideManager.getInstance().getCurrentGuideList().isDownloaded(SAMPLETON, Language.en));
    }
}
