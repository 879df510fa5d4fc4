/*
 * Static access to the pointer id and x coordinate of a MotionEvent, routed through a
 * MotionEventDelegate chosen once in the static initializer; the only implementation shown
 * forwards to PointerHelper, which calls the MotionEvent methods directly.
 */
package unnamed;

import android.view.MotionEvent;

public class MotionEvents {

    interface MotionEventDelegate {
        int getPointerId(MotionEvent motionEvent, int pointerIndex);
        float getX(MotionEvent motionEvent, int pointerIndex);
    }

    static class MotionEventDelegateImpl implements MotionEventDelegate {

        @Override
        public int getPointerId(MotionEvent motionEvent, int pointerIndex) {
            return PointerHelper.getPointerId(motionEvent, pointerIndex);
        }

        @Override
        public float getX(MotionEvent motionEvent, int pointerIndex) {
            return PointerHelper.getX(motionEvent, pointerIndex);
        }
    }

    /**
     * Final and set in the static block, so it is non-null before any static method runs.
     */
    static final MotionEventDelegate delegate;

    public static int getPointerId(MotionEvent motionEvent, int pointerIndex) {
        return delegate.getPointerId(motionEvent, pointerIndex);
    }

    public static float getX(MotionEvent motionEvent, int pointerIndex) {
        return delegate.getX(motionEvent, pointerIndex);
    }

    static {
        delegate = new MotionEventDelegateImpl();
    }
}
