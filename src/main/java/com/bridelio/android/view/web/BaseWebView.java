/*
 * A WebView base class that adds listener hooks. It fires a one-time content-loaded event,
 * forwards scroll changes, and reports when an action mode starts or finishes. It also declares
 * the scale-gesture listener that each version-specific subclass must supply. invalidate()
 * notifies ContentListeners the first time content height becomes positive. startActionMode wraps
 * the caller's callback so that ActionModeListeners hear about prepare and destroy, and it keeps
 * the resulting mode so finishActionMode can close it later.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BaseWebView")
public abstract class BaseWebView extends WebView {
    /**
     * Listeners are notified in the order they were registered. Adding the same listener twice
     * means it is notified twice.
     */
    private List<ActionModeListener> mActionModeListeners = new ArrayList<>();
    private List<ContentListener> mContentListeners = new ArrayList<>();
    /**
     * Set once content has been reported and never reset in this class, so onLoaded fires at most
     * once per view.
     */
    private boolean isLoaded;
    
    /**
     * The mode most recently returned by startActionMode. It is null after finishActionMode, or if
     * the framework returned no mode.
     */
    private ActionMode mActionMode;

    public BaseWebView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs);
    }

    public BaseWebView(Context context) {
        this(context, null);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // Example: invalidations while getContentHeight() is 0 do nothing. The first one after
        // height becomes, say, 1200 notifies every listener and sets the flag, so later calls skip
        // this block. Listeners must not add or remove content listeners inside onLoaded, because
        // the ArrayList is being iterated.
        if (getContentHeight() > 0 && !isLoaded) {
            for (ContentListener contentListener : mContentListeners) {
                contentListener.onLoaded();
            }
            isLoaded = true;
        }
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Returns a name for five action kinds and an empty string for any other, such as
     * ACTION_POINTER_UP. The "ACTION_UP" value carries two trailing spaces.
     */
    public static String getActionStr(MotionEvent event) {
        String actionName = "";
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                actionName = "ACTION_DOWN";
                break;
            }
            case MotionEvent.ACTION_UP: {
                actionName = "ACTION_UP  ";
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                actionName = "ACTION_CANCEL";
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                actionName = "ACTION_MOVE";
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                actionName = "ACTION_POINTER_DOWN";
                break;
            }
        }
        return actionName;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener hears the change only after WebView has handled it.
        if (scrollListener != null){
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
    public interface OnScrollChangeListener{
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
    /**
     * Only one scroll listener is kept. Setting a new one replaces the old, and null turns
     * forwarding off.
     */
    private OnScrollChangeListener scrollListener;
    public void setScrollListener(OnScrollChangeListener scrollListener){
        this.scrollListener = scrollListener;
    }

    public void addActionModeListener(ActionModeListener actionModeListener) {
        if (actionModeListener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }
        // Null is rejected here, while addContentListener relies only on its annotation.
        mActionModeListeners.add(actionModeListener);
    }

    public void addContentListener(@NonNull ContentListener listener){
        mContentListeners.add(listener);
    }

    public void removeContentListener(@NonNull ContentListener listener) {
        // Removes the first matching registration; if the listener is absent, nothing changes.
        mContentListeners.remove(listener);
    }
    
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The framework receives the wrapper rather than the raw callback, so ActionModeListeners
        // are notified for every mode started through this view.
        mActionMode = super.startActionMode(new ActionModeCallbackWrapper(callback));
        return mActionMode;
    }
    
    /**
     * Does nothing when no mode is held. Clearing the field afterwards makes a second call a
     * no-op.
     */
    public void finishActionMode(){
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }
    
    /**
     * Passes every callback through to the wrapped one, adding listener notifications on prepare
     * and destroy.
     */
    class ActionModeCallbackWrapper implements ActionMode.Callback {

        private final ActionMode.Callback callback;

        private ActionModeCallbackWrapper(ActionMode.Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return callback.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // onPrepareActionMode runs when the mode is created and again whenever it is
            // invalidated, so listeners can hear onActionModeStarted more than once per mode.
            for (ActionModeListener actionModeListener : mActionModeListeners) {
                actionModeListener.onActionModeStarted();
            }
            return callback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return callback.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Listeners are told the mode finished before the wrapped callback's own
            // onDestroyActionMode runs.
            for (ActionModeListener actionModeListener : mActionModeListeners) {
                actionModeListener.onActionModeFinished();
            }
            callback.onDestroyActionMode(mode);
        }
    }

    public abstract ScaleGestureDetector.OnScaleGestureListener getScaleGestureListener();
    
    public interface ActionModeListener {
        void onActionModeStarted();
        void onActionModeFinished();
    }

    public interface ContentListener {
        void onLoaded();
    }
}
