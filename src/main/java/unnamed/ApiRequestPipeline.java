/*
 * Queues requests and runs them through ApiClient, saving any tokens that come back and recovering
 * from expired sessions. enqueue adds a request to the pending list and flushes it at once unless
 * a refresh is in progress. A TOKEN_EXPIRED error starts a refresh through SessionRefresher, whose
 * listener callbacks first pause the queue. They then either replay everything pending with the
 * new tokens or fail it. setSession must be called before any request, because logout and token
 * saving use the session store.
 */
package unnamed;

import okhttp3.Request;

import java.util.ArrayList;
import java.util.List;

public class ApiRequestPipeline implements SessionRefresher.SessionRefreshListener {

    public interface RequestCallback<T extends JsonObject> {

        void onSuccess(int statusCode, T response);

        void onError(ApiError error);
    }

    private ApiClient apiClient;

    private ApiRouter router;

    private ApiConfig config;

    private SessionStore session;

    /**
     * True between onRefreshStarted and one of the finishing callbacks. While it is set, new
     * requests collect in pendingRequests without being sent.
     */
    private boolean paused = false;

    private List<PendingRequest> pendingRequests;

    /**
     * Created on the first refresh with this pipeline as its listener. The refresher holds the
     * listener only weakly, while this field keeps the refresher alive.
     */
    SessionRefresher sessionRefresher;

    public ApiRequestPipeline(ApiClient apiClient, ApiRouter router, ApiConfig config ) {
        this.apiClient = apiClient;
        this.router = router;
        this.config = config;
    }

    public ApiRequestPipeline setSession(SessionStore session ) {
        this.session = session;
        setDeviceId(session.getDeviceId());
        return this;
    }

    public void logout() {
        session.clear();
        apiClient.setAuthentication(null);
    }

    public void enqueue(Request.Builder request, RequestCallback callback, Class responseType ) {
        Logger.getInstance().logDebug("ApiRequestPipeline", "Pushing request " + request.build());
        // The builder is kept rather than a built request, so a replay picks up whatever
        // Authorization header is current at that time.
        getPendingRequests().add(new PendingRequest(request, callback, responseType));
        flushPending();
    }

    public void setDeviceId(String deviceId ) {
        apiClient.setDeviceId(deviceId);
    }

    private void flushPending() {
        if (paused) return;

        String message = "Executing all " + getPendingRequests().size() + " pending requests";
        Logger.getInstance().logDebug("ApiRequestPipeline", message);

        // Each execute only starts an asynchronous call, so the whole loop finishes before any
        // response arrives.
        for (final PendingRequest pending : getPendingRequests()) {
            execute(pending);
        }
        getPendingRequests().clear();
    }

    private <T extends JsonObject> void execute(final PendingRequest pending ) {
        apiClient.execute(pending.request, new ApiClient.ResponseCallback<T>() {

            @Override
            public void onSuccess(int statusCode, T response) {
                // Every successful body is checked for tokens, so a login or refresh response
                // updates both the store and the client before the caller sees it.
                saveAuthentication(extractAuthentication(response));
                pending.callback.onSuccess(statusCode, response);
            }

            @Override
            public void onError(ApiError error) {
                // Only TOKEN_EXPIRED is retried, and every other error goes straight to the
                // caller.
                if( ApiErrorType.TOKEN_EXPIRED.equals(error.getGenericError()) ){
                    Logger.getInstance().logDebug("ApiRequestPipeline", "Session expiration response received");
                    retryAfterRefresh(pending);
                } else {
                    pending.callback.onError(error);
                }
            }
        }, pending.responseType);
    }

    private void retryAfterRefresh(PendingRequest pending ) {

        // ApiClient.execute set the Authorization header on this same builder. The header read
        // here is therefore the token the failed request was actually sent with.
        String authHeader = pending.request.build()
                .header("Authorization");

        // A match means no refresh has happened since the request was sent, so one is started.
        // refreshSession pauses the queue synchronously through onRefreshStarted, so the
        // re-enqueued request waits until the refresh finishes. Without a match, other requests
        // have already renewed the token and the request is replayed with it.
        if( apiClient.isCurrentAuthorization(authHeader) ){
            Logger.getInstance().logDebug("ApiRequestPipeline", "Token wasn't refreshed. Starting a refresh...");
            refreshSession();
            enqueue(pending.request, pending.callback, pending.responseType);
        } else {
            Logger.getInstance().logDebug("ApiRequestPipeline", "Token was already refreshed. Retrying...");
            enqueue(pending.request, pending.callback, pending.responseType);
        }
    }

    private void refreshSession(){
        if( sessionRefresher == null ){
            sessionRefresher = new SessionRefresher(apiClient, router, config, this);
        }
        sessionRefresher.refreshSession();
    }

    /**
     * Sends the same error to every waiting request and then empties the queue. It does nothing
     * while paused.
     */
    private void failPending(ApiError error ) {
        if (paused) return;

        int count = getPendingRequests().size();
        String message = "Reporting " + error.getGenericError() + " to all " + count + " pending requests";
        Logger.getInstance().logDebug("ApiRequestPipeline", message);

        for (PendingRequest pending : getPendingRequests()) {
            pending.callback.onError(error);
        }
        getPendingRequests().clear();
    }

    private List<PendingRequest> getPendingRequests() {
        if (pendingRequests == null) {
            pendingRequests = new ArrayList<>();
        }
        return pendingRequests;
    }

    /**
     * Null or incomplete pairs are ignored, so a response without tokens never wipes out the
     * current ones.
     */
    private void saveAuthentication(ApiAuthentication auth ) {
        if (auth == null || !auth.isValid()) return;

        session.saveAuthentication(auth);
        apiClient.setAuthentication(auth);
    }

    /**
     * Only TokenResponse and GenericResponse bodies can carry tokens.
     */
    private ApiAuthentication extractAuthentication(JsonObject response ) {
        ApiAuthentication auth;

        if (response instanceof TokenResponse) {
            auth = ((TokenResponse) response).getCredentials();
        } else if (response instanceof GenericResponse) {
            auth = ((GenericResponse) response).getTokens();
        } else {
            auth = null;
        }
        return auth;
    }

    @Override
    public void onRefreshStarted() {
        paused = true;
    }

    @Override
    public void onRefreshed(TokenResponse response) {
        // The pause must be lifted first, because flushPending returns early while paused.
        paused = false;
        saveAuthentication(response.getCredentials());
        flushPending();
    }

    @Override
    public void onRefreshError(ApiError error) {
        paused = false;
        failPending(error);
    }

    @Override
    public void onSessionExpired() {
        // The pause is lifted before failPending, because that method does nothing while paused.
        // The tokens are cleared from both the client and the store first.
        paused = false;
        apiClient.setAuthentication(null);
        session.clear();
        failPending(new ApiError(ApiErrorType.TOKEN_EXPIRED));
    }

    /**
     * Everything needed to replay a request: its builder, its callback and the response class to
     * parse into.
     */
    class PendingRequest {

        Request.Builder request;

        RequestCallback callback;

        Class responseType;

        PendingRequest(Request.Builder request, RequestCallback callback, Class responseType) {
            this.request = request;
            this.callback = callback;
            this.responseType = responseType;
        }
    }
}
