/*
 * Timber tree that Logger can update with device and user identifiers.
 */
package unnamed;

import timber.log.Timber;

public abstract class DeviceUserTree extends Timber.Tree {
    public abstract void setDeviceId(String deviceId);
    public abstract void setUserId(String userId);
}
