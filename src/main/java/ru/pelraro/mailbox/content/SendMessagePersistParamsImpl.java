/*
 * Keeps the settings of one outgoing message as a row of an ORMLite table. These are the
 * addresses, subject, plain and HTML bodies, account login, type, reason and state, plus two
 * eagerly loaded child collections: attachment records tagged by category, and indexes of removed
 * attachments. createInstance gives a new object a random generated id, while the database fills
 * the numeric id on insert. createAttachmentsEditor sorts the attachment records by category into
 * an AttachmentsEditor.State, and saveAttachmentsEditorState rebuilds both child collections from
 * such a state, linking each new attachment record back to this object. copy builds an independent
 * object whose children are copies that point at the copy.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.cache.Copyable;

import unnamed.RandomIdGenerator;

@DatabaseTable(tableName = SendMessagePersistParamsImpl.TABLE_NAME)
public class SendMessagePersistParamsImpl implements BaseColumns, Serializable, Identifier<Long>, SendMessageParams, Copyable<SendMessagePersistParamsImpl> {

	public static final String TABLE_NAME = "send_message_persist_parameters";
	public static final String COL_NAME_ACCOUNT = "account";
    private static final String COL_NAME_SENDING_MODE_MESSAGE_ID = "sending_mode_message_id";
    private static final String COL_NAME_BUNDLE_MESSAGE_ID = "bundle_message_id";
    public static final String COL_NAME_GENERATED_PARAM_ID = "generated_param_id";
    private static final String COL_NAME_ATTACHMENTS = "attachments";
	private static final String COL_NAME_MESSAGE_BODY_HTML = "message_body_html";
	private static final String COL_NAME_MESSAGE_BODY_PLAIN = "message_body_plain";
	public static final String COL_NAME_CC = "cc";
    public static final String COL_NAME_BCC = "bcc";
    public static final String COL_NAME_MESSAGE_SUBJECT = "subject";
    private static final String COL_NAME_HAS_INLINE_ATTACHES = "has_inline_attaches";
	private static final String COL_NAME_SEND_MESSAGE_TYPE = "send_message_type";
	private static final String COL_NAME_SEND_MESSAGE_REASON = "send_message_reason";
	private static final String COL_NAME_REMOVED_ATTACHES_INDEXES = "removed_attache_indexes";
    public static final String COL_NAME_TO = "to";
    private static final String COL_NAME_FROM = "from";
    public static final String COL_NAME_STATE = "state";

    @DatabaseField(columnName = COL_NAME_GENERATED_PARAM_ID)
    private String mGeneratedParamId;

    @DatabaseField(columnName = COL_NAME_BUNDLE_MESSAGE_ID)
    private String mBundleMessageId;

    @DatabaseField(columnName = COL_NAME_SENDING_MODE_MESSAGE_ID)
    private String mSendingModeMessageId;

    @DatabaseField(columnName = COL_NAME_MESSAGE_BODY_PLAIN)
    private String mMessageBodyPlain;

    @DatabaseField(columnName = COL_NAME_MESSAGE_BODY_HTML)
    private String mMessageBodyHtml;

    @DatabaseField(columnName = COL_NAME_MESSAGE_SUBJECT)
    private String mSubject;

    @DatabaseField(columnName = COL_NAME_CC)
    private String mCc;

    @DatabaseField(columnName = COL_NAME_BCC)
    private String mBcc;

    @DatabaseField(columnName = COL_NAME_TO)
    private String mTo;

    @DatabaseField(columnName = COL_NAME_HAS_INLINE_ATTACHES)
    private boolean mHasInlineAttaches;

    @DatabaseField(columnName = COL_NAME_FROM)
    private String mFrom;

    @DatabaseField(columnName = COL_NAME_SEND_MESSAGE_TYPE, dataType = DataType.ENUM_STRING)
    private SendMessageType mSendMessageType;

    @DatabaseField(columnName = COL_NAME_SEND_MESSAGE_REASON, dataType = DataType.ENUM_STRING)
    private SendMessageReason mSendMessageReason;

    /**
     * Starts as the immutable Collections.emptyList(), so getAttachesByCategory can loop over it
     * before anything is loaded or saved. Calling add on it directly would throw, which is why
     * saveAttachmentsEditorState first swaps in a new ArrayList.
     */
    @ForeignCollectionField(columnName = COL_NAME_ATTACHMENTS, eager = true)
    private Collection<AttachPersistInfo> mAttachInfos = Collections.emptyList();

    @ForeignCollectionField(columnName = COL_NAME_REMOVED_ATTACHES_INDEXES, eager = true)
    private Collection<RemovedAttachedFileIndex> mRemovedAttachedFileIndexes = Collections.emptyList();

    @DatabaseField(columnName = COL_NAME_ACCOUNT)
    private String mLogin;

    /**
     * The column default is PENDING, but createInstance leaves this field null in memory until
     * setState is called or the row is read back.
     */
    @DatabaseField(columnName = COL_NAME_STATE, dataType = DataType.ENUM_STRING, defaultValue = "PENDING")
    private SendMessageState mState;

    /**
     * Assigned by the database on insert, so the value is 0 for an object that has never been
     * stored.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    /**
     * Leaves mGeneratedParamId null; code outside this class gets instances through createInstance
     * or copy.
     */
    private SendMessagePersistParamsImpl() {
	}

    /**
     * Strings and enums are shared by reference because they are immutable, but both child
     * collections are copied item by item so that editing the copy's children leaves oldCopy
     * untouched. A null collection stays null.
     */
    private SendMessagePersistParamsImpl(SendMessagePersistParamsImpl oldCopy) {
        _id = oldCopy._id;
        mGeneratedParamId = oldCopy.mGeneratedParamId;
        mBundleMessageId = oldCopy.mBundleMessageId;
        mSendingModeMessageId = oldCopy.mSendingModeMessageId;
        mMessageBodyPlain = oldCopy.mMessageBodyPlain;
        mMessageBodyHtml = oldCopy.mMessageBodyHtml;
        mSubject = oldCopy.mSubject;
        mCc = oldCopy.mCc;
        mBcc = oldCopy.mBcc;
        mTo = oldCopy.mTo;
        mHasInlineAttaches = oldCopy.mHasInlineAttaches;
        mFrom = oldCopy.mFrom;
        mSendMessageType = oldCopy.mSendMessageType;
        mSendMessageReason = oldCopy.mSendMessageReason;
        mLogin = oldCopy.mLogin;
        mState = oldCopy.mState;
        mAttachInfos = copyCollection(oldCopy.mAttachInfos);
        // The copied children still point at oldCopy as their parent, so each one is re-pointed at
        // this object; otherwise saving the copy would attach its children to the old row.
        if (mAttachInfos != null) {
            for (AttachPersistInfo info : mAttachInfos) {
                info.setSendMessagePersistParams(this);
            }
        }
        mRemovedAttachedFileIndexes = copyCollection(oldCopy.mRemovedAttachedFileIndexes);
        if (mRemovedAttachedFileIndexes != null) {
            for (RemovedAttachedFileIndex index : mRemovedAttachedFileIndexes) {
                index.setSendMessagePersistParams(this);
            }
        }
    }

    /**
     * The only way outside this class to get a fresh object; it fills mGeneratedParamId from
     * RandomIdGenerator.randomString(8) and leaves every other field at its default.
     */
    public static SendMessagePersistParamsImpl createInstance() {
		SendMessagePersistParamsImpl impl = new SendMessagePersistParamsImpl();
	    impl.mGeneratedParamId = RandomIdGenerator.randomString(8);
        return impl;
	}

	/**
	 * Boxes the primitive id, so this never returns null; it returns 0 before insert.
	 */
	public Long getId() {
		return _id;
	}

    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    @Override
    public void setId(Long id) {
        _id = id;
    }

    public String getGeneratedParamId() {
        return mGeneratedParamId;
    }

    public String getBundleMessageId() {
        return mBundleMessageId;
    }

    public void setBundleMessageId(String bundleMessageId) {
        mBundleMessageId = bundleMessageId;
    }

    public String getSendingModeMessageId() {
        return mSendingModeMessageId;
    }

    public void setSendingModeMessageId(String sendingModeMessageId) {
        mSendingModeMessageId = sendingModeMessageId;
    }

    public String getMessageBodyPlain() {
        return mMessageBodyPlain;
    }

    public void setMessageBodyPlain(String messageBodyPlain) {
        mMessageBodyPlain = messageBodyPlain;
    }

    public String getMessageBodyHtml() {
        return mMessageBodyHtml;
    }

    public void setMessageBodyHtml(String messageBodyHtml) {
        mMessageBodyHtml = messageBodyHtml;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getCc() {
        return mCc;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    public String getBcc() {
        return mBcc;
    }

    public void setBcc(String bcc) {
        mBcc = bcc;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public boolean isHasInlineAttaches() {
        return mHasInlineAttaches;
    }

    public void setHasInlineAttaches(boolean hasInlineAttaches) {
        mHasInlineAttaches = hasInlineAttaches;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public SendMessageType getSendMessageType() {
        return mSendMessageType;
    }

    public void setSendMessageType(SendMessageType sendMessageType) {
        mSendMessageType = sendMessageType;
    }

    public SendMessageReason getSendMessageReason() {
        return mSendMessageReason;
    }

    public void setSendMessageReason(SendMessageReason sendMessageReason) {
        mSendMessageReason = sendMessageReason;
    }

    /**
     * Returns the live collection rather than a copy, so changes made through it change this
     * object.
     */
    public Collection<AttachPersistInfo> getAttachInfos() {
        return mAttachInfos;
    }

    public Collection<RemovedAttachedFileIndex> getRemovedAttachedFileIndexes() {
        return mRemovedAttachedFileIndexes;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        this.mLogin = login;
    }

    public SendMessageState getState() {
        return mState;
    }

    public void setState(SendMessageState state) {
        this.mState = state;
    }

    /**
     * Each of the five categories is filtered separately, and the arguments must follow the order
     * of the State constructor: initial, removed indexes, added, removed, existing on server,
     * inline. A record whose category is none of these five never reaches the editor.
     */
    public AttachmentsEditor createAttachmentsEditor() {
        final AttachmentsEditor.State state = new AttachmentsEditor.State(
                convertAttachInfosToAttachEntries(getAttachesByCategory(AttachPersistInfo.Category.INITIAL)),
                convertIndexObjectsToIndexIntegers(mRemovedAttachedFileIndexes),
                convertAttachInfosToAttachEntries(getAttachesByCategory(AttachPersistInfo.Category.ADDED)),
                convertAttachInfosToAttachEntries(getAttachesByCategory(AttachPersistInfo.Category.REMOVED)),
                convertAttachInfosToAttachEntries(getAttachesByCategory(AttachPersistInfo.Category.EXISTING_ON_SERVER)),
                convertAttachInfosToAttachEntries(getAttachesByCategory(AttachPersistInfo.Category.INLINE)));

        return new AttachmentsEditor(state);
    }

    /**
     * The first assignment replaces mAttachInfos with a fresh mutable list, dropping all previous
     * records from this object, and the following addAll calls append to it. The result holds
     * INITIAL, INLINE, ADDED, EXISTING_ON_SERVER and REMOVED records, in that order. The removed
     * indexes are replaced wholesale with new objects built from the state's integers.
     */
    public void saveAttachmentsEditorState(AttachmentsEditor.State state) {
        mAttachInfos = convertAttachEntriesToAttachInfos(state.getInitialAttacheEntries(), AttachPersistInfo.Category.INITIAL);
        mAttachInfos.addAll(convertAttachEntriesToAttachInfos(state.getInlineAttachments(), AttachPersistInfo.Category.INLINE));
        mRemovedAttachedFileIndexes = convertIndexIntegersToIndexObjects(state.getmRemovedAttachedFileIndexes());
        mAttachInfos.addAll(convertAttachEntriesToAttachInfos(state.getmAddedAttachments(), AttachPersistInfo.Category.ADDED));
        mAttachInfos.addAll(convertAttachEntriesToAttachInfos(state.getAttachmentDescriptionsExistingOnServer(), AttachPersistInfo.Category.EXISTING_ON_SERVER));
        mAttachInfos.addAll(convertAttachEntriesToAttachInfos(state.getRemovedAttachments(), AttachPersistInfo.Category.REMOVED));
    }

	/**
	 * A null list yields an empty list. Each new record gets this object as its parent and the
	 * given category, which is what getAttachesByCategory later filters on.
	 */
	private ArrayList<AttachPersistInfo> convertAttachEntriesToAttachInfos(List<MailAttacheEntry> entries, AttachPersistInfo.Category category) {
		ArrayList<AttachPersistInfo> attachPersistInfos = new ArrayList<AttachPersistInfo>();
		if (entries != null) {
			for (MailAttacheEntry entry : entries) {
				AttachPersistInfo item = new AttachPersistInfo(entry);
                item.setSendMessagePersistParams(this);
                item.setCategory(category);
				attachPersistInfos.add(item);
			}
		}

		return attachPersistInfos;
	}

	/**
	 * A null collection yields an empty list; order follows the iteration order of attachInfos.
	 */
	private ArrayList<MailAttacheEntry> convertAttachInfosToAttachEntries(Collection<AttachPersistInfo> attachInfos) {
		ArrayList<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
		if (attachInfos != null) {
			for (AttachPersistInfo item : attachInfos) {
				entries.add(getEntry(item));
			}
		}
		return entries;
	}

	/**
	 * The record's source type builds the basic entry. The entry is wrapped only when both the
	 * scale factor is above 1 and the scaled size is positive: scale factor 2 with scaled size
	 * 5000 gives a MailAttachEntryWrapper, while scale factor 1 or scaled size 0 returns the basic
	 * entry unchanged.
	 */
	private MailAttacheEntry getEntry(AttachPersistInfo entry){
		final MailAttacheEntry mailAttacheEntry = entry.getSourceType().createEntry(entry);
		final int scaleFactor = entry.getScaleFactor();
		return scaleFactor > 1 && entry.getScaledSize()>0 ? new MailAttachEntryWrapper(mailAttacheEntry, scaleFactor, entry.getScaledSize()) : mailAttacheEntry;
	}

	/**
	 * Wraps each integer in a new RemovedAttachedFileIndex; null input yields an empty list.
	 */
	private List<RemovedAttachedFileIndex> convertIndexIntegersToIndexObjects(List<Integer> integers) {
		List<RemovedAttachedFileIndex> objects = new ArrayList<RemovedAttachedFileIndex>();
		if (integers != null) {
			for (Integer item : integers) {
				objects.add(new RemovedAttachedFileIndex(item));
			}
		}
		return objects;
	}

	/**
	 * The inverse of convertIndexIntegersToIndexObjects; null input yields an empty list.
	 */
	private List<Integer> convertIndexObjectsToIndexIntegers(Collection<RemovedAttachedFileIndex> objects) {
		List<Integer> integers = new ArrayList<Integer>();
		if (objects != null) {
			for (RemovedAttachedFileIndex item : objects) {
				integers.add(item.getIndex());
			}
		}
		return integers;
	}

	/**
	 * Categories are enum constants, so == is enough. mAttachInfos must not be null here, since
	 * the loop dereferences it directly.
	 */
	private Collection<AttachPersistInfo> getAttachesByCategory(AttachPersistInfo.Category category) {
        List<AttachPersistInfo> list = new ArrayList<AttachPersistInfo>();
        for (AttachPersistInfo attachPersistInfo : mAttachInfos) {
            if (attachPersistInfo.getCategory() == category) {
                list.add(attachPersistInfo);
            }
        }
        return list;
	}

    /**
     * Compares the id, the generated id, every string field, the inline flag, both enums and both
     * child collections. mLogin and mState take no part, so two objects that differ only in those
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SendMessagePersistParamsImpl that = (SendMessagePersistParamsImpl) o;

        // Each negated ternary is a null-safe equality test: it is true when both values are null
        // or when equals returns true.
        return _id == that._id &&
                !(mGeneratedParamId != null ? !mGeneratedParamId.equals(that.mGeneratedParamId) : that.mGeneratedParamId != null) &&
                mHasInlineAttaches == that.mHasInlineAttaches &&
                !(mBundleMessageId != null ? !mBundleMessageId.equals(that.mBundleMessageId) : that.mBundleMessageId != null) &&
                !(mSendingModeMessageId != null ? !mSendingModeMessageId.equals(that.mSendingModeMessageId) : that.mSendingModeMessageId != null) &&
                !(mMessageBodyPlain != null ? !mMessageBodyPlain.equals(that.mMessageBodyPlain) : that.mMessageBodyPlain != null) &&
                !(mMessageBodyHtml != null ? !mMessageBodyHtml.equals(that.mMessageBodyHtml) : that.mMessageBodyHtml != null) &&
                !(mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null) &&
                !(mCc != null ? !mCc.equals(that.mCc) : that.mCc != null) &&
                !(mBcc != null ? !mBcc.equals(that.mBcc) : that.mBcc != null) &&
                !(mTo != null ? !mTo.equals(that.mTo) : that.mTo != null) &&
                !(mFrom != null ? !mFrom.equals(that.mFrom) : that.mFrom != null) &&
                mSendMessageType == that.mSendMessageType &&
                mSendMessageReason == that.mSendMessageReason &&
                !(mAttachInfos != null ? !mAttachInfos.equals(that.mAttachInfos) : that.mAttachInfos != null) &&
                !(mRemovedAttachedFileIndexes != null ? !mRemovedAttachedFileIndexes.equals(that.mRemovedAttachedFileIndexes) : that.mRemovedAttachedFileIndexes != null);

    }

    /**
     * Uses exactly the fields that equals compares, so equal objects always get equal hash codes.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves: id 1 gives 1, and id
        // 4294967296 also gives 1.
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (mGeneratedParamId != null ? mGeneratedParamId.hashCode() : 0);
        result = 31 * result + (mBundleMessageId != null ? mBundleMessageId.hashCode() : 0);
        result = 31 * result + (mSendingModeMessageId != null ? mSendingModeMessageId.hashCode() : 0);
        result = 31 * result + (mMessageBodyPlain != null ? mMessageBodyPlain.hashCode() : 0);
        result = 31 * result + (mMessageBodyHtml != null ? mMessageBodyHtml.hashCode() : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mCc != null ? mCc.hashCode() : 0);
        result = 31 * result + (mBcc != null ? mBcc.hashCode() : 0);
        result = 31 * result + (mTo != null ? mTo.hashCode() : 0);
        // The boolean adds 1 or 0 before the next multiply by 31.
        result = 31 * result + (mHasInlineAttaches ? 1 : 0);
        result = 31 * result + (mFrom != null ? mFrom.hashCode() : 0);
        result = 31 * result + (mSendMessageType != null ? mSendMessageType.hashCode() : 0);
        result = 31 * result + (mSendMessageReason != null ? mSendMessageReason.hashCode() : 0);
        result = 31 * result + (mAttachInfos != null ? mAttachInfos.hashCode() : 0);
        result = 31 * result + (mRemovedAttachedFileIndexes != null ? mRemovedAttachedFileIndexes.hashCode() : 0);
        return result;
    }

    /**
     * Includes mState even though equals ignores it, so two equal objects can print differently.
     */
    @Override
    public String toString() {
        return "SendMessagePersistParamsImpl {" +
                "_id=" + _id +
                ", mGeneratedParamId='" + mGeneratedParamId + '\'' +
                ", mBundleMessageId='" + mBundleMessageId + '\'' +
                ", mSendingModeMessageId='" + mSendingModeMessageId + '\'' +
                ", mMessageBodyPlain='" + mMessageBodyPlain + '\'' +
                ", mMessageBodyHtml='" + mMessageBodyHtml + '\'' +
                ", mSubject='" + mSubject + '\'' +
                ", mCc='" + mCc + '\'' +
                ", mBcc='" + mBcc + '\'' +
                ", mTo='" + mTo + '\'' +
                ", mHasInlineAttaches=" + mHasInlineAttaches +
                ", mFrom='" + mFrom + '\'' +
                ", mSendMessageType=" + mSendMessageType +
                ", mSendMessageReason=" + mSendMessageReason +
                ", mAttachInfos=" + mAttachInfos +
                ", mRemovedAttachedFileIndexes=" + mRemovedAttachedFileIndexes +
                ", mState=" + mState +
                '}';
    }

    /**
     * Delegates to the copy constructor, so the children are duplicated and re-parented rather
     * than shared.
     */
    @Override
    public SendMessagePersistParamsImpl copy() {
        return new SendMessagePersistParamsImpl(this);
    }

    /**
     * A null input returns null rather than an empty list. Otherwise each item's own copy() is
     * stored in a new ArrayList sized to the original, keeping the iteration order.
     */
    @Nullable
    private <T extends Copyable<T>> Collection<T> copyCollection(@Nullable Collection<T> original) {
        if (original != null) {
            Collection<T> collection = new ArrayList<T>(original.size());
            for (T item : original) {
                collection.add(item.copy());
            }
            return collection;
        }
        return null;
    }
}
