/*
 * Supplier of four drawables, read in pairs: an icon and its fallback for each of two kinds.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * The gallery grid's placeholders: the first pair stands for images, the second for videos, each
 * an icon over a fallback background.
 */
public interface NavigationIcons {

    Drawable getFirstIcon();

    Drawable getFirstFallback();

    Drawable getSecondIcon();

    Drawable getSecondFallback();
}
