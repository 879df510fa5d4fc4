/*
 * Read-only view of device conditions and the attachment prefetch setting that states consult when
 * deciding readiness; Prefetcher implements it from its fields and settings.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;

public interface PrefetcherEnvironment {
    BatteryStateReceiver.BatteryState getBatteryState();
    NetworkStateReceiver.NetworkState getNetworkState();
    ConnectionQuality getConnectionQuality();
    BaseSettingsActivity.PrefetchAttach getAttachPrefetchState();
}
