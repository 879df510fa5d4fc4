/*
 * Fits a RoundDrawable's bitmap inside its bounds, centered with its aspect ratio kept, and clips
 * drawing to the fitted area. setBounds builds a center-fit matrix from the intrinsic size to the
 * bounds. The bounds-change callback works out the same fitted rectangle from getRect and keeps it
 * as the clip used by draw.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import ru.pelraro.fragments.view.RoundDrawable;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "RoundDrawable", logLevel = Level.D)
public class FitRoundDrawable extends RoundDrawable {

    /**
     * Shared by every instance and reset before each use.
     */
    private static Matrix scaleMatrix = new Matrix();
    private RectF clipRect = new RectF();

    public FitRoundDrawable(Bitmap bitmap, float extra) {
        super(bitmap, extra, 0);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        scaleMatrix.reset();
        scaleMatrix.setRectToRect(new RectF(0, 0, getIntrinsicWidth(), getIntrinsicHeight()), new RectF(left, top, right, bottom), Matrix.ScaleToFit.CENTER);
        setMatrix(scaleMatrix);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        RectF currRect = getRect();
        // For a 200 by 100 rectangle and a 50 by 50 bitmap, scale is 2, the side padding is 50 and
        // the vertical padding 0, leaving a centered 100 by 100 clip.
        float scale = Math.min(currRect.width() / getIntrinsicWidth(), currRect.height() / getIntrinsicHeight());
        float paddingH = (currRect.width() - getIntrinsicWidth() * scale) / 2f;
        float paddingV = (currRect.height() - getIntrinsicHeight() * scale) / 2f;
        currRect = new RectF(currRect.left + paddingH, currRect.top + paddingV, currRect.right - paddingH, currRect.bottom - paddingV);
        clipRect = currRect;
    }

    @Override
    public void draw(Canvas canvas) {
        // Save and restore keep the clip from affecting whatever is drawn later on the same
        // canvas.
        canvas.save();
        canvas.clipRect(clipRect);
        super.draw(canvas);
        canvas.restore();
    }
}
