/*
 * A process-wide facade over the library's ConnectionClassManager singleton. Downloads report
 * bytes and time through addBandwidth, and callers read the current quality or rate. Each app
 * listener is wrapped in a library listener. A map from listener to wrapper lets remove()
 * unregister the exact wrapper that register() created.
 */
package unnamed;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's single bandwidth estimate, kept by the connection class library from the sizes and
 * times of finished downloads.
 */
public class ConnectionQualityManager {

    private static final ConnectionQualityManager INSTANCE = new ConnectionQualityManager();

    private final ConnectionClassManager mManager = ConnectionClassManager.getInstance();
    /**
     * Guarded by synchronizing on the map itself. It is keyed by the app listener, so passing the
     * same object to remove finds its wrapper.
     */
    private final Map<ConnectionQualityListener, ConnectionClassManager.ConnectionClassStateChangeListener> mListeners =
            new HashMap<>();

    private ConnectionQualityManager() {
    }

    public static ConnectionQualityManager getInstance() {
        return INSTANCE;
    }

    public void addBandwidth(long bytes, long timeInMs) {
        mManager.addBandwidth(bytes, timeInMs);
    }

    public void reset() {
        mManager.reset();
    }

    public ConnectionQuality getCurrentBandwidthQuality() {
        return mManager.getCurrentBandwidthQuality();
    }

    public double getDownloadKBitsPerSecond() {
        return mManager.getDownloadKBitsPerSecond();
    }

    /**
     * @return the quality at the time of registering
     */
    public ConnectionQuality register(final ConnectionQualityListener listener) {
        ConnectionClassManager.ConnectionClassStateChangeListener stateListener =
                new ConnectionClassManager.ConnectionClassStateChangeListener() {
                    @Override
                    public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
                        // The wrapper only forwards the new state; which thread it runs on depends
                        // on the library.
                        listener.onQualityChanged(bandwidthState);
                    }
                };
        synchronized (mListeners) {
            mListeners.put(listener, stateListener);
        }
        return mManager.register(stateListener);
    }

    public void remove(ConnectionQualityListener listener) {
        ConnectionClassManager.ConnectionClassStateChangeListener stateListener;
        synchronized (mListeners) {
            stateListener = mListeners.remove(listener);
        }
        // A listener that was never registered or was already removed finds no wrapper, and the
        // call does nothing.
        if (stateListener != null) {
            mManager.remove(stateListener);
        }
    }

    public interface ConnectionQualityListener {
        void onQualityChanged(ConnectionQuality connectionQuality);
    }
}
