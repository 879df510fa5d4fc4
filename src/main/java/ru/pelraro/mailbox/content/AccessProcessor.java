/*
 * Collects AccessCallBacks and later tells all of them either to retry access or to cancel. If no
 * host is attached when retryAccess or cancelAccess runs, the action is kept as pending. setHost
 * or notifyHostStateChanged then replays it once a host is present. Callbacks and host are
 * transient, so after deserialization only the pending action survives; readObject recreates an
 * empty callback list.
 */
package ru.pelraro.mailbox.content;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AccessProcessor", logLevel = Level.D)
public abstract class AccessProcessor<H> implements Serializable {

    private static final long serialVersionUID = -365528203830073937L;

    private transient List<AccessCallBack> mCallBacks = new ArrayList<AccessCallBack>();
    private transient H mHost;

    @Nullable
    private Action mPendingAction;

    /**
     * Transient fields come back null after deserialization, so without this the next
     * addAccessCallback would throw a NullPointerException.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        mCallBacks = new ArrayList<AccessCallBack>();
    }

    public void setHost(@Nullable H host) {
        mHost = host;
        if (mHost != null) {
            notifyHostStateChanged();
        }
    }

    protected H getHost() {
        return mHost;
    }

    /**
     * Protected and non-final, so subclasses can require more than a host before callbacks are
     * resolved.
     */
    protected boolean isStateGoodEnoughForProblemResolve() {
        return mHost != null;
    }

    protected void addAccessCallback(@Nullable AccessCallBack callBack) {
        if (callBack != null) {
            mCallBacks.add(callBack);
        }
    }

    public boolean hasPendingActions() {
        return mPendingAction != null;
    }

    /**
     * Clears any pending action first. With no callbacks it reports success at once, and the
     * action is discarded. Iterating over a copy after clearing lets a callback register new
     * callbacks during perform without a ConcurrentModificationException; those callbacks wait for
     * the next round.
     */
    private boolean performAction(Action action) {
        boolean success;
        mPendingAction = null;
        if (mCallBacks.isEmpty()) {
            success = true;
        } else {
            if (isStateGoodEnoughForProblemResolve()) {
                final ArrayList<AccessCallBack> copy = new ArrayList<AccessCallBack>(mCallBacks);
                mCallBacks.clear();
                for (AccessCallBack callBack : copy) {
                    action.perform(callBack);
                }
                success = true;
            } else {
                mPendingAction = action;
                success = false;
            }
        }
        return success;
    }

    protected boolean retryAccess() {
        return performAction(Action.ACCESS);
    }

    /**
     * The boolean returned by onCancelled is ignored.
     */
    protected boolean cancelAccess() {
        return performAction(Action.CANCEL);
    }

    public void notifyHostStateChanged() {
        if (mPendingAction != null) {
            performAction(mPendingAction);
        }
    }

    public void clear() {
        mCallBacks.clear();
    }

    enum Action {
        ACCESS {
            @Override
            public void perform(AccessCallBack callBack) {
                callBack.onAccessed();
            }
        },
        CANCEL {
            @Override
            public void perform(AccessCallBack callBack) {
                callBack.onCancelled();
            }
        };

        public abstract void perform(AccessCallBack callBack);
    }
}
