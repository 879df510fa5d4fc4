/*
 * Defines the mail message entity that ORMLite stores in the mail_message table and that also
 * travels between Android components as a Parcelable. The subject, snippet, sender and recipient
 * setters each store the raw value and derive a normalized search-index column through
 * SearchLocalCommand.normalizeQuery; the address setters also rebuild a ParsedAddress.
 * writeToParcel and the Parcel constructor share one fixed field order, and mapFrom copies
 * persisted and in-memory state from one instance into another. Static helpers build
 * content-provider URIs for an account, a folder or a typed sub-path, and compareTo orders
 * messages by server id.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.content.impl.UriMapper;

import unnamed.MailboxItem;

/**
 * The uniqueCombo columns make the server id and the account name unique together, so one server
 * id may appear once per account.
 */
@DatabaseTable (tableName = MailMessage.TABLE_NAME)
public class MailMessage
        implements Parcelable, MailboxItem, Serializable, Comparable<MailMessage>, EntityMapper<MailMessage>, MailThreadItem<String> {

    private static final long serialVersionUID = -5452403382760463214L;
    // Subjects longer than this are cut by getTrimmedValue and get "..." appended, so a stored
    // subject can be up to 1003 characters.
    public static final int MAX_SUBJECT_LENGTH = 1000;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_message";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_message";
    private static final Uri CONTENT_URI = Uri.parse("content://tormail.mail.ru.content/account");
    static final String CONTENT_URI_PATH = "mail";

    // Local database key generated by ORMLite, stored in the column named "id"; it is separate
    // from mId, which lives in the column named "_id".
    @DatabaseField (generatedId = true, columnName = "id")
    int _id;

    // Server-side message id; it is the key for compareTo, extractIds and getMailMessageId, and
    // half of the unique pair with the account.
    @DatabaseField (columnName = "_id", uniqueCombo = true, dataType = DataType.STRING)
    private String mId;

    // With useGetSet ORMLite goes through getTo/setTo, so loading a row also recomputes
    // mToFullIndex and mParsedTo.
    @DatabaseField (useGetSet = true, columnName = "to_full")
    private String to;

    // Loaded through setFrom for the same reason, which refreshes mFromFullIndex and mParsedFrom
    // on every read from the database.
    @DatabaseField (useGetSet = true, columnName = "from_full")
    private String from;
	
    @DatabaseField (columnName = "account", uniqueCombo = true)
    private String accountName;

    @DatabaseField (columnName = "is_flagged")
    private boolean mIsFlagged;

    @DatabaseField (columnName = "has_attach")
    private boolean mHasAttaches;

    @DatabaseField (columnName = "is_new")
    private boolean mIsNew;

    @DatabaseField (columnName = "is_forwarded")
    private boolean mIsForwarded;

    @DatabaseField (columnName = "is_replied")
    private boolean mIsReplied;

    @Deprecated
    @DatabaseField (columnName = "author")
    private String mAuthor;

    @DatabaseField (columnName = "theme")
    private String mSubject;

    // Derived from the trimmed subject in setSubject; elsewhere it is only copied by the parcel
    // path and mapFrom.
    @DatabaseField (columnName = "theme_index")
    private String mSubjectIndex;

    @DatabaseField (columnName = "snippet")
    private String mSnippet;

    @DatabaseField (columnName = "snippet_index")
    private String mSnippetIndex;

    // DATE_LONG keeps the date as epoch milliseconds in the column.
    @DatabaseField (columnName = "date", dataType = DataType.DATE_LONG)
    private Date mDate;

    @DatabaseField (columnName = "from_full_index")
    private String mFromFullIndex;

    @DatabaseField (columnName = "to_full_index")
    private String mToFullIndex;

    // ENUM_STRING stores the constant's name, so renaming a constant affects stored rows, while
    // the parcel path uses the ordinal, so reordering constants affects parcels instead.
    @DatabaseField (columnName = "priority", dataType = DataType.ENUM_STRING)
    private MailPriority mPriority;

    @DatabaseField (columnName = "has_content")
    private boolean mHasContent;

    @DatabaseField (columnName = "mFolder")
    private long mFolder;

    @Nullable
    @DatabaseField (columnName = "mail_thread_id")
    private String mMailThreadId;

    @Nullable
    @DatabaseField (columnName = "transaction_category", dataType = DataType.ENUM_STRING)
    private MailItemTransactionCategory mTransactionCategory;

    // Not persisted and, being transient, not serialized; it only labels where an instance came
    // from so a failing compareTo can report it.
    private transient String mMetaData;

    // Not a database column; setFrom rebuilds it, and the no-argument constructor gives it a value
    // built from null.
    private ParsedAddress mParsedFrom;

    private ParsedAddress mParsedTo;

    // Bitmask of pending local changes, persisted in the "changes" column; 0 means nothing
    // pending.
    @DatabaseField (columnName = "changes")
    private int mLocalChangesBitmask = 0;

	// In-memory only: it has no column, but it is carried through the parcel and kept by mapFrom.
	private MailboxSearch mMailboxSearch;

    public static Uri getContentUri() {
        // Uses the literal "any" in the account segment of the URI.
        return getContentUri("any");
    }

    public static Uri getContentUri(String account) {
        // Appends the account and then the "mail" segment to the base URI, giving
        // base/<account>/mail.
        return Uri.withAppendedPath(CONTENT_URI, account + "/" + CONTENT_URI_PATH);
    }

    public static Uri getContentUri(String account, long folderId) {
        // Builds on the folder URI from UriMapper and appends folderId as a numeric last segment,
        // e.g. folder 7 gives <folder uri>/7.
        return ContentUris.withAppendedId(UriMapper.getFolderContentUri(account), folderId);
    }

    public static Uri getContentUri(String account, String type) {
        // Adds one more segment after the account's mail URI, e.g. base/<account>/mail/<type>.
        return Uri.withAppendedPath(getContentUri(account), type);
    }

    public void setHasContent(boolean hasContent) {
        mHasContent = hasContent;
    }

    public boolean hasContent() {
        return mHasContent;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        // The index is built from the already trimmed subject, so it never covers the characters
        // cut off past MAX_SUBJECT_LENGTH.
        mSubject = getTrimmedValue(subject);
        mSubjectIndex = SearchLocalCommand.normalizeQuery(mSubject);
    }

    // Drops the last space and everything after it: "see you tomorrow" becomes "see you", "abc "
    // becomes "abc", while a string with no space or null comes back unchanged.
    private String trimLastSpace(String string) {
        if (string != null) {
            int index = string.lastIndexOf(" ");
            if (index != -1) {
                // drop everything from the last space on
                string = string.substring(0, index);
            }
        }
        return string;
    }

    private String getTrimmedValue(String subject) {
        // A 1200-character subject becomes its first 1000 characters plus "..."; exactly 1000
        // characters or null are returned as is.
        return (subject != null && subject.length() > MAX_SUBJECT_LENGTH) ? subject.substring(0, MAX_SUBJECT_LENGTH) + "..." : subject;
    }

    @Override
    public boolean hasAttach() {
        return mHasAttaches;
    }

    public void setHasAttaches(boolean hasAttaches) {
        mHasAttaches = hasAttaches;
    }

    @Deprecated
    public String getAuthor() {
        return mAuthor;
    }

    @Deprecated
    public void setAuthor(String author) {
        mAuthor = author;
    }

    @Override
    public Date getDate() {
        // Returns a fresh copy so callers cannot change the stored date; a missing date comes back
        // as epoch 0, not null.
        return new Date(mDate != null ? mDate.getTime() : 0L);
    }

    public void setDate(Date date) {
        // Stores a copy of the argument; a null date throws NullPointerException here.
        this.mDate = new Date(date.getTime());
    }

    @Override
    public boolean isFlagged() {
        return mIsFlagged;
    }

    @Override
    public boolean isForwarded() {
        return mIsForwarded;
    }

    @Override
    public boolean isUnread() {
        return mIsNew;
    }

    @Override
    public boolean isReplied() {
        return mIsReplied;
    }

    @Override
    @Nullable
    public MailItemTransactionCategory getTransactionCategory() {
        return mTransactionCategory;
    }

    public void setTransactionCategory(@Nullable MailItemTransactionCategory transactionCategory) {
        mTransactionCategory = transactionCategory;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares (the recipient, snippet, index columns,
        // has-content flag, generated id and search are left out), so changing any of them while
        // the message sits in a hash-based collection changes its bucket.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accountName == null) ? 0 : accountName.hashCode());
        result = prime * result + ((mAuthor == null) ? 0 : mAuthor.hashCode());
        result = prime * result + ((mDate == null) ? 0 : mDate.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (mHasAttaches ? 1231 : 1237);
        result = prime * result + ((from == null) ? 0 : from.hashCode());
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        result = prime * result + (mIsFlagged ? 1231 : 1237);
        result = prime * result + (mIsForwarded ? 1231 : 1237);
        result = prime * result + (mIsNew ? 1231 : 1237);
        result = prime * result + (mIsReplied ? 1231 : 1237);
        // Folds the long into an int the way Long.hashCode does.
        result = prime * result + (int) (mFolder ^ (mFolder >>> 32));
        result = prime * result + ((mPriority != null) ? mPriority.hashCode() : 0);
        result = prime * result + ((getSubject() == null) ? 0 : getSubject().hashCode());
        result = prime * result + ((mMailThreadId == null) ? 0 : mMailThreadId.hashCode());
        result = prime * result + ((mLocalChangesBitmask) ^ (mLocalChangesBitmask >>> 31));
        result = prime * result + ((mTransactionCategory == null) ? 0 : mTransactionCategory.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares fields pairwise, treating two nulls as equal; the generated _id is ignored, so
        // a row and its parcelled copy with matching fields are equal.
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof MailMessage)) return false;
        MailMessage other = (MailMessage) obj;
        if (accountName == null) {
            if (other.accountName != null) return false;
        } else if (!accountName.equals(other.accountName)) return false;
        if (mAuthor == null) {
            if (other.mAuthor != null) return false;
        } else if (!mAuthor.equals(other.mAuthor)) return false;
        if (mDate == null) {
            if (other.mDate != null) return false;
        } else if (!mDate.equals(other.mDate)) return false;
        if (mHasAttaches != other.mHasAttaches) return false;
        if (mFolder != other.mFolder) return false;
        if (from == null) {
            if (other.from != null) return false;
        } else if (!from.equals(other.from)) return false;
        if (mMailThreadId == null) {
            if (other.mMailThreadId != null) return false;
        } else if (!mMailThreadId.equals(other.mMailThreadId)) return false;
        if (mId == null) {
            if (other.mId != null) return false;
        } else if (!mId.equals(other.mId)) return false;
        if (mIsFlagged != other.mIsFlagged) return false;
        if (mIsForwarded != other.mIsForwarded) return false;
        if (mIsNew != other.mIsNew) return false;
        if (mIsReplied != other.mIsReplied) return false;
        // Enum constants are singletons, so identity comparison is enough for priority and
        // transaction category.
        if (mPriority != other.mPriority) return false;
        if (mTransactionCategory != other.mTransactionCategory) return false;
        if (mSubject == null) {
            if (other.getSubject() != null) return false;
        } else if (!getSubject().equals(other.getSubject())) return false;
        if (getLocalChangesBitmask() != other.getLocalChangesBitmask()) return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must stay identical to the read order in MailMessage(Parcel);
        // adding or moving a field means changing both places.
        dest.writeInt(_id);
        dest.writeString(mId);
        dest.writeString(accountName);
        dest.writeByte((byte) (mIsFlagged ? 1 : 0));
        dest.writeByte((byte) (mHasAttaches ? 1 : 0));
        dest.writeByte((byte) (mIsNew ? 1 : 0));
        dest.writeByte((byte) (mIsForwarded ? 1 : 0));
        dest.writeByte((byte) (mIsReplied ? 1 : 0));
        dest.writeString(mAuthor);
        dest.writeString(mSubject);
        dest.writeString(mSubjectIndex);
        dest.writeString(mSnippet);
        dest.writeString(mSnippetIndex);
        // -1 marks a missing date and is turned back into null when read.
        dest.writeLong((mDate != null) ? mDate.getTime() : -1);
        dest.writeString(from);
        dest.writeString(mFromFullIndex);
        dest.writeString(to);
        dest.writeString(mToFullIndex);
        // The ordinal is written, with -1 for null; the reader indexes MailPriority.values() with
        // it.
        dest.writeInt((mPriority == null) ? -1 : mPriority.ordinal());
        dest.writeByte((byte) (mHasContent ? 1 : 0));
        dest.writeLong(mFolder);
        dest.writeInt(mLocalChangesBitmask);
        dest.writeString(mMailThreadId);
		// writeParcelable records a null marker when there is no search, and the reader gets null
		// back.
		dest.writeParcelable(mMailboxSearch, 0);
        dest.writeInt((mTransactionCategory == null) ? -1 : mTransactionCategory.ordinal());
    }

    // The Parcelable creator Android looks up by name; it delegates to the package-private Parcel
    // constructor.
    public static final Parcelable.Creator<MailMessage> CREATOR = new Parcelable.Creator<MailMessage>() {
        @Override
        public MailMessage createFromParcel(Parcel in) {
            return new MailMessage(in);
        }

        @Override
        public MailMessage[] newArray(int size) {
            return new MailMessage[size];
        }
    };

    @Override
    public void setFlagged(boolean flagged) {
        mIsFlagged = flagged;
    }

    @Override
    public void setUnread(boolean unread) {
        mIsNew = unread;
    }

    public void setForwarded(boolean isForwarded) {
        mIsForwarded = isForwarded;
    }

    public void setReplied(boolean isReplied) {
        mIsReplied = isReplied;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public String toString() {
        return "MailMessage{" +
                "mId='" + mId + '\'' +
                ", mIsForwarded='" + mIsForwarded + '\'' +
                ", mIsReplied='" + mIsReplied + '\'' +
                ", mSubject='" + mSubject + '\'' +
                ", mDate=" + mDate +
                ", mThreadId=" + mMailThreadId +
                '}';
    }

    @Override
    public int compareTo(MailMessage messageToCompareTo) {
        try {
            // Compares the other id against this one, so sorting is descending by id string; e.g.
            // ids "10" and "9" sort as "9" then "10", because comparison is lexicographic, not
            // numeric.
            return messageToCompareTo.getId().compareTo(getId());
        } catch (NullPointerException e) {
            // A null id on either side surfaces as this exception, carrying the other message's
            // metadata to show where it was built.
            throw new NonComparableMessageException(e, messageToCompareTo.getMetaData());
        }
    }

    // Keeps the original exception and metadata in its own fields and shows both through toString.
    static class NonComparableMessageException extends RuntimeException {

        private static final long serialVersionUID = -3111472158066110531L;

        @NotNull
        private final RuntimeException mCause;
        private String mMetaData;

        private NonComparableMessageException(@NonNull final RuntimeException cause, final String metaData) {
            mCause = cause;
            mMetaData = metaData;
        }

        @Override
        public String toString() {
            return NonComparableMessageException.class + " Cause : " + mCause.getMessage() + " MetaData : " + mMetaData;
        }
    }

    @Override
    public long getFolderId() {
        return mFolder;
    }

    public void setFolderId(long folderId) {
        mFolder = folderId;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(final String snippet) {
        this.mSnippet = snippet;
        // The raw snippet is stored whole, but its index drops the last word via trimLastSpace,
        // e.g. "call me later" is indexed from "call me".
        mSnippetIndex = SearchLocalCommand.normalizeQuery(trimLastSpace(mSnippet));
    }

    @Override
    public MailPriority getPriority() {
        return mPriority;
    }

    @Override
    public String getFlagMarkableFieldName() {
        // Hands generic flag-marking code the column name to update, matching the is_flagged
        // column of mIsFlagged.
        return COL_NAME_IS_FLAGGED;
    }

    @Override
    public String getReadMarkableFieldName() {
        return COL_NAME_IS_NEW;
    }

    public void setPriority(MailPriority priority) {
        mPriority = priority;
    }

    @Override
    public ParsedAddress getParsedFrom() {
        return mParsedFrom;
    }

    public void setFrom(String from) {
        // Also called by ORMLite and by the Parcel constructor, so the raw value, its index and
        // the parsed form stay together.
        this.from = from;
        mFromFullIndex = SearchLocalCommand.normalizeQuery(this.from);
        mParsedFrom = new ParsedAddress(this.from);
    }

    @Override
    public ParsedAddress getParsedTo() {
        return mParsedTo;
    }

    public void setTo(String to) {
        this.to = to;
        mToFullIndex = SearchLocalCommand.normalizeQuery(this.to);
        mParsedTo = new ParsedAddress(this.to);
    }

    public int getLocalChangesBitmask() {
        return mLocalChangesBitmask;
    }

    public void setLocalChangesBitmask(int localChangesBitmask) {
        mLocalChangesBitmask = localChangesBitmask;
    }

    public void setMailThreadId(final String mailThreadId) {
        mMailThreadId = mailThreadId;
    }

    @Nullable
    @Override
    public String getMailThreadId() {
        return mMailThreadId;
    }

    @Override
    public String getTo() {
        return to;
    }

    @Override
    public String getFrom() {
        return from;
    }

    // Reads fields in exactly the order writeToParcel wrote them.
    MailMessage(Parcel in) {
        _id = in.readInt();
        mId = in.readString();
        // Records the origin and both ids, which compareTo reports if this message later fails a
        // comparison.
        mMetaData = "{from PARCELABLE},server_id = " + mId + "; db_id = " + _id + ";";
        accountName = in.readString();
        mIsFlagged = in.readByte() != 0;
        mHasAttaches = in.readByte() != 0;
        mIsNew = in.readByte() != 0;
        mIsForwarded = in.readByte() != 0;
        mIsReplied = in.readByte() != 0;
        mAuthor = in.readString();
        mSubject = in.readString();
        mSubjectIndex = in.readString();
        mSnippet = in.readString();
        mSnippetIndex = in.readString();
        long date = in.readLong();
        mDate = date == -1 ? null : new Date(date);
        // setFrom recomputes the index and parsed address, then the next read replaces the index
        // with the parcelled value; the same happens for the recipient.
        setFrom(in.readString());
        mFromFullIndex = in.readString();
        setTo(in.readString());
        mToFullIndex = in.readString();
        int priority = in.readInt();
        // Reverses the ordinal written by writeToParcel; -1 restores null.
        mPriority = (priority == -1) ? null : MailPriority.values()[priority];
        mHasContent = in.readByte() != 0;
        mFolder = in.readLong();
        mLocalChangesBitmask = in.readInt();
        mMailThreadId = in.readString();
		// The MailboxSearch class loader is passed so the nested parcelable can be rebuilt.
		mMailboxSearch = in.readParcelable(MailboxSearch.class.getClassLoader());
        final int transactionCategoryIndex = in.readInt();
        mTransactionCategory = transactionCategoryIndex != -1 ? MailItemTransactionCategory.values()[transactionCategoryIndex] : null;
    }

    public MailMessage() {
        // Starts both parsed addresses from null so getParsedFrom and getParsedTo have a value
        // before any setter runs; ORMLite also builds rows through this constructor.
        mParsedFrom = new ParsedAddress(null);
        mParsedTo = new ParsedAddress(null);
    }

	public MailboxSearch getMailboxSearch() {
		return mMailboxSearch;
	}

	public void setMailboxSearch(final MailboxSearch mailboxSearch) {
		mMailboxSearch = mailboxSearch;
	}

    // Builds an empty message whose metadata shows a null server id and the default db id 0.
    public static MailMessage stub() {
        MailMessage msg = new MailMessage();
        msg.setMetaData("{from STUB},server_id = " + msg.getId() + "; db_id = " + msg.getGeneratedId() + ";");
        return msg;
    }

    @Override
    public String getMailMessageId() {
        return getId();
    }

    // Package-private access to the derived search-index values, which have no public setters.
    String getSnippetIndex() {
        return mSnippetIndex;
    }

    String getSubjectIndex() {
        return mSubjectIndex;
    }

    String getFromFullIndex() {
        return mFromFullIndex;
    }

    String getToFullIndex() {
        return mToFullIndex;
    }

    @Override
    public Integer getGeneratedId() {
        return _id;
    }

    @Override
    public void setGeneratedId(final Integer id) {
        // Unboxes the argument, so passing null throws NullPointerException.
        _id = id;
    }

    // Column-name constants; each must match the columnName in the matching DatabaseField
    // annotation for queries to hit the right column.
    public static final String COL_NAME_IS_FLAGGED = "is_flagged";
    public static final String COL_NAME_IS_NEW = "is_new";

    public static final String COL_NAME_IS_FORWARDED = "is_forwarded";
    public static final String COL_NAME_IS_REPLIED = "is_replied";
    public static final String COL_NAME_LOCAL_CHANGES_BITMASK = "changes";

    public static final String COL_NAME_HAS_CONTENT = "has_content";
    public static final String TABLE_NAME = "mail_message";

    public static final String COL_NAME_FOLDER_ID = "mFolder";

    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_HAS_ATTACH = "has_attach";
    public static final String COL_NAME_TRANSACTION_CATEGORY = "transaction_category";

    public static final String COL_NAME_AUTHOR = "author";
    public static final String COL_NAME_THEME = "theme";
    public static final String COL_NAME_THEME_INDEX = "theme_index";
    public static final String COL_NAME_SNIPPET = "snippet";
    public static final String COL_NAME_SNIPPET_INDEX = "snippet_index";
    public static final String COL_NAME_DATE_SERV = "date";
    public static final String COL_NAME_FROM_FULL = "from_full";
    public static final String COL_NAME_FROM_FULL_INDEX = "from_full_index";
    public static final String COL_NAME_TO_FULL = "to_full";
    public static final String COL_NAME_TO_FULL_INDEX = "to_full_index";
    @Deprecated
    public static final String COL_NAME_CONTENT = "content";
    public static final String COL_NAME_PRIORITY = "priority";
    public static final String COL_NAME_MAIL_THREAD = "mail_thread_id";

    @Override
    public void mapFrom(MailMessage from, MailMessage into) {
        into._id = from.getGeneratedId();
        into.mId = from.getId();
        into.accountName = from.getAccountName();
        into.mIsFlagged = from.isFlagged();
        into.mHasAttaches = from.hasAttach();
        into.mIsNew = from.isUnread();
        into.mIsForwarded = from.isForwarded();
        into.mIsReplied = from.isReplied();
        into.mAuthor = from.getAuthor();
        into.mSubject = from.mSubject;
        into.mSubjectIndex = from.mSubjectIndex;
        into.mSnippet = from.mSnippet;
        into.mSnippetIndex = from.mSnippetIndex;
        into.from = from.from;
        into.mParsedFrom = from.mParsedFrom;
        into.mFromFullIndex = from.mFromFullIndex;
        into.to = from.to;
        into.mParsedTo = from.mParsedTo;
        into.mToFullIndex = from.mToFullIndex;
        into.mDate = from.mDate == null ? null : from.getDate();
        into.mPriority = from.getPriority();
        into.mHasContent = from.hasContent();
        into.mFolder = from.getFolderId();
        into.mLocalChangesBitmask = from.getLocalChangesBitmask();
        into.mMailThreadId = from.getMailThreadId();
        // Keeps the target's existing search when the source has none, so a copy never clears it.
        into.mMailboxSearch = from.mMailboxSearch == null ? into.mMailboxSearch : from.mMailboxSearch;
        into.mTransactionCategory = from.mTransactionCategory;
    }

    public void setMetaData(String metaData) {
        this.mMetaData = metaData;
    }

    public String getMetaData() {
        return mMetaData;
    }

    public static List<String> extractIds(List<MailMessage> list) {
        // Keeps the list's order and includes null and duplicate ids as they appear; a null list
        // throws NullPointerException.
        final List<String> ids = new ArrayList<>(list.size());
        for (MailMessage msg : list) {
            ids.add(msg.getId());
        }
        return ids;
    }
}
