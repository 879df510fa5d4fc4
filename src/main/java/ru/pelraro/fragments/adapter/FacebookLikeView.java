/*
 * Extends the Facebook LikeView so that taps on it are logged as a like action and reported to an
 * optional ActionListener, while the LikeView still handles the touch itself. A GestureDetector
 * watches events in onInterceptTouchEvent and sends single taps to TapGestureListener, which calls
 * trackLikeAction. On each attach to a window, the view is pointed at the page link resource
 * before the LikeView's own attach runs.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.share.widget.LikeView;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;

public class FacebookLikeView extends LikeView {
    private GestureDetector gestureDetector;
    /**
     * Initialized at declaration, which runs before the constructor bodies, so it is ready when
     * initGestureDetector uses it.
     */
    private GestureDetector.OnGestureListener gestureListener = new TapGestureListener();
    private ActionListener listener;

    public FacebookLikeView(Context context) {
        super(context);
        initGestureDetector();
    }

    public FacebookLikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    /**
     * Long press is turned off, so a held press still ends as a single tap instead of a long
     * press.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * The analytics event is skipped for a DetachedContext, but the listener is told in both
     * cases. Any single tap counts, whether or not the like itself goes through.
     */
    @Analytics
    private void trackLikeAction() {
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("panelName", String.valueOf("facebook"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageListPanel_Like_Action", params);
        }
        if (listener != null) {
            listener.onLiked();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Dispatch touch events to our own gesture detector.
        gestureDetector.onTouchEvent(ev);
        // Don't prevent the event from reaching the button itself.
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        setObjectIdAndType(getContext().getString(R.string.fb_page_link), ObjectType.PAGE);
        setAuxiliaryViewPosition(AuxiliaryViewPosition.INLINE);
        super.onAttachedToWindow();
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onLiked();
    }

    class TapGestureListener implements GestureDetector.OnGestureListener {

        /**
         * Every callback returns false, so the detector only observes and never consumes the
         * gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            trackLikeAction();
            // Don't perform onClick or anything here. That's going to
            // happen in the LikeView below.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

}
