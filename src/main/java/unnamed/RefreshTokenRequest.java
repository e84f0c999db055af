/*
 * Request body sending a refresh token under the refresh_token JSON key, serialized through
 * JsonBody using this exact class.
 */
package unnamed;

import com.squareup.moshi.Json;

public class RefreshTokenRequest extends BaseRequest {
    @Json(name = "refresh_token")
    private String refreshToken;

    public RefreshTokenRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public String serializeBody() {
        return super.toJson(RefreshTokenRequest.class);
    }
}
