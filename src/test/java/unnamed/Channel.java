/*
 * Gives tests Dart's end of the app's method channel, a mock API on the port that api_base_url
 * names, and a logger whose posts are captured instead of sent. call packs alternating keys and
 * values into an argument map, sends the call, and drains the main looper through idleUntil until
 * the Reply is filled. Tests also use idleUntil on its own to wait for work done elsewhere; it
 * fails the test after 5 s.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mozio.driver.MainActivity;
import com.mozio.driver.R;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockWebServer;
import timber.log.Timber;

/**
 * Test helpers: Dart's side of the channel, the API on the port api_base_url names, and a log
 * service whose client keeps each request.
 */
class Channel {

    /** One reply of a channel call: "success", "error" or "notImplemented", with its value. */
    static class Reply implements MethodChannel.Result {
        /**
         * Written after value and declared volatile, so a thread that sees kind set also sees the
         * value stored before it.
         */
        volatile String kind;
        Object value;

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the error code is kept as the value; the message and details are dropped.
            value = errorCode;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }
    }

    /** Sends a call as Dart does, and waits on the main looper for its reply. */
    static Reply call(MainActivity activity, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Pairs are read two at a time: an odd count throws ArrayIndexOutOfBoundsException at the
        // last key, and a key that is not a String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.getBinaryMessenger().send("com.mozio.driver/channel", new MethodCall(method, arguments), reply);
        // The reply can depend on work queued on the main looper, so the looper is drained until
        // kind is set.
        idleUntil(() -> reply.kind != null);
        return reply;
    }

    /**
     * Each round drains the main looper and sleeps 5 ms so other threads can move on; after 5 s
     * the loop stops and the assertion fails with "no reply in time".
     */
    static void idleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("no reply in time", done.getAsBoolean());
    }

    static MockWebServer startApi(android.content.Context context) throws IOException {
        MockWebServer server = new MockWebServer();
        // Binds to the port in api_base_url, so the app's requests reach this server without any
        // change to its config; the URL must name a port.
        server.start(URI.create(context.getString(R.string.api_base_url)).getPort());
        return server;
    }

    /** Installs a Logger whose one LogglyTree posts through a client that keeps the requests. */
    static List<Request> installLogService() throws Exception {
        List<Request> posted = new CopyOnWriteArrayList<>();
        // The interceptor answers every call itself with an empty 200, so nothing leaves the test
        // and each request is kept. CopyOnWriteArrayList lets the test read the list while the
        // client's threads add to it.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            posted.add(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(200).message("OK").body(ResponseBody.create(null, "")).build();
        }).build();
        // Removes every planted Timber tree, so none planted by an earlier test stays.
        Timber.uprootAll();
        List<Timber.Tree> trees = new ArrayList<>();
        trees.add(new LogglyTree("test-token", client));
        // Logger.instance is static and set by reflection, so the replacement holds until the
        // field is set again, as the next test's setUp does.
        Field instance = Logger.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new Logger(trees, new TimberWrapper()));
        return posted;
    }
}
