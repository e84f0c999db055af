/*
 * Tests whether a WeakReference still holds a value; once the value is collected, get returns null
 * and isValid is false. isPresent gives the same answer.
 */
package unnamed;

import java.lang.ref.WeakReference;

public class ReferenceUtils {

    /**
     * True when both the reference and what it holds are non-null.
     */
    public static boolean isValid(WeakReference<?> reference) {
        return reference != null && reference.get() != null;
    }

    public static boolean isPresent(WeakReference<?> reference) {
        return isValid(reference);
    }
}
