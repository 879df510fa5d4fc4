/*
 * Draws one string centred in its bounds with the paint it was given.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a text centred in its bounds with the given paint.
 */
public abstract class TextDrawable extends Drawable {

    private final String mText;
    private final Paint mPaint;
    private final Rect mTextBounds = new Rect();

    protected TextDrawable(String text, Paint paint) {
        // A null text draws nothing rather than failing in draw.
        mText = text == null ? "" : text;
        mPaint = paint;
        // The caller's Paint is changed in place and keeps these settings for any other use.
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Measures the text on every draw, into one reused Rect.
        mPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        float x = bounds.exactCenterX();
        // Text bounds are measured from the baseline. Example: bounds 0 to 100 give a centre of
        // 50. Glyphs from -30 to 0 have a centre of -15, so the baseline is 65 and the glyphs span
        // 35 to 65, centred on 50.
        float y = bounds.exactCenterY() - mTextBounds.exactCenterY();
        canvas.drawText(mText, x, y, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the paint's colour.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // The size is whatever the bounds are, so it is 0 until bounds are set.
        return getBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        return getBounds().height();
    }
}
