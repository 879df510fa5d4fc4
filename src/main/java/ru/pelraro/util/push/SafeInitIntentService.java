/*
 * Holds back IntentService start requests until CommonDataManager reports that it is initialized.
 * If it is ready, the normal IntentService path runs at once. Otherwise the intent, flags and
 * start id are captured in a listener registered with the data manager, and the start returns
 * START_NOT_STICKY. When the listener runs, it replays the start into IntentService's own
 * onStartCommand and removes itself from the pending list.
 */
package ru.pelraro.util.push;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class SafeInitIntentService extends IntentService {

    /**
     * Holds each deferred listener until it has run. Entries are removed in PostStartListener.run.
     */
    private List<PostStartListener> mCallbacks = new LinkedList<PostStartListener>();

    public SafeInitIntentService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        CommonDataManager commonDataManager = CommonDataManager.from(getApplicationContext());
        if (commonDataManager.isInitialized()) {
            result = super.onStartCommand(intent, flags, startId);
        } else {
            PostStartListener listener = new PostStartListener(intent, flags, startId);
            mCallbacks.add(listener);
            commonDataManager.addInitializedListener(listener);
            // A deferred start reports START_NOT_STICKY instead of the IntentService result,
            // because the real start has not happened yet.
            result = START_NOT_STICKY;
        }
        return result;
    }

    class PostStartListener implements Runnable {

        private final Intent mIntent;
        private final int mFlags;
        private final int mStartId;

        public PostStartListener(Intent intent, int flags, int startId) {
            this.mIntent = intent;
            this.mFlags = flags;
            this.mStartId = startId;
        }

        @SuppressLint("WrongConstant")
        @Override
        public void run() {
            // Calls IntentService's implementation directly, skipping this class's check so the
            // replayed start is not deferred again.
            SafeInitIntentService.super.onStartCommand(mIntent, mFlags, mStartId);
            mCallbacks.remove(this);
        }
    }
}
