package unnamed;

import android.os.Build;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Adds device headers and, when set, the current Authorization header to each request, then routes
 * the outcome to one callback.
 */
public class ApiClient {

    private final String logTag = "ApiClient";

    public interface ResponseCallback<T extends JsonObject> {

        void onSuccess(int statusCode, T response);

        void onError(ApiError error);
    }

    private ApiAuthentication authentication;

    private final ph httpClient;

    private String deviceName;

    private String deviceId;

    public ApiClient(ph httpClient, ApiAuthentication authentication) {
        this.authentication = authentication;
        this.httpClient = httpClient;
    }

    /**
     * The Authorization value comes from the authentication held at send time, not build time.
     * Retries after a refresh depend on this to carry the new token.
     */
    public void execute(pk.a requestBuilder, final ResponseCallback callback, final Class responseType ) {
        requestBuilder = requestBuilder
                .a("DEVICE-ID", getDeviceId())
                .a("DEVICE-NAME", getDeviceName());

        // With no authentication, for example after logout, the request goes out without an
        // Authorization header.
        if( authentication != null ){
            requestBuilder = requestBuilder.a("Authorization", authentication.getAuthHeader());
        }
        pk request = requestBuilder.b();

        oq call = this.httpClient.a(request);
        call.a(new or() {
            @Override
            public void a(final oq call, pm response) {
                rx responseBody = response.f().c();
                try {
                    Logger.getInstance().logVerbose(logTag, "RESPONSE: " + response.a(Long.MAX_VALUE));
                } catch (IOException exception) {

                }
                // A non-success response becomes an ApiError built from status and body. The
                // pipeline checks its generic type for token expiry.
                if (response.c()) {
                    handleSuccess(response.b(), responseBody, callback, responseType);
                } else {
                    final ApiError error = new ApiError(response.b(), responseBody);
                    Logger.getInstance().logDebug(logTag, "Error response obtained: " + error);
                    callback.onError(error);
                }
            }

            @Override
            public void a(final oq call, final IOException exception) {
                // These three network failures are reported as NO_CONNECTIVITY without logging.
                // Any other IOException is logged and reported as UNKNOWN_ERROR.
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
     * False when either side is null. A request sent before any authentication existed therefore
     * never counts as current.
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

    /**
     * Null until setDeviceId is called, which the pipeline does in setSession.
     */
    private String getDeviceId() {
        return deviceId;
    }

    /**
     * Built once and cached. BRAND "foo" and DEVICE "bar" give "foo - bar".
     */
    private String getDeviceName() {
        if( deviceName == null ){
            deviceName = Build.BRAND + " - " + Build.DEVICE;
        }
        return deviceName;
    }

    private void handleSuccess(int statusCode, rx responseBody, ResponseCallback callback, Class responseType ) {
        Logger.getInstance().logDebug(logTag, "Success (" + statusCode + ") response obtained");
        callback.onSuccess(statusCode, parseResponse(responseBody, responseType));
    }

    /**
     * The expected type picks the parser. GenericResponse types parse the body, EmptyResponse
     * ignores it, and all others go through JsonObject.parseJson. The result may be null, and the
     * unchecked cast assumes responseType matches T.
     */
    private <T extends JsonObject> T parseResponse(rx responseBody, Class responseType ) {
        JsonObject response;
        if (GenericResponse.class.isAssignableFrom(responseType)) {
            response = GenericResponse.parse(responseBody);
            if (response == null) {
                response = null;
            }
        } else if (EmptyResponse.class.isAssignableFrom(responseType)) {
            response = EmptyResponse.empty();
        } else {
            response = JsonObject.parseJson(responseBody, responseType);
        }
        return (T) response;
    }
}
