/*
 * Holds one row of the mail_thread_representation table: a summary of one mail thread within one
 * folder. The summary is built from the thread's messages: the last message's subject, snippet,
 * addresses and date, plus message, unread and flagged counts and an attachment flag. ORMLite
 * persists it through the annotated fields, and it moves between Android components as a
 * Parcelable that may carry its parent MailThread. It is copied field by field through the copy
 * constructor or mapFrom. The to/from setters keep the raw strings and their ParsedAddress forms
 * in step, and the static helpers build content URIs per login and folder.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.impl.UriMapper;

import unnamed.MailboxItem;

@DatabaseTable(tableName = MailThreadRepresentation.TABLE_NAME)
public class MailThreadRepresentation implements Parcelable, MailboxItem, Serializable, Comparable<MailThreadRepresentation>,
		EntityMapper<MailThreadRepresentation>, MailThreadItem<Integer> {

	private static final long serialVersionUID = -4260979106068966434L;

	static final String CONTENT_URI_PATH = "thread_representation";
	public static final Uri CONTENT_URI = Uri.parse("content://tormail.mail.ru.content/account");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_thread_representation";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_thread_representation";
	public static final String TABLE_NAME = "mail_thread_representation";

	public static final String COL_NAME_MESSAGES_COUNT = "messages_count";
	public static final String COL_NAME_LAST = "last";
	public static final String COL_NAME_SUBJECT = "subject";
	public static final String COL_NAME_SNIPPET = "snippet";
	public static final String COL_NAME_FOLDER_ID = "folder_id";
	public static final String COL_NAME_DATE = "date";
	public static final String COL_NAME_LENGTH_UNREAD = "length_unread";
	public static final String COL_NAME_TO = "to";
	public static final String COL_NAME_FROM = "from";
	public static final String COL_NAME_COPY = "copy";
	public static final String COL_NAME_BLIND_COPY = "blind_copy";
	private static final String COL_NAME_TRANSACTION_CATEGORY = "transaction_category";
	public static final String COL_NAME_MAIL_THREAD = "mail_thread";
	public static final String COL_NAME_HAS_ATTACH = "has_attach";
	public static final String COL_NAME_LOCAL_CHANGES_BITMASK = "changes";
	public static final String COL_NAME_IS_FORWARD = "is_forward";
	public static final String COL_NAME_IS_REPLY = "is_reply";
	public static final String COL_NAME_LOCAL_CHANGES_PAYLOAD = "changes_payload";
	public static final String COL_NAME_LENGTH_FLAGGED = "length_flagged";

	public static final String PAYLOAD_DELIM_CHAR = ";";

	/**
	 * Defaults of "" keep a freshly built stub free of null strings until real values arrive.
	 */
	@DatabaseField(columnName = COL_NAME_LAST)
	private String mLastMessageId = "";
	@DatabaseField(columnName = COL_NAME_SUBJECT)
	private String mSubject = "";
	@DatabaseField(columnName = COL_NAME_SNIPPET)
	private String mSnippet = "";

	/**
	 * useGetSet makes ORMLite load this column through setTo, so mParsedTo is rebuilt whenever a
	 * row is read.
	 */
	@DatabaseField(columnName = COL_NAME_TO, useGetSet = true)
	private String to = "";
	/**
	 * As with to, ORMLite goes through setFrom, which keeps mParsedFrom in step.
	 */
	@DatabaseField(columnName = COL_NAME_FROM, useGetSet = true)
	private String from = "";

	@DatabaseField(columnName = COL_NAME_COPY)
	private String mCC = "";
	@DatabaseField(columnName = COL_NAME_BLIND_COPY)
	private String mBCC = "";

	/**
	 * Stored and compared as a plain int here; no bit is interpreted in this class.
	 */
	@DatabaseField(columnName = COL_NAME_LOCAL_CHANGES_BITMASK)
	private int mLocalChangesBitmask = 0;
	/**
	 * Free-form payload; when it holds a folder list it uses the format written by
	 * setPayloadAsFolderList, for example "3;15;".
	 */
	@DatabaseField(columnName = COL_NAME_LOCAL_CHANGES_PAYLOAD)
	private String mLocalChangesPayload = "";

	/**
	 * Not a column: decides whether writeToParcel also writes mMailThread, and the parcel
	 * constructor reads it back to know whether a thread follows.
	 */
	private boolean mParcelParent = true;

	@DatabaseField(columnName = "_id", generatedId = true)
	Integer _id;

	@DatabaseField(columnName = COL_NAME_MESSAGES_COUNT)
	private int mMessagesCount;

	/**
	 * Together with mMailThread this forms a unique combination, so one thread has at most one
	 * representation per folder.
	 */
	@DatabaseField(columnName = COL_NAME_FOLDER_ID, uniqueCombo = true)
	private long mFolderId;

	@DatabaseField(columnName = COL_NAME_DATE, dataType = DataType.DATE)
	private Date mDate;

	@DatabaseField(columnName = COL_NAME_LENGTH_UNREAD)
	private int mUnreadCount;

	@DatabaseField(columnName = COL_NAME_HAS_ATTACH)
	private boolean mHasAttach;

	@DatabaseField(columnName = COL_NAME_LENGTH_FLAGGED)
	private int mFlaggedCount;

	@DatabaseField(columnName = COL_NAME_IS_FORWARD)
	private boolean mIsFwd;

	@DatabaseField(columnName = COL_NAME_IS_REPLY)
	private boolean mIsReply;

	/**
	 * Parsed forms are not persisted; they are derived from to/from by the setters.
	 */
	private ParsedAddress mParsedFrom;
	private ParsedAddress mParsedTo;
	@DatabaseField(columnName = COL_NAME_TRANSACTION_CATEGORY)
	private MailItemTransactionCategory mTransactionCategory;

	/**
	 * Stored as the thread's foreign key; ORMLite refreshes the referenced MailThread on load, but
	 * only one level deep.
	 */
	@DatabaseField(columnName = COL_NAME_MAIL_THREAD,
			foreign = true,
			foreignAutoRefresh = true,
			maxForeignAutoRefreshLevel = 1,
			uniqueCombo = true)
	private MailThread mMailThread;

	/**
	 * Parsed addresses start from null input, so getParsedFrom and getParsedTo do not return null
	 * before any setter runs.
	 */
	public MailThreadRepresentation() {
		mParsedFrom = new ParsedAddress(null);
		mParsedTo = new ParsedAddress(null);
	}

	public static MailThreadRepresentation stub() {
		return new MailThreadRepresentation();
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them; changing one side without the
	 * other misaligns every later field.
	 */
	MailThreadRepresentation(Parcel parcel) {
		_id = (Integer) parcel.readValue(Integer.class.getClassLoader());
		mLastMessageId = parcel.readString();
		mMessagesCount = parcel.readInt();
		mSubject = parcel.readString();
		mSnippet = parcel.readString();
		mFolderId = parcel.readLong();
		final long time = parcel.readLong();
		// A null date was written as 0, so it comes back as the epoch rather than null.
		mDate = new Date(time);
		mUnreadCount = parcel.readInt();
		setTo(parcel.readString());
		setFrom(parcel.readString());
		mCC = parcel.readString();
		mBCC = parcel.readString();
		mHasAttach = parcel.readByte() == 1;
		mLocalChangesBitmask = parcel.readInt();
		mFlaggedCount = parcel.readInt();
		mIsFwd = parcel.readByte() == 1;
		mIsReply = parcel.readByte() == 1;
		mLocalChangesPayload = parcel.readString();
		mParcelParent = parcel.readByte() == 1;
		// When a thread follows, this instance is appended to that thread's representation list,
		// linking both sides again after unparceling.
		if (mParcelParent) {
			mMailThread = parcel.readParcelable(MailThread.class.getClassLoader());
			mMailThread.getMailThreadRepresentations().add(this);
		}
	}

	/**
	 * The "last" message is whichever one Collections.min picks under MailMessage's natural
	 * ordering; an empty list makes Collections.min throw NoSuchElementException. Counts and the
	 * attachment flag cover all messages, while CC/BCC, the forward/reply flags and the
	 * local-change fields keep their defaults.
	 */
	public MailThreadRepresentation(MailThread mailThread, List<MailMessage> mailMessageList) {
		MailMessage lastMessage = Collections.min(mailMessageList);

		mLastMessageId = lastMessage.getId();
		mMessagesCount = mailMessageList.size();
		mSubject = lastMessage.getSubject();
		mSnippet = lastMessage.getSnippet();
		mFolderId = lastMessage.getFolderId();
		mDate = lastMessage.getDate();
		mUnreadCount = countUnread(mailMessageList);
		mFlaggedCount = countFlagged(mailMessageList);
		setTo(lastMessage.getTo());
		setFrom(lastMessage.getFrom());
		mMailThread = mailThread;
		mHasAttach = isAnyHasAttaches(mailMessageList);
	}

	/**
	 * Shares the thread and date references with the source and rebuilds the parsed addresses
	 * through the setters. The forward/reply flags, transaction category and parcel flag are left
	 * at their defaults.
	 */
	public MailThreadRepresentation(MailThreadRepresentation lastMessage) {
		_id = lastMessage._id;
		mLastMessageId = lastMessage.mLastMessageId;
		mMessagesCount = lastMessage.mMessagesCount;
		mSubject = lastMessage.mSubject;
		mSnippet = lastMessage.mSnippet;
		mFolderId = lastMessage.mFolderId;
		mDate = lastMessage.mDate;
		mUnreadCount = lastMessage.mUnreadCount;
		setTo(lastMessage.to);
		setFrom(lastMessage.from);
		mCC = lastMessage.mCC;
		mBCC = lastMessage.mBCC;
		mMailThread = lastMessage.mMailThread;
		mHasAttach = lastMessage.mHasAttach;
		mLocalChangesBitmask = lastMessage.mLocalChangesBitmask;
		mLocalChangesPayload = lastMessage.mLocalChangesPayload;
		mFlaggedCount = lastMessage.mFlaggedCount;
	}

	/**
	 * Refreshes only the fields taken from the last message; the message, unread and flagged
	 * counts and the folder id stay as they were.
	 */
	public void setLastMessage(MailMessage message) {
		mLastMessageId = message.getId();
		mSubject = message.getSubject();
		mSnippet = message.getSnippet();
		mDate = message.getDate();
		setTo(message.getTo());
		setFrom(message.getFrom());
		mHasAttach = message.hasAttach();
	}

	/**
	 * A folder is "outlaw" when MailBoxFolder reports threading as disabled for it; isFlagged then
	 * uses this row's own counter.
	 */
	public static boolean isOutlawFolder(long id) {
		return !MailBoxFolder.isThreadEnabled(id);
	}

	public boolean isOutlawFolder() {
		return isOutlawFolder(getFolderId());
	}

	/**
	 * Returns as soon as one message has an attachment; an empty list yields false.
	 */
	private boolean isAnyHasAttaches(List<MailMessage> mailMessageList) {
		boolean isAnyHasAttach = false;
		for (MailMessage mailMessage : mailMessageList) {
			if (mailMessage.hasAttach()) {
				return true;
			}
		}
		return isAnyHasAttach;
	}

	private int countFlagged(List<MailMessage> mailMessages) {
		int flagCount = 0;
		for (MailMessage message : mailMessages) {
			if (message.isFlagged()) {
				flagCount++;
			}
		}
		return flagCount;
	}

	private int countUnread(List<MailMessage> mailMessages) {
		int unreadCount = 0;
		for (MailMessage message : mailMessages) {
			if (message.isUnread()) {
				unreadCount++;
			}
		}
		return unreadCount;
	}

	public void setLastMessageId(String mLastMessageId) {
		this.mLastMessageId = mLastMessageId;
	}

	public String getLastMessageId() {
		return mLastMessageId;
	}

	@Override
	public Integer getId() {
		return getGeneratedId();
	}

	@Override
	public void setId(Integer id) {
		setGeneratedId(id);
	}

	@Override
	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String mSubject) {
		this.mSubject = mSubject;
	}

	@Override
	public boolean isUnread() {
		return mUnreadCount > 0;
	}

	/**
	 * Passing false zeroes the unread count. Passing true raises a zero count to 1 and otherwise
	 * leaves an existing count, such as 3, untouched.
	 */
	@Override
	public void setUnread(boolean read) {
		if (!read) {
			mUnreadCount = 0;
		} else if (read && mUnreadCount == 0) {
			mUnreadCount = 1;
		}
	}

	@Override
	public String getReadMarkableFieldName() {
		return COL_NAME_LENGTH_UNREAD;
	}

	@Override
	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String mSnippet) {
		this.mSnippet = mSnippet;
	}

	@Override
	public long getFolderId() {
		return mFolderId;
	}

	public void setFolderId(long mFolderId) {
		this.mFolderId = mFolderId;
	}

	/**
	 * Returns a defensive copy, or the epoch (time 0) when no date is set, so callers never
	 * receive null.
	 */
	@Override
	public Date getDate() {
		return new Date(mDate != null ? mDate.getTime() : 0);
	}

	/**
	 * A null argument is ignored and the current date is kept.
	 */
	public void setDate(Date date) {
		if (date != null) {
			mDate = new Date(date.getTime());
		}
	}

	public int getUnreadCount() {
		return mUnreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.mUnreadCount = unreadCount;
	}

	@Override
	public String getTo() {
		return to;
	}

	/**
	 * Rebuilds mParsedTo on every call, so the parsed form always matches the raw string.
	 */
	public void setTo(String to) {
		this.to = to;
		mParsedTo = new ParsedAddress(to);
	}

	@Override
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
		mParsedFrom = new ParsedAddress(from);
	}

	@Override
	public ParsedAddress getParsedFrom() {
		return mParsedFrom;
	}

	@Override
	public ParsedAddress getParsedTo() {
		return mParsedTo;
	}

	public String getCC() {
		return mCC;
	}

	public void setCC(String CC) {
		this.mCC = CC;
	}

	public String getBCC() {
		return mBCC;
	}

	public void setBCC(String BCC) {
		this.mBCC = BCC;
	}

	public void setMailThread(MailThread mailThread) {
		this.mMailThread = mailThread;
	}

	public MailThread getMailThread() {
		return mMailThread;
	}

	@Override
	public boolean hasAttach() {
		return mHasAttach;
	}

	public void setHasAttach(boolean hasAttach) {
		mHasAttach = hasAttach;
	}

	public int getLocalChangesBitmask() {
		return mLocalChangesBitmask;
	}

	public void setLocalChangesBitmask(int localChangesBitmask) {
		this.mLocalChangesBitmask = localChangesBitmask;
	}

	@Override
	public boolean isForwarded() {
		return mIsFwd;
	}

	@Override
	public boolean isReplied() {
		return mIsReply;
	}

	public void setReplied(boolean replied) {
		mIsReply = replied;
	}

	public void setForwarded(boolean forwarded) {
		mIsFwd = forwarded;
	}

	/**
	 * Delegates to the parent thread, so a thread must be set before calling.
	 */
	@Override
	public MailPriority getPriority() {
		return mMailThread.getPriority();
	}

	@Override
	public MailItemTransactionCategory getTransactionCategory() {
		return mTransactionCategory;
	}

	public void setTransactionCategory(MailItemTransactionCategory transactionCategory) {
		mTransactionCategory = transactionCategory;
	}

	@Override
	public String toString() {
		return "MailThreadRepresentation{" +
				"_id=" + _id +
				", mLMId='" + mLastMessageId + '\'' +
				", mMsgCnt=" + mMessagesCount +
				", mSubj='" + mSubject + '\'' +
				", mSnipp='" + mSnippet + '\'' +
				", mFolderId=" + mFolderId +
				", mDate=" + mDate +
				", mUnread=" + mUnreadCount +
				", to='" + to + '\'' +
				", mParsedTo=" + mParsedTo +
				", from='" + from + '\'' +
				", mFrom=" + mParsedFrom +
				", mCC='" + mCC + '\'' +
				", mBCC='" + mBCC + '\'' +
				", mMailThread=" + mMailThread +
				", mHasAttach=" + mHasAttach +
				", mBitmask=" + mLocalChangesBitmask +
				", mPayload='" + mLocalChangesPayload + '\'' +
				", mFwd=" + mIsFwd +
				", mReply=" + mIsReply +
				", mFlagged=" + mFlaggedCount +
				", mParcel=" + mParcelParent +
				'}';
	}

	/**
	 * Writes each id followed by the delimiter. For [3, 15] the payload becomes "3;15;", and an
	 * empty list gives "".
	 */
	public void setPayloadAsFolderList(List<Long> lostFolders) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lostFolders.size(); i++) {
			sb.append(String.valueOf(lostFolders.get(i))).append(PAYLOAD_DELIM_CHAR);
		}
		mLocalChangesPayload = sb.toString();
	}

	/**
	 * StringTokenizer skips empty tokens, so the trailing delimiter is harmless and "3;15;" parses
	 * back to [3, 15]. A null or empty payload returns an immutable empty list, and a non-numeric
	 * token throws NumberFormatException.
	 */
	public List<Long> getPayloadAsFoldersList() {
		List<Long> lostFolders;
		if (!TextUtils.isEmpty(mLocalChangesPayload)) {
			lostFolders = new ArrayList<>();
			final StringTokenizer strtok = new StringTokenizer(mLocalChangesPayload, PAYLOAD_DELIM_CHAR);
			while (strtok.hasMoreTokens()) {
				lostFolders.add(Long.parseLong(strtok.nextToken()));
			}
		} else {
			lostFolders = Collections.emptyList();
		}
		return lostFolders;
	}

	public void setLocalChangesPayload(String localChangesPayload) {
		mLocalChangesPayload = localChangesPayload;
	}

	public String getLocalChangesPayload() {
		return mLocalChangesPayload;
	}

	public int getMessagesCount() {
		return mMessagesCount;
	}

	public void setMessagesCount(int messagesCount) {
		this.mMessagesCount = messagesCount;
	}

	/**
	 * Orders by last message id descending: with ids "a" and "b", "b" sorts first. Equal ids fall
	 * back to the generated id, larger first, which requires both ids to be set.
	 */
	@Override
	public int compareTo(@NotNull MailThreadRepresentation another) {
		final int result = another.getLastMessageId().compareTo(getLastMessageId());
		if (result == 0) {
			return result + (another.getId() - getId());
		}
		return result;
	}

	public int getFlaggedCount() {
		return mFlaggedCount;
	}

	public void setFlaggedCount(int flaggedCount) {
		mFlaggedCount = flaggedCount;
	}

	/**
	 * In folders without threading the row's own flagged count decides; otherwise the parent
	 * thread's flag is used, so mMailThread must be set there.
	 */
	@Override
	public boolean isFlagged() {
		return isOutlawFolder() ? mFlaggedCount > 0 : mMailThread.isFlagged();
	}

	/**
	 * Same rule as setUnread: false clears the count, and true turns 0 into 1 while keeping a
	 * higher count.
	 */
	@Override
	public void setFlagged(boolean flagged) {
		if (!flagged) {
			mFlaggedCount = 0;
		} else if (flagged && mFlaggedCount == 0) {
			mFlaggedCount = 1;
		}
	}

	@Override
	public String getFlagMarkableFieldName() {
		return COL_NAME_LENGTH_FLAGGED;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Uses the login "any" when no specific account is meant.
	 */
	public static Uri getContentUri() {
		return getContentUri("any");
	}

	/**
	 * Appends "<login>/thread_representation" to CONTENT_URI. For login "user" the path ends in
	 * "account/user/thread_representation".
	 */
	public static Uri getContentUri(String login) {
		return Uri.withAppendedPath(CONTENT_URI, login + "/" + CONTENT_URI_PATH);
	}

	/**
	 * Unlike the other overloads, this builds on the folder URI from UriMapper and appends the
	 * folder id as a numeric path segment.
	 */
	public static Uri getContentUri(String login, long folderId) {
		return ContentUris.withAppendedId(UriMapper.getFolderContentUri(login), folderId);
	}

	public static Uri getContentUri(String login, String withAppend) {
		return Uri.withAppendedPath(getContentUri(login), withAppend);
	}

	/**
	 * Subject, snippet, addresses, CC/BCC and transaction category are left out, and the parent
	 * thread is compared only by id and account name. Two rows can therefore be equal while
	 * showing different text.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MailThreadRepresentation)) {
			return false;
		}

		MailThreadRepresentation that = (MailThreadRepresentation) o;

		if (mMessagesCount != that.mMessagesCount) {
			return false;
		}
		if (mFolderId != that.mFolderId) {
			return false;
		}
		if (mUnreadCount != that.mUnreadCount) {
			return false;
		}
		if (mIsReply != that.mIsReply) {
			return false;
		}
		if (mIsFwd != that.mIsFwd) {
			return false;
		}
		if (mFlaggedCount != that.mFlaggedCount) {
			return false;
		}
		if (mHasAttach != that.mHasAttach) {
			return false;
		}
		if (mLocalChangesBitmask != that.mLocalChangesBitmask) {
			return false;
		}
		if (mLastMessageId != null ? !mLastMessageId.equals(that.mLastMessageId) : that.mLastMessageId != null) {
			return false;
		}
		if (mDate != null ? !mDate.equals(that.mDate) : that.mDate != null) {
			return false;
		}
		// Both threads present: compare their identities. Exactly one present: not equal. Neither
		// present: go on to the payload.
		if (mMailThread != null && that.getMailThread() != null) {
			if (mMailThread.getId() != null ? !mMailThread.getId().equals(that.getMailThread().getId()) : that.getMailThread().getId() != null) {
				return false;
			}
			if (mMailThread.getAccountName() != null ? !mMailThread.getAccountName().equals(that.getMailThread().getAccountName()) : that.getMailThread().getAccountName() != null) {
				return false;
			}
		} else if (mMailThread != null || that.getMailThread() != null) {
			return false;
		}
		return !(mLocalChangesPayload != null ? !mLocalChangesPayload.equals(that.mLocalChangesPayload) : that.mLocalChangesPayload != null);
	}

	/**
	 * Uses the same fields as equals, so equal objects hash alike. The thread's id and account
	 * name are mixed in only when a thread is set, which matches equals treating two null threads
	 * as equal.
	 */
	@Override
	public int hashCode() {
		int result = mLastMessageId != null ? mLastMessageId.hashCode() : 0;
		result = 31 * result + mMessagesCount;
		// Standard folding of a long into an int by XOR of its high and low 32 bits.
		result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
		result = 31 * result + (mDate != null ? mDate.hashCode() : 0);
		result = 31 * result + mUnreadCount;
		result = 31 * result + (mHasAttach ? 1 : 0);
		result = 31 * result + mLocalChangesBitmask;
		result = 31 * result + (mIsReply ? 1 : 0);
		result = 31 * result + (mIsFwd ? 1 : 0);
		result = 31 * result + mFlaggedCount;
		result = 31 * result + (mLocalChangesPayload != null ? mLocalChangesPayload.hashCode() : 0);
		if (mMailThread != null) {
			result = 31 * result + (mMailThread.getId() != null ? mMailThread.getId().hashCode() : 0);
			result = 31 * result + (mMailThread.getAccountName() != null ? mMailThread.getAccountName().hashCode() : 0);
		}
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(_id);
		dest.writeString(mLastMessageId);
		dest.writeInt(mMessagesCount);
		dest.writeString(mSubject);
		dest.writeString(mSnippet);
		dest.writeLong(mFolderId);
		// A null date is written as 0, which the reading constructor turns into the epoch.
		dest.writeLong(mDate != null ? mDate.getTime() : 0);
		dest.writeInt(mUnreadCount);
		dest.writeString(to);
		dest.writeString(from);
		dest.writeString(mCC);
		dest.writeString(mBCC);
		dest.writeByte((byte) (mHasAttach ? 1 : 0));
		dest.writeInt(mLocalChangesBitmask);
		dest.writeInt(mFlaggedCount);
		dest.writeByte((byte) (mIsFwd ? 1 : 0));
		dest.writeByte((byte) (mIsReply ? 1 : 0));
		dest.writeString(mLocalChangesPayload);
		// Parent writing is switched off permanently when no thread is set; it stays off until
		// setParcelParent(true) is called again.
		mParcelParent = (mParcelParent && mMailThread != null);
		dest.writeByte((byte) (mParcelParent ? 1 : 0));
		if (mParcelParent) {
			// Registers this row with the thread before the thread is written.
			mMailThread.setSkipIndexParcel(this);
			dest.writeParcelable(mMailThread, flags);
		}
	}

	/**
	 * Returns the previous value so a caller can change the flag around a parcel write and then
	 * restore it.
	 */
	public boolean setParcelParent(boolean skipParent) {
		boolean old = mParcelParent;
		mParcelParent = skipParent;
		return old;
	}

	public static final Parcelable.Creator<MailThreadRepresentation> CREATOR = new Parcelable.Creator<MailThreadRepresentation>() {

		@Override
		public MailThreadRepresentation createFromParcel(Parcel source) {
			return new MailThreadRepresentation(source);
		}

		@Override
		public MailThreadRepresentation[] newArray(int size) {
			return new MailThreadRepresentation[size];
		}
	};


	@Override
	public String getMailMessageId() {
		return getLastMessageId();
	}

	@Override
	public Integer getGeneratedId() {
		return _id;
	}

	@Override
	public void setGeneratedId(Integer id) {
		_id = id;
	}

	/**
	 * Copies from the first argument into this object; the second argument is not read. The thread
	 * and transaction category are not copied, and the parsed address objects are shared with the
	 * source rather than rebuilt.
	 */
	@Override
	public void mapFrom(MailThreadRepresentation mailThreadRepresentation, MailThreadRepresentation dest) {
		_id = mailThreadRepresentation.getGeneratedId();
		mLastMessageId = mailThreadRepresentation.getLastMessageId();
		mMessagesCount = mailThreadRepresentation.getMessagesCount();
		mSubject = mailThreadRepresentation.getSubject();
		mSnippet = mailThreadRepresentation.getSnippet();
		mFolderId = mailThreadRepresentation.getFolderId();
		// A null source date stays null here instead of becoming the epoch that getDate would
		// return.
		mDate = mailThreadRepresentation.mDate == null ? null : mailThreadRepresentation.getDate();
		mUnreadCount = mailThreadRepresentation.getUnreadCount();
		to = mailThreadRepresentation.getTo();
		mParsedTo = mailThreadRepresentation.getParsedTo();
		from = mailThreadRepresentation.getFrom();
		mParsedFrom = mailThreadRepresentation.getParsedFrom();
		mCC = mailThreadRepresentation.getCC();
		mBCC = mailThreadRepresentation.getBCC();
		mHasAttach = mailThreadRepresentation.hasAttach();
		mLocalChangesBitmask = mailThreadRepresentation.getLocalChangesBitmask();
		mLocalChangesPayload = mailThreadRepresentation.getLocalChangesPayload();
		mIsFwd = mailThreadRepresentation.isForwarded();
		mIsReply = mailThreadRepresentation.isReplied();
		mFlaggedCount = mailThreadRepresentation.getFlaggedCount();
	}

	/**
	 * Returns null when no thread is attached.
	 */
	@Override
	public String getMailThreadId() {
		final MailThread mailThread = getMailThread();
		return mailThread != null ? mailThread.getId() : null;
	}
}
