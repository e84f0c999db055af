/*
 * Posts driver positions to the API at most once every five seconds and tells a listener when the
 * server replies with one of a set of authentication-related error codes. Calls that arrive inside
 * the window are dropped, not queued.
 */
package unnamed;

import java.util.Date;

public class LocationUpdatesController {
    private ApiClient api;
    private AuthFailureListener listener;
    /**
     * Null until the first send; shared by every call to sendLocation on this instance.
     */
    private Date lastUpdate;

    public LocationUpdatesController(ApiClient api, AuthFailureListener listener) {
        this.api = api;
        this.listener = listener;
    }

    public void sendLocation(String reservationId, Double latitude, Double longitude) {
        if (!canSendUpdate()) return;

        // The time is recorded before the request goes out, so a post that later fails still
        // blocks sends for the next five seconds.
        lastUpdate = new Date();
        LocationUpdateRequest request = new LocationUpdateRequest(reservationId, latitude, longitude);
        api.execute(request, new ApiClient.Callback<EmptyResponse>() {
            @Override
            public void onSuccess(EmptyResponse response) {
                // Will do nothing
            }

            @Override
            public void onFailure(ApiError error) {
                Logger.getInstance().logWarning("LocationUpdatesController", "Unable to post location updates. \nError: " + error.toString());
                if (isAuthFailure(error)) listener.onAuthFailure();
            }
        });
    }

    private boolean canSendUpdate() {
        if (lastUpdate == null) return true;

        // Example: with the last update at 1000 ms, a call at 5999 ms gives 4999 and is dropped,
        // while one at 6000 ms gives 5000 and is sent.
        return (new Date().getTime() - lastUpdate.getTime()) >= 5_000; // at least 5 seconds since last update
    }

    private boolean isAuthFailure(ApiError error) {
        // Any of these four codes, including the one saying the reservation no longer accepts
        // positions, fires the same onAuthFailure callback.
        return error.hasErrorCode("not_authenticated")
            || error.hasErrorCode("authentication_failed")
            || error.hasErrorCode("authentication_expired")
            || error.hasErrorCode("reservations__cannot_accept_new_positions");
    }

    public interface AuthFailureListener {
        void onAuthFailure();
    }
}
