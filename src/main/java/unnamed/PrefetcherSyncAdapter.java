/*
 * Sync adapter that uses sync requests to carry prefetcher events. onPerformSync reads the event
 * type from the extras and turns it into an event, which builds the handler that calls the
 * prefetcher; the whole extras bundle goes to that handler. The prefetcher is created on first use
 * from the application context, with the current battery, network and bandwidth state. It is then
 * kept for later syncs of this adapter.
 */
package unnamed;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.BatteryManager;
import android.os.Bundle;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.prefetch.Prefetcher;
import ru.pelraro.mailbox.content.impl.prefetch.PrefetcherStateListener;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * The sync adapter of "tormail.mail.ru.content": each sync request carries one prefetcher event
 * (see {@link PrefetcherStateListener}), which is handed to the one prefetcher of the process.
 */
@LogConfig(logLevel = Level.D, logTag = "PrefetcherSyncAdapter")
public class PrefetcherSyncAdapter extends AbstractThreadedSyncAdapter {

    private Prefetcher mPrefetcher;

    public PrefetcherSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // Extras without an event type carry no prefetcher event and are ignored.
        if (!extras.containsKey(PrefetcherStateListener.EXTRA_EVENT_TYPE_KEY)) {
            return;
        }
        PrefetcherStateListener.PrefetcherEvent event =
                PrefetcherStateListener.PrefetcherEvent.fromInt(extras.getInt(PrefetcherStateListener.EXTRA_EVENT_TYPE_KEY));
        event.getEventHandler(getPrefetcher(), account, extras).handle();
    }

    /**
     * Synchronized so that concurrent syncs cannot build two prefetchers.
     */
    private synchronized Prefetcher getPrefetcher() {
        if (mPrefetcher == null) {
            Context context = getContext().getApplicationContext();
            mPrefetcher = new Prefetcher(context, CommonDataManager.from(context), readBatteryState(context),
                    NetworkStateReceiver.getNetworkState(context, NetworkStateReceiver.getNetworkInfo(context)),
                    Locator.from(context).locate(BandwidthManager.class).getCurrentQuality(),
                    RequestArbitor.from(context));
        }
        return mPrefetcher;
    }

    /**
     * The state by the sticky battery broadcast, as {@link BatteryStateReceiver} reads it: below 20%
     * is LOW.
     */
    private static BatteryStateReceiver.BatteryState readBatteryState(Context context) {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            // Without a broadcast, the state defaults to HIGH.
            return BatteryStateReceiver.BatteryState.HIGH;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Float division: level 15 with scale 100 gives 0.15, which is LOW; level 50 gives 0.5,
        // which is HIGH. If both extras are missing, -1/-1 is 1.0, so the state is HIGH.
        return (float) level / scale < 0.2F ? BatteryStateReceiver.BatteryState.LOW : BatteryStateReceiver.BatteryState.HIGH;
    }
}
