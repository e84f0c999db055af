/*
 * Holds the access and refresh token pair returned by the API, turns the access token into an
 * Authorization header value and reads a pair back from JSON with Moshi. The JSON keys are "token"
 * and "refresh_token". The request pipeline stores a pair only when isValid passes.
 */
package unnamed;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public class ApiAuthentication extends JsonObject {
    @Json(name = "token")
    private String accessToken;

    @Json(name = "refresh_token")
    private String refreshToken;

    public ApiAuthentication(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * The value is the access token prefixed with "JWT ". ApiClient compares this exact string to
     * tell whether a request carried the current token.
     */
    public String getAuthHeader() {
        return "JWT " + accessToken;
    }

    /**
     * Both tokens must be non-null and non-empty. A response that carries only one of them is
     * therefore never saved.
     */
    public boolean isValid() {
        return accessToken != null && accessToken.length() > 0
                && refreshToken != null && refreshToken.length() > 0;
    }

    public String getToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Null or empty input returns null without parsing. An I/O failure is logged, while JSON whose
     * shape does not fit this class yields null with no log entry.
     */
    public static ApiAuthentication fromJson(String json) {
        if (json == null || json.length() == 0) return null;

        try {
            return new Moshi.Builder().build()
                    .adapter(ApiAuthentication.class)
                    .fromJson(json);
        } catch (IOException e) {
            Logger.getInstance().logException("ApiAuthentication", "IOException when parsing ApiAuthentication from JSON", e);
        } catch (JsonDataException e) {}

        return null;
    }
}
