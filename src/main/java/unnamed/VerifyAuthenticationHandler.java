/*
 * Replies to a channel call with a Boolean, based on the token pair the API client holds at the
 * time of the call.
 */
package unnamed;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Replies true while the API client holds a complete token pair, false otherwise.
 */
public class VerifyAuthenticationHandler implements MethodChannel.MethodCallHandler {
    /**
     * Fetched once, at construction, so the handler keeps whichever instance ApiClient.getInstance
     * returned then.
     */
    ApiClient api;

    public VerifyAuthenticationHandler(Context context) {
        super();
        this.api = ApiClient.getInstance();
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        ApiAuthentication authentication = api.getAuthentication();
        // A missing pair and a pair that isValid rejects both reply false.
        result.success(authentication != null && authentication.isValid());
    }
}
