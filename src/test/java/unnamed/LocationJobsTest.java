/*
 * Robolectric tests that drive the location feature as the Dart side would, through Channel.call
 * on a live MainActivity, and then check what follows: the service start it asks for, the
 * permission prompt, the foreground notification and the positions a MockWebServer receives. setUp
 * gives each test a fresh server and a saved token pair. startRequestedService turns the recorded
 * start request into a running LocationService, and sendFix feeds that service a GPS fix. The last
 * two tests drive LocationUpdatesController directly, with no service.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The location job, from startLocationUpdates on the channel to the positions the API receives.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    private Application application;
    private MockWebServer api;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Channel.installLogService();
        application = RuntimeEnvironment.getApplication();
        api = Channel.startApi(application);
        // The pair is saved before the activity is built, and its token is what the first test
        // later finds in the Authorization header as "JWT t1".
        new SessionStore(application).saveAuthentication(new ApiAuthentication("t1", "r1"));
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        api.shutdown();
    }

    /**
     * Robolectric records service starts without running them. This takes the next recorded
     * Intent, which also removes it from the record, and checks that it names LocationService. It
     * then builds the service from that same Intent, so extras such as reservation_id reach
     * onStartCommand with start id 1.
     */
    private ServiceController<LocationService> startRequestedService() {
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(LocationService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Hands the fix to the listeners registered on the shadow LocationManager, then runs the main
     * looper so that any work they post there is done before the caller checks the server.
     */
    private void sendFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withPermissionHeldTheServicePostsEachFix() throws Exception {
        // With the permission granted up front there is no prompt: the call replies success with a
        // null value and asks for the service at once.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Channel.Reply reply = Channel.call(activity, "startLocationUpdates", "reservation_id", "42");

        assertEquals("success", reply.kind);
        assertNull(reply.value);
        LocationService service = startRequestedService().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The answer is queued before the fix because the post goes out as the fix arrives;
        // takeRequest then waits up to five seconds for it.
        api.enqueue(new MockResponse().setResponseCode(201).setBody("{}"));
        sendFix(45.5, -73.25);
        RecordedRequest post = api.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /data-entry/vehicle-tracking/reservations/42/add-position/ HTTP/1.1", post.getRequestLine());
        assertEquals("{\"lat\":45.5,\"lng\":-73.25}", post.getBody().readUtf8());
        assertEquals("JWT t1", post.getHeader("Authorization"));
    }

    @Test
    public void withoutPermissionItIsAskedAndGrantedStartsTheService() {
        Channel.call(activity, "startLocationUpdates", "reservation_id", "42");

        // Without the permission the call prompts instead of starting anything; the prompt's code
        // and permissions are then handed back to onRequestPermissionsResult, as the system would
        // do.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertNull(shadowOf(application).peekNextStartedService());
        // The grant is made on the application as well as in the result array, so the test holds
        // whichever of the two the activity checks.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("42", shadowOf(application).getNextStartedService().getStringExtra("reservation_id"));
    }

    @Test
    public void aDeniedPermissionStartsNothing() {
        Channel.call(activity, "startLocationUpdates", "reservation_id", "42");

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertNull(shadowOf(application).peekNextStartedService());
    }

    @Test
    public void startLocationUpdatesNeedsAReservationId() {
        // With no arguments at all, the reply's value is "FAILURE" and no service start is
        // recorded.
        Channel.Reply reply = Channel.call(activity, "startLocationUpdates");

        assertEquals("FAILURE", reply.value);
        assertNull(shadowOf(application).peekNextStartedService());
    }

    @Test
    public void stopLocationUpdatesStopsTheServiceAndItsUpdates() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Channel.call(activity, "startLocationUpdates", "reservation_id", "42");
        ServiceController<LocationService> service = startRequestedService();

        // The service stops itself once the main looper has run; after it is destroyed, no update
        // listener may remain on the LocationManager.
        Channel.Reply reply = Channel.call(activity, "stopLocationUpdates");

        assertEquals("success", reply.kind);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        LocationManager locations = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anAuthFailureStopsTheService() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Channel.call(activity, "startLocationUpdates", "reservation_id", "42");
        LocationService service = startRequestedService().get();
        api.enqueue(new MockResponse().setResponseCode(401).setBody("{\"code\": \"not_authenticated\"}"));

        sendFix(1, 2);

        // Polls because the stop follows the reply to the post, not the fix itself.
        Channel.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theControllerCountsOnlyItsAuthCodesAsAuthFailures() throws Exception {
        String[] codes = {"not_authenticated", "authentication_failed", "authentication_expired",
                "reservations__cannot_accept_new_positions", "invalid"};
        AtomicInteger failures = new AtomicInteger();
        for (String code : codes) {
            api.enqueue(new MockResponse().setResponseCode(401).setBody("{\"code\": \"" + code + "\"}"));
            new LocationUpdatesController(ApiClient.getInstance(), failures::incrementAndGet).sendLocation("42", 1.0, 2.0);
            // Each request is awaited before the next answer is queued, so every post gets the
            // body built for its own code.
            api.takeRequest(5, TimeUnit.SECONDS);
        }
        // Exactly four of the five codes must count as auth failures: the count must reach 4 and
        // stay there for another 200 ms, so a late fifth failure would still be caught.
        Channel.idleUntil(() -> failures.get() >= 4);
        Thread.sleep(200);
        assertEquals(4, failures.get());
    }

    @Test
    public void theControllerPostsAtMostOnceEachFiveSeconds() throws Exception {
        LocationUpdatesController controller = new LocationUpdatesController(ApiClient.getInstance(), () -> { });
        api.enqueue(new MockResponse());
        api.enqueue(new MockResponse());

        controller.sendLocation("42", 1.0, 2.0);
        assertEquals("{\"lat\":1.0,\"lng\":2.0}", api.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        // This fix comes within five seconds of the first and must not be posted; the total of two
        // requests at the end proves it was dropped.
        controller.sendLocation("42", 1.5, 2.5);
        // Moves lastUpdate back 5000 ms by reflection so that the next fix passes without waiting;
        // this needs a field of that name that holds a Date.
        Field lastUpdate = LocationUpdatesController.class.getDeclaredField("lastUpdate");
        lastUpdate.setAccessible(true);
        lastUpdate.set(controller, new Date(System.currentTimeMillis() - 5_000));
        controller.sendLocation("42", 3.0, 4.0);

        assertEquals("{\"lat\":3.0,\"lng\":4.0}", api.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals(2, api.getRequestCount());
    }
}
