/*
 * Watches the external image and video MediaStore tables and forwards each change to one listener.
 * start sets the listener and registers for both tables. stop and onStarted clear the listener and
 * unregister, and onSucceeded and onFailed map to stop and start.
 */
package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

public class MediaObserver extends ContentObserver implements CallbackListener<MediaChangeListener> {

    @Nullable
    private MediaChangeListener listener;
    private Context context;

    public MediaObserver(Context context) {
        // A main-looper handler, so onChange and the listener run on the UI thread.
        super(new Handler(Looper.getMainLooper()));
        // The application context keeps the observer from holding an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onChange(boolean selfChange) {
        if (listener != null) {
            listener.onMediaChanged();
        }
    }

    public void start(MediaChangeListener listener) {
        this.listener = listener;
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, this);
        context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, this);
    }

    public void stop(MediaChangeListener listener) {
        // The argument is ignored, and any current listener is cleared.
        onStarted();
    }

    @Override
    public void onStarted() {
        listener = null;
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onSucceeded(MediaChangeListener param) {
        stop(param);
    }

    @Override
    public void onFailed(MediaChangeListener param) {
        start(param);
    }
}
