/*
 * Animatable view property that turns a value into a color matrix chosen by the subclass and
 * applies it as the color filter of the view's layer paint. Setting a value stores it, rebuilds
 * the filter into one reused Paint, applies that paint with a layer type on the view and schedules
 * a redraw on the next animation frame. Reading the property returns the stored value, not
 * anything read back from the view.
 */
package unnamed;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.Property;
import android.view.View;

public abstract class ColorFilterAlphaProperty extends Property<View, Float> {

    private float alpha;

    private final Paint paint = new Paint();

    public ColorFilterAlphaProperty() {
        super(Float.class, "layerType");
    }

    @Override
    public Float get(View object) {
        return getAlpha(object);
    }

    public void applyAlpha(View view, Float alpha) {
        this.alpha = alpha;
        boolean change;
        // Above API 16 a hardware layer is always used; on older versions a value of exactly 1
        // drops the layer entirely.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            change = true;
        } else {
            change = !alpha.equals(1F);
        }
        view.setLayerType(change ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, buildPaint(alpha));
        ViewCompat.postInvalidateOnAnimation(view);
    }

    public Float getAlpha(View object) {
        return alpha;
    }

    @Override
    public void set(View object, Float value) {
        applyAlpha(object, value);
    }

    private Paint buildPaint(Float value) {
        ColorMatrix matrix = createMatrix(value);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        // The Paint is shared across calls, so it is reset to clear the previous filter before the
        // new one is set.
        paint.reset();
        paint.setColorFilter(filter);
        return paint;
    }

    protected abstract ColorMatrix createMatrix(Float value);
}
