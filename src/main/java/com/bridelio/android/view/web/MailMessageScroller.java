package com.bridelio.android.view.web;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import unnamed.ActionScroller;

/**
 * Drives the scroll animation itself by posting handler messages, reporting each position to the
 * listener until the scroller finishes.
 */
public class MailMessageScroller extends ActionScroller {
    private static final int MSG_SCROLL = 0;

    /**
     * Distance on both axes below which scrolling is forced to finish; with 1, it stops only once
     * the current X and Y equal the final X and Y.
     */
    public final static int MIN_DELTA_FOR_SCROLLING = 1;
    private final Handler mAnimationHandler = new ScrollAnimationHandler();
    private final ScrollingListener listener;

    public interface ScrollingListener {
        void onScrollTo(int x, int y);
    }

    public MailMessageScroller(final Context context, final ScrollingListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void fling(final int startX, final int startY, final int velocityX, final int velocityY, final int minX, final int maxX, final int minY, final int maxY) {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        // Starts the update loop after the superclass has set up the fling, so the first message
        // sees the new state.
        setNextMessage(MSG_SCROLL);
    }

    /**
     * Start scrolling by providing a starting point and the distance to travel,
     * and start posting scroll updates to the listener.
     *
     * @param startX
     *            Starting horizontal scroll offset in pixels.
     * @param startY
     *            Starting vertical scroll offset in pixels.
     * @param dx
     *            Horizontal distance to travel.
     * @param dy
     *            Vertical distance to travel.
     * @param duration
     *            Duration of the scroll.
     */
    @Override
    public void startScroll(final int startX, final int startY, final int dx, final int dy, final int duration) {
        super.startScroll(startX, startY, dx, dy, duration);
        setNextMessage(MSG_SCROLL);
    }

    private void setNextMessage(final int message) {
        // Drops any pending update first so two loops never run at once after a restart.
        clearMessages();
        mAnimationHandler.sendEmptyMessage(message);
    }

    private void clearMessages() {
        mAnimationHandler.removeMessages(MSG_SCROLL);
    }

    /** Reports scroll positions and reposts itself until scrolling finishes. */
    final class ScrollAnimationHandler extends Handler {
        private ScrollAnimationHandler() {
        }

        @Override
        public void handleMessage(final Message msg) {
            // Returning without reposting ends the loop, for example after forceFinished
            // elsewhere.
            if (isFinished()) {
                return;
            }
            computeScrollOffset();
            listener.onScrollTo(getCurrX(), getCurrY());

            // Both X and Y are checked, so the motion ends only once both have reached their final
            // values.
            if (Math.abs(getCurrY() - getFinalY()) < MIN_DELTA_FOR_SCROLLING
                    && Math.abs(getCurrX() - getFinalX()) < MIN_DELTA_FOR_SCROLLING) {
                forceFinished(true);
            }

            if (!isFinished()) {
                // Sent with no delay, so updates are paced only by the handler's queue rather than
                // by frames.
                mAnimationHandler.sendEmptyMessage(msg.what);
            }
        }
    }
}
