/*
 * Token pair parsed from a JSON response; getCredentials returns null unless both token and
 * refresh_token were present.
 */
package unnamed;

import com.squareup.moshi.Json;

public class TokenResponse extends JsonObject {
    @Json(name = "token")
    private String token;

    @Json(name = "refresh_token")
    private String refreshToken;

    public ApiAuthentication getCredentials() {
        if (token == null || refreshToken == null) return null;
        return new ApiAuthentication(token, refreshToken);
    }
}
