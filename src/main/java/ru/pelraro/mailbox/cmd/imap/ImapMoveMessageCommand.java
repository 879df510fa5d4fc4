/*
 * Moves messages, given by UID, from one folder to another and reports which target UIDs they
 * received. Through moveWithCapability, moveMessages uses the server's MOVE command when it is
 * advertised and otherwise copies, then deletes. Both paths record the source UIDs they actually
 * found in the movedUids field, and moveMessages reads that field only after they return. New UIDs
 * come back only when the server advertises UIDPLUS; without it the result is an empty mapping
 * even though the messages moved.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.UidMapping;

@LogConfig(logLevel = Level.D, logTag = "ImapMoveMessageCommand")
public class ImapMoveMessageCommand extends ImapCommand<ImapMoveMessageCommand.MoveParams, UidMapping> {

    @Override
    protected UidMapping executeWithStore(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return moveMessages(store);
    }

    public ImapMoveMessageCommand(MoveParams params, IMAPStore store) {
        super(params, store);
    }

    protected UidMapping moveMessages(IMAPStore store) throws MessagingException, IOException {
        UidMapping uidMapping = new UidMapping();
        // Moving to the same folder, or with no UIDs, does nothing and yields an empty mapping.
        if (!getParams().targetFolder.equals(getParams().sourceFolder) && getParams().uids.length > 0) {
            AppendUID[] appendUids = moveWithCapability(store);
            if (appendUids != null) {
                // movedUids and appendUids are paired as source to target; both come from the same
                // sourceMessages array.
                uidMapping.addMappings(
                        uidMapping.toUidList(getParams().sourceFolder, movedUids),
                        uidMapping.toUids(getParams().targetFolder, appendUids));
            }
        }
        return uidMapping;
    }

    private AppendUID[] moveWithCapability(IMAPStore store) throws MessagingException {
        if (store.hasCapability("MOVE")) {
            return moveWithMoveCommand(store);
        } else {
            return copyThenDelete(store);
        }
    }

    private AppendUID[] moveWithMoveCommand(IMAPStore store) throws MessagingException {
        final IMAPFolder sourceFolder = (IMAPFolder) store.getFolder(getParams().sourceFolder);
        try {
            final Folder targetFolder = store.getFolder(getParams().targetFolder);
            sourceFolder.open(Folder.READ_WRITE);
            final Message[] sourceMessages = getMessagesByUids(sourceFolder, getParams().uids);
            movedUids = getUids(sourceFolder, sourceMessages);
            if (getStore().hasCapability("UIDPLUS")) {
                return sourceFolder.moveUIDMessages(sourceMessages, targetFolder);
            } else {
                sourceFolder.moveMessages(sourceMessages, targetFolder);
                return null;
            }
        } finally {
            closeFolderAndExpunge(sourceFolder);
        }
    }

    /**
     * Used when the server lacks MOVE: copies the messages, marks the originals DELETED and
     * expunges them. If marking or expunging fails, the DELETED flag is cleared again and the
     * source folder is closed. The copies already in the target are removed when their UIDs are
     * known, and the original exception is rethrown, so the messages stay in the source.
     */
    private AppendUID[] copyThenDelete(IMAPStore store) throws MessagingException {
        final IMAPFolder sourceFolder = (IMAPFolder) store.getFolder(getParams().sourceFolder);
        final IMAPFolder targetFolder = (IMAPFolder) store.getFolder(getParams().targetFolder);
        AppendUID[] newUids = null;
        try {
            sourceFolder.open(Folder.READ_WRITE);
            final Message[] sourceMessages = getMessagesByUids(sourceFolder, getParams().uids);
            movedUids = getUids(sourceFolder, sourceMessages);
            if (getStore().hasCapability("UIDPLUS")) {
                newUids = sourceFolder.copyUIDMessages(sourceMessages, targetFolder);
            } else {
                sourceFolder.copyMessages(sourceMessages, targetFolder);
            }
            try {
                sourceFolder.setFlags(sourceMessages, new Flags(Flags.Flag.DELETED), true);
                sourceFolder.expunge();
            } catch (MessagingException e) {
                sourceFolder.setFlags(sourceMessages, new Flags(Flags.Flag.DELETED), false);
                closeFolder(sourceFolder);
                if (newUids != null) {
                    deleteByUids(targetFolder, extractUids(newUids));
                }
                throw e;
            }
        } finally {
            closeFolderAndExpunge(sourceFolder);
        }
        return newUids;
    }

    /**
     * Only undoes a copy: opens the target read-write, flags the given UIDs DELETED and closes the
     * folder with expunge.
     */
    private void deleteByUids(IMAPFolder folder, long[] uids) throws MessagingException {
        try {
            folder.open(Folder.READ_WRITE);
            final Message[] messages = getMessagesByUids(folder, uids);
            folder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
        } finally {
            closeFolderAndExpunge(folder);
        }
    }

    /**
     * UIDs no longer in the folder come back from getMessagesByUID as null entries and are
     * dropped, so the result can be shorter than the request. For example, UIDs {5, 9, 12} with 9
     * expunged give two messages.
     */
    private Message[] getMessagesByUids(IMAPFolder folder, long[] uids) throws MessagingException {
        final Message[] messagesByUID = folder.getMessagesByUID(uids);
        List<Message> messages = new ArrayList<Message>(messagesByUID.length);
        for (int i = 0; i < messagesByUID.length; i++) {
            Message message = messagesByUID[i];
            if (message != null) {
                messages.add(message);
            }
        }
        return messages.toArray(new Message[messages.size()]);
    }

    /**
     * Set as a side effect by moveWithMoveCommand and copyThenDelete, then read by moveMessages.
     * It holds the UIDs of the messages actually found, in sourceMessages order.
     */
    private long[] movedUids;

    private long[] getUids(IMAPFolder folder, Message[] messages) throws MessagingException {
        long[] result = new long[messages.length];
        for (int i = 0; i < messages.length; i++) {
            result[i] = folder.getUID(messages[i]);
        }
        return result;
    }

    /**
     * Takes the numeric UID from each AppendUID, in order, so the fresh copies can be deleted by
     * UID.
     */
    private long[] extractUids(AppendUID[] newUids) {
        long[] result = new long[newUids.length];
        for (int i = 0; i < newUids.length; i++) {
            result[i] = newUids[i].uid;
        }
        return result;
    }

    /**
     * Value object whose equals and hashCode compare the UID contents and both folder names. The
     * array is copied, so later changes by the caller do not reach it.
     */
    public static class MoveParams {

        private final long[] uids;
        private final String sourceFolder;
        private final String targetFolder;

        public MoveParams(long[] uids, String sourceFolder, String targetFolder) {
            this.uids = Arrays.copyOf(uids, uids.length);
            this.sourceFolder = sourceFolder;
            this.targetFolder = targetFolder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MoveParams that = (MoveParams) o;

            return Arrays.equals(uids, that.uids) && sourceFolder.equals(that.sourceFolder) && targetFolder.equals(that.targetFolder);
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(uids);
            result = 31 * result + sourceFolder.hashCode();
            result = 31 * result + targetFolder.hashCode();
            return result;
        }
    }
}
