/*
 * Ties an access event to a fragment that is also an AccessEventListener. When the event is
 * accessed it reports itself to that listener, and when its command completes it asks the listener
 * to remove it as a detachable. An action given to handleAction runs at once if a fragment is
 * attached. Otherwise it waits in mPendingAction and runs from onAttach.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

import java.io.Serializable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AccessEventListener;
import unnamed.CommandResult;

@LogConfig(logLevel = Level.D, logTag = "TransitionAccessEvent")
public abstract class TransitionAccessEvent<T extends Fragment & AccessEventListener, I> extends BaseAccessEvent<T> {

    /**
     * Action waiting for a fragment; set by handleAction and cleared in onAttach after it runs.
     */
    private SerializableRunnable mPendingAction;

    public TransitionAccessEvent(T fragment) {
        super(fragment);
    }

    public abstract I getFragmentAsInterface(Fragment fragment);

    @Override
    public void onAccessed() {
        super.onAccessed();
        // A null fragment casts to null, so no listener is told while the event is detached.
        final AccessEventListener fragmentAsAccessorComponent = getFragmentAsAccessorComponent(getFragment());
        if (fragmentAsAccessorComponent != null) {
            fragmentAsAccessorComponent.onAccessEvent(this);
        }
    }

    @Override
    public void onCommandComplete(CommandResult commandResult) {
        super.onCommandComplete(commandResult);
        // Completing the command also ends the event, so the listener drops it as a detachable.
        onEventComplete();
    }

    @Override
    public void onEventComplete() {
        final AccessEventListener fragmentAsAccessorComponent = getFragmentAsAccessorComponent(getFragment());
        if (fragmentAsAccessorComponent != null) {
            fragmentAsAccessorComponent.removeDetachable(this);
        }
    }

    private AccessEventListener getFragmentAsAccessorComponent(Fragment fragment) {
        return (AccessEventListener) fragment;
    }

    @Override
    public void onAttach(T fragment) {
        super.onAttach(fragment);
        // The pending action runs only if a fragment is present once the base class has handled
        // the attach.
        if (getFragment() != null) {
            if (mPendingAction != null) {
                mPendingAction.run();
                mPendingAction = null;
            }
        }
    }

    /**
     * The runnable is stored before it runs, so an action given while no fragment is attached
     * still runs on the next onAttach.
     */
    public void handleAction(SerializableRunnable runnable) {
        mPendingAction = runnable;
        if (getFragment() != null) {
            mPendingAction.run();
        }
    }

    /**
     * Runnable that is also Serializable, so the action held in mPendingAction can be serialized.
     */
    public interface SerializableRunnable extends Serializable, Runnable {
    }
}
