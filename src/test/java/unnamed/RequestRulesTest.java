/*
 * Robolectric tests for the request layer, with no activity involved: HttpMethod.parse, how
 * ApiRouter turns each RequestType and request object into an OkHttp request, and how
 * SessionRefresher lets only one refresh run at a time and starts none without a full token pair.
 * The refresher tests use their own MockWebServer and a fresh ApiClient built by refresher().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a call becomes an HTTP request, and how the session refresh guards itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    @Before
    public void keepLogLinesHere() throws Exception {
        Channel.installLogService();
    }

    @Test
    public void httpMethodsParseCaseInsensitivelyAndOnlyTheFour() {
        // Case is ignored; any other name, and null, give null rather than an exception.
        assertEquals(HttpMethod.GET, HttpMethod.parse("get"));
        assertEquals(HttpMethod.POST, HttpMethod.parse("Post"));
        assertEquals(HttpMethod.PUT, HttpMethod.parse("PUT"));
        assertEquals(HttpMethod.DELETE, HttpMethod.parse("delete"));
        assertNull(HttpMethod.parse("patch"));
        assertNull(HttpMethod.parse(null));
    }

    /**
     * Writes the body into an okio Buffer to read it as text. A GET has no body and would fail
     * here, which is why the GET is checked with assertNull instead.
     */
    private static String bodyOf(Request request) throws IOException {
        Buffer body = new Buffer();
        request.body().writeTo(body);
        return body.readUtf8();
    }

    @Test
    public void theRouterBuildsPathsMethodsAndBodies() throws IOException {
        ApiRouter router = new ApiRouter();
        router.setLanguage("fr");
        ApiConfig config = new ApiConfig("http://api.test", "key");

        Request get = router.createRequest(RequestType.GENERIC, config, new ApiRequest("/rides/", HttpMethod.GET, "{}")).build();
        assertEquals("GET http://api.test/rides/", get.method() + " " + get.url());
        // The GET drops the "{}" it was given, while POST, PUT and DELETE below keep their bodies.
        assertNull(get.body());
        assertEquals("key", get.header("API-KEY"));
        assertEquals("fr", get.header("lang"));
        assertEquals("application/json", get.header("Accept"));
        for (HttpMethod method : new HttpMethod[]{HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE}) {
            Request request = router.createRequest(RequestType.GENERIC, config, new ApiRequest("/rides/1/", method, "{\"a\":1}")).build();
            assertEquals(method.name(), request.method());
            assertEquals("{\"a\":1}", bodyOf(request));
        }

        // REFRESH_TOKEN fixes both the path and the method, and builds the body from the refresh
        // token alone.
        Request refresh = router.createRequest(RequestType.REFRESH_TOKEN, config, new RefreshTokenRequest("r1")).build();
        assertEquals("POST http://api.test/auth/token-refresh/", refresh.method() + " " + refresh.url());
        assertEquals("{\"refresh_token\":\"r1\"}", bodyOf(refresh));

        // The reservation id goes into the path and only the coordinates go into the body.
        Request position = router.createRequest(RequestType.POST_DRIVER_COORDINATES, config, new LocationUpdateRequest("42", 1.5, -2.0)).build();
        assertEquals("http://api.test/data-entry/vehicle-tracking/reservations/42/add-position/", position.url().toString());
        assertEquals("{\"lat\":1.5,\"lng\":-2.0}", bodyOf(position));

        // A request object that does not fit its RequestType gives null instead of a builder.
        assertNull(router.createRequest(RequestType.GENERIC, config, new RefreshTokenRequest("r1")));
    }

    /** Counts what the refresher tells its listener. */
    static class Listener implements SessionRefresher.SessionRefreshListener {
        final AtomicInteger started = new AtomicInteger();
        final AtomicInteger refreshed = new AtomicInteger();

        public void onRefreshStarted() {
            started.incrementAndGet();
        }

        public void onRefreshed(TokenResponse response) {
            refreshed.incrementAndGet();
        }

        /**
         * Errors and expiry are not counted; these tests check only starts and successes.
         */
        public void onRefreshError(ApiError error) {
        }

        public void onSessionExpired() {
        }
    }

    /**
     * Builds a client with the given pair, which may be null. MockWebServer's url("/") ends in
     * "/", which is cut off so that the router's paths join with a single slash.
     */
    private static SessionRefresher refresher(MockWebServer api, ApiAuthentication authentication, Listener listener) {
        ApiClient client = new ApiClient(new OkHttpClient(), authentication);
        client.setDeviceId("d1");
        ApiRouter router = new ApiRouter();
        router.setLanguage("en");
        String baseUrl = api.url("/").toString();
        return new SessionRefresher(client, router, new ApiConfig(baseUrl.substring(0, baseUrl.length() - 1), "key"), listener);
    }

    @Test
    public void theRefresherRunsOneRefreshAtATime() throws Exception {
        MockWebServer api = new MockWebServer();
        api.enqueue(new MockResponse().setBody("{\"token\": \"t2\", \"refresh_token\": \"r2\"}"));
        api.enqueue(new MockResponse().setBody("{\"token\": \"t3\", \"refresh_token\": \"r3\"}"));
        Listener listener = new Listener();
        SessionRefresher refresher = refresher(api, new ApiAuthentication("t1", "r1"), listener);

        // The second call comes before the first has been answered and must not start a refresh.
        refresher.refreshSession();
        refresher.refreshSession();
        assertEquals(1, listener.started.get());
        api.takeRequest(5, TimeUnit.SECONDS);
        // Waits for onRefreshed, after which a new call may start a second refresh.
        Channel.idleUntil(() -> listener.refreshed.get() == 1);
        refresher.refreshSession();

        assertEquals(2, listener.started.get());
        api.takeRequest(5, TimeUnit.SECONDS);
        // Two requests in all, so the ignored call sent nothing.
        assertEquals(2, api.getRequestCount());
        api.shutdown();
    }

    @Test
    public void withoutACompletePairNoRefreshStarts() throws Exception {
        MockWebServer api = new MockWebServer();
        Listener listener = new Listener();

        // An empty refresh token and a null authentication both count as an incomplete pair.
        refresher(api, new ApiAuthentication("t1", ""), listener).refreshSession();
        refresher(api, null, listener).refreshSession();

        assertEquals(0, listener.started.get());
        // Waits 200 ms to show that no request was sent.
        assertNull(api.takeRequest(200, TimeUnit.MILLISECONDS));
        api.shutdown();
    }
}
