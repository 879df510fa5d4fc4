/*
 * Keeps running totals of bytes and milliseconds under the object's lock and derives a single
 * average bitrate from them.
 */
package unnamed;

/**
 * Estimates the bandwidth of media downloads from the bytes moved and the time taken.
 */
public class BandwidthEstimator {

    private long mBytes;
    private long mElapsedMs;

    public synchronized void onTransferred(long bytes, long elapsedMs) {
        mBytes += bytes;
        mElapsedMs += elapsedMs;
    }

    /**
     * Bits per second, or -1 before anything was transferred.
     */
    public synchronized long getBitrateEstimate() {
        // Bytes times 8 gives bits, and times 1000 per millisecond gives per second. For example,
        // 1000 bytes over 500 ms gives 1000*8000/500 = 16000.
        return mElapsedMs == 0 ? -1 : mBytes * 8000 / mElapsedMs;
    }
}
