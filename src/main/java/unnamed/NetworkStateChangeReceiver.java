/*
 * Turns the system's connectivity broadcasts into one callback: each CONNECTIVITY_ACTION intent
 * makes the receiver ask ConnectivityManager for the active network and hand it to the listener
 * given at construction.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Passes each connectivity change on as the network that is active after it.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    private final NetworkChangeListener mListener;

    public NetworkStateChangeReceiver(NetworkChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The listener gets null when there is no active network, or when there is no connectivity
        // service to ask.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        mListener.onNetworkChanged(networkInfo);
    }
}
