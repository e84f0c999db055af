/*
 * Sends HTTP requests through OkHttp and delivers parsed responses or ApiError objects to
 * callbacks. setUp builds the shared instance and its ApiRequestPipeline. The typed execute
 * overloads turn a request object into an OkHttp builder through ApiRouter and hand it to that
 * pipeline. The pipeline then calls back into the low-level execute(Request.Builder, ...), which
 * adds the device headers and the current Authorization header. The authentication field is
 * therefore state shared with the pipeline, which replaces it whenever tokens arrive or are
 * cleared. getInstance returns null until setUp has run.
 */
package unnamed;

import android.os.Build;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ApiClient {

    private final String logTag = "ApiClient";

    /**
     * Low-level callback that receives the HTTP status along with the parsed body. It is used by
     * the pipeline and by SessionRefresher.
     */
    public interface ResponseCallback<T extends JsonObject> {

        void onSuccess(int statusCode, T response);

        void onError(ApiError error);
    }

    /**
     * What the handlers and the location controller get back from their calls.
     */
    public interface Callback<T extends JsonObject> {

        void onSuccess(T response);

        void onFailure(ApiError error);
    }

    /**
     * Assigned only by setUp, and replaced by a fresh client on each call to it.
     */
    private static ApiClient instance;

    /**
     * While this is null, requests go out with no Authorization header.
     */
    private ApiAuthentication authentication;

    private final OkHttpClient httpClient;

    /**
     * Built lazily on the first request and then reused.
     */
    private String deviceName;

    private String deviceId;

    private ApiRouter router;

    private ApiConfig config;

    private ApiRequestPipeline pipeline;

    public ApiClient(OkHttpClient httpClient, ApiAuthentication authentication) {
        this.authentication = authentication;
        this.httpClient = httpClient;
    }

    /**
     * The app's client, made by MainActivity before any handler is built.
     */
    public static ApiClient getInstance() {
        return instance;
    }

    public static ApiClient setUp(OkHttpClient httpClient, ApiAuthentication authentication, ApiRouter router, ApiConfig config, SessionStore session) {
        // The client must exist before the pipeline is built, because the pipeline keeps a
        // reference to it. setSession also pushes the stored device id into this client.
        instance = new ApiClient(httpClient, authentication);
        instance.router = router;
        instance.config = config;
        instance.pipeline = new ApiRequestPipeline(instance, router, config).setSession(session);
        return instance;
    }

    public void execute(ApiRequest request, Callback<GenericResponse> callback) {
        // GENERIC calls are parsed as GenericResponse, while coordinate uploads ignore the body
        // and use EmptyResponse.
        enqueue(RequestType.GENERIC, request, callback, GenericResponse.class);
    }

    public void execute(LocationUpdateRequest request, Callback<EmptyResponse> callback) {
        enqueue(RequestType.POST_DRIVER_COORDINATES, request, callback, EmptyResponse.class);
    }

    /**
     * Every call goes through the pipeline, which saves tokens and refreshes an expired session.
     */
    private <T extends JsonObject> void enqueue(RequestType type, BaseRequest request, final Callback<T> callback, Class<T> responseType) {
        // The adapter drops the HTTP status code, since Callback users only receive the parsed
        // body or the error.
        pipeline.enqueue(router.createRequest(type, config, request), new ApiRequestPipeline.RequestCallback<T>() {
            @Override
            public void onSuccess(int statusCode, T response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(ApiError error) {
                callback.onFailure(error);
            }
        }, responseType);
    }

    public void clearAuthentication() {
        // Clears the stored session and also removes the Authorization header from later requests.
        pipeline.logout();
    }

    public void execute(Request.Builder requestBuilder, final ResponseCallback callback, final Class responseType ) {
        // header() replaces any existing value with the same name. A builder that the pipeline
        // replays therefore goes out with the latest token, not the one it was first sent with.
        requestBuilder = requestBuilder
                .header("DEVICE-ID", getDeviceId())
                .header("DEVICE-NAME", getDeviceName());

        if( authentication != null ){
            requestBuilder = requestBuilder.header("Authorization", authentication.getAuthHeader());
        }
        Request request = requestBuilder.build();

        Call call = this.httpClient.newCall(request);
        // OkHttp runs these callbacks on its own background threads, so callers receive results
        // off the thread that made the call.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(final Call call, Response response) {
                BufferedSource responseBody = response.body().source();
                try {
                    // peekBody copies the whole body for the log and leaves the source readable
                    // for parsing. If the copy fails, only the log line is skipped.
                    Logger.getInstance().logVerbose(logTag, "RESPONSE: " + response.peekBody(Long.MAX_VALUE));
                } catch (IOException exception) {

                }
                if (response.isSuccessful()) {
                    handleSuccess(response.code(), responseBody, callback, responseType);
                } else {
                    // The error body is parsed into ApiError here, before the response is closed
                    // below.
                    final ApiError error = new ApiError(response.code(), responseBody);
                    Logger.getInstance().logDebug(logTag, "Error response obtained: " + error);
                    callback.onError(error);
                }
                // The response is closed only after the callback has returned. Any reading of the
                // body has to happen synchronously inside the callback.
                response.close();
            }

            @Override
            public void onFailure(final Call call, final IOException exception) {
                // An unreachable host, a timeout or a refused connection is reported as
                // NO_CONNECTIVITY. Any other I/O failure is logged and reported as UNKNOWN_ERROR.
                if (exception instanceof UnknownHostException
                        || exception instanceof SocketTimeoutException
                        || exception instanceof ConnectException) {
                    callback.onError(new ApiError(ApiErrorType.NO_CONNECTIVITY));
                } else {
                    Logger.getInstance().logException(logTag, "Got an unexpected error when calling the API", exception);
                    callback.onError(new ApiError(ApiErrorType.UNKNOWN_ERROR));
                }
            }
        });
    }

    public void setAuthentication(ApiAuthentication authentication ) {
        this.authentication = authentication;
    }

    public ApiAuthentication getAuthentication() {
        return authentication;
    }

    /**
     * Returns true only when the header equals the one built from the current tokens, and false if
     * either side is null. The pipeline uses this to tell whether a refresh has already replaced
     * the token a failed request was sent with.
     */
    public boolean isCurrentAuthorization(String header ) {
        if( header == null || authentication == null ){
            return false;
        }
        return header.equals(authentication.getAuthHeader());
    }

    public void setDeviceId(String deviceId ) {
        this.deviceId = deviceId;
    }

    private String getDeviceId() {
        return deviceId;
    }

    private String getDeviceName() {
        if( deviceName == null ){
            // Brand and device name are joined with " - ", for example "brandx - devicey".
            deviceName = Build.BRAND + " - " + Build.DEVICE;
        }
        return deviceName;
    }

    private void handleSuccess(int statusCode, BufferedSource responseBody, ResponseCallback callback, Class responseType ) {
        Logger.getInstance().logDebug(logTag, "Success (" + statusCode + ") response obtained");
        callback.onSuccess(statusCode, parseResponse(responseBody, responseType));
    }

    /**
     * GenericResponse types use their own parser, and EmptyResponse types skip the body entirely.
     * Every other type goes through JsonObject.parseJson. The result is cast unchecked to the
     * caller's T.
     */
    private <T extends JsonObject> T parseResponse(BufferedSource responseBody, Class responseType ) {
        JsonObject response;
        if (GenericResponse.class.isAssignableFrom(responseType)) {
            response = GenericResponse.parse(responseBody);
        } else if (EmptyResponse.class.isAssignableFrom(responseType)) {
            response = EmptyResponse.empty();
        } else {
            response = JsonObject.parseJson(responseBody, responseType);
        }
        return (T) response;
    }
}
