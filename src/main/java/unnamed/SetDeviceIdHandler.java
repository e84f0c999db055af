/*
 * Stores a device id from Flutter in both the Logger's trees and the ApiClient, replying with a
 * channel error when the deviceId argument is absent or null.
 */
package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class SetDeviceIdHandler implements MethodChannel.MethodCallHandler {
    private Logger logger;
    private ApiClient api;

    public SetDeviceIdHandler(Logger logger, ApiClient api) {
        this.logger = logger;
        this.api = api;
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        String deviceId = call.argument("deviceId");
        // A null id is rejected before either component is touched, so from here neither the
        // logger nor the client ever receives null.
        if (deviceId == null) {
            result.error("Missing argument", "Expected to find a value under deviceId key", null);
        }
        else {
            logger.setDeviceId(deviceId);
            api.setDeviceId(deviceId);
            result.success(null);
        }
    }
}
