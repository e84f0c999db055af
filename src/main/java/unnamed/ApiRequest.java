package unnamed;

/**
 * Request whose path, method and body all come straight from the Flutter side.
 */
public class ApiRequest extends BaseRequest {
    private String path;
    private HttpMethod method;

    private String body;

    public ApiRequest(String path, HttpMethod method, String body) {
        this.path = path;
        this.method = method;
        this.body = body;
    }

    public String getPath() {
        return path;
    }

    public HttpMethod getMethod() {
        return method;
    }

    /**
     * May return null when no parameters were sent.
     */
    @Override
    public String serializeBody() {
        // We have a body that was sent from the Dart code, so we want to use that
        return body;
    }
}
