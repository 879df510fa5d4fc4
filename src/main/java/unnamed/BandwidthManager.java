/*
 * Contract for a source of connection quality that notifies listeners of class changes, can be
 * reset, and always reports a non-null quality.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

public interface BandwidthManager {

    interface Listener {
        void onConnectionClassChanged(ConnectionQuality connectionClass);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void reset();

    @NonNull
    ConnectionQuality getCurrentQuality();
}
