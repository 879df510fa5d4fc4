/*
 * Subclasses report how many action views a row has and bind each view by position. The adapter
 * itself only holds the ViewPool a list sets on it; views are taken from that pool and returned to
 * it.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayDeque;

/**
 * Supplies the action views of one row's quick action layout. The views come from a pool shared by
 * the rows of a list and go back to it when the row closes.
 */
public abstract class QuickActionAdapter {

    private ViewPool viewPool;

    public abstract int getCount();

    public abstract void bindView(View view, int position);

    public ViewPool getViewPool() {
        return viewPool;
    }

    public void setViewPool(ViewPool viewPool) {
        this.viewPool = viewPool;
    }

    /**
     * Keeps released action views and inflates a new one when none is free.
     */
    public static class ViewPool {

        private final ArrayDeque<View> mFree = new ArrayDeque<View>();
        private final LayoutInflater mInflater;
        private final int mLayoutId;

        public ViewPool(Context context, int layoutId) {
            mInflater = LayoutInflater.from(context);
            mLayoutId = layoutId;
        }

        public View acquire() {
            View view = mFree.poll();
            // Reuses the most recently released view first; a new view is inflated without a
            // parent, so the caller must attach it.
            return view != null ? view : mInflater.inflate(mLayoutId, null);
        }

        public void release(View view) {
            // Clears the click listener so a pooled view holds no listener from the row it served
            // before.
            view.setOnClickListener(null);
            mFree.push(view);
        }

        public int getLayoutId() {
            return mLayoutId;
        }
    }
}
