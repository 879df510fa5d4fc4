/*
 * Widens where a view can be touched by giving its direct parent a TouchDelegate. The delegate's
 * rectangle is the view's hit rect grown by the given margins. The work is posted to the parent so
 * that it runs after layout has placed the view.
 */
package unnamed;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Makes a small view react to touches around it, through a touch delegate on its parent set once
 * the view is laid out.
 */
public class TouchAreaExpander {

    private TouchAreaExpander() {
    }

    public static void expandTouchArea(View view, float extraPx) {
        // The float margin is rounded once and used on all four sides; e.g. 7.6 px gives 8 px on
        // each side.
        int extra = Math.round(extraPx);
        expandTouchArea(view, extra, extra, extra, extra);
    }

    public static void expandTouchArea(final View view, final int left, final int top, final int right, final int bottom) {
        // A view that is not attached yet has no parent, so the call returns without setting
        // anything.
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        // Posting waits for the pending layout pass; a hit rect read now could still be empty.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                view.getHitRect(area);
                area.left -= left;
                area.top -= top;
                area.right += right;
                area.bottom += bottom;
                // A parent holds only one touch delegate, so expanding a second child of the same
                // parent replaces the first child's delegate.
                parent.setTouchDelegate(new TouchDelegate(area, view));
            }
        });
    }
}
