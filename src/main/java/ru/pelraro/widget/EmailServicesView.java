/*
 * List view that shows its adapter's items as a grid by wrapping the adapter in a
 * GridAdapterWrapper with a row and column count. Item height and column count come from layout
 * attributes. Each measure pass works out the row count from the height given through
 * setAvailableHeight and pushes it into the wrapper. An adapter has to be set through setAdapter
 * before the first measure, since onMeasure casts it.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import unnamed.R;
import unnamed.GridAdapterWrapper;

public class EmailServicesView extends ListView {

	private int itemHeight;
	private int rowCount;
	private int columnCount;
	private int availableHeight;

	public EmailServicesView(Context context) {
		this(context, null);
	}

	public EmailServicesView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EmailServicesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		readAttributes(context, attrs, defStyle);

	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = null;
		try {
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EmailServicesView, defStyle, 0);

            itemHeight = a.getDimensionPixelSize(R.styleable.EmailServicesView_itemHeight, getDefaultItemHeight());
            columnCount = a.getInt(R.styleable.EmailServicesView_columnCount, 6);
		} finally {
            if (a != null) {
            a.recycle();
            }
		}
	}
	private int getDefaultItemHeight()
	{
		// 64 density-independent units scaled by the horizontal dpi: at an xdpi of 320 this gives
		// 64 × 2 = 128 pixels.
		return Math.round(64 * (getContext().getResources().getDisplayMetrics().xdpi / 160));
	}

	public void setAdapter(ListAdapter adapter) {
		// Before the first measure pass rowCount is still 0, so the wrapper starts with no rows.
		super.setAdapter(new GridAdapterWrapper(adapter, rowCount, columnCount));
	};

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));

		// A height of 500 with 10 pixels of top and bottom padding and 96-pixel items gives 480 /
		// 96 = 5 rows; the integer division drops a partial row.
		rowCount = (availableHeight - getPaddingTop() - getPaddingBottom()) / itemHeight;
		getWrapperAdapter().setRowCount(rowCount);
		getWrapperAdapter().notifyDataSetChanged();
	};

	public void setAvailableHeight(int height) {
		availableHeight = height;
	}

	private GridAdapterWrapper getWrapperAdapter() {
		return (GridAdapterWrapper) getAdapter();
	}

    /**
     * Сплошной цвет фона списка
     */
    @Override
    public int getSolidColor() {
        return getResources().getColor(R.color.email_services_background);
    }
}
