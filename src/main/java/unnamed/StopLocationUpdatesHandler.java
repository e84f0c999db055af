/*
 * Asks a running location service to stop by sending a local broadcast with a fixed action string,
 * replying success whether or not a broadcast manager was available.
 */
package unnamed;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class StopLocationUpdatesHandler implements MethodChannel.MethodCallHandler {
    private final LocalBroadcastManager broadcastManager;

    public StopLocationUpdatesHandler(LocalBroadcastManager broadcastManager) {
        super();
        this.broadcastManager = broadcastManager;
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        if (broadcastManager != null) {
            Intent stopIntent = new Intent();
            // The action must match the one the service registers for; LocalBroadcastManager
            // delivers only within this process, and nothing here confirms that the service
            // stopped.
            stopIntent.setAction("LocationService.ACTION_STOP");
            broadcastManager.sendBroadcast(stopIntent);
        }
        result.success(null);
    }
}
