/*
 * Thin instance wrapper over Timber's static API, so Logger can take a substitute through its
 * package-private constructor. setTag affects only the next log call on the same thread.
 */
package unnamed;

import timber.log.Timber;

public class TimberWrapper {
    public void plant(Timber.Tree tree) {
        Timber.plant(tree);
    }

    public void setTag(String tag) {
        Timber.tag(tag);
    }

    public void verbose(String message) {
        Timber.v(message);
    }

    public void debug(String message) {
        Timber.d(message);
    }

    public void info(String message) {
        Timber.i(message);
    }

    public void warning(String message) {
        Timber.w(message);
    }

    public void exception(String message, Throwable t) {
        Timber.e(t, message);
    }
}
