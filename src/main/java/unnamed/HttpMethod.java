/*
 * The four HTTP methods that API requests use, with a parser that matches their names
 * case-insensitively.
 */
package unnamed;

public enum HttpMethod {
    GET, POST, PUT, DELETE;

    /**
     * A null or unrecognised name, such as "PATCH", logs a warning and returns null.
     */
    public static HttpMethod parse(String method) {
        if (method != null) {
            if (method.toLowerCase().equals("get")) {
                return GET;
            } else if (method.toLowerCase().equals("post")) {
                return POST;
            } else if (method.toLowerCase().equals("put")) {
                return PUT;
            } else if (method.toLowerCase().equals("delete")) {
                return DELETE;
            }
        }

        Logger.getInstance().logWarning("HttpMethod", "Unknown HTTP method: " + method);
        return null;
    }
}
