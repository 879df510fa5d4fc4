/*
 * Relays progress values to a detachable target through a Handler on the Looper of the thread that
 * built it. updateProgress posts a message, and handleMessage later passes it to onProgressUpdate;
 * updates are dropped while detached.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

import unnamed.ProgressObserver;

public abstract class ProgressDetachable<V, T> extends Handler implements ProgressObserver<T>, Serializable, Detachable<V> {

    private static final long serialVersionUID = -6980638825227485495L;
    private static final int PROGRESS = 1;
    /**
     * Transient, so a deserialized instance has no target until onAttach.
     */
    private transient V mProgressTarget;

    public ProgressDetachable(V target) {
        this.mProgressTarget = target;
    }

    @Override
    public void handleMessage(Message msg) {
        if(msg.what == PROGRESS && mProgressTarget != null) {
            onProgressUpdate((T) msg.obj);
        }
    }

    @Override
    public void updateProgress(T progress) {
        // Removing the undelivered update first means a burst such as 10, 20, 30 posted before the
        // handler runs delivers only 30.
        if(hasMessages(PROGRESS)) {
            removeMessages(PROGRESS);
        }
        sendMessage(obtainMessage(PROGRESS, progress));
    }

    @Override
    public void onDetach() {
        mProgressTarget = null;
    }

    @Override
    public void onAttach(V target) {
        mProgressTarget = target;
    }

    public V getProgressTarget() {
        return mProgressTarget;
    }

    public abstract void onProgressUpdate(T progress);

}
