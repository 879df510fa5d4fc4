/*
 * Wraps a cursor so it always exposes _data and mime_type columns, appending virtual ones after
 * the real columns when the wrapped cursor lacks them. An index field of -1 marks a column the
 * cursor already has; otherwise it holds the virtual column's position. The virtual _data column
 * reads as null and the virtual mime_type as the constructor's value, both typed as strings.
 */
package unnamed;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Arrays;

public class ExtraColumnsCursor extends CursorWrapper {
	final int dataColumnIndex;
	final int mimeColumnIndex;
	private final String mimeTypeValue;

	public ExtraColumnsCursor(Cursor cursor, String mimeTypeValue) {
		super(cursor);
		if(cursor.getColumnIndex("_data") >= 0){
			// -1 means the real column exists; otherwise the virtual one takes the first slot past
			// the real columns.
			dataColumnIndex = -1;
		} else {
			dataColumnIndex = cursor.getColumnCount();
		}
		if (cursor.getColumnIndex("mime_type") >= 0) {
			mimeColumnIndex = -1;
		} else {
			// Example: with 5 real columns and neither present, _data is 5 and mime_type is 6;
			// with only _data present, mime_type is 5.
			if(dataColumnIndex == -1) {
				mimeColumnIndex = cursor.getColumnCount();
			} else {
				mimeColumnIndex = dataColumnIndex + 1;
			}
		}
		this.mimeTypeValue = mimeTypeValue;
	}

	@Override
	public int getColumnCount() {
		int count = super.getColumnCount();
		// Adds one per virtual column, so 5 real columns lacking both report 7.
		if (!hasDataColumn()) {
			++count;
		}
		if (!hasMimeColumn()) {
			++count;
		}
		return count;
	}

	@Override
	public int getColumnIndex(String columnName) {
		if (!hasDataColumn() && "_data".equalsIgnoreCase(columnName)) {
			return dataColumnIndex;
		}
		if (!hasMimeColumn() && "mime_type".equalsIgnoreCase(columnName)) {
			return mimeColumnIndex;
		}
		return super.getColumnIndex(columnName);
	}

	@Override
	public String getColumnName(int idx) {
		// A real column's index field is -1, which no valid index matches, so real names pass
		// through.
		if (idx == dataColumnIndex) {
			return "_data";
		} else if (idx == mimeColumnIndex) {
			return "mime_type";
		} else {
			return super.getColumnName(idx);
		}
	}

	@Override
	public String[] getColumnNames() {
		if (hasDataColumn() && hasMimeColumn()) {
			return super.getColumnNames();
		}
		else {
			// copyOf pads the array with nulls up to the enlarged count, and the virtual names
			// then fill those appended slots.
			final String[] ownColumns =  Arrays.copyOf(super.getColumnNames(), getColumnCount());
			if (!hasDataColumn()) {
				ownColumns[dataColumnIndex] = "_data";
			}
			if (!hasMimeColumn()) {
				ownColumns[mimeColumnIndex] = "mime_type";
			}
			return ownColumns;
		}
	}

	@Override
	public String getString(int index) {
		if(!hasDataColumn() && index == dataColumnIndex) {
			return null;
		} else if (!hasMimeColumn() && index == mimeColumnIndex) {
			return mimeTypeValue;
		} else {
			return super.getString(index);
		}
	}

	@Override
	public int getType(int index) {
		// Only the virtual column indexes are answered here; every other index goes to the wrapped
		// cursor.
		if ((hasDataColumn() || index != dataColumnIndex)
				&& (hasMimeColumn() || index != mimeColumnIndex)) {
			return super.getType(index);
		} else {
			return Cursor.FIELD_TYPE_STRING;
		}
	}

	private boolean hasDataColumn() {
		return dataColumnIndex == -1;
	}

	private boolean hasMimeColumn() {
		return mimeColumnIndex == -1;
	}
}
