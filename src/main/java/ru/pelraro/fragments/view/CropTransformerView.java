/*
 * Lets the user pick a square avatar crop over the transform from ImageTransformerView. The crop
 * area is the largest centred square in the view, and the image is scaled so its shorter side
 * fills that square. A translucent shade with a round or square hole and a border is drawn over
 * everything. previousRect remembers the last square, so a later size change rescales and shifts
 * the current transform instead of resetting it. getCropMatrix gives that transform relative to
 * the square's top-left corner. Saved state holds the matrix values and previousRect.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import tormail.mail.ru.R;

public class CropTransformerView extends ImageTransformerView {

    /**
     * Current crop square in view coordinates; the base class uses it as its border rect and as
     * getSize.
     */
    private RectF cropRect;
    /**
     * Empty until the first fit and again after clearData; fitTransform uses emptiness to choose
     * between a fresh fit and a rescale.
     */
    private RectF previousRect;

    /**
     * A value of 0 selects a round hole; any other value gives a square with sharp corners.
     */
    private int cropShape;

    private Paint shadePaint;
    private Paint borderPaint;

    public CropTransformerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readCropShape(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }
        cropRect = new RectF();
        previousRect = new RectF();
        shadePaint = new Paint();
        shadePaint.setColor(getResources().getColor(R.color.translucent_black));
        shadePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.translucent_black));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(3);
    }

    public CropTransformerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropTransformerView(Context context) {
        this(context, null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        // Stores all nine matrix values, so the user's pan and zoom survive recreation.
        getTransformMatrix().getValues(state.matrixValues);
        state.savedRect = previousRect;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State this class did not write is passed to the parent unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        getTransformMatrix().setValues(savedState.matrixValues);
        // With previousRect restored, the next setStartSize takes the rescale branch of
        // fitTransform and keeps the restored transform.
        previousRect = savedState.savedRect;
    }

    /**
     * Recomputes the square from the current size first, because fitTransform reads cropRect.
     */
    @Override
    protected void setStartSize() {
        updateCropRect();
        fitTransform();
    }

    @Override
    protected Matrix getFullScreenMatrix() {
        Matrix matrix = new Matrix();
        scaleToCrop(matrix);
        RectF transformedRect = new RectF();
        matrix.mapRect(transformedRect, getOriginRect());
        final RectF curRect = getSquareRect();
        matrix.postTranslate(
                curRect.centerX() - transformedRect.centerX(),
                curRect.centerY() - transformedRect.centerY());
        return matrix;
    }

    @Override
    protected void moveToCenter() {
        // After refitting, checkBorders from the base class is run against cropRect, which
        // getBorderRect supplies.
        fitTransform();
        checkBorders();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        drawOverlay(canvas);
    }

    public Matrix getCropMatrix() {
        // Example: with a 300x600 view the square is (0,150,300,450), so the shift is (0,-150).
        // The image point under the square's top-left corner then maps to (0,0), and getSize()
        // gives the output side.
        Matrix cropMatrix = new Matrix(getTransformMatrix());
        cropMatrix.postTranslate(
                -cropRect.left,
                -cropRect.top);
        return cropMatrix;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return true;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return true;
    }

    @Override
    public float getSize() {
        return cropRect.width();
    }

    @Override
    protected float getFittedSide(RectF rect) {
        return Math.min(Math.abs(rect.top - rect.bottom),
                Math.abs(rect.right - rect.left));
    }

    @Override
    protected void clearData() {
        super.clearData();
        previousRect.setEmpty();
    }

    @Override
    protected RectF getBorderRect() {
        return cropRect;
    }

    @Override
    protected void fling(float velocityX, float velocityY) {
        // Flings are dropped as soon as isEdgeReached holds.
        if (!isEdgeReached()) {
            super.fling(velocityX, velocityY);
        }
    }

    private void readCropShape(Context context) {
        // The shape comes from a fixed theme style, not from this view's XML attributes.
        TypedArray a = context.getTheme().obtainStyledAttributes(R.style.BaseCropAvatarTheme_CropAvatarTheme,
                new int[] {R.attr.cropShape});
        try {
            cropShape = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }
    }

    private boolean isCircleShape() {
        return cropShape == 0;
    }

    private void updateCropRect() {
        cropRect.set(getSquareRect());
    }

    // True if the image fits vertically or one of its vertical edges is inside the view
    private boolean isEdgeReached() {
        // Only the vertical axis is checked; the horizontal position never blocks a fling.
        RectF transformRect = getTransformRect();
        return transformRect.height() <= getHeight()
                || transformRect.top >= 0 || transformRect.bottom <= getHeight();
    }

    private RectF getSquareRect() {
        // Example: a 300x600 view gives dHeight 150 and vertical layout, so (0,150,300,450); a
        // 600x300 view gives (150,0,450,300). A square view gives the whole view.
        final float dHeight = Math.abs(getHeight() - getWidth()) / 2f;
        final boolean verticalScroll = getHeight() > getWidth();
        final float left = verticalScroll ? 0 : dHeight;
        final float top = verticalScroll ? dHeight : 0;
        final float right = verticalScroll ? getWidth() : getHeight() + dHeight;
        final float bottom = verticalScroll ? getWidth() + dHeight : getHeight();
        return new RectF(left, top, right, bottom);
    }

    private void drawOverlay(Canvas canvas) {
        // The hole is inset from the square by the padding dimension on every side.
        float radius = getSize() / 2 - getResources().getDimensionPixelSize(R.dimen.crop_avatar_circle_padding);
        canvas.save();
        Path path = new Path();
        RectF localRect = new RectF(
                cropRect.centerX() - radius,
                cropRect.centerY() - radius,
                cropRect.centerX() + radius,
                cropRect.centerY() + radius
        );
        // For a square shape the radius drops to zero, so both the clip and the border get sharp
        // corners.
        radius = isCircleShape() ? radius : 0;
        path.addRoundRect(localRect, radius, radius, Path.Direction.CW);
        // XOR of the hole path with the full-canvas clip leaves everything except the hole, so the
        // shade darkens only outside it.
        canvas.clipPath(path, Region.Op.XOR);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), shadePaint);
        // The clip is restored before the border is drawn, so the stroke is not clipped at the
        // hole edge.
        canvas.restore();
        canvas.drawRoundRect(localRect, radius, radius, borderPaint);
    }

    /**
     * Функция, вросштабировать изображени под размер cropRect
     */
    private void fitTransform() {
        Matrix matrix = getTransformMatrix();
        // First fit: scale and centre from scratch. Later fits map the old square onto the new
        // one, so the same part of the image stays under it. Example: old 300 square at centre
        // (150,300), new 400 square: shift by the centre difference, then scale by 400/300 about
        // the new centre.
        if (previousRect.isEmpty()) {
            scaleToCrop(matrix);
            centerMatrix(matrix);
        } else {
            float scale = cropRect.width() / previousRect.width();
            matrix.postTranslate(
                    cropRect.centerX() - previousRect.centerX(),
                    cropRect.centerY() - previousRect.centerY()
            );
            matrix.postScale(scale, scale,
                    cropRect.centerX(),
                    cropRect.centerY()
            );
        }
        // Recorded so the next size change can scale relative to this square.
        previousRect.set(cropRect);
    }

    /**
     * Maps the image through the current matrix and scales so its shorter side equals the crop
     * size. Example: a 1000x500 image with crop 300 gives 300/500 = 0.6, so 600x300. The scale
     * pivot is the untransformed image centre, and centring follows separately.
     */
    private void scaleToCrop(Matrix matrix) {
        RectF transformedRect = new RectF();
        RectF originRect = getOriginRect();
        matrix.mapRect(transformedRect, originRect);
        float scale = getSize() / getFittedSide(transformedRect);
        matrix.postScale(
                scale, scale,
                originRect.centerX(),
                originRect.centerY()
        );
    }

    private void centerMatrix(Matrix matrix) {
        // Moves the mapped image centre onto the crop square centre.
        RectF transformedRect = new RectF();
        matrix.mapRect(transformedRect, getOriginRect());
        matrix.postTranslate(
                cropRect.centerX() - transformedRect.centerX(),
                cropRect.centerY() - transformedRect.centerY()
        );
    }

    /**
     * Writes the nine matrix values and then the rect, and the Parcel constructor reads them in
     * that same order.
     */
    static class SavedState extends View.BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel parcel) {
                return createSavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return createSavedStateArray(size);
            }

            public SavedState createSavedState(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] createSavedStateArray(int size) {
                return new SavedState[size];
            }
        };

        float[] matrixValues = new float[9];
        RectF savedRect;

        private SavedState(Parcel in) {
            super(in);
            in.readFloatArray(matrixValues);
            savedRect = in.readParcelable(null);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloatArray(matrixValues);
            out.writeParcelable(savedRect, flags);
        }
    }
}
