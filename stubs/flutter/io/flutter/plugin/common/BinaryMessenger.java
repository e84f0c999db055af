/*
 * Stand-in for Flutter's engine messenger, which can't be had here. It keeps one handler per
 * channel name and does the one thing the Dart side does: deliver a call on a channel to its
 * handler. Calls travel as objects; there is no codec.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * What a Dart call does: a channel without a handler answers notImplemented.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        // Runs the handler synchronously on the caller's thread, whereas Flutter uses its platform
        // thread.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
