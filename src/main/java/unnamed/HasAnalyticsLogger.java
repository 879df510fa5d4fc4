/*
 * Lets a Context supply its own logger to AnalyticsLoggerProvider lookups.
 */
package unnamed;

public interface HasAnalyticsLogger {
    AnalyticsLogger getAnalyticsLogger();
}
