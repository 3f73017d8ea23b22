package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.AppLaunch;
import com.garsavex.R;
import com.garsavex.activities.placedetail.PlaceDetailActivityB;
import com.garsavex.activities.tripplanner.TripPlannerStartActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.api.ApiManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.Mode;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.TransientGuide;
import com.garsavex.stubs.backend.BackendServer;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.routing.SKRouteManager;

import de.greenrobot.event.EventBus;

/**
 * A downloaded guide opens on its start screen; a chapter of places opens as a place grid and the
 * introduction as a chapter screen; a place page scrolls to its address, opens its trip panel
 * and draws the route to it on the map; the trip planner's editor saves a new trip.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {

    private static final int SAMPLETON = 2001;

    private final LinkedBlockingQueue<GuideTaskEvent.TaskFinishEvent> mFinished = new LinkedBlockingQueue<>();
    private BackendServer mBackend;

    public void onEvent(GuideTaskEvent.TaskFinishEvent event) {
        mFinished.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (mBackend != null) mBackend.stop();
        DBHelperFactory.removeHelpers();
    }

    /**
     * Acquires the listed guide as a free preview and downloads it through the download service.
     */
    private TransientGuide downloadGuide(Context context) throws Exception {
        mBackend = BackendServer.start(0);
        ApiManager.getInstance().setApiRequestServerUrl(new URL(mBackend.url()));
        EventBus.getDefault().register(this);
        GuideManager guideManager = GuideManager.getInstance();
        guideManager.refreshServerListedGuides(0L, Language.en);
        TransientGuide guide = guideManager.getCachedServerListedGuide(SAMPLETON, Language.en);
        guideManager.acquireGuide(guide, null, false, null, null, 0, 0);
        ServiceController<DownloadManagerService> service = Robolectric.buildService(DownloadManagerService.class).create();
        Intent intent = DownloadManagerService.prepareTaskStartIntent(context, guide, IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
        intent.putExtra("download_mode", Mode.download);
        service.withIntent(intent).startCommand(0, 1);
        GuideTaskEvent.TaskFinishEvent event = mFinished.poll(60, TimeUnit.SECONDS);
        service.destroy();
        assertTrue(event != null && event.getTask().isSuccess());
        return guide;
    }

    @Test
    public void aDownloadedGuideOpensItsChapters() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TransientGuide guide = downloadGuide(context);

        Activity start = Robolectric.buildActivity(GuideStartActivity.class, GuideStartActivity.newIntent(guide, context)).setup().get();
        assertEquals("Sampleton", start.getTitle().toString());
        // The grid lists the introduction, the two chapters of places and the trip planner.
        AppLaunch.await(() -> itemCount(start) == 4);

        Activity places = open(start, 1, PoiGridActivity.class);
        assertEquals("Attractions", places.getTitle().toString());
        AppLaunch.await(() -> itemCount(places) == 3);

        Activity introduction = open(start, 0, SscActivity.class);
        assertEquals("Introduction", introduction.getTitle().toString());
    }

    /**
     * Downloads the sample guide and opens its start screen.
     */
    private Activity openSampleGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity start = Robolectric.buildActivity(GuideStartActivity.class,
                GuideStartActivity.newIntent(downloadGuide(context), context)).setup().get();
        AppLaunch.await(() -> itemCount(start) == 4);
        return start;
    }

    /**
     * Opens the first place of the sample guide's attractions, once its page has loaded.
     */
    private Activity openClockTower() throws Exception {
        Activity places = open(openSampleGuide(), 1, PoiGridActivity.class);
        AppLaunch.await(() -> itemCount(places) == 3);
        Activity place = open(places, 0, PlaceDetailActivityB.class);
        AppLaunch.await(() -> "Clock Tower".contentEquals(place.getTitle()));
        return place;
    }

    @Test
    public void aPlacePageScrollsToItsAddressAndOpensItsTripPanel() throws Exception {
        Activity place = openClockTower();

        RecyclerView page = place.findViewById(R.id.recycler_view);
        AppLaunch.await(() -> AppLaunch.showsText(place, "Hill Road 1, Sampleton") || scrollOn(page));

        shadowOf(place).clickMenuItem(R.id.action_manage_trips);
        View days = place.findViewById(R.id.bottom_sheet_container).findViewById(R.id.recycler_view);
        // The trip panel lists the days of the trip the place can be added to.
        AppLaunch.await(() -> ((RecyclerView) days).getChildCount() > 0 || later());
        assertTrue(days.findViewById(R.id.date_frame) instanceof ImageView);
    }

    @Test
    public void theTripEditorSavesANewTripUnderItsFallbackNameWhenLeftEmpty() throws Exception {
        Activity planner = open(openSampleGuide(), 3, TripPlannerStartActivity.class);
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

    @Test
    public void aPlacePageDrawsTheRouteToThePlaceOnTheMap() throws Exception {
        Activity place = openClockTower();
        shadowOf(place.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location("test");
        here.setLatitude(47.0700);
        here.setLongitude(15.4400);
        LocationManager.getInstance().setMockLocation(here);

        place.findViewById(R.id.fab).performClick();
        Activity map = start(place);
        AppLaunch.await(() -> map.findViewById(R.id.Routing_TransportTypeContainer).isShown() || later());
        // The map keeps one calculated route: from here to the place.
        List<SKCoordinate> route = null;
        for (int id = 1; route == null && id < 1000; id++) {
            route = SKRouteManager.getInstance().getCoordinatesForRouteByUniqueId(id);
        }
        assertEquals(47.0712, route.get(route.size() - 1).getLatitude(), 1e-6);
    }

    /**
     * Scrolls the list on by a little and lets the screen's timed work run; false, so that a wait
     * goes on.
     */
    private static boolean scrollOn(RecyclerView list) {
        list.scrollBy(0, 100);
        return later();
    }

    /**
     * Lets a tenth of a second pass on the main looper (delayed posts, frames); false.
     */
    private static boolean later() {
        AppLaunch.idle(Duration.ofMillis(100));
        return false;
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
