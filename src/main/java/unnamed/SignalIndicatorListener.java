/*
 * A bandwidth listener that can also be told to clear its display.
 */
package unnamed;

/**
 * Shows the quality a bandwidth manager reports; reset clears what it shows.
 */
public interface SignalIndicatorListener extends BandwidthManager.Listener {
    void reset();
}
