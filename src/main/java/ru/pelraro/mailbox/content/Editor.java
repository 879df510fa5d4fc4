/*
 * Fluent interface for acting on mail entities. Each edit operation returns an Undoable and may
 * throw AccessibilityException. unsubscribe and the listener setters return the editor's own type
 * T, so calls can be chained before or between operations.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.MarkOperation;

import unnamed.CommandCompleteCallback;
import unnamed.UndoListener;
import unnamed.Undoable;

public interface Editor<T extends Editor<?>> extends ActionBuilder<T> {

    Undoable flag() throws AccessibilityException;

    Undoable mark(MarkOperation option) throws AccessibilityException;

    Undoable move(long folderDestinationId) throws AccessibilityException;

    Undoable read() throws AccessibilityException;

    Undoable remove() throws AccessibilityException;

    Undoable spam() throws AccessibilityException;

    Undoable unflag() throws AccessibilityException;

    Undoable unread() throws AccessibilityException;

    Undoable unspam() throws AccessibilityException;

    T unsubscribe() throws AccessibilityException;

    T withCompleteListener(CommandCompleteCallback listener);

    T withUndoListener(UndoListener undoListener);
}
