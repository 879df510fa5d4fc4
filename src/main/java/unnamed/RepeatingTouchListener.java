/*
 * A touch down fires a click at once and schedules mRepeat, which reposts itself and clicks on
 * every run. Up, cancel or outside removes the callback and clears the held view, which ends the
 * chain.
 */
package unnamed;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks once on touch down, then again every normalInterval ms after initialInterval ms while the
 * view is held.
 */
public class RepeatingTouchListener implements View.OnTouchListener {

    private final Handler mHandler = new Handler();
    private final int mInitialInterval;
    private final int mNormalInterval;
    private final View.OnClickListener mClickListener;
    /**
     * The view being held; null when no press is active, and mRepeat stops on any run that finds
     * it null.
     */
    private View mDownView;

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            if (mDownView != null) {
                // Reposts before clicking. With initialInterval 400 and normalInterval 100, clicks
                // fall at about 0, 400, 500 and 600 ms.
                mHandler.postDelayed(this, mNormalInterval);
                mClickListener.onClick(mDownView);
            }
        }
    };

    public RepeatingTouchListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        mInitialInterval = initialInterval;
        mNormalInterval = normalInterval;
        mClickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Drops a repeat left over from an earlier press so two chains never run at once.
                mHandler.removeCallbacks(mRepeat);
                mDownView = view;
                mHandler.postDelayed(mRepeat, mInitialInterval);
                mClickListener.onClick(view);
                view.setPressed(true);
                // Returning true consumes the down event, so later events of the gesture come to
                // this listener.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                mHandler.removeCallbacks(mRepeat);
                if (mDownView != null) {
                    mDownView.setPressed(false);
                }
                mDownView = null;
                return true;
            default:
                // Moves and other actions are not consumed and do not stop the repeats.
                return false;
        }
    }
}
