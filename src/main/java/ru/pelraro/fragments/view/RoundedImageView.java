/*
 * An image view that turns any bitmap-backed image it receives into a RoundDrawable, using a
 * corner radius and margin read from XML attributes. Matrix handling is redirected: setImageMatrix
 * and getImageMatrix go to the RoundDrawable's shader matrix, and for a CrossFadeDrawable each
 * layer gets its own matrix. A radius of -1 resolves to the view width, so setFrame reapplies the
 * radius whenever the frame changes. draw also stretches the drawable over the full view before
 * painting.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import unnamed.CrossFadeDrawable;
import unnamed.ImageWorker;
import unnamed.QuickActionResources;
import unnamed.RecyclingBitmapDrawable;

public class RoundedImageView extends FramedImageView {
    /**
     * Becomes -1 after readAttributes when the attribute is absent. resolveCornerRadius reads -1
     * as "use the view width".
     */
    private float mCornerRadius = 0.0f;
    private int mMargin = 0;

    public RoundedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);
    }

    public RoundedImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(final Context context) {
        this(context, null);
    }

    private void readAttributes(final AttributeSet attrs) {
        TypedArray array = null;
        try {
            array = getContext().getTheme().obtainStyledAttributes(attrs, QuickActionResources.styleable.RoundedImageView, 0, 0);

            // Index 1 holds the corner radius and index 2 the margin. The defaults are -1
            // (width-based radius) and 2 px.
            mCornerRadius = array.getDimension(1, -1.0f);
            mMargin = array.getDimensionPixelOffset(2, 2);
        } finally {
            // Recycling in finally returns the TypedArray even if reading a value throws.
            if (array != null) {
                array.recycle();
            }
        }
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        if (bm == null) {
            // A null bitmap clears the image through the plain ImageView path.
            super.setImageDrawable(null);
        } else if (getDrawingCache() == null || !getDrawingCache().equals(bm)) {
            // A new RoundDrawable is built only when the bitmap is not equal to the view's drawing
            // cache.
            applyRoundDrawable(new RoundDrawable(bm, resolveCornerRadius(), mMargin));
        }
    }

    @Override
    public void setImageResource(int resId) {
        // The resource is decoded only when its drawable differs from the current one.
        if (getDrawable() == null || !getDrawable().equals(getResources().getDrawable(resId))) {
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);

            // decodeResource gives null when the resource is not a decodable bitmap, for example
            // an XML drawable. That case is shown unrounded by ImageView.
            if (bitmap != null) {
                applyRoundDrawable(new RoundDrawable(bitmap, resolveCornerRadius(), mMargin));
            } else {
                super.setImageResource(resId);
            }
        }
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        if (getDrawable() == null || !getDrawable().equals(drawable)) {
            if (drawable instanceof BitmapDrawable) {
                // A BitmapDrawable without a bitmap gives the shader nothing to draw, so it is
                // shown as is.
                if (((BitmapDrawable) drawable).getBitmap() == null) {
                    super.setImageDrawable(drawable);
                } else {
                    // The recycling and avatar wrappers are matched before the generic case, so
                    // the RoundDrawable keeps them and forwards recycling flags or its worker
                    // task.
                    if (drawable instanceof RecyclingBitmapDrawable) {
                        applyRoundDrawable(new RoundDrawable(((RecyclingBitmapDrawable) drawable), resolveCornerRadius(), mMargin));
                    } else if (drawable instanceof ImageWorker.CachedAvatarDrawable) {
                        applyRoundDrawable(new RoundDrawable(((ImageWorker.CachedAvatarDrawable) drawable), resolveCornerRadius(), mMargin));
                    } else {
                        applyRoundDrawable(new RoundDrawable(((BitmapDrawable) drawable).getBitmap(), resolveCornerRadius(), mMargin));
                    }
                }
            } else if (drawable instanceof CrossFadeDrawable) {
                ((CrossFadeDrawable) drawable).setCornerRadius(resolveCornerRadius());
                ((CrossFadeDrawable) drawable).setMargin(mMargin);
                // A CrossFadeDrawable is reconfigured with this view's radius and margin and
                // installed as is, not wrapped.
                super.setImageDrawable(drawable);
            } else if (drawable instanceof RoundDrawable) {
                ((RoundDrawable) drawable).setCornerRadius(resolveCornerRadius());
                ((RoundDrawable) drawable).setMargin(mMargin);
                // An existing RoundDrawable is updated in place rather than wrapped a second time.
                super.setImageDrawable(drawable);
            } else {
                // Any other drawable is shown unrounded.
                super.setImageDrawable(drawable);
            }
        }
    }

    void applyRoundDrawable(final RoundDrawable roundDrawable) {
        // Copies the current image matrix into the shader before installing, so the first draw
        // keeps the same placement. While a RoundDrawable is set, getImageMatrix returns that
        // drawable's matrix.
        roundDrawable.setMatrix(getImageMatrix());
        super.setImageDrawable(roundDrawable);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Bounds are reset to the full view before each draw, so the inset rect, computed in
        // onBoundsChange, follows the view size.
        if ((getDrawable() instanceof RoundDrawable || getDrawable() instanceof CrossFadeDrawable) && hasFrame()) {
            getDrawable().setBounds(0, 0, getWidth(), getHeight());
        }
        super.draw(canvas);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // With the -1 sentinel the radius depends on the width, so it is recomputed only when
        // super reports that the frame changed.
        final boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            final Drawable drawable = getDrawable();
            if (drawable instanceof RoundDrawable) {
                ((RoundDrawable) drawable).setCornerRadius(resolveCornerRadius());
            } else if (drawable instanceof CrossFadeDrawable) {
                ((CrossFadeDrawable) drawable).setCornerRadius(resolveCornerRadius());
            }
        }

        return changed;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        final Drawable drawable = getDrawable();
        // For rounded drawables the matrix goes to the shader, and ImageView's own matrix is left
        // untouched.
        if (drawable instanceof RoundDrawable) {
            ((RoundDrawable) drawable).setMatrix(matrix);
        } else if (drawable instanceof CrossFadeDrawable) {
            ((CrossFadeDrawable) drawable).setMatrix(matrix);
        } else {
            super.setImageMatrix(matrix);
        }
    }

    @Override
    protected void updateMatrix(final Drawable drawable, final int availableWidth, final int availableHeight) {
        if (drawable instanceof CrossFadeDrawable) {
            final CrossFadeDrawable fadeDrawable = (CrossFadeDrawable) drawable;
            // Each layer's setMatrix follows the updateMatrix call for that same layer, so each
            // gets the shared matrix computed from its own size.
            super.updateMatrix(fadeDrawable.getFirstDrawable(), availableWidth, availableHeight);
            fadeDrawable.getFirstDrawable().setMatrix(getSharedMatrix());
            super.updateMatrix(fadeDrawable.getSecondDrawable(), availableWidth, availableHeight);
            fadeDrawable.getSecondDrawable().setMatrix(getSharedMatrix());
        } else {
            super.updateMatrix(drawable, availableWidth, availableHeight);
        }
    }

    @Override
    public Matrix getImageMatrix() {
        // Mirrors setImageMatrix: while a RoundDrawable is set, its shader matrix stands in for
        // the view's matrix.
        return getDrawable() instanceof RoundDrawable ? ((RoundDrawable) getDrawable()).getMatrix() : super.getImageMatrix();
    }

    public float resolveCornerRadius() {
        // Example: with the -1 sentinel, a view 96 px wide gets a radius of 96. Any other value is
        // returned unchanged.
        return mCornerRadius == -1.0f ? getWidth() : mCornerRadius;
    }
}
