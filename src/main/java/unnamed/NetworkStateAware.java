/*
 * Callback for objects that react to a change in network state.
 */
package unnamed;

import ru.pelraro.mailbox.NetworkStateReceiver;

public interface NetworkStateAware {
    void onNetworkStateChanged(NetworkStateReceiver.NetworkState networkState);
}
