/*
 * Callback interface told of each change of the active network.
 */
package unnamed;

import android.net.NetworkInfo;
import android.support.annotation.Nullable;

public interface NetworkChangeListener {
    /**
     * @param networkInfo the active network, null when there is none
     */
    void onNetworkChanged(@Nullable NetworkInfo networkInfo);
}
