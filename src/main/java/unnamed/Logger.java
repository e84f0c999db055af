/*
 * Process-wide logging facade: one lazily created instance plants its trees into Timber as it is
 * built, then each log call sets a tag and forwards the message through TimberWrapper. Device and
 * user ids are pushed only into trees that extend DeviceUserTree, and the ids a tree already holds
 * stay until replaced.
 */
package unnamed;

import okhttp3.OkHttpClient;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class Logger {
    private static Logger instance;
    private List<Timber.Tree> loggers;
    private TimberWrapper delegate;

    public static Logger getInstance() {
        // The first call builds the default instance and every later call returns that same
        // object.
        if (instance == null) instance = createDefault();
        return instance;
    }

    private static Logger createDefault() {
        List<Timber.Tree> loggers = new ArrayList<>();
        // The default instance logs through one LogglyTree with its own OkHttpClient.
        loggers.add(new LogglyTree("YOUR_LOGGLY_TOKEN", new OkHttpClient()));
        return new Logger(loggers, new TimberWrapper());
    }

    /**
     * Package-private so a caller can supply its own trees and wrapper; every tree is planted into
     * Timber's global state here, before any log call.
     */
    Logger(List<Timber.Tree> loggers, TimberWrapper delegate) {
        this.loggers = loggers;
        this.delegate = delegate;

        for (Timber.Tree logger : this.loggers) {
            delegate.plant(logger);
        }
    }

    public void logVerbose(String tag, String message) {
        // The tag is set right before each message because Timber applies a set tag only to the
        // next log call on that thread.
        delegate.setTag(tag);
        delegate.verbose(message);
    }

    public void logDebug(String tag, String message) {
        delegate.setTag(tag);
        delegate.debug(message);
    }

    public void logInfo(String tag, String message) {
        delegate.setTag(tag);
        delegate.info(message);
    }

    public void logWarning(String tag, String message) {
        delegate.setTag(tag);
        delegate.warning(message);
    }

    public void logException(String tag, String message, Throwable throwable) {
        delegate.setTag(tag);
        delegate.exception(message, throwable);
    }

    /**
     * A null id is passed through unchanged, and trees that are not DeviceUserTree instances are
     * skipped.
     */
    public void setUserId(String userId) {
        // Update all existing loggers that know user ids
        for (Timber.Tree logger : loggers) {
            if (logger instanceof DeviceUserTree)
                ((DeviceUserTree) logger).setUserId(userId);
        }
    }

    public void setDeviceId(String deviceId) {
        // Update all existing loggers that know device ids
        for (Timber.Tree logger : loggers) {
            if (logger instanceof DeviceUserTree)
                ((DeviceUserTree) logger).setDeviceId(deviceId);
        }
    }
}
