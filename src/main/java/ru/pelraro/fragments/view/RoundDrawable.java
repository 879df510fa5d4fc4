/*
 * Draws a bitmap clipped to a rounded rectangle. A clamping BitmapShader fills the paint,
 * onBoundsChange shrinks the bounds by the margin into mRect, and draw paints mRect with the
 * corner radius. The shader's local matrix, set through setMatrix, places the bitmap inside that
 * rect, and a copy is kept so getMatrix can return it. When built from a RecyclingBitmapDrawable
 * or a CachedAvatarDrawable, the source is kept, and the display, cache, reuse and worker-task
 * calls are forwarded to it. Its constant state rebuilds a plain instance from the same bitmap.
 */
package ru.pelraro.fragments.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.BitmapWorkerTaskProvider;
import unnamed.ImageWorker;
import unnamed.Recyclable;
import unnamed.RecyclingBitmapDrawable;

@LogConfig(logLevel = Level.D, logTag = "RoundDrawable")
public class RoundDrawable extends Drawable implements Recyclable, BitmapWorkerTaskProvider {
    /**
     * The area actually painted: the bounds inset by mMargin on every side, recomputed only in
     * onBoundsChange.
     */
    private final RectF mRect = new RectF();
    private final BitmapShader mBitmapShader;
    private final Paint mPaint;
    private final int mWidth;
    private final int mHeight;
    /**
     * Holds a copy of the last matrix passed to setMatrix. It starts as identity and is what
     * getMatrix returns.
     */
    private final Matrix mMatrix = new Matrix();
    private final Bitmap mBitmap;
    /**
     * At most one of the two wrapped drawables is non-null, depending on which public constructor
     * ran. They are used only to forward calls.
     */
    private final ImageWorker.CachedAvatarDrawable mWrappedAsyncDrawable;
    private final RecyclingBitmapDrawable mWrappedRecycleDrawable;
    private final RoundDrawableConstantState mConstantState;
    private float mCornerRadius;
    private int mMargin;

    private static final boolean USE_VIGNETTE = false;

    private RoundDrawable(Bitmap bitmap, float cornerRadius, int margin, final ImageWorker.CachedAvatarDrawable wrappedAsyncDrawable, final RecyclingBitmapDrawable wrappedRecycleDrawable) {
        mCornerRadius = cornerRadius;

        // CLAMP on both axes repeats the edge pixels wherever the shader matrix leaves part of
        // mRect outside the bitmap.
        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        mBitmap = bitmap;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setShader(mBitmapShader);
        mMargin = margin;
        // Intrinsic sizes come from the bitmap, not from the inset rect, so the margin does not
        // change the reported size.
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        mWrappedAsyncDrawable = wrappedAsyncDrawable;
        mWrappedRecycleDrawable = wrappedRecycleDrawable;
        mConstantState = new RoundDrawableConstantState();
    }

    public RoundDrawable(Bitmap bitmap, float cornerRadius, int margin) {
        this(bitmap, cornerRadius, margin, null, null);
    }

    public RoundDrawable(RecyclingBitmapDrawable bitmapDrawable, float cornerRadius, int margin) {
        this(bitmapDrawable.getBitmap(), cornerRadius, margin, null, bitmapDrawable);
    }

    public RoundDrawable(final ImageWorker.CachedAvatarDrawable asyncDrawable, final float cornerRadius, final int margin) {
        this(asyncDrawable.getBitmap(), cornerRadius, margin, asyncDrawable, null);
    }

    @Override
    public ImageWorker.BitmapWorkerTask getBitmapWorkerTask() {
        // Returns null when no CachedAvatarDrawable was wrapped, so callers see no pending load
        // for this drawable.
        return mWrappedAsyncDrawable == null ? null : mWrappedAsyncDrawable.getBitmapWorkerTask();
    }

    @Override
    public void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        // Example: bounds (0, 0, 100, 100) with margin 2 give mRect (2, 2, 98, 98).
        mRect.set(bounds.left + mMargin, bounds.top + mMargin, bounds.right - mMargin, bounds.bottom - mMargin);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Only mRect is painted. The corners and the margin stay transparent, which is why
        // getOpacity reports TRANSLUCENT.
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
    }

    /**
     * mMatrix keeps a copy for getMatrix, while the caller's matrix goes to the shader. No
     * invalidate is issued here.
     */
    public void setMatrix(Matrix matrix) {
        mMatrix.set(matrix);
        mBitmapShader.setLocalMatrix(matrix);
    }

    public Matrix getMatrix() {
        return mMatrix;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        // invalidateSelf makes the new radius show on the next draw.
        mCornerRadius = cornerRadius;
        invalidateSelf();
    }

    public int getMargin() {
        return mMargin;
    }

    public void setMargin(final int margin) {
        // Only the field changes. mRect keeps the old inset until onBoundsChange runs again.
        mMargin = margin;
    }

    @Override
    public void setIsDisplayed(boolean b) {
        if (mWrappedRecycleDrawable != null) {
            mWrappedRecycleDrawable.setIsDisplayed(b);
        }
    }

    @Override
    public void setIsCached(boolean b) {
        if (mWrappedRecycleDrawable != null) {
            mWrappedRecycleDrawable.setIsCached(b);
        }
    }

    @Override
    public boolean canBeReused() {
        // Without a wrapped RecyclingBitmapDrawable the drawable always reports that it cannot be
        // reused.
        if (mWrappedRecycleDrawable != null) {
            return mWrappedRecycleDrawable.canBeReused();
        }
        return false;
    }

    public RectF getRect() {
        return mRect;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public ConstantState getConstantState() {
        return mConstantState;
    }

    class RoundDrawableConstantState extends Drawable.ConstantState {
        private RoundDrawableConstantState() {
        }

        @Override
        public Drawable newDrawable() {
            // The new drawable shares the bitmap and takes the current radius and margin. It has
            // no wrapped drawable and an identity matrix.
            return new RoundDrawable(mBitmap, getCornerRadius(), mMargin);
        }

        @Override
        public int getChangingConfigurations() {
            // Returns 0, meaning no configuration change makes this state invalid.
            return 0;
        }
    }
}
