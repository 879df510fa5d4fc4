package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.util.push.NewMailPush;

/**
 * Base listener interface to prefetcher state changes.
 */
public interface OnPrefetcherStateChanged {

    /**
     * Call when network state has been changed.
     *
     * @param networkState new network state
     * @param batteryState new battery state
     */
    void onStateChanged(NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState);

    /**
     * Call when network state has been changed.
     *
     * @param networkState new network state
     * @param batteryState new battery state
     * @param info         additional info
     */
    void onStateChanged(NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState, String info);

    /**
     * Call when networkState or batteryState has been changed for the specified mailbox context
     *
     * @param mailboxContext MailboxContext instance
     * @param networkState   NetworkState instance
     * @param batteryState   BatteryState instance
     * @param push           NewMailPush instance
     */
    void onStateChanged(MailboxContext mailboxContext, NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState, NewMailPush push);

    /**
     * Same as the variant taking a push, but the caller decides directly whether a notification
     * should be shown.
     */
    void onStateChanged(MailboxContext mailboxContext, NetworkStateReceiver.NetworkState networkState, BatteryStateReceiver.BatteryState batteryState, boolean isNotificationRequired);
}
