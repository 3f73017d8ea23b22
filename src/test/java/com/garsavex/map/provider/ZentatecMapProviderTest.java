/*
 * Shows the map through the process-wide map provider inside a bare Activity. It then reads back
 * from the SDK's surface view what the provider handed it: the background hidden once the view
 * reports itself created, the box fitted to two places, and the annotations drawn.
 */
package com.garsavex.map.provider;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.garsavex.AppLaunch;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.map.SKMapViewHolder;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZentatecMapProviderTest {
    @Before
    @After
    public void finalizeTheSdk() {
        // The SDK state is process-wide: destroying the provider finalizes it, before this test for
        // what an earlier one (such as a map download) initialized and after it for the next.
        MapProvider provider = MapProviderFactory.getMapProvider(AppState.getInstance().getLocalizedAppContext());
        if (provider.isInitialized()) {
            provider.destroy();
        }
    }

    @Test
    public void providerShowsTheMapAndFitsTwoGuidePlaces() {
        MapProvider provider = MapProviderFactory.getMapProvider(AppState.getInstance().getLocalizedAppContext());
        // The ready callback is left empty; readiness is polled with AppLaunch.await on
        // isInitialized instead.
        provider.initialize(() -> { });
        AppLaunch.await(provider::isInitialized);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // A one-element array, because the anonymous listener can only write through an
        // effectively final variable.
        boolean[] created = {false};
        provider.addMapViewEventListener(new SimpleMapViewEventListener() {
            @Override
            public void onMapViewCreated() {
                created[0] = true;
            }
        });
        provider.displayMap(container, 0);
        AppLaunch.await(() -> created[0]);
        // Checked only after onMapViewCreated fired, because the background is hidden once the map
        // view reports itself created.
        assertEquals(View.GONE, container.findViewById(R.id.MapActivity_ZentatecMapBackground).getVisibility());

        GuideLocation opera = new GuideLocation("Opera", 1, 2001, Language.en, 48.2030, 16.3690);
        GuideLocation cathedral = new GuideLocation("Cathedral", 2, 2001, Language.en, 48.2085, 16.3731);
        provider.setPois(Arrays.asList(opera, cathedral), true);
        // For two points the top-left corner takes the larger latitude (cathedral, 48.2085) and
        // the smaller longitude (opera, 16.3690), and the bottom-right the other two; the 1e-9
        // checks show no padding is added.
        provider.zoomToFit(opera.getAndroidLocation(), cathedral.getAndroidLocation());

        // getFittedBoundingBox and getAnnotations read back what the provider passed to the SDK's
        // surface view.
        SKMapViewHolder holder = container.findViewById(R.id.MapActivity_ZentatecMapView);
        SKBoundingBox box = holder.getMapSurfaceView().getFittedBoundingBox();
        assertEquals(48.2085, box.getTopLeft().getLatitude(), 1e-9);
        assertEquals(16.3690, box.getTopLeft().getLongitude(), 1e-9);
        assertEquals(48.2030, box.getBottomRight().getLatitude(), 1e-9);
        assertEquals(16.3731, box.getBottomRight().getLongitude(), 1e-9);
        // the two places and the provider's own refresher annotation
        assertEquals(3, holder.getMapSurfaceView().getAnnotations().size());
    }
}
