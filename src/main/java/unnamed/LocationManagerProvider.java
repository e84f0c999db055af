/*
 * Fetches the system LocationManager from the held Context on the first request and returns the
 * same instance afterwards. The Context is kept strongly for the provider's whole lifetime.
 */
package unnamed;

import android.content.Context;
import android.location.LocationManager;

public class LocationManagerProvider {
    private Context context;
    private LocationManager locationManager;

    public LocationManagerProvider(Context context) {
        this.context = context;
    }

    public LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }
}
