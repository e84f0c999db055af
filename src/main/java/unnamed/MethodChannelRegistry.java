/*
 * Routes calls arriving on one Flutter method channel to a handler chosen by method name. The
 * constructor builds the name-to-handler map once, binding handlers to the activity, the shared
 * Logger and the shared ApiClient; setUp must then be called to attach the dispatcher to the
 * channel. Unknown method names are logged and answered as not implemented.
 */
package unnamed;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.mozio.driver.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class MethodChannelRegistry {
    private BinaryMessenger messenger;
    private Map<String, MethodChannel.MethodCallHandler> handlers;

    public MethodChannelRegistry(BinaryMessenger messenger, MainActivity activity) {
        this.messenger = messenger;
        registerHandlers(activity);
    }

    private void registerHandlers(MainActivity activity) {
        handlers = new HashMap<>();
        // The activity is passed as the permission requester, and StartLocationUpdatesHandler
        // keeps only a weak reference to it.
        handlers.put("startLocationUpdates", new StartLocationUpdatesHandler(activity));
        handlers.put("stopLocationUpdates", new StopLocationUpdatesHandler(LocalBroadcastManager.getInstance(activity)));

        // SendRequestHandler also holds the activity weakly and uses it only to resolve message
        // string resources.
        handlers.put("sendRequest", new SendRequestHandler(activity));
        // Both singletons are fetched here, so they exist before any channel call reaches a
        // handler.
        handlers.put("setDeviceId", new SetDeviceIdHandler(Logger.getInstance(), ApiClient.getInstance()));
        handlers.put("setUserId", new SetUserIdHandler(Logger.getInstance()));

        handlers.put("verifyAuthentication", new VerifyAuthenticationHandler(activity));
        handlers.put("clearAuthentication", new ClearAuthenticationHandler());
    }

    public void setUp() {
        // The channel name has to match the one the Dart side opens, or no calls arrive here.
        MethodChannel channel = new MethodChannel(messenger, "com.mozio.driver/channel");
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // Names are matched exactly, so a misspelled method name falls through to
                // notImplemented.
                MethodChannel.MethodCallHandler handler = handlers.get(call.method);
                if (handler != null) {
                    Logger.getInstance().logDebug("ChannelController", "Will call implementation for " + call.method);
                    // The chosen handler answers result itself, possibly later and from another
                    // thread.
                    handler.onMethodCall(call, result);
                } else {
                    Logger.getInstance().logWarning("ChannelController", "The Android code doesn't have an implementation for " + call.method);
                    result.notImplemented();
                }
            }
        });
    }
}
