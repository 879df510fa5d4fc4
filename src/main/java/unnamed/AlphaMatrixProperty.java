/*
 * Supplies a color matrix that scales red, green and blue by the given value and keeps alpha
 * unchanged, so 0.5 halves each color channel.
 */
package unnamed;

import android.graphics.ColorMatrix;

public class AlphaMatrixProperty extends ColorFilterAlphaProperty {

    @Override
    protected ColorMatrix createMatrix(Float value) {
        return new ColorMatrix(new float[] {
                value, 0f, 0f, 0f, 0f,
                0f, value, 0f, 0f, 0f,
                0f, 0f, value, 0f, 0f,
                0f, 0f, 0f, 1f, 0f});
    }
}
