/*
 * An ImageView that scales its drawable to fill the view, crops the overflow equally from both
 * sides and rotates the image by a stored angle. Each time the frame changes, setFrame builds a
 * matrix from the drawable's intrinsic size and the new bounds. The MATRIX scale type set in every
 * constructor makes ImageView use that matrix. setImageRotation only stores the angle, which takes
 * effect at the next setFrame.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import ru.pelraro.uikit.view.RecyclingImageView;

public class CropCenterAndRotateImageView extends RecyclingImageView {

    private int rotation;

    public CropCenterAndRotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public CropCenterAndRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public CropCenterAndRotateImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public void setImageRotation(int orientation) {
        rotation = orientation;
    }


    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        setImageMatrix(computeImageMatrix(l, t, r, b));
        return super.setFrame(l, t, r, b);
    }

    private Matrix computeImageMatrix(int l, int t, int r, int b) {
        final float dx, scale, dy;
        final int dw = (getDrawable() == null) ? 0 : getDrawable().getIntrinsicWidth();
        final int dh = (getDrawable() == null) ? 0 : getDrawable().getIntrinsicHeight();
        final int vw = r - l;
        final int vh = b - t;

        // Scales by whichever side leaves no gap and centres the overflow. For a 200x100 drawable
        // in a 100x100 view, 200*100 > 100*100, so scale = 100/100 = 1 and dx = (100 - 200) / 2 =
        // -50, and 50 pixels are cut from each side.
        if (dw * vh > vw * dh) {
            scale = (float) vh / (float) dh;
            dx = (vw - dw * scale) * 0.5f;
            dy = 0;
        } else {
            scale = (float) vw / (float) dw;
            dx = 0;
            dy = (vh - dh * scale) * 0.5f;
        }

        final Matrix m = new Matrix();
        // Rotates about the drawable's own centre, before scaling, so the turn happens in drawable
        // coordinates.
        m.postRotate(rotation, dw / 2f, dh / 2f);
        m.postScale(scale, scale);
        // The offsets are converted to whole pixels after adding 0.5.
        m.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        return m;
    }

}
