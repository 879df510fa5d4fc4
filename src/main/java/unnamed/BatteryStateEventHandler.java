/*
 * Carries the battery state through a Bundle as the enum constant's name: putBatteryState writes
 * it, and handle reads it back and passes it to the prefetcher.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;

/**
 * The battery went low or recovered: prefetch goes on under the new battery state.
 */
public class BatteryStateEventHandler extends PrefetchEventHandler {

    private static final String EXTRA_BATTERY_STATE = "prefetch_extra_battery_state";

    public BatteryStateEventHandler(Account account, Prefetcher prefetcher, Bundle bundle) {
        super(account, prefetcher, bundle);
    }

    public static void putBatteryState(Bundle bundle, BatteryStateReceiver.BatteryState state) {
        bundle.putString(EXTRA_BATTERY_STATE, state.name());
    }

    @Override
    public void handle() {
        // A missing extra means nothing happens; a name that is not a BatteryState constant makes
        // valueOf throw IllegalArgumentException.
        String state = getBundle().getString(EXTRA_BATTERY_STATE);
        if (state != null) {
            getPrefetcher().onBatteryStateChanged(BatteryStateReceiver.BatteryState.valueOf(state));
        }
    }
}
