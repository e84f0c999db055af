/*
 * Builds OkHttp request builders for each RequestType. The URL is the ApiConfig base URL followed
 * by a path. The headers carry the API key, JSON accept and content types and the language. Bodies
 * come from each request's serializeBody. ApiClient adds the device and Authorization headers
 * later, when the request is sent.
 */
package unnamed;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ApiRouter {

    private final String logTag = "ApiRouter";

    private final String contentType = "application/json";

    /**
     * Sent as the "lang" header on every request built after it is set.
     */
    private String language;

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Returns null when the request object does not match the type, because the cast fails, and
     * also for any type not handled here.
     */
    public Request.Builder createRequest(RequestType requestType, ApiConfig config, BaseRequest request) {
        try {
            switch (requestType) {

                case GENERIC:
                    return createGenericRequest(config, (ApiRequest) request);
                case REFRESH_TOKEN:
                    // The refresh request needs no particular subclass, only its serialized body.
                    return createRefreshRequest(config, request);
                case POST_DRIVER_COORDINATES:
                    return createCoordinatesRequest(config, (LocationUpdateRequest) request);
                default:
                    break;
            }
        } catch (ClassCastException exception) {
            Logger.getInstance().logWarning(logTag, "Error casting a request object when creating a request for " + requestType + ".\nException: " + exception.toString());
        }
        return null;
    }

    private Request.Builder createGenericRequest(ApiConfig config, ApiRequest request) {
        Request.Builder builder = buildUrl(request.getPath(), config);

        switch (request.getMethod()) {
            case GET:
                return applyGet(builder);
            case POST:
                return applyPost(builder, request);
            case PUT:
                return applyPut(builder, request);
            case DELETE:
                return applyDelete(builder, request);
            default:
                return builder;
        }
    }

    private Request.Builder createRefreshRequest(ApiConfig config, BaseRequest request) {
        Request.Builder builder = buildUrl("/auth/token-refresh/", config);
        return applyPost(builder, request);
    }

    private Request.Builder createCoordinatesRequest(ApiConfig config, LocationUpdateRequest request) {
        // The tag goes into the path unchanged, so tag 42 gives
        // /data-entry/vehicle-tracking/reservations/42/add-position/.
        String path = "/data-entry/vehicle-tracking/reservations/" + request.getTag() + "/add-position/";
        Request.Builder builder = buildUrl(path, config);
        return applyPost(builder, request);
    }

    private Request.Builder applyGet(Request.Builder requestBuilder) {
        return requestBuilder.get();
    }

    private Request.Builder applyPost(Request.Builder requestBuilder, BaseRequest request) {
        // A null request or a null serialized body becomes an empty string. OkHttp requires a body
        // for POST and PUT, so one is always supplied.
        String jsonBody = request != null ? request.serializeBody() : "";
        return requestBuilder.post(RequestBody.create(MediaType.parse(contentType), jsonBody != null ? jsonBody : ""));
    }

    private Request.Builder applyPut(Request.Builder requestBuilder, BaseRequest request) {
        String jsonBody = request != null ? request.serializeBody() : "";
        return requestBuilder.put(RequestBody.create(MediaType.parse(contentType), jsonBody != null ? jsonBody : ""));
    }

    private Request.Builder applyDelete(Request.Builder requestBuilder, BaseRequest request) {
        String jsonBody = request != null ? request.serializeBody() : "";
        return requestBuilder.delete(RequestBody.create(MediaType.parse(contentType), jsonBody != null ? jsonBody : ""));
    }

    private Request.Builder buildUrl(String path, ApiConfig config) {
        // The base URL and path are joined with no separator handling. A base ending in /v1 plus
        // /auth/token-refresh/ gives …/v1/auth/token-refresh/, so the base must not end with a
        // slash.
        StringBuilder fullUrl = new StringBuilder(config.getBaseUrl());
        fullUrl.append(path);
        return newBuilder(config.getApiKey()).url(fullUrl.toString());
    }

    private Request.Builder newBuilder(String apiKey) {
        return new Request.Builder()
                .addHeader("API-KEY", apiKey)
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", contentType)
                .addHeader("lang", language);
    }
}
