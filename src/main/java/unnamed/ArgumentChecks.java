/*
 * Checks arguments and fails at the point of the call, using the caller's message as the exception
 * text.
 */
package unnamed;

/**
 * Argument checks that throw at once with the caller's message.
 */
public final class ArgumentChecks {

    private ArgumentChecks() {
    }

    /**
     * Returns the value it checked, so the check can wrap an assignment, as in mX =
     * checkNotNull(x, "x").
     */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * A false condition throws IllegalArgumentException. A true condition returns without doing
     * anything.
     */
    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
