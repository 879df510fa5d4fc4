/*
 * Forwards to the support library's ViewCompat.canScrollHorizontally and adds no logic of its own;
 * the class has only static members.
 */
package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Scroll checks that work on every platform version.
 */
public class ViewScrollCompat {

    private ViewScrollCompat() {
    }

    /**
     * Whether the view can scroll horizontally in the given direction: negative for left, positive
     * for right.
     */
    public static boolean canScrollHorizontally(View view, int direction) {
        return ViewCompat.canScrollHorizontally(view, direction);
    }
}
