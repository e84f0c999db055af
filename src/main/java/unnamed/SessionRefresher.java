/*
 * Exchanges the current refresh token for new tokens and reports the outcome to a listener, which
 * ApiRequestPipeline implements. refreshSession does nothing while a refresh is already running or
 * when no complete token pair is held. Otherwise it calls onRefreshStarted and sends a
 * REFRESH_TOKEN request. That request goes through ApiClient directly rather than through the
 * pipeline, so it is not held behind the paused queue. The listener is held weakly, and if it has
 * been collected, results are only logged.
 */
package unnamed;

import okhttp3.Request;

import java.lang.ref.WeakReference;

public class SessionRefresher {

    interface SessionRefreshListener {

        void onRefreshStarted();

        void onRefreshed(TokenResponse response);

        void onRefreshError(ApiError error);

        void onSessionExpired();
    }

    private ApiClient apiClient;

    private ApiRouter router;

    private ApiConfig config;

    /**
     * Stops a second refresh from starting when several requests expire at the same time.
     */
    private boolean refreshing = false;

    private WeakReference<SessionRefreshListener> listener;

    public SessionRefresher(ApiClient apiClient, ApiRouter router, ApiConfig config, SessionRefreshListener listener ) {
        this.apiClient = apiClient;
        this.router = router;
        this.config = config;
        this.listener = new WeakReference<>(listener);
    }

    void refreshSession() {
        if (refreshing) return;

        ApiAuthentication auth = apiClient.getAuthentication();

        if( auth == null || !auth.isValid() ){
            Logger.getInstance().logWarning("ApiSessionRefreshCtrl", "Tried to refresh the session but authentication was null or incomplete!");
            return;
        }

        // The listener is notified synchronously, so the pipeline is already paused when its retry
        // re-enqueues the failed request.
        refreshing = true;
        if( ReferenceUtils.isValid(this.listener) ){
            this.listener.get().onRefreshStarted();
        }

        RefreshTokenRequest body = new RefreshTokenRequest(auth.getRefreshToken());
        Request.Builder request = router.createRequest(RequestType.REFRESH_TOKEN, config, body);
        // ApiClient.execute still attaches the current Authorization header, which carries the
        // expired access token, to this call.
        apiClient.execute(request, sessionCallback, TokenResponse.class);
    }

    private ApiClient.ResponseCallback<TokenResponse> sessionCallback = new ApiClient.ResponseCallback<TokenResponse>() {

        @Override
        public void onSuccess(int statusCode, TokenResponse response) {
            Logger.getInstance().logDebug("ApiSessionRefreshCtrl", "Session refreshed");
            refreshing = false;
            if( ReferenceUtils.isValid(listener) ){
                listener.get().onRefreshed(response);
            } else {
                Logger.getInstance().logWarning("ApiSessionRefreshCtrl", "Can't notify session refreshing callback: reference not valid");
            }
        }

        @Override
        public void onError(ApiError error) {
            // The flag is cleared before the listener is told, so a later expiry can start a new
            // refresh.
            refreshing = false;
            Logger.getInstance().logWarning("ApiSessionRefreshCtrl", "Could not refresh the session: " + error);

            if( !ReferenceUtils.isValid(listener) ){
                Logger.getInstance().logWarning("ApiSessionRefreshCtrl", "Can't notify session refreshing callback: reference not valid");
                return;
            }

            // A 400 from the refresh call goes to onSessionExpired, which clears the stored
            // tokens. Any other failure, such as no connectivity or a 5xx status, keeps the tokens
            // and only fails the waiting requests.
            if( ApiErrorType.MALFORMED_REQUEST.equals(error.getGenericError())){
                listener.get().onSessionExpired();
            } else {
                listener.get().onRefreshError(error);
            }
        }
    };
}
