/*
 * Access event for a dialog fragment whose action can be undone. access asks the subclass for the
 * Undoable. onComplete dismisses the dialog and registers this event in EventRegistry. It then
 * delivers RESULT_OK with the editor factory and the registry id. Later, onUndoPrepared and
 * onUndoCancelled queue runnables through handleAction that call the fragment as an UndoCallback.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.TransitionAccessEvent;

import unnamed.AccessEventListener;
import unnamed.BaseAccessDialogFragment;
import unnamed.CommandResult;
import unnamed.EventRegistry;
import unnamed.ResultReceiverDialog;
import unnamed.UndoCallback;
import unnamed.UndoListener;
import unnamed.Undoable;

public abstract class UndoableDialogAccessEvent<T extends Fragment & AccessEventListener> extends TransitionAccessEvent<T, UndoCallback> implements UndoListener {

    private final String mMessage;
    /**
     * Transient, so it is lost if the event is serialized; it is set only by access and read by
     * onUndoPrepared.
     */
    private transient Undoable undoableAction;

    public UndoableDialogAccessEvent(T t, String message) {
        super(t);
        mMessage = message;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        undoableAction = getUndoableAction(holder);
    }

    public abstract Undoable getUndoableAction(AccessCallBackHolder holder) throws AccessibilityException;

    @Override
    public UndoCallback getFragmentAsInterface(Fragment fragment) {
        // The fragment must implement UndoCallback, or this cast throws ClassCastException.
        return (UndoCallback) fragment;
    }

    @Override
    public void onCommandComplete(CommandResult message) {
        T fragment = getFragment();
        if (fragment != null) {
            onComplete(fragment, message);
        }
    }

    @Override
    public boolean onCancelled() {
        // Assumes the fragment is a DialogFragment; otherwise the cast throws ClassCastException.
        DialogFragment fragment = (DialogFragment) getFragment();
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
        return true;
    }

    public Intent getResultIntent() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("editor_factory", ((BaseAccessDialogFragment) getFragmentOrThrow()).getEditorFactory());
        return resultIntent;
    }

    @Override
    public void onComplete(T fragment, final CommandResult message) {
        Intent resultIntent = getResultIntent();
        final Context appContext = getAppContext();
        if (appContext != null) {
            // The registry id is stored as a decimal string under extra_undo so the receiver can
            // find this event again. Without an application context, no id is added.
            resultIntent.putExtra("extra_undo", String.valueOf(EventRegistry.getInstance(appContext).register(UndoableDialogAccessEvent.this).intValue()));
        }
        DialogFragment dialog = (DialogFragment) fragment;
        dialog.dismissAllowingStateLoss();
        // The event detaches from the fragment before the result is delivered; the fragment must
        // also be a ResultReceiverDialog.
        onDetach();
        ((ResultReceiverDialog) fragment).deliverResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Hands the undoable and message to the current fragment, then marks the event complete. The
     * undoable is transient and does not survive serialization.
     */
    class UndoReadyPending implements SerializableRunnable {

        private static final long serialVersionUID = 6505389667963956874L;
        private final transient Undoable mUndoable;
        private final String mMessage;

        private UndoReadyPending(Undoable undoable, String message) {
            mUndoable = undoable;
            mMessage = message;
        }

        @Override
        public void run() {
            getFragmentAsInterface(getFragment()).onUndoResult(mUndoable, mMessage);
            onEventComplete();
        }
    }

    /**
     * Tells the current fragment the undo offer was dismissed; unlike the ready case, it does not
     * mark the event complete.
     */
    class UndoCancelledPending implements SerializableRunnable {

        private static final long serialVersionUID = -4986168142268952406L;

        private UndoCancelledPending() {}

        @Override
        public void run() {
            getFragmentAsInterface(getFragment()).onUndoDismissed();
        }
    }

    @Override
    public void onUndoPrepared() {
        handleAction(new UndoReadyPending(undoableAction, mMessage));
    }

    @Override
    public void onUndoCancelled() {
        handleAction(new UndoCancelledPending());
    }
}
