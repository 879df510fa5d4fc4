/*
 * Hosts one PrefetcherSyncAdapter shared by all instances of this service. onCreate creates it
 * once under a static lock, and onBind returns its binder, which relies on onCreate having run
 * before onBind.
 */
package ru.pelraro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.PrefetcherSyncAdapter;

@LogConfig(logLevel = Level.D, logTag = "PrefetcherSyncService")
public class PrefetcherSyncService extends Service {

    private static final Object lock = new Object();
    private static PrefetcherSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new PrefetcherSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
