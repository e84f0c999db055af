/*
 * Keeps session data in the private "session" preferences file: a device id made once and reused,
 * and the token pair written after login. The tokens are written and removed together.
 * getAuthentication returns a pair only when both strings are present, so a pair with one side
 * missing reads as no session.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the device id and the token pair in SharedPreferences, so both survive a restart.
 */
public class SessionStore {

    private static final String DEVICE_ID = "device_id";

    private static final String TOKEN = "token";

    private static final String REFRESH_TOKEN = "refresh_token";

    private final SharedPreferences preferences;

    public SessionStore(Context context) {
        this.preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * Made as a random UUID and stored on first use, since the DEVICE-ID header may not be null.
     */
    public String getDeviceId() {
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory preferences hold the id at once, so
            // the next call returns the same value.
            preferences.edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public void saveAuthentication(ApiAuthentication authentication) {
        // Both strings go in one edit; a null value removes its key, and getAuthentication then
        // returns null.
        preferences.edit()
                .putString(TOKEN, authentication.getToken())
                .putString(REFRESH_TOKEN, authentication.getRefreshToken())
                .apply();
    }

    /**
     * Null when no token pair is stored.
     */
    public ApiAuthentication getAuthentication() {
        String token = preferences.getString(TOKEN, null);
        String refreshToken = preferences.getString(REFRESH_TOKEN, null);
        if (token == null || refreshToken == null) return null;
        return new ApiAuthentication(token, refreshToken);
    }

    /**
     * Forgets the token pair; the device id stays.
     */
    public void clear() {
        preferences.edit().remove(TOKEN).remove(REFRESH_TOKEN).apply();
    }
}
