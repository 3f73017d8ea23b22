package com.garsavex.map.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.stubs.backend.BackendServer;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZentatecMapProviderTest {
    private static final int MAP_LOCATION_ID = 2001;

    private BackendServer backend;

    @After
    public void tearDown() {
        // The SDK state is process-wide: destroying the provider finalizes it for the next test.
        MapProvider provider = MapProviderFactory.getMapProvider(AppState.getInstance().getLocalizedAppContext());
        if (provider.isInitialized()) {
            provider.destroy();
        }
        if (backend != null) {
            backend.stop();
        }
    }

    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void providerShowsTheMapAndFitsTwoGuidePlaces() {
        MapProvider provider = MapProviderFactory.getMapProvider(AppState.getInstance().getLocalizedAppContext());
        provider.initialize(() -> { });
        await(provider::isInitialized);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        boolean[] created = {false};
        provider.addMapViewEventListener(new SimpleMapViewEventListener() {
            @Override
            public void onMapViewCreated() {
                created[0] = true;
            }
        });
        provider.displayMap(container, 0);
        await(() -> created[0]);
        assertEquals(View.GONE, container.findViewById(R.id.MapActivity_ZentatecMapBackground).getVisibility());

        GuideLocation opera = new GuideLocation("Opera", 1, 2001, Language.en, 48.2030, 16.3690);
        GuideLocation cathedral = new GuideLocation("Cathedral", 2, 2001, Language.en, 48.2085, 16.3731);
        provider.setPois(Arrays.asList(opera, cathedral), true);
        provider.zoomToFit(opera.getAndroidLocation(), cathedral.getAndroidLocation());

        SKMapViewHolder holder = container.findViewById(R.id.MapActivity_ZentatecMapView);
        SKBoundingBox box = holder.getMapSurfaceView().getFittedBoundingBox();
        assertEquals(48.2085, box.getTopLeft().getLatitude(), 1e-9);
        assertEquals(16.3690, box.getTopLeft().getLongitude(), 1e-9);
        assertEquals(48.2030, box.getBottomRight().getLatitude(), 1e-9);
        assertEquals(16.3731, box.getBottomRight().getLongitude(), 1e-9);
        // the two places and the provider's own refresher annotation
        assertEquals(3, holder.getMapSurfaceView().getAnnotations().size());
    }

    @Test
    public void downloadedMapPackageIsInstalledAndDeletingRemovesIt() throws Exception {
        backend = BackendServer.start(0);
        ApiManager.getInstance().setApiRequestServerUrl(new URL(backend.url()));

        LocationMapEntry entry = new LocationMapEntry();
        entry.setLocationId(MAP_LOCATION_ID);
        entry.setName("Sampleton");
        Guide guide = new Guide();
        guide.setLocationId(MAP_LOCATION_ID);
        guide.setLanguage(Language.en);
        guide.setName("Sampleton");
        guide.setPendingMapEntry(entry);

        runTask(guide, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL);
        assertTrue(isInstalled(String.valueOf(MAP_LOCATION_ID)));
        assertEquals("20180605", DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao()
                .queryForId(MAP_LOCATION_ID).getVersion());

        runTask(guide, IGuideTask.TaskType.MAP_DELETE);
        assertFalse(isInstalled(String.valueOf(MAP_LOCATION_ID)));
        assertNull(DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().queryForId(MAP_LOCATION_ID));
    }

    private void runTask(Guide guide, IGuideTask.TaskType type) {
        EventBus.getDefault().removeStickyEvent(GuideTaskEvent.TaskFinishEvent.class);
        Intent intent = DownloadManagerService.prepareTaskStartIntent(AppState.getInstance(), guide, type);
        Robolectric.buildService(DownloadManagerService.class, intent).create().startCommand(0, 1);
        await(() -> {
            GuideTaskEvent.TaskFinishEvent finish = EventBus.getDefault().getStickyEvent(GuideTaskEvent.TaskFinishEvent.class);
            return finish != null && finish.getTask().getTaskType() == type;
        });
        assertTrue(type + " failed", EventBus.getDefault().getStickyEvent(GuideTaskEvent.TaskFinishEvent.class).getTask().isSuccess());
    }

    private static boolean isInstalled(String name) {
        for (SKPackage installed : SKPackageManager.getInstance().getInstalledPackages()) {
            if (installed.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
