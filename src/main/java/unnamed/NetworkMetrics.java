/*
 * Stateful rounding helper. Each measure call both returns the rounded value and records whether
 * it was reportable. The boolean getters then read that record.
 */
package unnamed;

/**
 * Rounds a measured value (a duration, a size, a count) down to a multiple of the step it was
 * made with, so that analytics events carry coarse values. A value that could not be measured
 * (null or negative) is not reported: shouldSkip() then answers true.
 */
public class NetworkMetrics {

    private final long mStep;

    /**
     * True before any value is measured.
     */
    private boolean mSkip = true;

    public NetworkMetrics(String step) {
        long parsed;
        try {
            parsed = Long.parseLong(step);
        } catch (NumberFormatException e) {
            parsed = 1;
        }
        // Unparsable, zero or negative steps fall back to 1, which leaves values unrounded.
        mStep = parsed > 0 ? parsed : 1;
    }

    public long measure(Long value) {
        if (value == null || value < 0) {
            mSkip = true;
            return 0;
        }
        mSkip = false;
        // Integer division rounds down, so step 100 turns 1234 into 1200.
        return value / mStep * mStep;
    }

    public long evaluate(Long value) {
        return measure(value);
    }

    public String format(Long value) {
        return String.valueOf(measure(value));
    }

    public boolean shouldSkip() {
        return mSkip;
    }

    public boolean shouldSend() {
        return !mSkip;
    }

    /**
     * True while the last value is one not to report.
     */
    public boolean isEnabled() {
        return mSkip;
    }

    /**
     * Same answer as shouldSend.
     */
    public boolean isConnected() {
        return !mSkip;
    }
}
