/*
 * Derives connection quality from the active network's type and mobile subtype. The constructor
 * applies the current network, if any, and registers for connectivity broadcasts, which recompute
 * quality on each change.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.MailRuConnectionClassManager;

public class NetworkConnectionClassManager extends MailRuConnectionClassManager {

    protected NetworkConnectionClassManager(Context context, NetworkInfoProvider networkInfoProvider) {
        super(context, networkInfoProvider);
        updateFromCurrentNetwork();
        registerNetworkReceiver();
    }

    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // Each connectivity broadcast maps the new network through qualityFor; a null network
        // publishes UNKNOWN.
        BroadcastRequests.create(getContext()).register(new NetworkStateChangeReceiver(new NetworkChangeListener() {
            @Override
            public void onNetworkChanged(NetworkInfo networkInfo) {
                ConnectionQuality connectionQuality = ConnectionQuality.UNKNOWN;
                if (networkInfo != null) {
                    connectionQuality = qualityFor(networkInfo);
                }
                setConnectionQuality(connectionQuality);
            }
        }), intentFilter).get();
    }

    private void updateFromCurrentNetwork() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        // With no active network at construction, no quality is set until the first broadcast.
        if (networkInfo != null) {
            setConnectionQuality(qualityFor(networkInfo));
        }
    }

    /**
     * Mobile LTE gives EXCELLENT, the HSPA family GOOD, EDGE MODERATE and GPRS POOR; other mobile
     * subtypes and non-mobile networks fall to the final check.
     */
    private ConnectionQuality qualityFor(NetworkInfo networkInfo) {
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            final int networkType = networkInfo.getSubtype();
            if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                return ConnectionQuality.EXCELLENT;
            }

            if (networkType == TelephonyManager.NETWORK_TYPE_HSPA
                    || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || networkType == TelephonyManager.NETWORK_TYPE_HSUPA) {
                return ConnectionQuality.GOOD;
            }

            if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                return ConnectionQuality.MODERATE;
            }

            if (networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
                return ConnectionQuality.POOR;
            }
        }
        // Connected or connecting networks without a mapped subtype, Wi-Fi for example, count as
        // MODERATE; others are UNKNOWN.
        return networkInfo.isConnectedOrConnecting() ? ConnectionQuality.MODERATE : ConnectionQuality.UNKNOWN;
    }
}
