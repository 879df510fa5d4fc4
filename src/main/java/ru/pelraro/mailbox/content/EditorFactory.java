/*
 * Serializable description of which mails or threads an action targets, able to create the
 * matching Editor later from a DataManager. The base class holds the ids and folder ids and
 * rejects an empty id list. Each subclass chooses the manager to edit through, the address-book
 * check to run, the entity kind, and how to tell whether a shown header belongs to the set. Before
 * returning an editor, each subclass adds a folder access check for every stored folder id.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.Arrays;

import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import unnamed.CommandCompleteCallback;

public abstract class EditorFactory implements Serializable {
    private final String[] mIds;
    private final long[] mFolders;

    protected EditorFactory(String[] ids, long[] folders) {
        // Null or zero-length ids are rejected; folders is stored as given.
        if(ids == null || ids.length == 0) {
            throw new IllegalArgumentException("Empty ids");
        }
        mIds = ids;
        mFolders = folders;
    }

    public String[] getIds() {
        // Returns a copy, so callers can't change the factory's ids.
        return Arrays.copyOf(mIds, mIds.length);
    }

    public long[] getFolders() {
        return Arrays.copyOf(mFolders, mFolders.length);
    }

    @Keep
    public int getCount() {
        return mIds.length;
    }

    protected void configureAccessChecks(Editor<? extends Editor<?>> editor) {
        // Adds one withFolderAccessCheck per folder id. The single-id mail constructor and
        // ThreadEditorFactory pass no folders, so no checks are added for them.
        long[] ids = getFolders();
        for (long id : ids) {
            editor.withFolderAccessCheck(id);
        }
    }

    public abstract void checkSpamSenderInAddressbook(CommonDataManager manager, AccessCallBackHolder holder, CommandCompleteCallback callback, CheckSenderInAddressBookCompleteDialog.ProgressHandler handler) throws AccessibilityException;

    public abstract Editor<? extends Editor<?>> edit(DataManager manager);

    public abstract EntityAction.Entity getEntity();

    public abstract boolean isHeaderEdited(MailViewFragment.HeaderInfo header);

    public static class MailsEditorFactory extends EditorFactory {

        private static final long serialVersionUID = -622402455529740785L;

        public MailsEditorFactory(String id) {
            super(new String[]{id}, new long[0]);
        }

        public MailsEditorFactory(String[] ids, long[] folders) {
            super(ids, folders);
        }

        @Override
        public Editor<? extends Editor<?>> edit(DataManager manager) {
            Editor editor = manager.getMailManager().edit(getIds());
            configureAccessChecks(editor);
            return editor;
        }

        @Override
        public void checkSpamSenderInAddressbook(CommonDataManager manager, AccessCallBackHolder holder, CommandCompleteCallback callback, CheckSenderInAddressBookCompleteDialog.ProgressHandler handler) throws AccessibilityException {
            manager.checkMailsSenderInAddressbook(holder, callback, handler, getIds());
        }

        @Override
        public boolean isHeaderEdited(MailViewFragment.HeaderInfo header) {
            // A header counts as edited when its mail message id is one of the ids; the lookup is
            // a linear scan over a copy of the array.
            return Arrays.asList(getIds()).contains(header.getMailMessageId());
        }

        @Override
        public EntityAction.Entity getEntity() {
            return EntityAction.Entity.MAIL;
        }
    }

    public static class ThreadEditorFactory extends EditorFactory {

        public ThreadEditorFactory(String[] ids) {
            super(ids, new long[0]);
        }

        @Override
        public Editor<? extends Editor<?>> edit(DataManager manager) {
            Editor editor = manager.getThreadManager().edit(getIds());
            configureAccessChecks(editor);
            return editor;
        }

        @Override
        public void checkSpamSenderInAddressbook(CommonDataManager manager, AccessCallBackHolder holder, CommandCompleteCallback callback, CheckSenderInAddressBookCompleteDialog.ProgressHandler handler) throws AccessibilityException {
            manager.checkThreadsSenderInAddressbook(holder, callback, handler, getIds());
        }

        @Override
        public boolean isHeaderEdited(MailViewFragment.HeaderInfo header) {
            // Matches on the header's thread id instead of its mail message id.
            return Arrays.asList(getIds()).contains(header.getThreadId());
        }

        @Override
        public EntityAction.Entity getEntity() {
            return EntityAction.Entity.THREAD;
        }
    }
}
