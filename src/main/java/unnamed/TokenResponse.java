package unnamed;

public class TokenResponse extends JsonObject {
    @jd(a = "token")
    private String token;

    @jd(a = "refresh_token")
    private String refreshToken;

    /**
     * Returns null unless both the token and the refresh token are present.
     */
    public ApiAuthentication getCredentials() {
        if (token == null || refreshToken == null) return null;
        return new ApiAuthentication(token, refreshToken);
    }
}
