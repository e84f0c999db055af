/*
 * Wraps a raw response body as text and, when that text parses to valid ApiAuthentication
 * credentials, keeps them alongside. parse reads the whole source as UTF-8, builds the response,
 * then runs parseTokens; on a read failure it logs the exception and returns null.
 */
package unnamed;

import okio.BufferedSource;

import java.io.IOException;
import java.nio.charset.Charset;

public class GenericResponse extends JsonObject {
    private String body;
    /**
     * transient keeps the tokens out of Moshi serialization; the field stays null unless
     * parseTokens found credentials that are non-null and valid.
     */
    private transient ApiAuthentication tokens;

    public String getBody() {
        return body;
    }

    private GenericResponse(String body) {
        this.body = body;
    }

    public ApiAuthentication getTokens() {
        return this.tokens;
    }

    private void parseTokens() {
        ApiAuthentication credentials = ApiAuthentication.fromJson(body);
        if (credentials != null && credentials.isValid()) tokens = credentials;
    }

    public static <T extends JsonObject> T parse(BufferedSource source) {
        try {
            String body = source.readString(Charset.forName("utf8"));
            GenericResponse response = new GenericResponse(body);
            response.parseTokens();
            return (T) response;
        } catch (IOException e) {
            Logger.getInstance().logException("GenericResponseObject", "Failed to parse GenericResponseObject", e);
        }
        return null;
    }
}
