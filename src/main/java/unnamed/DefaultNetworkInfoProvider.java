/*
 * Returns the active network only when the system reports it connected or connecting.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

public class DefaultNetworkInfoProvider implements NetworkInfoProvider {
    private final Context context;

    public DefaultNetworkInfoProvider(Context context) {
        this.context = context;
    }

    @Override
    @Nullable
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A network that is present but neither connected nor connecting is treated the same
            // as none, yielding null.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                return activeNetwork;
            }
        }
        return null;
    }
}
