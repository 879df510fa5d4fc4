/*
 * Pairs a message UID with a part's index path. The list is kept as passed, not copied, so later
 * changes to it show through.
 */
package unnamed;

import java.util.List;

/**
 * A part of a message on an IMAP server: the message and the indexes that lead from its root part
 * down to the part.
 */
public class PartId {

    private final MessageUid messageUid;
    private final List<Integer> indexPath;

    public PartId(MessageUid messageUid, List<Integer> indexPath) {
        this.messageUid = messageUid;
        this.indexPath = indexPath;
    }

    public MessageUid getMessageUid() {
        return messageUid;
    }

    public List<Integer> getIndexPath() {
        return indexPath;
    }

    @Override
    public String toString() {
        // Used for logging; it relies on the list's and MessageUid's own toString.
        return "PartId{messageUid=" + messageUid + ", indexPath=" + indexPath + '}';
    }
}
