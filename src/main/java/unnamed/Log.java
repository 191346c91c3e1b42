package unnamed;

/**
 * Central logging switch.
 */
public final class Log {
    /** Whether {@link #log(Object)} prints to stdout. Default: true. */
    private static boolean enabled = true;

    /** Print only if enabled. */
    public static void log(Object message) {
        if (enabled) {
            // Message is printed via its string form.
            System.out.println(message);
        }
    }
}
