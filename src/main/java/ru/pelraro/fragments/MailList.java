/*
 * RecyclerView for the mail list that can claim scroll gestures during touch interception and
 * calls an optional DrawListener on every draw pass. An optional ScrollBlocker decides, for each
 * event, whether scroll movement seen by the gesture detector is intercepted. Both collaborators
 * are set from outside and checked for null each time they are used.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MailList extends RecyclerView {

    /**
     * This item decoration draws nothing of its own. It serves as a hook: its onDraw runs during
     * each list draw, and then drawListener is called if one is set.
     */
    private final RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void onDraw(Canvas c, RecyclerView parent, State state) {
            super.onDraw(c, parent, state);
            if (drawListener != null) {
                drawListener.onDrawn();
            }
        }
    };
    private final GestureDetector gestureDetector;
    private ScrollBlocker scrollBlocker;
    private DrawListener drawListener;

    public interface ScrollBlocker {
        boolean isBlocked();
    }

    public interface DrawListener {
        void onDrawn();
    }

    public MailList(Context context) {
        this(context, null);
    }

    public MailList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Clears the will-not-draw flag so that the view's draw pass runs onDraw, and through it
        // the decoration hook.
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A scroll is claimed only when a blocker is set and reports that it is not
                // blocked. With no blocker, this detector never claims scroll movement.
                return scrollBlocker != null && !scrollBlocker.isBlocked();
            }
        });
        addItemDecoration(itemDecoration);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean handled = super.onInterceptTouchEvent(e);
        // Every event offered for interception goes to the detector, so it follows the gesture
        // from its down event onward.
        boolean horizontalScroll = gestureDetector.onTouchEvent(e);
        // Same as handled || horizontalScroll: the gesture claims the event only when the list
        // itself did not.
        return horizontalScroll && !handled || handled;
    }

    public void setScrollBlocker(ScrollBlocker scrollBlocker) {
        this.scrollBlocker = scrollBlocker;
    }

    public void setDrawListener(DrawListener drawListener) {
        this.drawListener = drawListener;
    }


}
