package unnamed;

public class ApiRouter {

    private final String logTag = "ApiRouter";

    private final String contentType = "application/json";

    private String language;

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * GENERIC needs an ApiRequest, POST_DRIVER_COORDINATES a LocationUpdateRequest, and
     * REFRESH_TOKEN accepts any BaseRequest. A mismatched object is logged and, like an unhandled
     * type, yields null.
     */
    public pk.a createRequest(RequestType requestType, ApiConfig config, BaseRequest request) {
        try {
            switch (requestType) {

                case GENERIC:
                    return createGenericRequest(config, (ApiRequest) request);
                case REFRESH_TOKEN:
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

    /**
     * A method outside the four cases returns the builder with only the URL and headers set.
     */
    private pk.a createGenericRequest(ApiConfig config, ApiRequest request) {
        pk.a builder = buildUrl(request.getPath(), config);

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

    private pk.a createRefreshRequest(ApiConfig config, BaseRequest request) {
        pk.a builder = buildUrl("/auth/token-refresh/", config);
        return applyPost(builder, request);
    }

    private pk.a createCoordinatesRequest(ApiConfig config, LocationUpdateRequest request) {
        // The tag is inserted as is. Tag 42 gives
        // /data-entry/vehicle-tracking/reservations/42/add-position/.
        String path = "/data-entry/vehicle-tracking/reservations/" + request.getTag() + "/add-position/";
        pk.a builder = buildUrl(path, config);
        return applyPost(builder, request);
    }

    private pk.a applyGet(pk.a requestBuilder) {
        return requestBuilder.a();
    }

    /**
     * A null request sends an empty body. PUT and DELETE below follow the same rule.
     */
    private pk.a applyPost(pk.a requestBuilder, BaseRequest request) {
        String jsonBody = request != null ? request.serializeBody() : "";
        return requestBuilder.a(pl.a(pg.b(contentType), jsonBody));
    }

    private pk.a applyPut(pk.a requestBuilder, BaseRequest request) {
        String jsonBody = request != null ? request.serializeBody() : "";
        return requestBuilder.c(pl.a(pg.b(contentType), jsonBody));
    }

    private pk.a applyDelete(pk.a requestBuilder, BaseRequest request) {
        String jsonBody = request != null ? request.serializeBody() : "";
        return requestBuilder.b(pl.a(pg.b(contentType), jsonBody));
    }

    /**
     * Base URL and path are joined without adjusting slashes. Every path here starts with one, so
     * a base URL ending in a slash yields a double slash.
     */
    private pk.a buildUrl(String path, ApiConfig config) {
        StringBuilder fullUrl = new StringBuilder(config.getBaseUrl());
        fullUrl.append(path);
        return newBuilder(config.getApiKey()).a(fullUrl.toString());
    }

    /**
     * These headers go on every request. The language is read when the builder is made, so
     * setLanguage affects only requests built afterwards.
     */
    private pk.a newBuilder(String apiKey) {
        return new pk.a()
                .b("API-KEY", apiKey)
                .b("Accept", "application/json")
                .b("Content-Type", contentType)
                .b("lang", language);
    }
}
