/*
 * Holds the stored state of one attachment of a message being sent, as an ORMLite row that points
 * to its SendMessagePersistParamsImpl through a foreign column. One constructor takes every field
 * an attachment entry offers. The copy constructor and copy() duplicate another record, including
 * its database id. Both enums are stored by constant name. equals and hashCode compare every
 * column value except the parent link, and the setters change single fields without checks.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.cache.Copyable;

@SuppressWarnings("unused")
@DatabaseTable(tableName = AttachPersistInfo.TABLE_NAME)
public class AttachPersistInfo implements BaseColumns, Serializable, Identifier<Long>, Copyable<AttachPersistInfo> {

    public static final String TABLE_NAME = "attach_persist_info";
    /**
     * Column holding the key of the parent send params row.
     */
    public static final String SEND_PARAMS_ID = "send_params_id";

    public static final String COL_NAME_SIZE = "size";
    public static final String COL_NAME_URI = "uri";
    public static final String COL_NAME_FULL_NAME = "full_name";
    public static final String COL_NAME_FILE_PATH = "file_path";
    public static final String COL_NAME_SCALED_SIZE = "scaled_size";
    public static final String COL_NAME_SCALE_FACTOR= "scale_factor";
    public static final String COL_NAME_PART_ID = "part_id";
    public static final String COL_NAME_FILE_ID = "file_id";
    public static final String COL_NAME_CID = "cid";
    public static final String COL_NAME_TYPE = "type";
    public static final String COL_NAME_IS_LOCAL = "is_local";
    public static final String COL_NAME_HAS_THUMBNAIL = "has_thumbnail";
    public static final String COL_NAME_CATEGORY = "category";
    public static final String COL_NAME_SOURCE_TYPE = "source_type";

    /**
     * A primitive long, so an unsaved record reads as id 0 until ORMLite assigns the generated
     * value on create.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    @DatabaseField(columnName = COL_NAME_SIZE)
    private long mSize;

    @DatabaseField(columnName = COL_NAME_URI)
    private String mUri;

    @DatabaseField(columnName = COL_NAME_FULL_NAME)
    private String mFullName;

    @DatabaseField(columnName = COL_NAME_FILE_PATH)
    private String mFilePath;

    @DatabaseField(columnName = COL_NAME_PART_ID)
    private String mPartId;

    @DatabaseField(columnName = COL_NAME_FILE_ID)
    private String mFileId;

    @DatabaseField(columnName = COL_NAME_CID)
    private String mCid;

    @DatabaseField(columnName = COL_NAME_TYPE)
    private String mType;

    @DatabaseField(columnName = COL_NAME_IS_LOCAL)
    private boolean mIsLocal;

    @DatabaseField(columnName = COL_NAME_HAS_THUMBNAIL)
    private boolean mHasThumbnail;

    /**
     * ENUM_STRING stores the constant's name, so renaming a SourceType or Category constant means
     * rows already stored no longer match it.
     */
    @DatabaseField(columnName = COL_NAME_SOURCE_TYPE, dataType = DataType.ENUM_STRING)
    private MailAttacheEntry.SourceType mSourceType;

    @DatabaseField(columnName = COL_NAME_SCALE_FACTOR)
    private int mScaleFactor;

    @DatabaseField(columnName = COL_NAME_SCALED_SIZE)
    private long mScaledSize;

    @DatabaseField(columnName = COL_NAME_CATEGORY, dataType = DataType.ENUM_STRING)
    private Category mCategory;

    /**
     * foreignAutoRefresh makes ORMLite load the whole parent params object when this row is
     * queried, not just its id.
     */
    @DatabaseField(columnName = SEND_PARAMS_ID, foreign = true, foreignAutoRefresh = true)
    private SendMessagePersistParamsImpl mSendMessagePersistParams;

    public AttachPersistInfo() {
    }

    /**
     * Each value is read from the entry once at construction. The id stays 0, the category stays
     * null and no send params are linked; these are left for setCategory,
     * setSendMessagePersistParams and the database.
     */
    public AttachPersistInfo(MailAttacheEntry mailAttacheEntry) {
        this.mSize = mailAttacheEntry.getSize();
        this.mUri = mailAttacheEntry.getUri();
        this.mFullName = mailAttacheEntry.getFullName();
        this.mFilePath = mailAttacheEntry.getFilePath();
        this.mPartId = mailAttacheEntry.getPartId();
        this.mFileId = mailAttacheEntry.getFileId();
        this.mCid = mailAttacheEntry.getCid();
        this.mType = mailAttacheEntry.getType();
        this.mIsLocal = mailAttacheEntry.isLocal();
        this.mHasThumbnail = mailAttacheEntry.hasThumbnail();
        this.mSourceType = mailAttacheEntry.getSourceType();
        this.mScaleFactor = mailAttacheEntry.getScaleFactor();
        this.mScaledSize = mailAttacheEntry.getScaledSize();
    }

    /**
     * Copies the id and all column values but not the send params reference, so the copy has no
     * parent until setSendMessagePersistParams is called.
     */
    public AttachPersistInfo(AttachPersistInfo info) {
        this._id = info._id;
        this.mSize = info.mSize;
        this.mUri = info.mUri;
        this.mFullName = info.mFullName;
        this.mFilePath = info.mFilePath;
        this.mPartId = info.mPartId;
        this.mFileId = info.mFileId;
        this.mCid = info.mCid;
        this.mType = info.mType;
        this.mIsLocal = info.mIsLocal;
        this.mHasThumbnail = info.mHasThumbnail;
        this.mSourceType = info.mSourceType;
        this.mScaleFactor = info.mScaleFactor;
        this.mScaledSize = info.mScaledSize;
        this.mCategory = info.mCategory;
        this.mSourceType = info.mSourceType;
    }

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        this._id = id;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long mSize) {
        this.mSize = mSize;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String mUri) {
        this.mUri = mUri;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String mFullName) {
        this.mFullName = mFullName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    public String getPartId() {
        return mPartId;
    }

    public void setPartId(String mPartId) {
        this.mPartId = mPartId;
    }

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String mFileId) {
        this.mFileId = mFileId;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String mCid) {
        this.mCid = mCid;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public boolean isLocal() {
        return mIsLocal;
    }

    public void setLocal(boolean mIsLocal) {
        this.mIsLocal = mIsLocal;
    }

    public boolean isHasThumbnail() {
        return mHasThumbnail;
    }

    public void setHasThumbnail(boolean mHasThumbnail) {
        this.mHasThumbnail = mHasThumbnail;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category mCategory) {
        this.mCategory = mCategory;
    }

    public MailAttacheEntry.SourceType getSourceType() {
        return mSourceType;
    }

    public void setScaledSize(long scaledSize) {
        mScaledSize = scaledSize;
    }

    public void setScaleFactor(int scaleFactor) {
        mScaleFactor = scaleFactor;
    }

    public int getScaleFactor() {
        return mScaleFactor;
    }

    public long getScaledSize() {
        return mScaledSize;
    }

    public void setSourceType(MailAttacheEntry.SourceType sourceType) {
        mSourceType = sourceType;
    }

    /**
     * For a record read from the database this is the fully loaded parent, because of
     * foreignAutoRefresh; for a record built in memory it stays null until it is set.
     */
    public SendMessagePersistParamsImpl getSendMessagePersistParams() {
        return mSendMessagePersistParams;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals an AttachPersistInfo,
        // even with the same field values.
        if (o == null || getClass() != o.getClass()) return false;

        AttachPersistInfo that = (AttachPersistInfo) o;

        // The id takes part, so an unsaved record with id 0 and its saved twin are not equal;
        // mSendMessagePersistParams is never compared.
        if (_id != that._id) return false;
        if (mSize != that.mSize) return false;
        if (mScaledSize != that.mScaledSize) return false;
        if (mScaleFactor != that.mScaleFactor) return false;
        if (mIsLocal != that.mIsLocal) return false;
        if (mHasThumbnail != that.mHasThumbnail) return false;
        if (mUri != null ? !mUri.equals(that.mUri) : that.mUri != null) return false;
        if (mFullName != null ? !mFullName.equals(that.mFullName) : that.mFullName != null)
            return false;
        if (mFilePath != null ? !mFilePath.equals(that.mFilePath) : that.mFilePath != null)
            return false;
        if (mPartId != null ? !mPartId.equals(that.mPartId) : that.mPartId != null) return false;
        if (mFileId != null ? !mFileId.equals(that.mFileId) : that.mFileId != null) return false;
        if (mCid != null ? !mCid.equals(that.mCid) : that.mCid != null) return false;
        if (mType != null ? !mType.equals(that.mType) : that.mType != null) return false;
        // Enums compare by identity, which also covers a null on either side.
        if (mCategory != that.mCategory) return false;
        return mSourceType == that.mSourceType;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves. For _id 1 this gives
        // 1, and with mSize 0 the next step gives 31 * 1 + 0 = 31.
        int result = (int) (_id ^ (_id >>> 32));
        // Each later field is mixed in as 31 * result plus its hash, using 0 for null and 1 or 0
        // for booleans. The fields are the same ones equals compares, so equal records hash alike.
        result = 31 * result + (int) (mSize ^ (mSize >>> 32));
        result = 31 * result + (int) (mScaledSize ^ (mScaledSize >>> 32));
        result = 31 * result + mScaleFactor;
        result = 31 * result + (mUri != null ? mUri.hashCode() : 0);
        result = 31 * result + (mFullName != null ? mFullName.hashCode() : 0);
        result = 31 * result + (mFilePath != null ? mFilePath.hashCode() : 0);
        result = 31 * result + (mPartId != null ? mPartId.hashCode() : 0);
        result = 31 * result + (mFileId != null ? mFileId.hashCode() : 0);
        result = 31 * result + (mCid != null ? mCid.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mIsLocal ? 1 : 0);
        result = 31 * result + (mHasThumbnail ? 1 : 0);
        result = 31 * result + (mCategory != null ? mCategory.hashCode() : 0);
        result = 31 * result + (mSourceType != null ? mSourceType.hashCode() : 0);
        return result;
    }

    /**
     * ORMLite writes this object's id into send_params_id when the row is saved.
     */
    public void setSendMessagePersistParams(SendMessagePersistParamsImpl sendMessagePersistParams) {
        mSendMessagePersistParams = sendMessagePersistParams;
    }

    /**
     * Same result as the copy constructor: the id is kept and the parent params link is left null.
     */
    @Override
    public AttachPersistInfo copy() {
        return new AttachPersistInfo(this);
    }

    /**
     * Package-private, so only code in this package can name these constants; the category column
     * stores the constant name.
     */
    enum Category {
        INITIAL, INLINE, ADDED, EXISTING_ON_SERVER, REMOVED
    }
}
