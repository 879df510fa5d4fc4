/*
 * Runs a subclass's handleIntent only after CommonDataManager is initialized. If it is not ready,
 * the intent is saved in a listener and handled when that listener runs. Every start returns
 * START_NOT_STICKY, whether handled now or later.
 */
package ru.pelraro.util.push;

import android.app.Service;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class SafeInitService extends Service {

    private List<PostStartListener> mCallbacks = new LinkedList<PostStartListener>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CommonDataManager commonDataManager = CommonDataManager.from(getApplicationContext());
        if (commonDataManager.isInitialized()) {
            // A plain Service has no worker thread, so an immediate handleIntent runs on the
            // thread that delivered onStartCommand.
            handleIntent(intent);
        } else {
            PostStartListener listener = new PostStartListener(intent);
            mCallbacks.add(listener);
            commonDataManager.addInitializedListener(listener);
        }
        return START_NOT_STICKY;
    }

    protected abstract void handleIntent(Intent intent);

    class PostStartListener implements Runnable {

        private final Intent mIntent;

        public PostStartListener(Intent intent) {
            this.mIntent = intent;
        }

        @Override
        public void run() {
            SafeInitService.this.handleIntent(mIntent);
            // Drops the listener from the pending list once its intent has been handled.
            mCallbacks.remove(this);
        }
    }
}
