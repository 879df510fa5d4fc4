/*
 * Holds per-row quick action state and runs no logic of its own. The constructor copies the
 * gesture detector, gesture listener, scroll handler and scroller references from a
 * QuickActionView. The remaining members are getters and setters for the touch-down coordinates,
 * scroll offset and position, scroll state and the open flag. No setter checks its value.
 */
package unnamed;

import android.view.GestureDetector;

import ru.pelraro.fragments.view.quickactions.QuickActionView;

/**
 * The scroll state of one row's quick actions, kept apart from the view so that it survives the
 * view being recycled for another row. It takes over the gesture, handler and scroller objects of
 * the view it is made for.
 */
public class QuickActionStateHolder {

    /**
     * The scroll state a new holder reports until setScrollState is called.
     */
    private static final int STATE_IDLE = -1;

    private final GestureDetector gestureDetector;
    private final QuickActionView.GestureListener gestureListener;
    private final QuickActionView.ScrollHandler scrollHandler;
    private final ActionScroller scroller;

    /**
     * Coordinates of the touch that began the current gesture, as last set by the caller.
     */
    private float downX;
    private float downY;
    private int scrollOffset;
    private float scrollPosition;
    private int scrollState = STATE_IDLE;
    /**
     * Whether the row's actions are shown open; false until set.
     */
    private boolean open;

    /**
     * The references are taken once into final fields, so if the view later replaces those
     * objects, the holder still keeps the old ones.
     */
    public QuickActionStateHolder(QuickActionView view) {
        gestureDetector = view.getGestureDetector();
        gestureListener = view.getGestureListener();
        scrollHandler = view.getScrollHandler();
        scroller = view.getScroller();
    }

    public float getDownX() {
        return downX;
    }

    public void setDownX(float downX) {
        this.downX = downX;
    }

    public float getDownY() {
        return downY;
    }

    public void setDownY(float downY) {
        this.downY = downY;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public float getScrollPosition() {
        return scrollPosition;
    }

    public void setScrollPosition(float scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    public int getScrollState() {
        return scrollState;
    }

    public void setScrollState(int scrollState) {
        this.scrollState = scrollState;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public QuickActionView.GestureListener getGestureListener() {
        return gestureListener;
    }

    public QuickActionView.ScrollHandler getScrollHandler() {
        return scrollHandler;
    }

    public ActionScroller getScroller() {
        return scroller;
    }
}
