package com.garsavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.activities.GuideStartActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.routing.SKRouteManager;

import de.greenrobot.event.EventBus;

/**
 * The downloaded sample guide's place page, trip planner and map, reached from the guide's start
 * screen by its own buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TripScreensTest {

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
     * Installs the listed sample guide as a free preview and opens its start screen.
     */
    private Activity openSampleGuide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mBackend = AppLaunch.startBackend();
        EventBus.getDefault().register(this);
        GuideManager guideManager = GuideManager.getInstance();
        guideManager.refreshServerListedGuides(0L, Language.en);
        TransientGuide guide = guideManager.getCachedServerListedGuide(2001, Language.en);
        guideManager.acquireGuide(guide, null, false, null, null, 0, 0);
        ServiceController<DownloadManagerService> service = Robolectric.buildService(DownloadManagerService.class).create();
        Intent intent = DownloadManagerService.prepareTaskStartIntent(context, guide, IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
        intent.putExtra("download_mode", Mode.download);
        service.withIntent(intent).startCommand(0, 1);
        GuideTaskEvent.TaskFinishEvent event = mFinished.poll(60, TimeUnit.SECONDS);
        service.destroy();
        assertTrue(event != null && event.getTask().isSuccess());
        Activity start = Robolectric.buildActivity(GuideStartActivity.class, GuideStartActivity.newIntent(guide, context)).setup().get();
        AppLaunch.await(() -> gridSize(start) == 4);
        return start;
    }

    @Test
    public void aPlacePageScrollsToItsAddressAndAddsThePlaceToATrip() throws Exception {
        Activity places = openGridItem(openSampleGuide(), 1);
        AppLaunch.await(() -> gridSize(places) == 3);
        Activity place = openGridItem(places, 0);
        AppLaunch.await(() -> "Clock Tower".contentEquals(place.getTitle()));

        RecyclerView page = place.findViewById(R.id.recycler_view);
        try {
            AppLaunch.await(() -> AppLaunch.showsText(place, "Hill Road 1, Sampleton") || scrollOn(page));
        } finally {
            save(place, "place-address");
        }

        shadowOf(place).clickMenuItem(R.id.action_manage_trips);
        View days = place.findViewById(R.id.bottom_sheet_container).findViewById(R.id.recycler_view);
        AppLaunch.await(() -> ((RecyclerView) days).getChildCount() > 0 || later());
        // The panel loads its trips once more when its trip list takes its selection.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            later();
        }
        TextView firstDay = days.findViewById(R.id.date_day);
        days.findViewById(R.id.primary_tap_detector).performClick();
        // A day that holds the place shows its date in white on the filled circle.
        AppLaunch.await(() -> firstDay.getCurrentTextColor() == Color.WHITE || later());
        save(place, "place-added-to-trip");
    }

    @Test
    public void theTripEditorSavesANewTripUnderItsFallbackNameWhenLeftEmpty() throws Exception {
        Activity planner = openGridItem(openSampleGuide(), 3);
        View addTrip = planner.findViewById(R.id.TripPlannerStartFragment_Fab_AddTrip);
        AppLaunch.await(() -> addTrip.performClick() && shadowOf(planner).peekNextStartedActivity() != null);
        Activity editor = start(planner);
        save(editor, "trip-editor");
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
        Activity places = openGridItem(openSampleGuide(), 1);
        AppLaunch.await(() -> gridSize(places) == 3);
        Activity place = openGridItem(places, 0);
        AppLaunch.await(() -> "Clock Tower".contentEquals(place.getTitle()));
        shadowOf(place.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location("test");
        here.setLatitude(47.0700);
        here.setLongitude(15.4400);
        LocationManager.getInstance().setMockLocation(here);

        place.findViewById(R.id.fab).performClick();
        Activity map = start(place);
        try {
            AppLaunch.await(() -> map.findViewById(R.id.Routing_TransportTypeContainer).isShown() || later());
        } finally {
            save(map, "map-route");
        }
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

    private static int gridSize(Activity activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.SscGridFragment_RecyclerView)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * Taps the grid item at the position and starts the screen it leads to.
     */
    private static Activity openGridItem(Activity activity, int position) throws Exception {
        ((BaseRecyclerViewAdapter.OnItemPrimaryActionListener) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.SingleFragmentActivity_FragmentContainer)).onItemPrimaryAction(position);
        return start(activity);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Activity from) throws Exception {
        Intent intent = AppLaunch.awaitStartedActivity(from);
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void save(Activity activity, String name) throws Exception {
        later();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screens/trip-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
