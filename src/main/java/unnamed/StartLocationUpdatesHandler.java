/*
 * Starts background location tracking for a reservation in two phases: the channel call checks the
 * requester and reservation id, stores the id, asks the requester to check permissions and replies
 * success at once. The LocationService itself starts only later in onPermissionsGranted, using the
 * stored id, so success in Flutter means the permission check began, not that tracking is running.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.mozio.driver.LocationService;
import com.mozio.driver.location_permissions.LocationPermissionsRequester;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

public class StartLocationUpdatesHandler implements LocationPermissionsListener, MethodChannel.MethodCallHandler {
    /**
     * Shared between onMethodCall and the later permission callback; a second call before the
     * callback overwrites the id the service will receive.
     */
    private String reservationId;
    /**
     * Weak so this handler does not keep the activity alive after it is destroyed.
     */
    private WeakReference<LocationPermissionsRequester> requesterRef;

    public StartLocationUpdatesHandler(LocationPermissionsRequester requester) {
        super();
        this.requesterRef = new WeakReference<>(requester);
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        String tag = "StartLocationUpdatesCH";

        if (!ReferenceUtils.isPresent(requesterRef)) {
            Logger.getInstance().logWarning(tag, "Failed to handle call");
            result.error("FAILURE", "Unable to check location permissions without an LocationPermissionsRequester", null);
            return;
        }

        // The same reservation_id key is later used as the extra on the service intent.
        reservationId = call.argument("reservation_id");
        if(reservationId == null) {
            Logger.getInstance().logWarning(tag, "Unable to get reservationId from call arguments");
            result.error("FAILURE", "Unable to start the location updates without the reservationId set", null);
            return;
        }

        // This handler is handed over as the listener whose grant and deny methods receive the
        // outcome.
        requesterRef.get().checkLocationPermissions(this);

        Logger.getInstance().logDebug(tag, "Handled call with success");
        result.success(null);
    }

    private void startService() {
        if (ReferenceUtils.isPresent(requesterRef)) {
            // The requester is assigned to an Activity without a cast, so any
            // LocationPermissionsRequester is an Activity and can start the service.
            Activity activity = requesterRef.get();
            Intent intent = new Intent(activity, LocationService.class);
            intent.putExtra("reservation_id", reservationId);
            activity.startService(intent);
        }
    }

    @Override
    public void onPermissionsGranted() {
        Logger.getInstance().logDebug("StartLocationUpdates", "Location permissions granted");
        startService();
    }

    @Override
    public void onPermissionsDenied() {
        // Denial is only logged; Flutter has already received success and is never told.
        Logger.getInstance().logInfo("StartLocationUpdates", "Location permissions denied");
    }
}
