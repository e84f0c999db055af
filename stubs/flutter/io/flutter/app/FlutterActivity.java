/*
 * Stand-in for Flutter's host activity, which can't be had here: a plain Activity that holds the
 * messenger the Dart side's calls arrive on. It runs no engine and draws nothing.
 */
package io.flutter.app;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterActivity extends Activity {
    private final BinaryMessenger messenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
