/*
 * Static facade over the ConnectionQualityManager singleton for reporting bandwidth samples,
 * reading the current quality and managing listeners, plus an override for the reported quality.
 */
package ru.pelraro.mailbox.content;

import com.facebook.network.connectionclass.ConnectionQuality;

import unnamed.ConnectionQualityManager;

public class ConnectionClassManagerWrapper {

    public static void reset() {
        ConnectionQualityManager.getInstance().reset();
    }

    /**
     * When non-null, getCurrentBandwidthQuality returns this value instead of the measured one;
     * setting it back to null restores the measured value.
     */
    private static ConnectionQuality sTestConnectionQuality;

    public static ConnectionQuality getCurrentBandwidthQuality() {
        return sTestConnectionQuality != null ? sTestConnectionQuality : ConnectionQualityManager.getInstance().getCurrentBandwidthQuality();
    }

    public static void addBandwidth(long bytes, long timeInMs) {
        ConnectionQualityManager.getInstance().addBandwidth(bytes, timeInMs);
    }

    /**
     * An instance method, unlike the others, so callers need a wrapper object to read the download
     * rate.
     */
    public double getDownloadKBitsPerSecond() {
        return ConnectionQualityManager.getInstance().getDownloadKBitsPerSecond();
    }

    public static ConnectionQuality register(ConnectionQualityManager.ConnectionQualityListener listener) {
        return ConnectionQualityManager.getInstance().register(listener);
    }

    public static void remove(ConnectionQualityManager.ConnectionQualityListener listener) {
        ConnectionQualityManager.getInstance().remove(listener);
    }

    public static void setTestConnectionQuality(ConnectionQuality testConnectionQuality) {
        ConnectionClassManagerWrapper.sTestConnectionQuality = testConnectionQuality;
    }
}
