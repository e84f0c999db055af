/*
 * Checks, requests and interprets the runtime permission for fine location.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationPermissionHelper {
    public LocationPermissionHelper() {}

    public boolean hasLocationPermission(Context context) {
        // Before API 23 permissions are granted at install time, so the method returns true
        // without asking the system.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, requestCode);
    }

    public boolean allGranted(int[] grantResults) {
        // An empty results array counts as not granted rather than vacuously true; after that, a
        // single entry that is not PERMISSION_GRANTED fails the whole check.
        if (grantResults.length < 1) return false;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
