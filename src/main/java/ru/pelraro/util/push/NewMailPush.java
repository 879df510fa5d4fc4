/*
 * Represents one new message announced for one account, both as an ORMLite row and as a
 * Parcelable. Rows are made with the full constructor and read back through the no-argument one.
 * The database assigns the id, and the profile and message pair must be unique in the table. The
 * parcel constructor and writeToParcel must move the same fields in the same order, or every field
 * after the first mismatch is read wrong.
 */
package ru.pelraro.util.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A new message announced for one account. Stored in the "notification" table, one row per
 * message and account, while its notification is shown.
 */
@DatabaseTable(tableName = "notification")
public class NewMailPush extends PushMessage implements Parcelable {

    /**
     * Fixes the Java serialization version of the class, so serialized instances stay readable
     * only while this number is kept.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Generated by the database on insert; it stays 0 on objects built with the constructors until
     * the row is created.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long mId;

    /**
     * Forms a unique combination with message_id. The same message may have one row per account,
     * but a second row for the same account and message is refused by the table.
     */
    @DatabaseField(columnName = "profile_id", uniqueCombo = true)
    private String mProfileId;

    @DatabaseField(columnName = "message_id", uniqueCombo = true)
    private String mMessageId;

    @DatabaseField(columnName = "folder_id")
    private long mFolderId;

    @DatabaseField(columnName = "thread_id")
    private String mThreadId;

    @DatabaseField(columnName = "sender")
    private String mSender;

    @DatabaseField(columnName = "subject")
    private String mSubject;

    @DatabaseField(columnName = "snippet")
    private String mSnippet;

    @DatabaseField(columnName = "time")
    private long mTimestamp;

    @DatabaseField(columnName = "has_attachments")
    private boolean mHasAttachments;

    @DatabaseField(columnName = "important")
    private boolean mImportant;

    @DatabaseField(columnName = "thread_has_multiple_messages")
    private boolean mThreadHasMultipleMessages;

    /**
     * ORMLite needs a no-argument constructor to build objects from query rows.
     */
    public NewMailPush() {
    }

    /**
     * The id is not set here; it stays 0 until the database assigns it.
     */
    public NewMailPush(String profileId, String messageId, long folderId, String threadId, String sender,
                       String subject, String snippet, long timestamp, boolean hasAttachments,
                       boolean important, boolean threadHasMultipleMessages) {
        mProfileId = profileId;
        mMessageId = messageId;
        mFolderId = folderId;
        mThreadId = threadId;
        mSender = sender;
        mSubject = subject;
        mSnippet = snippet;
        mTimestamp = timestamp;
        mHasAttachments = hasAttachments;
        mImportant = important;
        mThreadHasMultipleMessages = threadHasMultipleMessages;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, the database id included.
     */
    protected NewMailPush(Parcel in) {
        mId = in.readLong();
        mProfileId = in.readString();
        mMessageId = in.readString();
        mFolderId = in.readLong();
        mThreadId = in.readString();
        mSender = in.readString();
        mSubject = in.readString();
        mSnippet = in.readString();
        mTimestamp = in.readLong();
        // Each boolean takes one byte. Only the value 1 reads as true, and any other byte reads as
        // false.
        mHasAttachments = in.readByte() == 1;
        mImportant = in.readByte() == 1;
        mThreadHasMultipleMessages = in.readByte() == 1;
    }

    public long getId() {
        return mId;
    }

    @Override
    public String getProfileId() {
        return mProfileId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public String getSender() {
        return mSender;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Time of the message in milliseconds.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    public boolean hasAttachments() {
        return mHasAttachments;
    }

    public boolean isImportant() {
        return mImportant;
    }

    public boolean isThreadHasMultipleMessages() {
        return mThreadHasMultipleMessages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id travels too, so an object passed through a parcel still points at its row.
        dest.writeLong(mId);
        dest.writeString(mProfileId);
        dest.writeString(mMessageId);
        dest.writeLong(mFolderId);
        dest.writeString(mThreadId);
        dest.writeString(mSender);
        dest.writeString(mSubject);
        dest.writeString(mSnippet);
        dest.writeLong(mTimestamp);
        dest.writeByte((byte) (mHasAttachments ? 1 : 0));
        dest.writeByte((byte) (mImportant ? 1 : 0));
        dest.writeByte((byte) (mThreadHasMultipleMessages ? 1 : 0));
    }

    /**
     * Android looks up this static CREATOR field to rebuild NewMailPush objects and arrays from a
     * parcel.
     */
    public static final Creator<NewMailPush> CREATOR = new Creator<NewMailPush>() {
        @Override
        public NewMailPush createFromParcel(Parcel in) {
            return new NewMailPush(in);
        }

        @Override
        public NewMailPush[] newArray(int size) {
            return new NewMailPush[size];
        }
    };

    @Override
    public String toString() {
        // Holds only the ids and folder, so sender, subject and snippet never reach logs through
        // this method.
        return "NewMailPush{profile=" + mProfileId + ", message=" + mMessageId + ", folder=" + mFolderId + "}";
    }
}
