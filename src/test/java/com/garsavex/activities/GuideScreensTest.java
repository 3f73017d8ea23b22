package com.garsavex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garsavex.R;
import com.garsavex.activities.flights.FlightBookingActivity;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.api.ApiManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.Mode;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.filtering.CategoryFilterTabFragment;
import com.garsavex.helpers.filtering.FilterOptionsPresenter;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.stubs.backend.BackendServer;

import java.net.URL;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.greenrobot.event.EventBus;

/**
 * A downloaded guide opens on its start screen; a chapter of places opens as a place grid, which a
 * filter narrows to the chosen category, the introduction as its text and the flights chapter as
 * the booking widget the server names.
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
        // The grid lists the introduction, the two chapters of places, flights and the trip planner.
        await(() -> itemCount(start) == 5);

        Activity places = open(start, 1, PoiGridActivity.class);
        assertEquals("Attractions", places.getTitle().toString());
        await(() -> itemCount(places) == 3);

        // The filter screen's category tab keeps only museums (location type 14): the sights go.
        ((Toolbar) places.findViewById(R.id.garsavex_AppBar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        Intent filterIntent = shadowOf(places).getNextStartedActivityForResult().intent;
        PlaceFilterActivity filter = Robolectric.buildActivity(PlaceFilterActivity.class, filterIntent).setup().get();
        FilterOptionsPresenter categories = (FilterOptionsPresenter) filter.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CategoryFilterTabFragment).findFirst().get();
        await(categories::areOptionsLoaded);
        categories.setOptions(new PlaceFilterOptions.Builder()
                .setLocationTypeFilterOptions(Collections.singleton(new LocationTypeFilterOption(14))).build());
        filter.findViewById(R.id.done).performClick();
        shadowOf(places).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        await(() -> itemCount(places) == 1);

        Activity introduction = open(start, 0, EssentialsWebViewActivity.class);
        assertEquals("Introduction", introduction.getTitle().toString());
        WebView text = introduction.findViewById(R.id.webview);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Sampleton lies on a quiet river."));

        Activity flights = open(start, 3, FlightBookingActivity.class);
        assertEquals("https://flights.travel-app.example/widget?destination=sampleton",
                shadowOf((WebView) flights.findViewById(R.id.webview)).getLastLoadedUrl());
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
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent[0]).setup().get();
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
