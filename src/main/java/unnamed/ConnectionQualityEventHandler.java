/*
 * Carries a connection quality in a Bundle by its enum name. When handled, it passes the parsed
 * value to the prefetcher. putConnectionQuality writes the extra that handle() reads.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * The measured connection quality changed: prefetch goes on under the new quality.
 */
public class ConnectionQualityEventHandler extends PrefetchEventHandler {

    private static final String EXTRA_CONNECTION_QUALITY = "prefetch_extra_connection_quality";

    public ConnectionQualityEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    public static void putConnectionQuality(Bundle bundle, ConnectionQuality quality) {
        bundle.putString(EXTRA_CONNECTION_QUALITY, quality.name());
    }

    @Override
    public void handle() {
        String quality = getBundle().getString(EXTRA_CONNECTION_QUALITY);
        // A bundle without the extra is ignored; a name that is no ConnectionQuality constant
        // makes valueOf throw.
        if (quality != null) {
            getPrefetcher().onConnectionQualityChanged(ConnectionQuality.valueOf(quality));
        }
    }
}
