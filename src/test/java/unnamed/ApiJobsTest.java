/*
 * Checks the API work the app does for Dart, with each case entering through the channel on a real
 * MainActivity. setUp replaces the logger with a capturing one and starts a MockWebServer on the
 * API's configured port. Only then does it build the activity, so the activity's ApiClient talks
 * to that server. Each case queues responses, makes calls through Channel.call, and reads the
 * recorded requests back in the order they arrived. logIn leaves a stored token pair for the cases
 * that need one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.mozio.driver.MainActivity;
import com.mozio.driver.R;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The API jobs, each from the channel as MainActivity wires it.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
    /**
     * The token pair a login response carries; after logIn, cases expect "JWT t1" on the requests
     * that follow.
     */
    private static final String TOKENS = "{\"token\": \"t1\", \"refresh_token\": \"r1\"}";

    private MockWebServer api;
    private List<Request> logs;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        logs = Channel.installLogService();
        api = Channel.startApi(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        // Frees the port so the next case can start a server on the same one.
        api.shutdown();
    }

    private Channel.Reply send(String method, String path, String parameters) {
        // sendRequest takes the HTTP method, the path and the raw JSON body text as parameters.
        return Channel.call(activity, "sendRequest", "path", path, "method", method, "parameters", parameters);
    }

    private void logIn() throws Exception {
        api.enqueue(new MockResponse().setBody(TOKENS));
        send("post", "/auth/token/", "{\"username\": \"u\"}");
        // Takes the login request off the server, so each case's own takeRequest calls start at
        // the request under test.
        api.takeRequest();
    }

    @Test
    public void sendRequestRepliesTheResponseTextWithTheApiHeaders() throws Exception {
        api.enqueue(new MockResponse().setBody("{\"rides\": []}"));

        Channel.Reply reply = send("post", "/rides/", "{\"a\": 1}");

        // The reply is a JSON string with success and data, and data holds the response text as an
        // escaped string, not as parsed JSON.
        assertEquals("{\"data\":\"{\\\"rides\\\": []}\",\"success\":true}", reply.value);
        RecordedRequest request = api.takeRequest();
        assertEquals("POST /rides/ HTTP/1.1", request.getRequestLine());
        assertEquals("{\"a\": 1}", request.getBody().readUtf8());
        assertEquals("driver-app-local-key", request.getHeader("API-KEY"));
        assertEquals("application/json", request.getHeader("Accept"));
        // The lang header comes from the default locale's language, which is en here.
        assertEquals("en", request.getHeader("lang"));
        assertEquals(new SessionStore(activity).getDeviceId(), request.getHeader("DEVICE-ID"));
        assertTrue(request.getHeader("DEVICE-NAME").contains(" - "));
        // No token pair is stored yet, so no Authorization header is sent.
        assertNull(request.getHeader("Authorization"));

        api.enqueue(new MockResponse().setBody("gone"));
        assertEquals("{\"data\":\"gone\",\"success\":true}", send("delete", "/rides/1/", null).value);
        RecordedRequest delete = api.takeRequest();
        assertEquals("DELETE /rides/1/ HTTP/1.1", delete.getRequestLine());
        // With null parameters, the DELETE goes out with an empty body.
        assertEquals(0, delete.getBodySize());
    }

    @Test
    public void sendRequestRepliesAnArgumentMistakeWithoutCallingTheApi() {
        Channel.Reply reply = Channel.call(activity, "sendRequest", "method", "get");

        assertEquals("{\"data\":\"{\\\"code\\\":\\\"missing_argument\\\",\\\"debug_message\\\":"
                + "\\\"Missing required argument: \\\\\\\"path\\\\\\\"\\\"}\",\"success\":false}", reply.value);
        // The missing path is caught before any request is built: the server records none.
        assertEquals(0, api.getRequestCount());
    }

    @Test
    public void aTokenPairIsStoredThenRefreshedAndTheWaitingCallResent() throws Exception {
        logIn();
        // The responses are used in order: the 403 authentication_failed answers the first try,
        // the new pair answers the refresh, and the body answers the resent call.
        api.enqueue(new MockResponse().setResponseCode(403).setBody("{\"code\": \"authentication_failed\"}"));
        api.enqueue(new MockResponse().setBody("{\"token\": \"t2\", \"refresh_token\": \"r2\"}"));
        api.enqueue(new MockResponse().setBody("ok"));

        Channel.Reply reply = send("get", "/rides/", null);

        // Dart sees only the final result; the 403 and the refresh never reach the reply.
        assertEquals("{\"data\":\"ok\",\"success\":true}", reply.value);
        assertEquals("JWT t1", api.takeRequest().getHeader("Authorization"));
        RecordedRequest refresh = api.takeRequest();
        assertEquals("POST /auth/token-refresh/ HTTP/1.1", refresh.getRequestLine());
        assertEquals("{\"refresh_token\":\"r1\"}", refresh.getBody().readUtf8());
        RecordedRequest resent = api.takeRequest();
        assertEquals("/rides/", resent.getPath());
        assertEquals("JWT t2", resent.getHeader("Authorization"));
        assertEquals("t2", new SessionStore(activity).getAuthentication().getToken());
    }

    @Test
    public void aRefreshAnswered400EndsTheSession() throws Exception {
        logIn();
        // 499 counts as an expired token, so it starts a refresh, and that refresh is answered
        // 400.
        api.enqueue(new MockResponse().setResponseCode(499));
        api.enqueue(new MockResponse().setResponseCode(400).setBody("{\"code\": \"invalid_refresh_token\"}"));

        Channel.Reply reply = send("get", "/rides/", null);

        assertTrue(((String) reply.value).startsWith("{\"data\":\"{\\\"code\\\":\\\"authentication_expired\\\""));
        assertTrue(((String) reply.value).endsWith("\"success\":false}"));
        // After the failed refresh, the pair is gone from the client and from SessionStore alike.
        assertEquals(false, Channel.call(activity, "verifyAuthentication").value);
        assertNull(new SessionStore(activity).getAuthentication());
    }

    @Test
    public void verifyAuthenticationHoldsAfterARestartOfTheActivity() throws Exception {
        assertEquals(false, Channel.call(activity, "verifyAuthentication").value);
        logIn();

        // The new activity builds its client from SessionStore, so the stored pair is what keeps
        // the login across the restart.
        activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(true, Channel.call(activity, "verifyAuthentication").value);
        api.enqueue(new MockResponse());
        send("get", "/rides/", null);
        assertEquals("JWT t1", api.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void clearAuthenticationForgetsTheTokenPair() throws Exception {
        logIn();

        assertEquals("success", Channel.call(activity, "clearAuthentication").kind);

        assertEquals(false, Channel.call(activity, "verifyAuthentication").value);
        api.enqueue(new MockResponse());
        send("get", "/rides/", null);
        // After clearing, requests go out without Authorization.
        assertNull(api.takeRequest().getHeader("Authorization"));
        assertNull(new SessionStore(activity).getAuthentication());
    }

    @Test
    public void setDeviceIdReachesTheRequestsAndNeedsAnId() throws Exception {
        // Without deviceId the call fails, and Reply keeps only the error code, here "Missing
        // argument".
        assertEquals("Missing argument", Channel.call(activity, "setDeviceId").value);

        assertEquals("success", Channel.call(activity, "setDeviceId", "deviceId", "d1").kind);

        api.enqueue(new MockResponse());
        send("get", "/rides/", null);
        // The id set through the channel replaces the stored one in the DEVICE-ID header.
        assertEquals("d1", api.takeRequest().getHeader("DEVICE-ID"));
    }

    @Test
    public void logLinesCarryTheDeviceAndUserTags() throws Exception {
        Channel.call(activity, "setDeviceId", "deviceId", "d1");
        assertEquals("success", Channel.call(activity, "setUserId", "userId", "u7").kind);

        Channel.call(activity, "unknownMethod");

        String line = "The Android code doesn't have an implementation for unknownMethod";
        // The log post may arrive later than the channel reply, so the case waits up to 5 s for
        // the line to appear.
        Channel.idleUntil(() -> logs.stream().anyMatch(request -> line.equals(bodyOf(request))));
        Request request = logs.stream().filter(posted -> line.equals(bodyOf(posted))).findFirst().get();
        // The URL's tags name the platform, the device id d1 and the user id u7, joined by commas.
        assertEquals("https://logs-01.loggly.com/inputs/test-token/tag/"
                + "driver-app-android,driver-app-device-id-d1,driver-app-user-id-u7", request.url().toString());
    }

    @Test
    public void aPostedLogLineHandsItsConnectionBack() throws Exception {
        api.enqueue(new MockResponse().setBody("ok"));
        // The interceptor sends the post to the mock server instead of the log service's address.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().url(api.url("/inputs/")).build())).build();

        new LogglyTree("test-token", client).log(Log.INFO, "tag", "line", null);

        api.takeRequest();
        Channel.idleUntil(() -> client.dispatcher().runningCallsCount() == 0);
        // One idle connection in the pool shows that the response was closed and its connection
        // returned after the post.
        assertEquals(1, client.connectionPool().idleConnectionCount());
    }

    private static String bodyOf(Request request) {
        Buffer body = new Buffer();
        try {
            request.body().writeTo(body);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return body.readUtf8();
    }

    private static Map<?, ?> errorOf(Channel.Reply reply) throws IOException {
        JsonAdapter<Map> json = new Moshi.Builder().build().adapter(Map.class);
        Map<?, ?> result = json.fromJson((String) reply.value);
        assertEquals(false, result.get("success"));
        // data is itself a JSON string, so it is parsed a second time; Moshi reads numbers as
        // Double, hence 400.0.
        return json.fromJson((String) result.get("data"));
    }

    @Test
    public void apiErrorsReplyByTheirPrecedence() throws Exception {
        // A field error in the body shapes the reply: code, debug_message and user_message all
        // come from the server's entry.
        api.enqueue(new MockResponse().setResponseCode(400).setBody("{\"email\": [{\"code\": \"invalid\", \"message\": \"bad\", \"user_message\": \"Bad email\"}]}"));
        Map<?, ?> server = errorOf(send("get", "/rides/", null));
        assertEquals("invalid", server.get("code"));
        assertEquals("bad", server.get("debug_message"));
        assertEquals("Bad email", server.get("user_message"));
        assertEquals(400.0, server.get("http_status_code"));

        api.enqueue(new MockResponse().setResponseCode(500).setBody("Internal error"));
        // A plain-text 500 gives no server error, so the code is the generic type's name and the
        // user message comes from the generic resource.
        Map<?, ?> generic = errorOf(send("get", "/rides/", null));
        assertEquals("INTERNAL_SERVER_ERROR", generic.get("code"));
        assertEquals(activity.getString(R.string.generic_error_default), generic.get("user_message"));
        assertEquals(500.0, generic.get("http_status_code"));

        api.enqueue(new MockResponse().setResponseCode(404).setBody("{\"message\": \"no code\"}"));
        // A 404 whose body has no code replies unknownError rather than a generic type's name.
        assertEquals("unknownError", errorOf(send("get", "/rides/", null)).get("code"));

        // With the server shut down, the call cannot connect and replies
        // internet_connection_missing with the no-connection message.
        api.shutdown();
        Map<?, ?> offline = errorOf(send("get", "/rides/", null));
        assertEquals("internet_connection_missing", offline.get("code"));
        assertEquals(activity.getString(R.string.no_connection_error_message), offline.get("user_message"));
    }

    @Test
    public void anUnknownMethodAnswersNotImplemented() {
        assertEquals("notImplemented", Channel.call(activity, "unknownMethod").kind);
    }
}
