/*
 * Maps message UIDs in a source folder to the UIDs of their copies. Keys and values are stored
 * with UID validity set to zero, so lookups match on folder and UID only. translate restores the
 * caller's validity on the copied UID.
 */
package unnamed;

import com.sun.mail.imap.AppendUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UidMapping {

    private final Map<MessageUid, MessageUid> uidMap = new HashMap<MessageUid, MessageUid>();

    /**
     * Pairs the lists by index: [5,6] and [101,102] map 5 to 101 and 6 to 102. Lists of different
     * lengths throw before anything is added. A repeated original UID keeps its last pairing.
     */
    public void addMappings(List<MessageUid> originalUids, List<MessageUid> copiedUids) {
        if (originalUids.size() != copiedUids.size()) {
            throw new IllegalArgumentException();
        }

        for (int i = 0; i < originalUids.size(); i++) {
            final MessageUid originalUid = originalUids.get(i);
            final MessageUid copiedUid = copiedUids.get(i);
            // UID-validity в ключах и значениях не хранится
            uidMap.put(new MessageUid(originalUid.getFolder(), 0L, originalUid.getUid()),
                    new MessageUid(copiedUid.getFolder(), 0L, copiedUid.getUid()));
        }
    }

    /**
     * Builds UIDs in the named folder from APPEND results, in array order, with validity zero.
     */
    public List<MessageUid> toUids(String folderName, AppendUID[] appended) {
        ArrayList<MessageUid> messageUids = new ArrayList<MessageUid>(appended.length);
        for (AppendUID a : appended) {
            messageUids.add(new MessageUid(folderName, 0L, a.uid));
        }
        return messageUids;
    }

    public List<MessageUid> toUidList(String folderName, final long[] uids) {
        ArrayList<MessageUid> messageUids = new ArrayList<MessageUid>(uids.length);
        for (long uid : uids) {
            messageUids.add(new MessageUid(folderName, 0L, uid));
        }
        return messageUids;
    }

    public void mergeFrom(UidMapping response) {
        // Entries from the other mapping overwrite matching keys here.
        uidMap.putAll(response.uidMap);
    }

    public MessageUid translate(final MessageUid idOnServer) {
        // The key uses validity zero to match how addMappings stored it. The result takes its
        // folder and UID from the mapping and its validity from idOnServer, and an unknown UID
        // gives null.
        MessageUid copied = uidMap.get(new MessageUid(idOnServer.getFolder(), 0L, idOnServer.getUid()));
        return (copied == null) ? null : new MessageUid(copied.getFolder(), idOnServer.getUidValidity(), copied.getUid());
    }
}
