/*
 * Computes a vertical offset for the navigation bar. It returns the bar height when the device has
 * neither a hardware back key nor a menu key and the bar is either not detected on screen or sits
 * at the bottom. It returns 0 when an on-screen bar sits at the side. The height comes from
 * platform dimension resources chosen by screen size and orientation, and the on-screen check
 * compares the real display size with the usable area.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public class NavigationBarHelper {

    /**
     * In landscape, large screens read navigation_bar_height_landscape and other screens read
     * navigation_bar_width; getIdentifier returns 0 when a name is not found, which yields 0.
     */
    private int getNavigationBarHeight(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        final boolean hasMenuKey = vc.hasPermanentMenuKey();
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // Any hardware back or menu key skips the lookup, and 0 is returned.
        if (!hasBackKey & !hasMenuKey) {
            int id;
            Resources resources = context.getResources();
            int orientation = resources.getConfiguration().orientation;
            if (NavigationBarHelper.hasLargeScreen(context)) {
                id = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            } else {
                id = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }

            return id > 0 ? resources.getDimensionPixelSize(id) : 0;
        }
        return 0;
    }

    private static boolean hasLargeScreen(Context context) {
        // Compares the size bucket in screenLayout, so both large and xlarge screens count.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public int getNavigationBarOffset(Context c) {
        return !shouldReserveNavBar(c) ? getNavigationBarHeight(c) : 0;
    }

    private boolean shouldReserveNavBar(Context c) {
        return hasOnScreenNavBar(c) && !isNavBarAtBottom(c);
    }

    /**
     * True in portrait, and also for square displays or a smallest width of 600dp or more.
     */
    private boolean isNavBarAtBottom(Context c) {
        Resources r = c.getResources();
        Configuration conf = r.getConfiguration();
        DisplayMetrics dm = r.getDisplayMetrics();

        int screenWidthDp = conf.smallestScreenWidthDp;
        boolean isEqual = dm.widthPixels == dm.heightPixels;
        // Example: a 1920x1080 landscape phone with a smallest width of 360dp gives false, while a
        // 2560x1600 tablet with 800dp gives true.
        return (isEqual || screenWidthDp >= 600) || dm.widthPixels < dm.heightPixels;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean hasOnScreenNavBar(Context activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        // the usable area is smaller than the real display when an on-screen bar takes space
        return dm.heightPixels + dm.widthPixels != size.y + size.x;
    }
}
