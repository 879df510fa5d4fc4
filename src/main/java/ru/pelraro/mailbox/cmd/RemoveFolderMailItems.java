/*
 * Empties one folder as a sync chain reported under CleanFolder. It first adds DirtyIdsCommand for
 * that folder, then a sync command whose network load adds the server clear-folder command, then
 * CleanLocalFolder, then the usual new-mail check. SyncCleanParams carries two folders: the one
 * the load lists, taken from the mailbox context, and the one to clean.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.CleanLocalFolder;
import ru.pelraro.mailbox.cmd.server.CleanFolder;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.CheckNewEmails;
import unnamed.DirtyIdsCommand;
import unnamed.FilterKey;
import unnamed.MailsLoaderCommand;
import unnamed.StandardSyncMailItemsCommand;
import unnamed.SyncCommandChain;
import unnamed.SyncMailItemsCommand;

public class RemoveFolderMailItems extends SyncCommandChain {
    public RemoveFolderMailItems(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, mailboxContext, CleanFolder.class);

        // Offset 0 and page size 60 make the load start at the first page of 60 items.
        SyncCleanParams params = new SyncCleanParams(getMailboxContext(),
                getMailboxContext().getFolderId(),
                0 ,
                60,
                folderId);

        // Added ahead of the clean sync command in the chain.
        addCommand(new DirtyIdsCommand(context, mailboxContext, folderId));

        addCommand(new CleanFolderSyncCommand(context, params));
    }

    static class CleanFolderLoadCommand extends CheckNewEmails {
        public CleanFolderLoadCommand(Context context, SyncCleanParams params, RequestInitiator initiator) {
            super(context, params, initiator);
        }

        @Override
        protected void prepareCommands() {
            SyncCleanParams params = (SyncCleanParams) getParams();
            // The key pairs the folder to clean with the account login.
            FilterKey<Long> filterKey = new FilterKey<Long>(params.getFolderId(), params.getMailboxContext().getProfile().getLogin());
            // The server clear is added first, the local clean second, and the inherited load
            // commands are added last, after both.
            addCommand(params.getMailboxContext().getTransport().
                    createClearFolderCommand(getContext(), getMailboxContext(), params.getFolderId()));
            addCommand(new CleanLocalFolder(getContext(), filterKey));
            super.prepareCommands();
        }
    }

    static class CleanFolderSyncCommand extends StandardSyncMailItemsCommand{
        public CleanFolderSyncCommand(Context context, SyncCleanParams params) {
            super(context, params);
        }

        @Override
        public CheckNewEmails createNetworkCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
            return new CleanFolderLoadCommand(context, (SyncCleanParams)params, initiator);
        }

        @Override
        public MailsLoaderCommand createSyncCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
            // Every sync path goes through the network command, so the clean steps are part of any
            // sync this command starts.
            return createNetworkCommand(context, params, initiator);
        }

        @Override
        public SyncMailItemsCommand duplicate() {
            // The copy shares the same params object with the original.
            return new CleanFolderSyncCommand(getContext(), (SyncCleanParams)getParams());
        }

        @Override
        public Object copy() {
            return duplicate();
        }
    }

    static class SyncCleanParams extends LoadMailsParams<Long> {

        private final long mFolderId;

        public SyncCleanParams(MailboxContext context, Long folderId, int offset, int pageSize, long folderToCleanId) {
            super(context, folderId, offset, pageSize);
            mFolderId = folderToCleanId;
        }

        /**
         * Returns the folder to clean, not the folder id handed to the superclass constructor.
         */
        public long getFolderId() {
            return mFolderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            final SyncCleanParams that = (SyncCleanParams) o;

            return mFolderId == that.mFolderId;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Uses the same 64-bit fold as Long.hashCode, added to the base hash with the usual
            // factor 31.
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            return result;
        }
    }
}
