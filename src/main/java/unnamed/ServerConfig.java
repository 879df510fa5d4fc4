/*
 * Holds fallback constants for settings the server's configuration can override; no instances are
 * ever made.
 */
package unnamed;

/**
 * Defaults for values that the server's configuration may override.
 */
public final class ServerConfig {

    /**
     * How many times a promo plate is shown when the configuration sets no limit.
     */
    public static final int DEFAULT_SHOW_TIMES_LIMIT = 3;

    private ServerConfig() {
    }
}
