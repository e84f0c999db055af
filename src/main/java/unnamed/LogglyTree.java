package unnamed;

import java.io.IOException;

/**
 * Sends every log message as its own asynchronous HTTP POST.
 */
public class LogglyTree extends DeviceUserTree {
    private final String ENDPOINT_URL = "https://logs-01.loggly.com/inputs/";
    private final String CONTENT_TYPE = "text/plain";

    private String inputToken;
    private String deviceId;
    private String userId;
    private ph client;

    public LogglyTree(String inputToken, ph client) {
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

    @Override
    protected void a(int priority, String tag, String message, Throwable t) {
        pl body = pl.a(pg.b(CONTENT_TYPE), message);
        pe url = buildUrl();
        pk request = new pk.a()
            .a(url)
            .b("Content-Type", CONTENT_TYPE)
            .a(body)
            .b();

        client.a(request).a(new or() {
            @Override
            public void a(oq call, IOException e) {
                // Failures are only printed, so a lost log line is never retried.
                e.printStackTrace();
            }

            @Override
            public void a(oq call, pm response) {
            }
        });
    }

    /**
     * Path segments: the input token, then "tag", then the comma-separated tag list.
     */
    private pe buildUrl() {
        pe.a urlBuilder = pe.e(ENDPOINT_URL).n();
        urlBuilder.e(inputToken);
        urlBuilder.e("tag");
        urlBuilder.e(buildTags());

        return urlBuilder.c();
    }

    /**
     * Ids are read at send time, so setting an id affects later messages only. With device "d1"
     * and user "u7" this gives "driver-app-android,driver-app-device-id-d1,driver-app-user-id-u7".
     * A null id drops its part.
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
