/*
 * Hears the one outcome of a location permission check: granted or denied.
 */
package unnamed;

public interface LocationPermissionsListener {

    void onPermissionsGranted();

    void onPermissionsDenied();
}
