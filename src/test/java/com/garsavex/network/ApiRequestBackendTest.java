/*
 * Sends API requests from NetworkManager to a local BackendServer and checks how the answers reach
 * the caller. setUp starts the backend on a port chosen by the system, points ApiManager at its
 * URL and registers the test on the default EventBus. checkCoupon sends a HAS_VALID coupon request
 * with a HasValidEventBusListener, and onEvent queues the event that is posted, so the test thread
 * can wait for it. Other tests run synchronous execute calls against a port with no listener and
 * parse custom query params. tearDown unregisters the test and stops the backend.
 */
package com.garsavex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garsavex.api.ApiManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.models.Language;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.HasValidCompletedEvent;
import com.garsavex.network.api.HasValidEventBusListener;
import com.garsavex.network.api.OptimizeTripRequest;
import com.garsavex.network.api.OptimizeTripResponse;
import com.garsavex.network.api.ServerConfigRequest;
import com.garsavex.network.api.UndoTripOptimizationRequest;
import com.garsavex.network.api.UndoTripOptimizationResponse;
import com.garsavex.stubs.backend.BackendServer;

import de.greenrobot.event.EventBus;

import java.net.ServerSocket;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A coupon check as the package screens send it (NetworkManager.executeAsync with a
 * HasValidEventBusListener) against the stand-in backend on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestBackendTest {

    /**
     * Passes events from whatever thread EventBus delivers on to the test thread that waits in
     * checkCoupon.
     */
    private final BlockingQueue<HasValidCompletedEvent> events = new LinkedBlockingQueue<>();
    private BackendServer backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backend.url() reports the address that was
        // actually bound.
        backend = BackendServer.start(0);
        context = RuntimeEnvironment.getApplication();
        ApiManager.getInstance().setApiRequestServerUrl(new URL(backend.url()));
        // Registering makes EventBus route each HasValidCompletedEvent to onEvent, and tearDown
        // undoes this so later tests get no events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        backend.stop();
    }

    /**
     * EventBus of this greenrobot generation finds subscriber methods named onEvent by reflection,
     * which is why this method is public.
     */
    public void onEvent(HasValidCompletedEvent event) {
        events.add(event);
    }

    private HasValidCompletedEvent checkCoupon(String code) throws InterruptedException {
        NetworkManager.getInstance().executeAsync(new CouponRequest(context, Language.en,
                CouponRequest.CouponRequestType.HAS_VALID, 0, null, code), new HasValidEventBusListener());
        // poll returns null when 30 s pass with no event, and the assertNotNull below turns that
        // into a test failure with a message.
        HasValidCompletedEvent event = events.poll(30, TimeUnit.SECONDS);
        assertNotNull("no answer reached the listener", event);
        return event;
    }

    @Test
    public void answerReachesTheListenerFilled() throws Exception {
        HasValidCompletedEvent event = checkCoupon("FREEGUIDE");
        assertTrue(event.success);
        // The listener must carry the coupon id and code of the answer into the event, not just
        // the success flag.
        assertEquals(501, event.couponId);
        assertEquals("FREEGUIDE", event.couponCode);
    }

    @Test
    public void failStatusIsReportedAsFailure() throws Exception {
        HasValidCompletedEvent event = checkCoupon("OLDCODE");
        assertFalse(event.success);
        // A failing API status must arrive as the matching ApiResponseCode rather than a generic
        // failure.
        assertEquals(ApiResponseCode.COUPON_EXPIRED, event.responseCode);
    }

    @Test
    public void httpErrorIsReportedAsFailure() throws Exception {
        // a base path that the backend does not route answers 404
        ApiManager.getInstance().setApiRequestServerUrl(new URL(backend.url() + "/unrouted"));
        HasValidCompletedEvent event = checkCoupon("FREEGUIDE");
        assertFalse(event.success);
        // An HTTP error with no API status reaches the listener as failure with response code -1.
        assertEquals(-1, event.responseCode);
    }

    @Test
    public void aDayOptimizationAndItsUndoWithoutTheServerAnswerWithTheirError() throws Exception {
        // a loopback port that nothing listens on, as with the server out of reach
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed when the try block ends, so the URL points at a port where
            // nothing listens and connections are refused.
            ApiManager.getInstance().setApiRequestServerUrl(new URL("http://localhost:" + socket.getLocalPort()));
        }
        // The synchronous execute returns a response that carries the exception rather than
        // throwing it, and isApiStatusOK is false for that response.
        OptimizeTripResponse optimized = NetworkManager.getInstance().execute(new OptimizeTripRequest(UUID.randomUUID(),
                MapProvider.TransportType.PEDESTRIAN, context, Language.en));
        assertNotNull(optimized.getException());
        assertFalse(optimized.isApiStatusOK());
        UndoTripOptimizationResponse undone = NetworkManager.getInstance().execute(
                new UndoTripOptimizationRequest(UUID.randomUUID(), context, Language.en));
        assertNotNull(undone.getException());
        assertFalse(undone.isApiStatusOK());
    }

    @Test
    public void customRequestParamsWithAnEmptyPairStillBuildARequest() {
        // The value holds an empty pair between the two ampersands and a key without "=". The
        // expected parse gives x the value "5" and flag an empty string, with the empty pair
        // skipped.
        UserSharedPreferences.get().setCustomRequestParams("x=5&&flag");
        ServerConfigRequest request = new ServerConfigRequest(context, Language.en);
        assertEquals("5", request.queryParam("x"));
        assertEquals("", request.queryParam("flag"));
    }
}
