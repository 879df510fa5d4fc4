/*
 * Wraps a list adapter so that each of its rows is a horizontal LinearLayout of equal-width cells
 * filled from consecutive items. Change and invalidation events of the wrapped adapter are
 * forwarded, so a list showing the wrapper refreshes with it. The row limit can be changed later
 * through setRowCount.
 */
package unnamed;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Lays out the items of a list adapter as a grid: each row holds up to columnCount items side by
 * side, and at most rowCount rows are shown.
 */
public class GridAdapterWrapper extends BaseAdapter {

    private final ListAdapter mAdapter;
    private final int mColumnCount;
    private int mRowCount;

    public GridAdapterWrapper(ListAdapter adapter, int rowCount, int columnCount) {
        mAdapter = adapter;
        mRowCount = rowCount;
        // At least one column, so getCount never divides by zero and the cell loop always adds a
        // cell.
        mColumnCount = Math.max(1, columnCount);
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setRowCount(int rowCount) {
        mRowCount = rowCount;
    }

    @Override
    public int getCount() {
        // Ceiling division: 7 items in 3 columns give (7+2)/3 = 3 rows. min then caps that at the
        // row limit, and max with 0 keeps a negative limit from giving a negative count.
        int rows = (mAdapter.getCount() + mColumnCount - 1) / mColumnCount;
        return Math.max(0, Math.min(rows, mRowCount));
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never enabled, so the list does not treat them as clickable or selectable.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is built on each call and convertView is ignored. Each cell view is also
        // requested from the wrapped adapter with no view to recycle.
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        int first = position * mColumnCount;
        for (int column = 0; column < mColumnCount; column++) {
            int index = first + column;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (index < mAdapter.getCount()) {
                row.addView(mAdapter.getView(index, null, row), params);
            } else {
                // Cells past the last item get an empty view with the same weight, so a short row
                // keeps the other cells at full-grid width. E.g. 7 items in 3 columns leave two
                // blank cells in the third row.
                row.addView(new View(parent.getContext()), params);
            }
        }
        return row;
    }
}
