/*
 * Implements the mark actions of an editor (read, unread, flag and unflag) by mapping each to a
 * MarkOperation and passing it to mark. Requests go through one path, submitRequest, which wraps
 * each request in an undoable handle. submitRequest hands the sync command to the data manager.
 * When an undo listener was set beforehand through withUndoListener, it also registers the
 * undoable with the undo controller and schedules a delay command. Subclasses supply the
 * completion listener that decides what happens when the request finishes.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.UndoCompleteListener;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.Priority;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.Cancellable;
import unnamed.CommandResult;
import unnamed.DelayCommand;
import unnamed.UndoListener;
import unnamed.Undoable;
import unnamed.UndoableImpl;

@LogConfig(logLevel = Level.D, logTag = "BaseEditor")
abstract class BaseEditor<T extends BaseEditor<?>> extends ActionBuilderImpl<T> implements Editor<T> {

    private UndoListener mUndoListener;

    public BaseEditor(Context context, CommonDataManager dataManager) {
        super(context, dataManager);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T withUndoListener(UndoListener listener) {
        // Stored for the next submitRequest. The cast assumes T is the concrete subclass, so
        // chained calls keep their type.
        mUndoListener = listener;
        return (T) this;
    }

    public UndoListener getUndoListener() {
        return mUndoListener;
    }

    @Override
    public Undoable read() throws AccessibilityException {
        // Reading clears the unread mark, so read maps to UNREAD_UNSET and unread maps to
        // UNREAD_SET.
        return mark(MarkOperation.UNREAD_UNSET);
    }

    @Override
    public Undoable unread() throws AccessibilityException {
        return mark(MarkOperation.UNREAD_SET);
    }

    @Override
    public Undoable flag() throws AccessibilityException {
        return mark(MarkOperation.FLAG_SET);
    }

    @Override
    public Undoable unflag() throws AccessibilityException {
        return mark(MarkOperation.FLAG_UNSET);
    }

    <V> Undoable submitRequest(CommandResult<?, ?> sync, Class<V> type) throws AccessibilityException {
        Undoable undoable = new UndoableImpl<>(getContext(), type);

        UndoListener undoListener = getUndoListener();
        // The delay length comes from the undo timeout setting. The command is created even
        // without a listener because createRequestCompleteListener always receives it.
        DelayCommand delayCommand = new DelayCommand(BaseSettingsActivity.getUndoTimeout(getContext()));
        // Undo is wired only when a listener exists. Without one, the undoable is still returned
        // but is never registered with the controller, and the delay command is never submitted.
        if (undoListener != null) {
            getDataManager().getUndoController().setUndoable(undoable);
            undoable.addListener(undoListener);
            // This internal listener cancels the pending delay when the undo is cancelled.
            undoable.addListener(new UndoListenerImpl(undoable, delayCommand));
            RequestArbitor.from(getContext()).submit(delayCommand, Priority.HIGH);
        }

        getDataManager().submitRequest(sync, createRequestCompleteListener(undoable, delayCommand));

        return undoable;
    }

    /**
     * Subclasses build the listener that runs when the sync request completes. It receives both
     * the undoable and the delay command so it can coordinate with a pending undo.
     */
    abstract UndoCompleteListener createRequestCompleteListener(Undoable undoable, Cancellable delayCommand);

    @LogConfig(logLevel = Level.D, logTag = "UndoListenerImpl")
    static class UndoListenerImpl implements UndoListener {
        private final Undoable mUndoable;
        private final Cancellable mCancelable;

        private UndoListenerImpl(Undoable undoable, Cancellable cancellable) {
            mUndoable = undoable;
            mCancelable = cancellable;
        }

        @Override
        public void onUndoPrepared() {
        }

        @Override
        public void onUndoCancelled() {
            // Cancels the timed command, then detaches itself so this listener reacts at most once
            // per undoable.
            mCancelable.cancel();
            mUndoable.removeListener(this);
        }
    }
}
