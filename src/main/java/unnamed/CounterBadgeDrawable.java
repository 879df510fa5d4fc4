/*
 * Draws a drawer icon with a count badge built from three stacked layers: the icon, a
 * rounded-rectangle background and the count text. The text layer sizes itself from the text and
 * right-aligns within the bounds it is given, and the background is then fitted around that text
 * rectangle, grown by four offsets. Setting a count updates the alpha of text and background,
 * re-measures the text and refits the background before invalidating. The layer order matters,
 * because the text and background are fetched back by index 2 and 1.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import tormail.mail.ru.R;

public class CounterBadgeDrawable extends LayerDrawable {

    /**
     * Margins, read from dimensions, added around the text rectangle on each side to size the
     * background.
     */
    private final int leftOffset;
    private final int topOffset;
    private final int rightOffset;
    private final int bottomOffset;
    private final int opaqueAlpha;

    public CounterBadgeDrawable(final Context context) {
        super(createLayers(context));
        Resources resources = context.getResources();
        leftOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_left_offset);
        topOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_top_offset);
        rightOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_right_offset);
        bottomOffset = resources.getDimensionPixelSize(R.dimen.counter_round_rect_bottom_offset);
        // Alpha given to the text and background whenever the count is non-zero.
        opaqueAlpha = context.getResources().getInteger(R.integer.ab_counter_opaque);
    }

    private static Drawable[] createLayers(Context context) {
        Resources resources = context.getResources();
        return new Drawable[] {
                new DrawerIconDrawable(resources),
                resources.getDrawable(R.drawable.counter_round_rect),
                new CounterTextDrawable(context)};
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // The parent call sets the bounds of every layer, which makes the text layer recompute its
        // rectangle; only then can the background be fitted to it.
        super.setBounds(left, top, right, bottom);
        updateCounterBounds();
    }

    private void updateCounterBounds() {
        getBackgroundDrawable().setBounds(computeBounds());
    }

    private Rect computeBounds() {
        final Rect rect = new Rect();
        // The float text rectangle is rounded first and then grown; for example a text rectangle
        // from 70.4 to 100 with 4 px side offsets gives 66 to 104.
        getCounter().getTextRect().round(rect);
        rect.set(rect.left - leftOffset, rect.top - topOffset, rect.right + rightOffset, rect.bottom + bottomOffset);
        return rect;
    }

    private CounterTextDrawable getCounter() {
        // The cast depends on createLayers putting the text drawable at index 2.
        return (CounterTextDrawable) getDrawable(2);
    }

    private Drawable getBackgroundDrawable() {
        return getDrawable(1);
    }

    public void setCount(long count) {
        // A zero count gives alpha 0, which hides both the number and its background while the
        // icon stays visible.
        int countAlpha = alphaFor(count);

        getCounter().setAlpha(countAlpha);
        getBackgroundDrawable().setAlpha(countAlpha);

        // Changing the count re-applies the text layer's saved bounds, which re-measures its
        // rectangle before the background is refitted below.
        getCounter().setCount(count);
        updateCounterBounds();
        invalidateSelf();
    }

    private int alphaFor(long newCount) {
        return newCount == 0 ? 0 : opaqueAlpha;

    }

    static class DrawerIconDrawable extends InsetDrawable {
        public DrawerIconDrawable(Resources res) {
            super(VectorDrawableCompat.create(res, R.drawable.ic_action_drawer, null), 0);
        }

        @Override
        public boolean setState(int[] stateSet) {
            // Ignores the requested state and always applies focused and enabled, so the icon
            // looks the same in every state.
            return super.setState(new int[] {android.R.attr.state_window_focused, android.R.attr.state_enabled});
        }
    }

    static class CounterTextDrawable extends Drawable {

        /**
         * Holds the bounds as passed in, before they are shrunk to fit the text, so they can be
         * re-measured when the count changes.
         */
        private final Rect textBounds = new Rect();

        /**
         * Reused for every measurement and read by the outer drawable to place the background.
         */
        private final RectF textRect = new RectF();

        private final TextPaint paint;

        private final int minWidth;

        private final int textTopOffset;

        private long count;

        public CounterTextDrawable(Context context) {
            final Resources res = context.getResources();
            paint = new TextPaint();
            initPaint(res);
            minWidth = res.getDimensionPixelSize(R.dimen.top_bar_counter_min_width);
            textTopOffset = res.getDimensionPixelSize(R.dimen.counter_text_top_offset);
        }

        private void initPaint(Resources res) {
            paint.setFakeBoldText(true);
            paint.setAntiAlias(true);
            paint.setColor(res.getColor(R.color.counter_text));
            paint.setTextSize(res.getDimension(R.dimen.counter_text_size));
        }

        private void drawCount(Canvas canvas) {
            String text = getText();
            // The text is centered in a layout as wide as the measured bounds and drawn from their
            // top-left corner.
            StaticLayout textLayout = new StaticLayout(text, getPaint(), getBounds().width(), Layout.Alignment.ALIGN_CENTER, 1, 1, false);
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            textLayout.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // The requested bounds are saved before being replaced with the text-sized bounds.
            setTextBounds(left, top, right, bottom);
            final Rect bounds = measureBounds(left, top, right, bottom);
            super.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }

        private void setTextBounds(int left, int top, int right, int bottom) {
            textBounds.set(left, top, right, bottom);
        }

        /**
         * The rectangle keeps the given right edge, starts the top offset below the given top and
         * is one text line tall. Its width is the larger of the text width and the minimum width;
         * for example right 100, text width 12 and minimum 20 give left 80.
         */
        private Rect measureBounds(float left, float top, float right, float bottom) {
            String text = getText();
            float textWidth = getPaint().measureText(text, 0, text.length());
            float height = getPaint().descent() - getPaint().ascent();
            // Writes into the shared field, so getTextRect always reflects the latest measurement.
            RectF textRect = this.textRect;
            textRect.right = right;
            textRect.top = getTextTopOffset() + top;
            textRect.bottom = getTextTopOffset() + top + height;
            textRect.left = textRect.right - (getMinWidth() > textWidth ? getMinWidth() : textWidth);
            Rect resultBounds = new Rect();
            textRect.round(resultBounds);
            return resultBounds;
        }

        @Override
        public void draw(Canvas canvas) {
            drawCount(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            getPaint().setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            getPaint().setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        private TextPaint getPaint() {
            return paint;
        }

        private String getText() {
            // Counts above 99 show "99+", so 100 becomes "99+" while 99 stays "99".
            return getCount() > 99 ? "99+" : String.valueOf(getCount());
        }

        private long getCount() {
            return count;
        }

        private int getMinWidth() {
            return minWidth;
        }

        private int getTextTopOffset() {
            return textTopOffset;
        }

        private RectF getTextRect() {
            return textRect;
        }

        private void setCount(long count) {
            this.count = count;
            // Re-applies the saved outer bounds so the width is measured again for the new text.
            setBounds(textBounds);
        }
    }
}
