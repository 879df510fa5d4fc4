/*
 * Value of folder, UID validity and UID. All fields are final, and equality and hashing use all
 * three, so it can key maps and sets.
 */
package unnamed;

/**
 * Identifies a message on an IMAP server: the folder's full name, the number kept beside the UID
 * in the message id, and the UID in that folder.
 */
public class MessageUid {

    private final String folder;
    private final long uidValidity;
    private final long uid;

    public MessageUid(String folder, long uidValidity, long uid) {
        this.folder = folder;
        this.uidValidity = uidValidity;
        this.uid = uid;
    }

    public String getFolder() {
        return folder;
    }

    /**
     * Same value as getFolder.
     */
    public String getFolderName() {
        return folder;
    }

    public long getUidValidity() {
        return uidValidity;
    }

    /**
     * Returns the uidValidity field, the same as getUidValidity.
     */
    public long getFolderSize() {
        return uidValidity;
    }

    public long getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // MessageUid.
        if (o == null || getClass() != o.getClass()) return false;

        MessageUid that = (MessageUid) o;

        // A null folder equals only another null folder.
        return uidValidity == that.uidValidity && uid == that.uid
                && (folder != null ? folder.equals(that.folder) : that.folder == null);
    }

    @Override
    public int hashCode() {
        int result = folder != null ? folder.hashCode() : 0;
        // Folds each long into an int by XORing its high and low halves.
        result = 31 * result + (int) (uidValidity ^ (uidValidity >>> 32));
        result = 31 * result + (int) (uid ^ (uid >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "MessageUid{folder='" + folder + "', uidValidity=" + uidValidity + ", uid=" + uid + '}';
    }
}
