package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.EditText;
import android.graphics.Color;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garsavex.AppLaunch;
import com.garsavex.R;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.activities.flights.FlightBookingActivity;
import com.garsavex.activities.phrasebook.PhrasebookActivity;
import com.garsavex.activities.tripplanner.TripPlannerStartActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.location.ElneViaAddress;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.activities.fragments.MapFragment;
import com.garsavex.helpers.filtering.CategoryFilterTabFragment;
import com.garsavex.helpers.filtering.FacilityTypeListItem;
import com.garsavex.helpers.filtering.FilterOptionsPresenter;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.helpers.filtering.SubcategoryFilterActivity;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceList;
import com.garsavex.models.TransientGuide;
import com.garsavex.view.BadgedIconView;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.routing.SKRouteManager;

/**
 * A downloaded guide opens on its start screen; a chapter of places opens as a place grid, which a
 * filter narrows to the chosen kinds of place and which, filtered or sorted, keeps to the chapter's
 * own places, the introduction as its text, the flights chapter as the booking widget the server
 * names and the phrasebook chapter as the guide's phrasebook, and its map shows, finds, routes and
 * filters its places; a place page scrolls to its address and its trip panel adds it to a day of a
 * trip, and the trip planner's editor saves a new trip.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {

    private static final int SAMPLETON = 2001;
    private static final int EXAMPLEBURG = 2002;

    @Rule
    public final AppLaunch.Backend backend = new AppLaunch.Backend();

    @After
    public void tearDown() {
        DBHelperFactory.removeHelpers();
    }

    @Test
    public void aDownloadedGuideOpensItsChapters() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TransientGuide guide = AppLaunch.downloadGuide(SAMPLETON);

        Activity start = Robolectric.buildActivity(GuideStartActivity.class, GuideStartActivity.newIntent(guide, context)).setup().get();
        assertEquals("Sampleton", start.getTitle().toString());
        // The grid lists the introduction, the two chapters of places, flights, the phrasebook and the
        // trip planner.
        AppLaunch.await(() -> itemCount(start) == 6);

        Activity places = open(start, 1, PoiGridActivity.class);
        assertEquals("Attractions", places.getTitle().toString());
        AppLaunch.await(() -> itemCount(places) == 3);

        // The filter screen offers the chapter's own kinds of place, not the guide's restaurant;
        // unticking its museums leaves its sights.
        ((Toolbar) places.findViewById(R.id.garsavex_AppBar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        PlaceFilterActivity filter = filterScreen(places);
        AppLaunch.await(() -> AppLaunch.find(filter.getWindow().getDecorView(), R.id.text, "Museum / Gallery") != null);
        assertFalse(AppLaunch.showsText(filter, "Restaurant"));
        AppLaunch.find(filter.getWindow().getDecorView(), R.id.text, "Museum / Gallery").performClick();
        done(places, filter);
        AppLaunch.await(() -> itemCount(places) == 2);
        assertEquals("Clock Tower", firstItemTitle(places));

        // Sorted by name alone, the grid still holds the chapter's places only.
        Activity sorted = open(start, 1, PoiGridActivity.class);
        AppLaunch.await(() -> itemCount(sorted) == 3);
        ((Toolbar) sorted.findViewById(R.id.garsavex_AppBar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        PlaceFilterActivity sorting = filterScreen(sorted);
        String byName = sorting.getString(R.string.common_alphabet);
        AppLaunch.await(() -> AppLaunch.find(sorting.getWindow().getDecorView(), R.id.title, byName) != null);
        ((View) AppLaunch.find(sorting.getWindow().getDecorView(), R.id.title, byName).getParent()).performClick();
        done(sorted, sorting);
        AppLaunch.await(() -> "City Museum".equals(firstItemTitle(sorted)));
        assertEquals(3, itemCount(sorted));

        Activity introduction = open(start, 0, EssentialsWebViewActivity.class);
        assertEquals("Introduction", introduction.getTitle().toString());
        WebView text = introduction.findViewById(R.id.webview);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Sampleton lies on a quiet river."));

        Activity flights = open(start, 3, FlightBookingActivity.class);
        assertEquals("https://flights.travel-app.example/widget?destination=sampleton",
                shadowOf((WebView) flights.findViewById(R.id.webview)).getLastLoadedUrl());

        open(start, 4, PhrasebookActivity.class);
    }

    /**
     * Sampleton locks its restricted places, and only those: its free place shows no lock and opens
     * in a pager that holds no locked place; Exampleburg, downloaded last and opened after it, shows
     * them under its own restrictions.
     */
    @Test
    public void anUnpaidGuideLocksItsRestrictedPlaces() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TransientGuide sampleton = AppLaunch.downloadGuide(SAMPLETON);
        TransientGuide exampleburg = AppLaunch.downloadGuide(EXAMPLEBURG);

        Activity places = openAttractions(sampleton, context);
        // Only the restricted places' cards show the lock; the free Old Bridge's does not.
        RecyclerView grid = places.findViewById(R.id.SscGridFragment_RecyclerView);
        AppLaunch.await(() -> AppLaunch.find(grid, R.id.PreviewRestriction_SscOverlay, "Old Bridge") != null);
        assertTrue(AppLaunch.find(grid, R.id.PreviewRestriction_SscOverlay, "City Museum").isShown());
        assertFalse(AppLaunch.find(grid, R.id.PreviewRestriction_SscOverlay, "Old Bridge").isShown());
        tapPlace(places, 5101);
        tapPlace(places, 5103);
        // The free place's pager holds no locked place to swipe to.
        Activity place = AppLaunch.start(PlaceDetailActivityB.class, AppLaunch.awaitStartedActivity(places));
        AppLaunch.await(() -> "Old Bridge".contentEquals(place.getTitle()));
        assertEquals(1, ((ViewPager) place.findViewById(R.id.pager)).getAdapter().getCount());

        places = openAttractions(exampleburg, context);
        tapPlace(places, 5201);
        assertEquals("Castle", openedPlaceTitle(places));
    }

    /**
     * A pin dropped at a Sampleton place shows the square's three words once its address row is
     * tapped.
     */
    @Test
    public void aPinShowsItsThreeWordAddress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TransientGuide guide = AppLaunch.downloadGuide(SAMPLETON);
        AppLaunch.await(() -> ElneViaSdkManager.getInstance().reverseGeocode(47.0712, 15.4383) != ElneViaAddress.EMPTY);
        PlaceListToPlaceListItem pin = TripPlannerDataHelper.createCustomPin(PlaceItemPinType.DEFAULT, "Lookout",
                47.0712, 15.4383, null, null, guide, 0, context, false);
        Intent intent = PlaceDetailActivity.newPlaceDetailIntent(context, guide, pin.getPlaceList(),
                Collections.<PlaceDetailItem<?>>singletonList(PlaceDetailItem.newItem(pin.getPlaceListItem())), 0, 0);
        Activity page = Robolectric.buildActivity(PlaceDetailActivityB.class, intent).setup().get();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.pager).findViewById(R.id.recycler_view);
        String label = page.getString(R.string.elnevia_address_fact_label);
        AppLaunch.await(() -> scrollToText(list, label) != null);
        list.findContainingItemView(scrollToText(list, label)).performClick();
        AppLaunch.await(() -> scrollToText(list, "lafozas.mazaza.gadosak") != null);
    }

    /**
     * The guide's map shows its places as markers; a place picked from the map's search shows its
     * preview, as a tap on its marker does; a tap on one place, its route button and a tap on
     * another draw the route between them; a filter narrows the markers to the chosen category.
     */
    @Test
    public void theGuideMapShowsFiltersAndRoutesItsPlaces() throws Exception {
        Activity map = Robolectric.buildActivity(MapActivity.class, guideMapIntent(EXAMPLEBURG)).setup().get();
        SKMapSurfaceView surface = ((SKMapViewHolder) map.findViewById(R.id.MapActivity_ZentatecMapView)).getMapSurfaceView();
        // The guide's two places and the map provider's own refresher annotation, and its bus stop
        // once its facilities are in.
        AppLaunch.await(() -> surface.getAnnotations().size() >= 3 || AppLaunch.later());
        assertTrue(map.findViewById(R.id.MapActivity_MapWidgetContainer).getHeight() > 0);

        // Once the map's search is set up, its drop-down lists the place (by its address); picked,
        // it shows in the preview, which stays once the map has moved to it.
        AutoCompleteTextView search = map.findViewById(R.id.search_field);
        AppLaunch.await(() -> search.getAdapter() != null || AppLaunch.later());
        ((SearchView) map.findViewById(R.id.search_view)).setQuery("Market Square", false);
        AppLaunch.await(() -> search.isPopupShowing()
                && AppLaunch.showsText(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), "Market 1, Exampleburg")
                || AppLaunch.later());
        ListView results = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        for (int row = 0; row < results.getChildCount(); row++) {
            if (AppLaunch.showsText(results.getChildAt(row), "Market 1, Exampleburg")) {
                results.performItemClick(results.getChildAt(row), results.getFirstVisiblePosition() + row, 0);
            }
        }
        View preview = map.findViewById(R.id.MapActivity__Preview);
        AppLaunch.await(() -> preview.isShown() && preview.getAlpha() == 1f || AppLaunch.later());
        assertEquals("Market Square", ((TextView) map.findViewById(R.id.MapLocationPreview_Title)).getText().toString());

        surface.tap(new SKCoordinate(50.1010, 8.6790));
        AppLaunch.await(() -> map.findViewById(R.id.Fab_Route).isShown() || AppLaunch.later());
        map.findViewById(R.id.Fab_Route).performClick();
        surface.tap(new SKCoordinate(50.0995, 8.6815));
        AppLaunch.await(() -> map.findViewById(R.id.Routing_TransportTypeContainer).isShown() || AppLaunch.later());
        List<SKCoordinate> route = null;
        for (int id = 1; route == null && id < 100; id++) {
            route = SKRouteManager.getInstance().getCoordinatesForRouteByUniqueId(id);
        }
        assertEquals(50.0995, route.get(0).getLatitude(), 1e-6);
        assertEquals(50.1010, route.get(route.size() - 1).getLatitude(), 1e-6);

        shadowOf(map).clickMenuItem(R.id.action_filter);
        filterToMuseums(map);
        // Exampleburg has no museum: the filter drops the other sight; the route's destination stays.
        AppLaunch.await(() -> surface.getAnnotations().stream().noneMatch(a -> a.getUniqueID() == 5202) || AppLaunch.later());
    }

    /** Opens the downloaded guide's start screen and taps its map button: the intent that starts its map. */
    private static Intent guideMapIntent(int guideId) throws Exception {
        Activity start = Robolectric.buildActivity(GuideStartActivity.class, GuideStartActivity.newIntent(
                AppLaunch.downloadGuide(guideId), RuntimeEnvironment.getApplication())).setup().get();
        AppLaunch.await(() -> itemCount(start) > 1);
        shadowOf(start).clickMenuItem(R.id.action_map);
        return AppLaunch.awaitStartedActivity(start);
    }

    /**
     * A guide map given a whitelist of sights, restaurants and bus stops (as a chapter's map is):
     * its filter's category tab offers the bus stop and no other facility type.
     */
    @Test
    public void theGuideMapsFilterOffersOnlyItsWhitelistedFacilityTypes() throws Exception {
        Intent mapIntent = guideMapIntent(SAMPLETON);
        PlaceFilterOptions facilities = PlaceFilterActivity.loadDefaultOptions(new PlaceFilterConfig.Builder().setGuideId(SAMPLETON)
                .setRequestedSections(PlaceFilterSection.FACILITY_TYPES).build(), Language.en);
        PlaceFilterOptions whitelist = new PlaceFilterOptions.Builder()
                .setLocationTypeFilterOptions(new HashSet<>(List.of(new LocationTypeFilterOption(13), new LocationTypeFilterOption(20))))
                .setFacilityTypeFilterOptions(facilities.facilityTypeFilterOptions.stream().filter(o -> o.facilityTypeId == 1)
                        .collect(Collectors.toSet())).build();
        Activity map = Robolectric.buildActivity(MapActivity.class,
                mapIntent.putExtra(MapFragment.KEY_PLACE_FILTER_OPTIONS_WHITELIST, whitelist)).setup().get();
        shadowOf(map).clickMenuItem(R.id.action_filter);
        PlaceFilterActivity filter = filterScreen(map);
        CategoryFilterTabFragment categories = (CategoryFilterTabFragment) filter.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CategoryFilterTabFragment).findFirst().get();
        AppLaunch.await(categories::areOptionsLoaded);
        RecyclerView rows = categories.getView().findViewById(R.id.recycler_view);
        assertEquals(List.of(1), ((BaseRecyclerViewAdapter<?, ?>) rows.getAdapter()).getDataSource().stream()
                .filter(row -> row instanceof FacilityTypeListItem).map(row -> ((FacilityTypeListItem) row).type.getTypeId())
                .collect(Collectors.toList()));
        // Nor does the transport group's own screen, opened from its row.
        rows.findContainingItemView(AppLaunch.find(rows, R.id.title, "Transport")).findViewById(R.id.expand_indicator).performClick();
        Activity transport = Robolectric.buildActivity(SubcategoryFilterActivity.class,
                shadowOf(filter).getNextStartedActivityForResult().intent).setup().get();
        AppLaunch.await(() -> AppLaunch.showsText(transport, "Bus stop") || AppLaunch.later());
        assertFalse(AppLaunch.showsText(transport, "Train station"));
    }

    /**
     * On the filter screen the activity started, the category tab keeps only museums (location
     * type 14); the result goes back to the activity.
     */
    private static void filterToMuseums(Activity screen) {
        PlaceFilterActivity filter = filterScreen(screen);
        FilterOptionsPresenter categories = (FilterOptionsPresenter) filter.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CategoryFilterTabFragment).findFirst().get();
        AppLaunch.await(categories::areOptionsLoaded);
        categories.setOptions(new PlaceFilterOptions.Builder()
                .setLocationTypeFilterOptions(Collections.singleton(new LocationTypeFilterOption(14))).build());
        // New options reload the tab's list, as the user sees them checked.
        AppLaunch.await(categories::areOptionsLoaded);
        done(screen, filter);
    }

    /**
     * The filter screen the activity started.
     */
    private static PlaceFilterActivity filterScreen(Activity screen) {
        return Robolectric.buildActivity(PlaceFilterActivity.class, shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * The filter screen's own done button, over its tabs (a chapter's tab holds a hidden one of its
     * own); the result goes back to the activity.
     */
    private static void done(Activity screen, PlaceFilterActivity filter) {
        Intent filterIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        ViewGroup content = (ViewGroup) ((ViewGroup) filter.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(content.getChildCount() - 1).performClick();
        shadowOf(screen).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
    }

    /**
     * Shows the list's rows one by one until one holds the text in its text view; that view, or
     * null.
     */
    private static View scrollToText(RecyclerView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppLaunch.idle(Duration.ofMillis(20));
            View found = AppLaunch.find(list, R.id.text, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Activity openAttractions(TransientGuide guide, Context context) {
        Activity start = Robolectric.buildActivity(GuideStartActivity.class, GuideStartActivity.newIntent(guide, context)).setup().get();
        AppLaunch.await(() -> itemCount(start) > 1);
        Activity places = open(start, 1, PoiGridActivity.class);
        AppLaunch.await(() -> itemCount(places) > 1);
        return places;
    }

    private static void tapPlace(Activity places, int placeId) {
        SscGridAdapter adapter = (SscGridAdapter) ((RecyclerView) places.findViewById(R.id.SscGridFragment_RecyclerView)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getChapter().getLocationId() == placeId) {
                ((BaseRecyclerViewAdapter.OnItemPrimaryActionListener) ((FragmentActivity) places).getSupportFragmentManager()
                        .findFragmentById(R.id.SingleFragmentActivity_FragmentContainer)).onItemPrimaryAction(i);
            }
        }
    }

    /**
     * The title of the first place screen the grid started, once it has loaded the place.
     */
    private static String openedPlaceTitle(Activity places) throws Exception {
        Intent started = AppLaunch.awaitStartedActivity(places);
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) Class.forName(started.getComponent().getClassName());
        Activity place = Robolectric.buildActivity(screen, started).setup().get();
        AppLaunch.await(() -> !place.getString(R.string.common_loading_data).contentEquals(place.getTitle()));
        return place.getTitle().toString();
    }

    /**
     * Downloads the sample guide and opens its start screen.
     */
    private Activity openSampleGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity start = Robolectric.buildActivity(GuideStartActivity.class,
                GuideStartActivity.newIntent(AppLaunch.downloadGuide(SAMPLETON), context)).setup().get();
        AppLaunch.await(() -> itemCount(start) == 6);
        return start;
    }

    /**
     * Opens the sample guide's free place among its attractions, once its page has loaded.
     */
    private Activity openOldBridge() throws Exception {
        Activity places = open(openSampleGuide(), 1, PoiGridActivity.class);
        AppLaunch.await(() -> itemCount(places) == 3);
        tapPlace(places, 5103);
        Activity place = AppLaunch.start(PlaceDetailActivityB.class, AppLaunch.awaitStartedActivity(places));
        AppLaunch.await(() -> "Old Bridge".contentEquals(place.getTitle()));
        return place;
    }

    @Test
    public void aPlacePageScrollsToItsAddressAndItsTripPanelAddsItToADay() throws Exception {
        Activity place = openOldBridge();

        RecyclerView page = place.findViewById(R.id.recycler_view);
        AppLaunch.await(() -> AppLaunch.showsText(place, "River Walk, Sampleton") || scrollOn(page));

        shadowOf(place).clickMenuItem(R.id.action_manage_trips);
        View days = place.findViewById(R.id.bottom_sheet_container).findViewById(R.id.recycler_view);
        // The trip panel lists the days of the trip the place can be added to.
        AppLaunch.await(() -> ((RecyclerView) days).getChildCount() > 0 || AppLaunch.later());
        // Tapping the first day adds the place to it: the day shows checked (white on the trip's
        // colour), the trips icon its badge, and the panel stays open.
        assertTrue(((RecyclerView) days).getChildAt(0).findViewById(R.id.primary_tap_detector).performClick());
        Toolbar bar = place.findViewById(R.id.garsavex_AppBar);
        AppLaunch.await(() -> ((BadgedIconView) bar.getMenu().findItem(R.id.action_manage_trips).getActionView()).getShowBadge()
                && ((TextView) ((RecyclerView) days).getChildAt(0).findViewById(R.id.date_day)).getCurrentTextColor() == Color.WHITE
                || AppLaunch.later());
        assertTrue(days.isShown());
    }

    @Test
    public void theTripEditorSavesANewTripUnderItsFallbackNameWhenLeftEmpty() throws Exception {
        Activity planner = open(openSampleGuide(), 5, TripPlannerStartActivity.class);
        View addTrip = planner.findViewById(R.id.TripPlannerStartFragment_Fab_AddTrip);
        AppLaunch.await(() -> addTrip.performClick() && shadowOf(planner).peekNextStartedActivity() != null);
        Activity editor = start(planner);
        EditText name = editor.findViewById(R.id.edit_trip_fragment_input_trip_name);
        String fallbackName = name.getText().toString();
        assertTrue(fallbackName.length() > 0);

        name.setText("  ");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        AppLaunch.await(() -> editor.isFinishing());
        List<PlaceList> trips = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListDao().getAllOrdered(2001, 0L);
        assertTrue(trips.stream().anyMatch(trip -> fallbackName.equals(trip.getName())));
    }

    /**
     * Scrolls the list on by a little, or back to its top once at its end (the page may take in
     * rows above a part already passed), and lets the screen's timed work run; false, so that a
     * wait goes on.
     */
    private static boolean scrollOn(RecyclerView list) {
        if (list.canScrollVertically(1)) {
            list.scrollBy(0, 100);
        } else {
            list.scrollToPosition(0);
        }
        return AppLaunch.later();
    }



    private static String firstItemTitle(Activity activity) {
        SscGridAdapter adapter = (SscGridAdapter) ((RecyclerView) activity.findViewById(R.id.SscGridFragment_RecyclerView)).getAdapter();
        return adapter == null || adapter.getItemCount() == 0 ? null : adapter.getItem(0).getTitle();
    }

    private static int itemCount(Activity activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.SscGridFragment_RecyclerView)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * Taps the grid item at the position and starts the screen it leads to.
     */
    private static <A extends Activity> A open(Activity activity, int position, Class<A> screen) {
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener grid = (BaseRecyclerViewAdapter.OnItemPrimaryActionListener)
                ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.SingleFragmentActivity_FragmentContainer);
        shadowOf(activity).clearNextStartedActivities();
        grid.onItemPrimaryAction(position);
        Intent intent = AppLaunch.awaitStartedActivity(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
    @SuppressWarnings("unchecked")
    private static Activity start(Activity from) throws Exception {
        Intent intent = AppLaunch.awaitStartedActivity(from);
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
