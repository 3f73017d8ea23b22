/*
 * Refreshes GuideManager's server guide list against a backend on a free port and checks the
 * outcome through the events it posts. A catch-all onEvent on the default EventBus collects every
 * event in a queue, and posted returns the first of a given type or fails. One test reads German
 * names from the backend. The other clears the active network so the refresh fails and the cached
 * Italian list falls back to English names.
 */
package com.garsavex.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garsavex.api.ApiManager;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManager;
import com.garsavex.stubs.backend.BackendServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

/**
 * The guide catalogue of the app (started through its Application, AppState): loaded from the
 * stand-in backend, or from the bundled list without a network.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideManagerTest {

    private final LinkedBlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
    private BackendServer mBackend;

    /**
     * Taking Object makes this handler receive every event posted on the default bus while the
     * test is registered.
     */
    public void onEvent(Object event) {
        mEvents.add(event);
    }

    @Before
    public void setUp() throws Exception {
        mBackend = BackendServer.start(0);
        ApiManager.getInstance().setApiRequestServerUrl(new URL(mBackend.url()));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        mBackend.stop();
    }

    /**
     * The queue is only scanned, not drained, and never waited on. The event must already be
     * posted when the refresh returns.
     */
    private <T> T posted(Class<T> type) {
        for (Object event : mEvents) {
            if (type.isInstance(event)) return type.cast(event);
        }
        throw new AssertionError("No " + type.getSimpleName() + " posted");
    }

    private static List<String> names(List<GuideDataModel> guides) {
        List<String> names = new ArrayList<>();
        // Each entry is the id and the name joined by a space, for example "2001 Beispielstadt".
        for (GuideDataModel guide : guides) names.add(guide.getGuideId() + " " + guide.getName());
        return names;
    }

    @Test
    public void theServersGuideListHoldsTheBackendsGuides() {
        GuideList list = GuideManager.getInstance().refreshServerListedGuides(0L, Language.de);

        // The success event must carry the same GuideList instance the call returned.
        assertSame(list, posted(RefreshServerListedGuidesSuccessfulEvent.class).getGuideList());
        // German names come from the server; the bundled list has English ones only.
        assertEquals(List.of("2001 Beispielstadt", "2002 Exampleburg", "2003 Zollstadt, Germany - Phrasebook"),
                names(list.getImmutableOtherGuidesList()));
    }

    @Test
    public void withoutANetworkTheBundledListIsRead() {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the active network info makes the device appear offline.
        // isActiveNetworkConnected is then called once so NetworkManager queries that state before
        // the refresh.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NetworkManager.getInstance().isActiveNetworkConnected();

        GuideManager.getInstance().refreshServerListedGuides(0L, Language.it);

        // The failure event reports error code -1 in this offline case.
        assertEquals(-1, posted(RefreshServerListedGuidesFailedEvent.class).getErrorCode());
        List<String> bundled = new ArrayList<>();
        for (TransientGuide guide : GuideManager.getInstance().getCachedServerListedGuides(Language.it)) {
            bundled.add(guide.getGuideId() + " " + guide.getName());
        }
        // The cached list holds English names and lacks guide 2003, unlike the server's list.
        assertEquals(List.of("2001 Sampleton", "2002 Exampleburg"), bundled);
    }
}
