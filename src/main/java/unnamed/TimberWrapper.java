package unnamed;

/**
 * Thin instance wrapper, so Logger can be given a different delegate through its constructor.
 */
public class TimberWrapper {
    public void plant(sp.a tree) {
        sp.a(tree);
    }

    public void setTag(String tag) {
        sp.a(tag);
    }

    /**
     * Passes an empty argument array, so the message has no format arguments.
     */
    public void verbose(String message) {
        sp.a(message, new Object[0]);
    }

    public void debug(String message) {
        sp.b(message);
    }

    public void info(String message) {
        sp.c(message);
    }

    public void warning(String message) {
        sp.d(message);
    }

    public void exception(String message, Throwable t) {
        sp.a(t, message);
    }
}
