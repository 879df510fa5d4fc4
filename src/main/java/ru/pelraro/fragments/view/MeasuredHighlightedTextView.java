/*
 * Highlighted text view that really measures itself only until a full set of positive sizes is
 * known. After that it replays those sizes on every later pass, whatever specs arrive.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.HighlightedTextView;

public class MeasuredHighlightedTextView extends HighlightedTextView {

	private int cachedWidth;
	private int cachedHeight;
	private int cachedMeasuredWidth;
	private int cachedMeasuredHeight;
	

	public MeasuredHighlightedTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MeasuredHighlightedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeasuredHighlightedTextView(Context context) {
		super(context);
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getWidth and getHeight stay 0 until the view has been laid out. A measure before the
		// first layout therefore stores zeros, and the next pass measures again. Once all four
		// values are positive, the specs are ignored for good.
		if(hasCachedSize()) {
			setMeasuredDimension(cachedMeasuredWidth, cachedMeasuredHeight);
			setWidth(cachedWidth);
			setHeight(cachedHeight);

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			cachedWidth = getWidth();
			cachedHeight  = getHeight();
			cachedMeasuredWidth = getMeasuredWidth();
			cachedMeasuredHeight = getMeasuredHeight();
		}
	}

	private boolean hasCachedSize() {
		return cachedMeasuredHeight > 0 && cachedMeasuredWidth > 0 && cachedHeight > 0 && cachedWidth > 0;
	}

}
