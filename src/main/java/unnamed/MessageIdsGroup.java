/*
 * Keeps a private copy of the message ids and regroups them on demand. Each id is parsed into a
 * folder name and a UID, and the UIDs are collected per folder.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.imap.ImapValuesConverter;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * An IMAP group that works on messages given by their ids; the ids are split by the folder they
 * name, so subclasses can run one IMAP command per folder once the store is connected.
 */
abstract class MessageIdsGroup extends ImapCommandGroup {

    private final String[] messageIds;

    public MessageIdsGroup(Context context, MailboxContext mailboxContext, String[] messageIds) {
        super(context, mailboxContext);
        // The ids are copied both in and out, so callers cannot change the stored ids. A null
        // array throws here.
        this.messageIds = Arrays.copyOf(messageIds, messageIds.length);
    }

    public String[] getMessageIds() {
        return Arrays.copyOf(messageIds, messageIds.length);
    }

    /**
     * Folder full name to the UIDs of the messages in it, folders in the order they first appear.
     */
    protected Map<String, List<Long>> getUidsByFolder() {
        ImapValuesConverter converter = new ImapValuesConverter();
        // Rebuilt on every call. For example, ids in folders A, B, A with UIDs 1, 2, 3 give {A:
        // [1, 3], B: [2]}.
        Map<String, List<Long>> uidsByFolder = new LinkedHashMap<String, List<Long>>();
        for (String id : messageIds) {
            MessageUid messageUid = converter.parseMessageId(id);
            List<Long> uids = uidsByFolder.get(messageUid.getFolderName());
            if (uids == null) {
                uids = new ArrayList<Long>();
                uidsByFolder.put(messageUid.getFolderName(), uids);
            }
            // Duplicate ids give duplicate UIDs in the list.
            uids.add(messageUid.getUid());
        }
        return uidsByFolder;
    }

    protected long[] toUidArray(List<Long> uids) {
        long[] result = new long[uids.size()];
        for (int i = 0; i < result.length; i++) {
            // Unboxing throws if the list holds a null.
            result[i] = uids.get(i);
        }
        return result;
    }
}
