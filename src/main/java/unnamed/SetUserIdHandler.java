/*
 * Forwards the userId argument to the Logger's trees and always replies success; a missing
 * argument passes null through, which LogglyTree treats as having no user tag.
 */
package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class SetUserIdHandler implements MethodChannel.MethodCallHandler {
    private Logger logger;

    public SetUserIdHandler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        String userId = call.argument("userId");
        logger.setUserId(userId);
        result.success(null);
    }
}
