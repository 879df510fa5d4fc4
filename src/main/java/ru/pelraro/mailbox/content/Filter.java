/*
 * Maps one mail filter to an ORMLite table row and passes it around as a Serializable value. A
 * filter has two keys: a string id, which drives equality, hashing and natural ordering, and a
 * database-generated integer exposed through RawId. Its conditions sit in their own table and are
 * read back with the filter, while UserComparator orders filters by a stored position rather than
 * by id.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

@DatabaseTable(tableName = Filter.TABLE_NAME)
public class Filter implements BaseColumns, Serializable, Comparable<Filter>, Identifier<String>, RawId<Integer> {

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tormail.mail.ru.content.filters_table";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.filters_table";

	public static final String CONTENT_URI_PATH = "filters";

	private static final long serialVersionUID = 660500031944774455L;

	public static final Uri CONTENT_URI = Uri.parse("content://tormail.mail.ru.content/account");

	private static final String COL_NAME_DEST_FOLDER = "dest_folder";

	public static final String COL_NAME_ACCOUNT = "account";

	private static final String COL_NAME_MARK_READ = "mark_read";

	private static final String COL_NAME_IS_ENABLED = "is_enabled";

	private static final String COL_NAME_FROM_LIST = "from";

	private static final String COL_NAME_ORDER_INDEX = "order_index";

	public static final String TABLE_NAME = "filters_table";

	private static final String COL_NAME_DEST_FOLDER_NAME = "dest_folder_name";

	/**
	 * String key in the "_id" column; together with the account column it forms a unique
	 * combination, so one account cannot store the same id twice.
	 */
	@DatabaseField(columnName = "_id", uniqueCombo = true)
	private String mFilterId;

	/**
	 * Primary key generated by the database on insert; this is the value ORMLite writes into
	 * FilterCondition's foreign column.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int _id;

	@DatabaseField(columnName = COL_NAME_DEST_FOLDER_NAME)
	private String mDestFolderName;

	@DatabaseField(columnName = COL_NAME_DEST_FOLDER)
	private Long mDestFolder;

	@DatabaseField(columnName = COL_NAME_MARK_READ)
	private boolean mMarkRead;

	@DatabaseField(columnName = COL_NAME_IS_ENABLED)
	private boolean mEnabled;

	@DatabaseField(columnName = COL_NAME_ORDER_INDEX)
	private int orderIndex;

	/**
	 * Loaded eagerly, so ORMLite fills this with the filter's condition rows whenever a filter is
	 * read; the ArrayList only serves filters built in code. getFrom and getConditions both return
	 * this same collection.
	 */
	@ForeignCollectionField(columnName = COL_NAME_FROM_LIST, eager = true)
	private Collection<FilterCondition> mConditions = new ArrayList<FilterCondition>();

	@DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
	private String mAccountName;

	public Filter() {

	}

	public Filter(String accountName, String filterId, Long destFolder, String mDestFolderName, boolean markRead, boolean isEnabled) {
		mAccountName = accountName;
		mFilterId = filterId;
		mDestFolder = destFolder;
		mMarkRead = markRead;
		mEnabled = isEnabled;
		this.mDestFolderName = mDestFolderName;
	}

	public void setDestFolderName(String destFolderName) {
		this.mDestFolderName = destFolderName;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setMarkRead(boolean markRead) {
		this.mMarkRead = markRead;
	}

	public void setDestFolder(Long destFolder) {
		this.mDestFolder = destFolder;
	}

	public Collection<FilterCondition> getFrom() {
		return mConditions;
	}

	public String getAccountName() {
		return mAccountName;
	}

	public String getDestFolderName() {
		return mDestFolderName;
	}

	public void setAccountName(String accountName) {
		mAccountName = accountName;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public String getId() {
		return mFilterId;
	}

	@Override
	public void setId(String id) {
		this.mFilterId = id;
	}

	@Override
	public Integer getGeneratedId() {
		return _id;
	}

	@Override
	public void setGeneratedId(Integer id) {
		_id = id;
	}

	public static Uri getContentUri(String account) {
		return Uri.withAppendedPath(Filter.CONTENT_URI, account + "/" + Filter.CONTENT_URI_PATH);
	}

	@Override
	public int compareTo(Filter filter) {
		// Natural order follows the string id, not the user's order; throws if either id is null.
		return getId().compareTo(filter.getId());
	}

	/**
	 * Unboxes the stored Long, so a destination folder must be set before this is called.
	 */
	public long getDestFolder() {
		return mDestFolder;
	}

	public boolean isRead() {
		return mMarkRead;
	}

	public void setConditions(Collection<FilterCondition> conditions) {
		mConditions = conditions;
	}

	public Collection<FilterCondition> getConditions() {
		return mConditions;
	}

	public void setOrderIndex(int index) {
		orderIndex = index;
	}

	public Integer getOrderIndex() {
		return orderIndex;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Filter)) {
			return false;
		}

		Filter filter = (Filter) o;

		// The server filter id and what an edit changes, so a merge updates an edited filter;
		// throws if this filter's id is null.
		return mFilterId.equals(filter.mFilterId) && mMarkRead == filter.mMarkRead && mEnabled == filter.mEnabled
				&& (mDestFolder != null ? mDestFolder.equals(filter.mDestFolder) : filter.mDestFolder == null);
	}

	@Override
	public int hashCode() {
		// Uses only the string id, which stays consistent with equals because equal filters share
		// that id; a null id hashes to 0.
		return mFilterId != null ? mFilterId.hashCode() : 0;
	}

	/**
	 * Prefers the name MailBoxFolder resolves for the destination folder id, and uses the stored
	 * name only when that lookup returns null.
	 */
	public String getDestFolderName(Context context) {
        String name = MailBoxFolder.getName(context, getDestFolder());
        return name == null ? getDestFolderName() : name;
    }

	public static class UserComparator implements Serializable, Comparator<Filter> {

		private static final long serialVersionUID = 2144162959913006978L;

		@Override
		public int compare(Filter filter1, Filter filter2) {
			// Ascending by orderIndex: for indexes 2 and 5 the result is negative, so the filter
			// at 2 comes first.
			return filter1.getOrderIndex().compareTo(filter2.getOrderIndex());
		}
	}
}
