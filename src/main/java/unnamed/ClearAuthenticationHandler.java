/*
 * Handles the clearAuthentication channel call by calling clearAuthentication on the shared
 * ApiClient instance, then replying success with no value.
 */
package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ClearAuthenticationHandler implements MethodChannel.MethodCallHandler {
    ApiClient api;

    public ClearAuthenticationHandler() {
        super();
        this.api = ApiClient.getInstance();
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        api.clearAuthentication();
        result.success(null);
    }
}
