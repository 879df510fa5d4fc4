/*
 * Static wrappers reading the pointer id and x coordinate at a pointer index of a MotionEvent.
 */
package unnamed;

import android.view.MotionEvent;

class PointerHelper {
    public static int getPointerId(MotionEvent motionEvent, int pointerIndex) {
        return motionEvent.getPointerId(pointerIndex);
    }

    public static float getX(MotionEvent motionEvent, int pointerIndex) {
        return motionEvent.getX(pointerIndex);
    }
}
