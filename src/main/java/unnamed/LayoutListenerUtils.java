/*
 * Removes a global layout listener on any API level. Jelly Bean and later use
 * removeOnGlobalLayoutListener; older versions use the deprecated removeGlobalOnLayoutListener,
 * which is why the deprecation warning is suppressed.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class LayoutListenerUtils {

    private LayoutListenerUtils() {
    }

    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(listener);
        } else {
            observer.removeGlobalOnLayoutListener(listener);
        }
    }
}
