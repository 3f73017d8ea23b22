/*
 * Robolectric tests of what builds on a downloaded guide with id 2001: place and trip links and
 * shortcuts, a trip's day screen and its one-time tutorial, trip sync for a signed-in user, the
 * trip planner's My Pins list, the guide's place search, and deleting the guide. Trips and pins
 * are often created directly through TripPlannerDataHelper. Screens are then started with
 * AppLaunch.start and polled with AppLaunch.await until the expected text appears. Started
 * activities and services are read from Robolectric shadows and run by hand, and
 * AppLaunch.endScreensWork runs after every test.
 */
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
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.garsavex.activities.tripplanner.DayOverviewActivity;
import com.garsavex.activities.tripplanner.LocationPlaceListItemProvider;
import com.garsavex.activities.tripplanner.TripActivity;
import com.garsavex.activities.tripplanner.TripOverviewActivity;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.activities.tripplanner.TripPlannerStartActivity;
import com.garsavex.activities.welcome.WelcomeAccountFragment;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseContext;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideShortcutManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.TransientGuide;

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
    /**
     * Guide id used for downloads, trips and place items; the same 2001 names the guide database
     * file, guidedata_2001.sqlite.
     */
    private static final int SAMPLETON = 2001;

    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @Before
    public void startTheApp() {
        // The introduction is marked as shown before the home screen launches; tests that need the
        // home activity itself launch it again later.
        UserSharedPreferences.get().setAppIntroductionShown(true);
        AppLaunch.launchHome(context);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, whether the test passed or failed.
        AppLaunch.endScreensWork();
    }

    @Test
    public void aLinkToAPlaceOpensItsPageAndTheTripShortcutOpensTheTrip() throws Exception {
        // The guide is downloaded before the link is opened, so the place screen started next can
        // load the place and the awaited title can appear.
        TransientGuide guide = AppLaunch.downloadGuide(SAMPLETON);
        AppLaunch.openLink("https://www.travel-app.example/locations/5101");
        Activity place = AppLaunch.start(PlaceDetailActivityB.class);
        AppLaunch.await(() -> "Clock Tower".contentEquals(place.getTitle()));

        PlaceList trip = TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Weekend", 0xFF326EE8,
                SAMPLETON, 0L, Language.en, null, false);
        // createAllShortcuts registers dynamic shortcuts for the guide and the trip. The loop
        // keeps the last shortcut whose data contains /trips/ and leaves shortcut null if none
        // matches.
        GuideShortcutManager.INSTANCE.createAllShortcuts(guide, 0L, context, trip);
        Intent shortcut = null;
        for (ShortcutInfo info : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (info.getIntent().getDataString().contains("/trips/")) {
                shortcut = info.getIntent();
            }
        }
        // Opens the shortcut's intent the way a link is opened, so the trip overview it leads to
        // must show the trip's name.
        AppLaunch.openLink(shortcut);
        Activity overview = AppLaunch.start(TripOverviewActivity.class);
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

        // The days screen gets its intent from newIntent. root_container exists only once the
        // screen has laid out, so the test waits for it before the tap that opens the first day.
        Activity days = AppLaunch.start(TripOverviewActivity.class, TripOverviewActivity.newIntent(trip, "Weekend", guide, context));
        AppLaunch.await(() -> days.findViewById(R.id.root_container) != null || AppLaunch.later());
        days.findViewById(R.id.root_container).performClick();
        // Two visits to the day: the first must show the tutorial and the second must not, which
        // shows it appears only once.
        for (int visit = 0; visit < 2; visit++) {
            // Each tap on root_container starts a DayOverviewActivity; its intent is taken from
            // the days screen's shadow and started fresh.
            Activity day = AppLaunch.start(DayOverviewActivity.class, shadowOf(days).getNextStartedActivity());
            AppLaunch.await(() -> AppLaunch.showsText(day, "Clock Tower") || AppLaunch.later());
            // The tutorial over the day's add button comes a second after the list, on the first visit only.
            AppLaunch.idle(Duration.ofSeconds(2));
            String tutorial = day.getString(R.string.trip_planner_add_places_to_day_tutorial);
            // visit == 0 is true only on the first pass, so one assert covers both the tutorial
            // showing and its staying gone.
            assertEquals(visit == 0, AppLaunch.showsText(day, tutorial));
            // A down event and an up event at the centre of the decor view make one tap. On the
            // first visit the tap must dismiss the tutorial; on the second it confirms nothing is
            // showing.
            View screen = day.getWindow().getDecorView();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
            }
            assertFalse(AppLaunch.showsText(day, tutorial));
            // This tap starts the day screen for the next pass; after the last pass its intent
            // stays unread.
            days.findViewById(R.id.root_container).performClick();
        }
    }

    @Test
    public void aSignedInTripSyncsUpAndAfterTheLocalDataIsClearedSyncsDownTwice() throws Exception {
        // signInAsync returns before sign-in completes, so the test polls getSignedInUser and
        // reads the user id only after that.
        UserAccountManager accounts = UserAccountManager.getInstance();
        accounts.signInAsync(new GarsavexIdentityProvider("demo1234"), "demo@example.com", null, null, true, false, null, Language.en);
        AppLaunch.await(() -> accounts.getSignedInUser() != null);
        long userId = accounts.getSignedInUserId();
        // The trip is owned by the signed-in user id, so the first sync, called with false, has a
        // local trip to send up, and it must report success.
        TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, "Weekend", 0xFF326EE8, SAMPLETON, userId,
                Language.en, null, false);
        assertTrue(TripPlannerDataHelper.syncTrips(userId, false, context, Language.en, false, SAMPLETON));

        // Runs twice: deleting the CORE database empties the local trips, which is checked first.
        // A sync called with true then brings back the trip under the same name, and the second
        // round shows the download works again after the first.
        for (int i = 0; i < 2; i++) {
            DBHelperFactory.getHelper(DatabaseType.CORE).deleteDatabase();
            assertTrue(TripPlannerDataHelper.getAllPlaceLists(SAMPLETON, userId).isEmpty());
            assertTrue(TripPlannerDataHelper.syncTrips(userId, true, context, Language.en, false, SAMPLETON));
            assertEquals("Weekend", TripPlannerDataHelper.getAllPlaceLists(SAMPLETON, userId).get(0).getName());
        }
    }

    /**
     * On the home screen, with Sampleton downloaded, taps the guide's card on the guides page.
     */
    private GuideStartActivity openSampleton(MainActivity home) {
        return AppLaunch.tapCard(home, MainActivity.StartScreenPage.GUIDES,
                R.id.GuideGridItem_PrimaryTapDetector, "Sampleton", GuideStartActivity.class);
    }

    /**
     * A dropped pin starts the guide's My Pins, which the trip planner opens as a list of its places.
     * On the way the home screen's welcome and guides pages start their rows below the app bar and
     * tabs, and the guide's start screen shows its chapters below its cover.
     */
    @Test
    public void theTripPlannerOpensMyPinsAsAListOfItsPins() throws Exception {
        TransientGuide guide = AppLaunch.downloadGuide(SAMPLETON);
        // As the map's dropped pin does: the guide's first pin creates its My Pins list.
        TripPlannerDataHelper.createCustomPin(PlaceItemPinType.DEFAULT, "Lookout", 47.0712, 15.4383, null, null, guide, 0,
                context, false);

        // Launched again after the guide and pin exist, and this instance is the one inspected.
        // Optional.get below throws if no WelcomeAccountFragment is attached.
        MainActivity home = AppLaunch.launchHome(context);
        RecyclerView welcome = home.getSupportFragmentManager().getFragments().stream()
                .filter(WelcomeAccountFragment.class::isInstance).findFirst().get().getView().findViewById(R.id.recycler_view);
        // The navigation container holds the app bar and tabs. A first row whose top is at or
        // below the container's bottom is not hidden under them.
        View navigation = home.findViewById(R.id.MainActivity_NavigationContainer);
        // At the top of each list.
        AppLaunch.await(() -> welcome.getChildCount() > 0);
        AppLaunch.scrollToTop(welcome);
        // Screen coordinates are compared because the list and the container have different
        // parents, and getTop alone would be relative to each parent.
        assertTrue(screenTop(welcome.getChildAt(0)) >= screenTop(navigation) + navigation.getHeight());

        // After the guide's card is tapped, the guides grid in the home screen is scrolled to its
        // top and checked the same way as the welcome list.
        GuideStartActivity start = openSampleton(home);
        RecyclerView guides = home.findViewById(R.id.GuideGridFragment_RecyclerView);
        AppLaunch.scrollToTop(guides);
        assertTrue(screenTop(guides.getChildAt(0)) >= screenTop(navigation) + navigation.getHeight());
        RecyclerView chapters = start.findViewById(R.id.SscGridFragment_RecyclerView);
        String plannerTitle = start.getString(R.string.trip_planner_title);
        AppLaunch.await(() -> chapters.getChildCount() > 0 || AppLaunch.later());
        // The first chapter begins within the window's height, so it is on screen below the cover.
        assertTrue(screenTop(chapters.getChildAt(0)) < start.getWindow().getDecorView().getHeight());
        // The trip planner, the last chapter, lies below the screen's end.
        View[] card = new View[1];
        // Each poll scrolls to the last chapter, then looks for the planner card by tap detector
        // and title. card[0] keeps the match so the click after the wait can use it.
        AppLaunch.await(() -> {
            chapters.scrollToPosition(chapters.getAdapter().getItemCount() - 1);
            return (card[0] = AppLaunch.find(chapters, R.id.primary_tap_detector, plannerTitle)) != null || AppLaunch.later();
        });
        card[0].performClick();

        // The planner's My Pins card is found by its name from resources, and card[0] is reused to
        // hold it.
        Activity planner = AppLaunch.start(TripPlannerStartActivity.class);
        String myPins = planner.getString(R.string.trip_planner_my_pins_name);
        AppLaunch.await(() -> (card[0] = AppLaunch.find(planner.getWindow().getDecorView(), R.id.PlaceListCard_PrimaryTapDetector, myPins)) != null
                || AppLaunch.later());
        card[0].performClick();
        Activity pins = AppLaunch.start(TripActivity.class);
        // Seeing the pin's name, Lookout, shows that My Pins opened as a list of its places.
        AppLaunch.await(() -> AppLaunch.showsText(pins, "Lookout") || AppLaunch.later());
    }

    private static int screenTop(View view) {
        // getLocationOnScreen fills x and then y, so index 1 is the top edge in screen pixels.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * The guide's search button opens its place search, where "Clock" finds the Clock Tower alone.
     */
    @Test
    public void theGuidesSearchFindsItsPlaceByName() throws Exception {
        AppLaunch.downloadGuide(SAMPLETON);
        GuideStartActivity start = openSampleton(AppLaunch.launchHome(context));
        // clickMenuItem fires the search action as a tap would. awaitStartedActivity then yields
        // the intent that the action started, which is started as the search screen.
        shadowOf(start).clickMenuItem(R.id.action_search);
        Activity search = AppLaunch.start(TopLevelGuidePoiSearchActivity.class, AppLaunch.awaitStartedActivity(start));
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Clock", false);
        // With submit false, setQuery only types the text; the wait below relies on the results
        // following the typed query.
        RecyclerView results = search.findViewById(R.id.SscGridFragment_RecyclerView);
        // && binds before ||, so the wait ends only when there is exactly one result and that
        // result shows Clock Tower.
        AppLaunch.await(() -> results.getAdapter().getItemCount() == 1 && AppLaunch.showsText(search, "Clock Tower") || AppLaunch.later());
    }

    /**
     * The download screen's delete button, once confirmed, removes the guide's files and returns to
     * the home screen.
     */
    @Test
    public void theDownloadScreensDeleteButtonRemovesTheGuideAndReturnsHome() throws Exception {
        TransientGuide guide = AppLaunch.downloadGuide(SAMPLETON);
        GuideStartActivity start = openSampleton(AppLaunch.launchHome(context));
        // The database file is resolved before the deletion, so the same File can be checked
        // afterwards.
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
        // Clears the services started so far, so the next started service read below is the delete
        // request and not an earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        download.findViewById(R.id.GuideDownloadFragment_Button_Delete).performClick();
        // A short idle lets the confirmation dialog appear before ShadowDialog reads the latest
        // dialog; its positive button confirms the deletion.
        AppLaunch.idle(Duration.ofMillis(100));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric does not run started services on its own, so the delete intent is taken from
        // the application's shadow and handed to a DownloadManagerService built here, with start
        // id 1.
        Intent[] delete = new Intent[1];
        AppLaunch.await(() -> (delete[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        Robolectric.buildService(DownloadManagerService.class).create().withIntent(delete[0]).startCommand(0, 1);

        // The app returns home. The file's removal and the guide list's downloaded flag for 2001
        // in English change asynchronously, so both are awaited together.
        AppLaunch.awaitStarted(MainActivity.class);
        AppLaunch.await(() -> !database.exists() && !GuideManager.getInstance().getCurrentGuideList().isDownloaded(SAMPLETON, Language.en));
    }
}
