/*
 * ORMLite entity that stores one integer index per row in "removed_attached_file_indexes", linked
 * by a foreign key to a SendMessagePersistParamsImpl. Copying and equality use only the generated
 * id and the index, never the parent link.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.cache.Copyable;

@DatabaseTable(tableName = RemovedAttachedFileIndex.TABLE_NAME)
public class RemovedAttachedFileIndex implements BaseColumns, Serializable, Identifier<Long>, Copyable<RemovedAttachedFileIndex> {

	public static final String TABLE_NAME = "removed_attached_file_indexes";
	/**
	 * Public so that queries can select these rows by their parent.
	 */
	public static final String SEND_PARAMS_ID = "send_params_id";
	private static final String COL_NAME_INDEX = "index";

	/**
	 * Assigned by the database on insert and 0 until then.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private long _id;
	@DatabaseField(columnName = COL_NAME_INDEX)
	private int mIndex;
	/**
	 * foreignAutoRefresh makes ORMLite load the parent's fields whenever this row is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = SEND_PARAMS_ID)
	private SendMessagePersistParamsImpl mSendMessagePersistParams;

	/**
	 * No-argument constructor that ORMLite needs in order to build instances from rows.
	 */
	public RemovedAttachedFileIndex() {
	}

	public RemovedAttachedFileIndex(int index) {
		this.mIndex = index;
	}

	@Override
	public Long getId() {
		return _id;
	}

	@Override
	public void setId(Long id) {
		_id = id;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public SendMessagePersistParamsImpl getSendMessagePersistParams() {
		return mSendMessagePersistParams;
	}

	public void setSendMessagePersistParams(SendMessagePersistParamsImpl sendMessagePersistParams) {
		mSendMessagePersistParams = sendMessagePersistParams;
	}

	@Override
	public RemovedAttachedFileIndex copy() {
		RemovedAttachedFileIndex index = new RemovedAttachedFileIndex();
		index._id = this._id;
		index.mIndex = this.mIndex;
		return index;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RemovedAttachedFileIndex that = (RemovedAttachedFileIndex) o;

		// Two rows that were never saved both have id 0, so they compare equal whenever their
		// indexes match, whatever their parents are.
		if (_id != that._id) return false;
		if (mIndex != that.mIndex) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of the long id the same way Long.hashCode does, which
		// keeps it consistent with equals.
		int result = (int) (_id ^ (_id >>> 32));
		result = 31 * result + mIndex;
		return result;
	}
}
