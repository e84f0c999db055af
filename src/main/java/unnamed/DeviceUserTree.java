package unnamed;

/**
 * Loggers that can tag output with device and user ids; Logger updates only these.
 */
public abstract class DeviceUserTree extends sp.a {
    public abstract void setDeviceId(String deviceId);
    public abstract void setUserId(String userId);
}
