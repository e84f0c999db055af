/*
 * Drives the app's channel and its Android surroundings from a text script under Robolectric, and
 * prints each step as a "dart:" or "host:" line. walk sets up MainActivity once, then handles each
 * line in order. Channel calls go through call, which waits for the reply; host events act on
 * Robolectric's shadows directly. The fields carry state from line to line: answered keeps one
 * permission request from being answered twice, and service holds the started LocationService
 * until end-service destroys it. Time passes only through idle, which runs the main looper's
 * queued work.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.mozio.driver.LocationService;
import com.mozio.driver.MainActivity;
import com.squareup.moshi.Moshi;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the host's part under Robolectric: starts MainActivity, then reads a script (the system
 * property example.script) of lines, each a Dart call on the channel ("method {json arguments}")
 * or a host event: grant, deny, start-service, fix <lat> <lng>, pause <seconds>, end-service.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    private final Application application = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * The request answered last; Robolectric keeps returning the latest request, so comparing with
     * this tells a new request from one already answered.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Null until start-service builds the service, and null again once end-service destroys it.
     */
    private ServiceController<LocationService> service;

    @Test
    public void walk() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Blank lines and lines starting with # are skipped; the default path is relative to the
        // working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.script", "example/walk.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A limit of 2 keeps the rest of the line whole, so JSON with spaces stays one
            // argument: "sendRequest {\"path\": \"/x\"}" gives the method name and the full JSON
            // text.
            String[] words = line.split("\\s+", 2);
            switch (words[0]) {
                case "grant":
                    // The grant goes on the application before the answer, so checks made later,
                    // such as the one in LocationService.onStartCommand, find the permission held.
                    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                    answerPermission(PackageManager.PERMISSION_GRANTED, "granted");
                    break;
                case "deny":
                    answerPermission(PackageManager.PERMISSION_DENIED, "denied");
                    break;
                case "start-service":
                    startService();
                    break;
                case "fix":
                    // Expects "fix <lat> <lng>"; a line missing either number throws and ends the
                    // run.
                    String[] at = words[1].split("\\s+");
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(at[0]));
                    fix.setLongitude(Double.parseDouble(at[1]));
                    System.out.println("host: GPS fix " + at[0] + ", " + at[1]);
                    shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                    // Gives the listener, and any work it posts, 200 ms to run before the next
                    // line.
                    idle(0.2);
                    break;
                case "pause":
                    idle(Double.parseDouble(words[1]));
                    break;
                case "end-service":
                    // Under Robolectric, stopSelf only marks the service as stopped; destroying it
                    // here plays Android's part and runs its onDestroy.
                    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                        service.destroy();
                        service = null;
                        System.out.println("host: Android ended the service that stopped itself");
                    } else {
                        System.out.println("host: no service has stopped itself");
                    }
                    break;
                default:
                    // Any other first word is taken as a channel method; with nothing after it,
                    // the arguments are an empty map.
                    call(words[0], words.length > 1 ? words[1] : "{}");
            }
        }
    }

    private void answerPermission(int answer, String word) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // With no request made, or the latest one already answered, a repeated grant or deny only
        // prints.
        if (asked == null || asked == answered) {
            System.out.println("host: location permission " + word + " (nothing was asked)");
            return;
        }
        answered = asked;
        System.out.println("host: the user answers the location permission request: " + word);
        // Uses the request's own code and permissions, so LocationPermissionsRequester matches the
        // answer to its request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer});
    }

    private void startService() {
        // Takes the next start request off Robolectric's queue, so each start-service handles one
        // request the app made.
        Intent intent = shadowOf(application).getNextStartedService();
        if (intent == null) {
            System.out.println("host: the app asked for no service");
            return;
        }
        service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        System.out.println("host: Android starts LocationService for reservation " + intent.getStringExtra("reservation_id")
                + (shadowOf(service.get()).getLastForegroundNotification() != null ? ", in the foreground" : ""));
    }

    private void call(String method, String json) throws Exception {
        // Moshi reads JSON numbers as Double, so a handler gets 1.0 for 1.
        Map<?, ?> arguments = new Moshi.Builder().build().adapter(Map.class).fromJson(json);
        String[] reply = new String[1];
        System.out.println("dart: " + method + " " + json);
        activity.getBinaryMessenger().send("com.mozio.driver/channel", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = "success " + result;
            }

            public void error(String code, String message, Object details) {
                reply[0] = "error " + code + ": " + message;
            }

            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        // Polls in 10 ms slices of idle for up to 10 s; reply[0] stays null if no handler answers.
        long end = System.currentTimeMillis() + 10_000;
        while (reply[0] == null && System.currentTimeMillis() < end) idle(0.01);
        System.out.println("  <- " + (reply[0] == null ? "no reply in 10 s" : reply[0]));
    }

    /** Lets time pass on the main looper, as Android would. */
    private static void idle(double seconds) throws InterruptedException {
        // For 0.2 seconds the end is 200 ms away; the do-while still drains the looper once when
        // seconds is 0.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }
}
