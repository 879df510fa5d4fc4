/*
 * An android.util.Property named dim that reads and writes a View's alpha, so an ObjectAnimator
 * can animate dimming on any view.
 */
package unnamed;

import android.util.Property;
import android.view.View;

/**
 * Dims a view by its alpha: 1 is undimmed, lower values dim it.
 */
public class DimProperty extends Property<View, Float> {

    public DimProperty() {
        super(Float.class, "dim");
    }

    @Override
    public Float get(View view) {
        return view.getAlpha();
    }

    @Override
    public void set(View view, Float value) {
        view.setAlpha(value);
    }
}
