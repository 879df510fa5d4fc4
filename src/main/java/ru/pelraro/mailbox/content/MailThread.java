/*
 * Stores a mail thread as an ORMLite row, unique per thread id and account, with an eagerly loaded
 * collection of per-folder representations, and sends it through an Android Parcel. writeToParcel
 * and the Parcel constructor must handle fields in the same order. setSkipIndexParcel marks one
 * representation to be left out of the next parcel write only. Message counts and the flagged
 * state are derived by walking the representations. mapFrom copies only the scalar fields between
 * two threads.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import ru.pelraro.mailbox.content.impl.UpdatableObjectsDao;

@DatabaseTable(tableName = MailThread.TABLE_NAME, daoClass = UpdatableObjectsDao.class)
public class MailThread implements Parcelable, BaseColumns, Serializable, Comparable<MailThread>, EntityMapper<MailThread>, Identifier<String>, RawId<Integer> {

    public static final String TABLE_NAME = "mail_thread";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tormail.mail.ru.content." + TABLE_NAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tormail.mail.ru.content." + TABLE_NAME;
    public static final Uri CONTENT_URI = Uri.parse("content://tormail.mail.ru.content/account");

    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_LAST_MODIFIED = "mail_thread_last_modified";
    public static final String COL_NAME_PRIORITY = "priority";
    public static final String COL_NAME_LENGTH = "length";
    public static final String COL_NAME_REPRESENTATIONS = "mail_thread_representations";

    private static final long serialVersionUID = -3185802076434225430L;

    /**
     * The generated key lives in the "id" column, while the BaseColumns-style "_id" column holds
     * the string thread id below.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    int _id;

    /**
     * Defaults to a HashSet, so iteration order is not fixed; index-based skipping works only
     * because indexOf and the parcel copy walk the same collection.
     */
    @ForeignCollectionField(eager = true, columnName = COL_NAME_REPRESENTATIONS)
    private Collection<MailThreadRepresentation> mMailThreadRepresentations = new HashSet<MailThreadRepresentation>();

    /**
     * Together with the account column, one thread id may appear once per account.
     */
    @DatabaseField(uniqueCombo = true, columnName = "_id", dataType = DataType.STRING)
    private String mId;

    /**
     * 1 is the starting value, and resetLastModified returns to it.
     */
    @DatabaseField(columnName = COL_NAME_LAST_MODIFIED)
    private long mLastModified = 1;

    /**
     * -1 means nothing is skipped; this field is not stored in the database and is not part of
     * equals.
     */
    private int mSkipIndexParcel = -1;

    @DatabaseField(uniqueCombo = true, columnName = COL_NAME_ACCOUNT)
    private String accountName;

    /**
     * Saved as the enum name, so renaming a constant would break rows already stored.
     */
    @DatabaseField(columnName = COL_NAME_PRIORITY, dataType = DataType.ENUM_STRING)
    private MailPriority mPriority;

    @DatabaseField(columnName = COL_NAME_LENGTH)
    private int mMessagesCount;

    public static final Creator<MailThread> CREATOR = new Creator<MailThread>() {
        @Override
        public MailThread createFromParcel(Parcel parcel) {
            return new MailThread(parcel);
        }

        @Override
        public MailThread[] newArray(int size) {
            return new MailThread[size];
        }
    };

    MailThread(Parcel parcel) {
        _id = parcel.readInt();
        mId = parcel.readString();
        accountName = parcel.readString();
        // A byte of 1 means a priority name follows; otherwise mPriority stays null.
        if (parcel.readByte() == 1) {
            mPriority = MailPriority.valueOf(parcel.readString());
        }
        mMessagesCount = parcel.readInt();
        mLastModified = parcel.readLong();
        // The writer has already left out the skipped representation, so the index is read and
        // not kept.
        parcel.readInt();
        readRepresFromParcel(parcel);
    }

    private void readRepresFromParcel(Parcel parcel) {
        // Replaces the default set, so representations from before the read are not kept.
        mMailThreadRepresentations = new HashSet<MailThreadRepresentation>();
        int sizeRepr = parcel.readInt();
        MailThreadRepresentation mtr;
        for (int i = 0; i < sizeRepr; i++) {
            mtr = parcel.readParcelable(MailThreadRepresentation.class.getClassLoader());
            // Each read representation is pointed back at this thread as its owner.
            mtr.setMailThread(this);
            mMailThreadRepresentations.add(mtr);
        }
    }

    public MailThread() {
    }

    @Override
    public Integer getGeneratedId() {
        return _id;
    }

    @Override
    public void setGeneratedId(Integer generatedId) {
        this._id = generatedId;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String mailThreadId) {
        this.mId = mailThreadId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountDb) {
        this.accountName = accountDb;
    }

    public MailPriority getPriority() {
        return mPriority;
    }

    public void setPriority(MailPriority mPriority) {
        this.mPriority = mPriority;
    }

    public void setMessagesCount(int messagesCount) {
        this.mMessagesCount = messagesCount;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    /**
     * Unlike getMessagesCount, sums live counts only for folders that
     * MailBoxFolder.isThreadEnabled accepts; with folders holding 3 and 2 messages, and the second
     * disabled, the result is 3.
     */
    public int getActualMessagesCount() {
        int result = 0;
        for (MailThreadRepresentation mailThreadRepresentation : mMailThreadRepresentations) {
            if (MailBoxFolder.isThreadEnabled(mailThreadRepresentation.getFolderId())) {
                result += mailThreadRepresentation.getMessagesCount();
            }
        }
        return result;
    }

    public Collection<MailThreadRepresentation> getMailThreadRepresentations() {
        return mMailThreadRepresentations;
    }

    public void setMailThreadRepresentations(Collection<MailThreadRepresentation> mailThreadRepresentations) {
        this.mMailThreadRepresentations = mailThreadRepresentations;
    }

    public MailThreadRepresentation getRepresentationByFolder(MailBoxFolder folder) {
        // Unboxes the folder id, so a folder whose id is null throws NullPointerException.
        return getRepresentationByFolder(folder.getId().longValue());
    }

    /**
     * Returns the first representation in iteration order with that folder id, or null if none
     * match.
     */
    public MailThreadRepresentation getRepresentationByFolder(long folder) {
        for (MailThreadRepresentation mtr : mMailThreadRepresentations) {
            if (mtr.getFolderId() == folder) {
                return mtr;
            }
        }
        return null;
    }

    public int getDbId() {
        return _id;
    }

    /**
     * Returns an empty string, not null, when no representation belongs to the folder.
     */
    public String getLastMessageId(long folder) {
        for (MailThreadRepresentation mtr : mMailThreadRepresentations) {
            if (mtr.getFolderId() == folder) {
                return mtr.getLastMessageId();
            }
        }
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MailThread)) return false;

        MailThread mailThread = (MailThread) o;

        if (!mId.equals(mailThread.mId)) return false;
        if (mLastModified != mailThread.mLastModified) return false;
        if (!accountName.equals(mailThread.accountName)) return false;
        if (!mPriority.equals(mailThread.mPriority)) return false;
        if (mMessagesCount != mailThread.mMessagesCount) return false;
        if (!CollectionUtils.isEqualCollection(mMailThreadRepresentations, mailThread.mMailThreadRepresentations)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal threads get equal hashes; mId must
        // be non-null.
        int result = mId.hashCode();
        result = 31 * result + (accountName != null ? accountName.hashCode() : 0);
        result = 31 * result + mMessagesCount;
        result = 31 * result + (mMailThreadRepresentations != null ? mMailThreadRepresentations.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints "null" when the representation collection has been set to null.
        StringBuffer mails = new StringBuffer("null");
        if (mMailThreadRepresentations != null) {
            mails = new StringBuffer("{");
            for (MailThreadRepresentation representation : mMailThreadRepresentations) {
                mails.append("{")
                        .append("instance=@")
                        .append(System.identityHashCode(representation))
                        .append(", folderId=")
                        .append(representation.getFolderId())
                        .append(", lastMessageId=")
                        .append(representation.getLastMessageId())
                        .append("}");
            }
            mails.append("}");
        }
        return "MailThread{" +
                "_id=" + _id +
                ", mId='" + mId + '\'' +
                ", accountName='" + accountName + '\'' +
                ", mPriority=" + mPriority +
                ", mMessagesCount=" + mMessagesCount +
                ", mMailThreadRepresentations=" + mails +
                '}';
    }

    @Override
    public int compareTo(MailThread another) {
        // The arguments are swapped, so threads sort by id in descending order: "b" comes before
        // "a".
        return another.getId().compareTo(getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(_id);
        parcel.writeString(mId);
        parcel.writeString(accountName);
        // Flag byte written so the reader knows whether a priority string follows.
        parcel.writeByte((byte) (null == mPriority ? 0 : 1));
        if (null != mPriority) {
            parcel.writeString(mPriority.toString());
        }
        parcel.writeInt(mMessagesCount);
        parcel.writeLong(mLastModified);
        // Written so the layout matches the reader, which reads this int and discards it.
        parcel.writeInt(mSkipIndexParcel);
        writeRepresToParcel(parcel, flags);
    }

    private void writeRepresToParcel(Parcel parcel, int flags) {
        // Copying into a list lets one entry be removed without touching the stored collection,
        // and keeps the same order indexOf counted in.
        List<MailThreadRepresentation> representations = new ArrayList<MailThreadRepresentation>(mMailThreadRepresentations);
        if (mSkipIndexParcel >= 0) {
            // Removes by position, since the index is an int, then resets it so the skip applies
            // to one write only.
            representations.remove(mSkipIndexParcel);
            mSkipIndexParcel = -1;
        }
        parcel.writeInt(representations.size());
        for (MailThreadRepresentation mtr : representations) {
            // setParcelParent returns the previous value, which is restored after writing so the
            // representation is left as it was.
            boolean oldBranchTableRepresentation = mtr.setParcelParent(false);
            parcel.writeParcelable(mtr, flags);
            mtr.setParcelParent(oldBranchTableRepresentation);
        }
    }

    public void setLastModified(long lastModified) {
        this.mLastModified = lastModified;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void resetLastModified() {
        setLastModified(1);
    }

    public boolean isFlagged() {
        boolean isFlagged = false;
        for (MailThreadRepresentation representation : getMailThreadRepresentations()) {
            // Stops at the first representation that is not in an outlaw folder and has a flagged
            // count above zero.
            if (!representation.isOutlawFolder() && representation.getFlaggedCount() > 0) {
                isFlagged = true;
                break;
            }
        }
        return isFlagged;
    }

    public void setSkipIndexParcel(MailThreadRepresentation skipIndexParcel) {
        // If the representation is not in the collection, indexOf gives -1 and nothing is skipped.
        mSkipIndexParcel = indexOf(mMailThreadRepresentations, skipIndexParcel);
    }

    private static <T> int indexOf(Collection<T> collection, T elementToFind) {
        int i = 0;
        for (T element : collection) {
            // Compares by identity, not equals, so only the same instance matches.
            if (element == elementToFind) {
                return i;
            } else {
                i++;
            }
        }
        return -1;
    }

    @Override
    public void mapFrom(MailThread fromEntity, MailThread toEntity) {
        toEntity._id = fromEntity.getGeneratedId();
        toEntity.mId = fromEntity.getId();
        toEntity.accountName = fromEntity.getAccountName();
        toEntity.mPriority = fromEntity.getPriority();
        toEntity.mMessagesCount = fromEntity.getMessagesCount();
        toEntity.mLastModified = fromEntity.getLastModified();
    }

}
