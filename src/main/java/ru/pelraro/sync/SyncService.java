/*
 * Hosts one SyncAdapter shared by all instances of this service. onCreate creates it under a
 * static lock only when none exists yet, and onBind hands out its binder, so onCreate must run
 * first.
 */
package ru.pelraro.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.SyncAdapter;

@LogConfig(logLevel = Level.D, logTag = " SyncService")
public class SyncService extends Service {

    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
