/*
 * Draws decorations over the tab views it contains: an indicator bar under the selected tab and a
 * short divider at each gap between tabs. Its owner passes in the pager's position and scroll
 * offset through setSelection. onDraw then moves and recolours the indicator from those two
 * values, using the colorizer when one is set and fixed defaults otherwise.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import ru.pelraro.fragments.view.SlidingTabLayout;

/**
 * The row of tabs inside SlidingTabLayout. It draws dividers between tabs and an indicator under
 * the selected tab that follows the page scroll.
 */
public class SlidingTabStrip extends LinearLayout {

    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;
    private static final float INDICATOR_THICKNESS_DP = 3f;
    private static final float DIVIDER_THICKNESS_DP = 1f;
    /**
     * Divider length as a fraction of the strip's height. A 48 px strip gets 24 px dividers that
     * start 12 px from the top.
     */
    private static final float DIVIDER_HEIGHT = 0.5f;

    private final Paint mIndicatorPaint = new Paint();
    private final Paint mDividerPaint = new Paint();
    private final int mIndicatorThickness;

    private int mSelectedPosition;
    private float mSelectionOffset;
    private SlidingTabLayout.TabColorizer mTabColorizer;

    public SlidingTabStrip(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default. This call makes sure the indicator and dividers are
        // drawn.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mIndicatorThickness = Math.round(INDICATOR_THICKNESS_DP * density);
        // Kept to at least one pixel. At density 0.4, round(0.4) is 0, which would make the
        // divider vanish.
        mDividerPaint.setStrokeWidth(Math.max(1, Math.round(DIVIDER_THICKNESS_DP * density)));
    }

    public void setTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        invalidate();
    }

    /**
     * @param position the page the pager is on
     * @param positionOffset how far it has scrolled towards the next page, 0 to 1
     */
    public void setSelection(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        // Repaints so the indicator follows the new position at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // With no tabs, or a position past the last tab, no indicator is drawn; the dividers below
        // are still drawn.
        if (childCount > 0 && mSelectedPosition < childCount) {
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = getIndicatorColor(mSelectedPosition);
            // Mid-scroll, the bar slides and resizes towards the next tab. Take offset 0.25, this
            // tab at 0–100 and the next at 100–220: left becomes 25 and right becomes 130. The
            // last tab has no next tab and keeps its own bounds.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                int nextColor = getIndicatorColor(mSelectedPosition + 1);
                if (color != nextColor) {
                    color = blendColors(nextColor, color, mSelectionOffset);
                }
                View nextTitle = getChildAt(mSelectedPosition + 1);
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1f - mSelectionOffset) * right);
            }
            mIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
        }
        int dividerHeightPx = (int) (DIVIDER_HEIGHT * height);
        int separatorTop = (height - dividerHeightPx) / 2;
        // Draws one divider at the right edge of every tab but the last, centred vertically.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            mDividerPaint.setColor(mTabColorizer != null ? mTabColorizer.getDividerColor(i) : DEFAULT_DIVIDER_COLOR);
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, mDividerPaint);
        }
    }

    private int getIndicatorColor(int position) {
        return mTabColorizer != null ? mTabColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
    }

    /**
     * Weighs color1 by ratio and color2 by the remainder, channel by channel, and truncates the
     * result. Ratio 0.25 with reds of 200 and 100 gives 125. Alpha is dropped, because Color.rgb
     * returns an opaque colour.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }
}
