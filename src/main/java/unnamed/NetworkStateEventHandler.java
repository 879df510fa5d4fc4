/*
 * Carries a network state through a Bundle to the prefetcher. putNetworkState writes the enum's
 * name into the bundle; handle, run later on a handler built from that bundle, turns the name back
 * into the enum and passes it on.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * The network changed: prefetch goes on under the new network.
 */
public class NetworkStateEventHandler extends PrefetchEventHandler {

    private static final String EXTRA_NETWORK_STATE = "prefetch_extra_network_state";

    public NetworkStateEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    public static void putNetworkState(Bundle bundle, NetworkStateReceiver.NetworkState state) {
        bundle.putString(EXTRA_NETWORK_STATE, state.name());
    }

    @Override
    public void handle() {
        String state = getBundle().getString(EXTRA_NETWORK_STATE);
        // A bundle without the entry does nothing.
        if (state != null) {
            getPrefetcher().onNetworkStateChanged(NetworkStateReceiver.NetworkState.valueOf(state));
        }
    }
}
