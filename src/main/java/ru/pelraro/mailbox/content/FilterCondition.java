/*
 * Maps one named condition of a filter to its own ORMLite table, linked to the owning Filter
 * through a foreign column. Equality and hashing use the owner, the name and the value but never
 * the generated key, so two rows with the same content compare equal.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = FilterCondition.TABLE_NAME)
public class FilterCondition implements Serializable, Identifier<Integer> , RawId<Integer>{

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.tormail.mail.ru.content.filter_conditions_table";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.filter_conditions_table";

	public static final String CONTENT_URI_PATH = "filters";

	private static final long serialVersionUID = -8106188785961042686L;

	public static final Uri CONTENT_URI = Uri.parse("content://tormail.mail.ru.content/account");

	private static final String COL_NAME_NAME = "name";

	private static final String COL_NAME_VALUE = "value";

	public static final String COL_NAME_FILTER = "filter_id";

	public static final String TABLE_NAME = "filter_conditions_table";

	/**
	 * Database-generated key. getId and getGeneratedId both read it, and setId and setGeneratedId
	 * both write it, so the two interfaces share one value.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int _id;

	@DatabaseField(columnName = COL_NAME_NAME)
	private String mName;

	@DatabaseField(columnName = COL_NAME_VALUE)
	private String mValue;

	/**
	 * ORMLite stores the owning filter's generated key in the filter_id column.
	 */
	@DatabaseField(columnName = COL_NAME_FILTER, foreign = true)
	private Filter mFilter;

	public FilterCondition() {
	}

	public FilterCondition(String name, String value, Filter filter) {
		mName = name;
		mValue = value;
		mFilter = filter;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	@Override
	public Integer getId() {
		return _id;
	}

	@Override
	public void setId(Integer id) {
		_id = id;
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
     * Exact, case-sensitive match on "from"; throws if the name is null.
     */
    public boolean isFrom(){
        return getName().equals("from");
    }

    @Override
    public boolean equals(Object o) {
	if (this == o) return true;
	if (o == null || getClass() != o.getClass()) return false;

	FilterCondition condition = (FilterCondition) o;

	// Delegates to Filter.equals, so two owners match only when their string id, read flag,
	// enabled flag and destination folder all match.
	if (mFilter != null ? !mFilter.equals(condition.mFilter) : condition.mFilter != null)
	    return false;
	if (mName != null ? !mName.equals(condition.mName) : condition.mName != null) return false;
	if (mValue != null ? !mValue.equals(condition.mValue) : condition.mValue != null)
	    return false;

	return true;
    }

    @Override
    public int hashCode()
    {
	// Nulls count as 0. With owner hash 1, name hash 2 and value hash 3, the result is
	// (31*1+2)*31+3 = 1026.
	int result = mFilter != null ? mFilter.hashCode() : 0;
	result = 31 * result + (mName != null ? mName.hashCode() : 0);
	result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
	return result;
    }
}
