/*
 * Timber tree that posts each log message as plain text to a Loggly HTTP input, asynchronously
 * through OkHttp. The URL is the input base plus the token and a tag segment built from a fixed
 * app tag and, once set, the device and user ids, so messages logged before the ids arrive carry
 * fewer tags.
 */
package unnamed;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

public class LogglyTree extends DeviceUserTree {
    private final String ENDPOINT_URL = "https://logs-01.loggly.com/inputs/";
    private final String CONTENT_TYPE = "text/plain";

    private String inputToken;
    private String deviceId;
    private String userId;
    private OkHttpClient client;

    public LogglyTree(String inputToken, OkHttpClient client) {
        this.inputToken = inputToken;
        this.client = client;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Priority, tag and throwable are not sent; only the message text becomes the request body.
     */
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        RequestBody body = RequestBody.create(MediaType.parse(CONTENT_TYPE), message);
        HttpUrl url = buildUrl();
        Request request = new Request.Builder()
            .url(url)
            .addHeader("Content-Type", CONTENT_TYPE)
            .post(body)
            .build();

        // enqueue returns at once, so logging never blocks the caller on the network; a network
        // failure only prints a stack trace and the message is lost.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response must be closed even though its body is never read, or OkHttp keeps
                // the connection's resources held.
                response.close();
            }
        });
    }

    private HttpUrl buildUrl() {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(ENDPOINT_URL).newBuilder();
        urlBuilder.addPathSegment(inputToken);
        urlBuilder.addPathSegment("tag");
        // addPathSegment encodes characters such as slashes, so an id containing one stays inside
        // this single tag segment.
        urlBuilder.addPathSegment(buildTags());

        return urlBuilder.build();
    }

    /**
     * Example: with deviceId abc and no user id this gives
     * driver-app-android,driver-app-device-id-abc; with neither id set it is only
     * driver-app-android.
     */
    private String buildTags() {
        StringBuilder builder = new StringBuilder("driver-app-android");

        if (deviceId != null) {
            builder.append(",driver-app-device-id-");
            builder.append(deviceId);
        }

        if (userId != null) {
            builder.append(",driver-app-user-id-");
            builder.append(userId);
        }

        return builder.toString();
    }
}
