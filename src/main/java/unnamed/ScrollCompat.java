/*
 * Static helper that hands horizontal scroll checks to the support library's ViewCompat; the
 * private constructor keeps it from being instantiated.
 */
package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ScrollCompat {

    private ScrollCompat() {
    }

    /**
     * @param direction negative to check scrolling left, positive to check scrolling right
     */
    public static boolean canScrollHorizontally(View view, int direction) {
        return ViewCompat.canScrollHorizontally(view, direction);
    }
}
