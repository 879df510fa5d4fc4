/*
 * getItemOffsets reserves space above each group start after position 0. onDrawOver draws the
 * header for the top child, pushed up as the next group start reaches it, then a header beside
 * each later group start. It also draws a background strip above starts whose child index exceeds
 * the adapter's sticky header count. Drawable placement uses each drawable's bounds, so the
 * adapter's drawables must already carry their size. The cache is never cleared.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * Draws a header drawable beside the first item of each group and a background strip above group
 * starts; groups are runs of adapter positions sharing the same header id.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Keyed by header id, so every position in one group reuses the drawable built for the
     * group's first request.
     */
    private final SparseArray<Drawable> drawableCache = new SparseArray<>();
    private final HeaderAdapter adapter;

    public StickyHeaderDecoration(HeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildPosition(view);
        // Position 0 gets no top gap even when it starts a group.
        if (position > 0 && isHeaderPosition(position)) {
            outRect.top = adapter.getStickyHeaderBackground().getIntrinsicHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // Also guards getChildAt(0) below against an empty layout.
        if (parent.getChildCount() <= 0 || adapter.getItemCount() <= 0) {
            return;
        }

        drawFirstHeader(c, parent);
        drawStickyHeaders(c, parent);
    }

    private void drawFirstHeader(Canvas c, RecyclerView parent) {
        View topView = parent.getChildAt(0);
        int topChildPosition = parent.getChildPosition(topView);

        // A negative header id marks a position with no group, so nothing is pinned over it.
        if (adapter.getHeaderId(topChildPosition) >= 0) {
            Drawable drawable = getHeaderDrawable(parent, topChildPosition);

            // Right-aligned: a child right edge of 1080 and a drawable width of 120 place it at x
            // 960.
            int tX = topView.getRight() - drawable.getBounds().width();

            // The top is clamped at 0, so the header stays pinned while its row scrolls off. A row
            // at top -40 with a 48-pixel drawable gives y 48.
            int tY = Math.max(topView.getTop(), 0) + drawable.getBounds().height();
            View alreadyBelowTopView = findFirstChildBelowTop(parent);

            if (alreadyBelowTopView != null) {
                int alreadyBelowTopViewPosition = parent.getChildPosition(alreadyBelowTopView);
                // Negative when the next child's decorated top lies within one top-row height of
                // the viewport top. A decorated top of 30 with a row height of 100 gives -70,
                // pushing the pinned header up by 70.
                int alreadyBelowTopHeaderTop = parent.getLayoutManager().getDecoratedTop(alreadyBelowTopView) - topView.getHeight();
                if (alreadyBelowTopViewPosition > 0 && isHeaderPosition(alreadyBelowTopViewPosition) && alreadyBelowTopHeaderTop < 0) {
                    tY += alreadyBelowTopHeaderTop;
                }
            }

            drawHeaderAt(c, drawable, tX, tY);
        }
    }

    private void drawStickyHeaders(Canvas c, RecyclerView parent) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            // Child 0 is already drawn by drawFirstHeader.
            if (i == 0) continue;
            View childView = parent.getChildAt(i);
            int childPosition = parent.getChildPosition(childView);
            if (isHeaderPosition(childPosition)) {
                Drawable drawable = getHeaderDrawable(parent, childPosition);

                int x = childView.getRight() - drawable.getBounds().width();
                int y = childView.getTop() + drawable.getBounds().height();
                drawHeaderAt(c, drawable, x, y);

                // With a sticky header count of 1, the group start at child index 1 gets no strip,
                // but one at index 2 does.
                if (i > adapter.getStickyHeaderCount()) {
                    Drawable header = adapter.getStickyHeaderBackground();
                    // Spans the child's width and sits in the gap that getItemOffsets reserved
                    // above the child.
                    header.setBounds(0, 0, childView.getRight(), header.getIntrinsicHeight());
                    drawHeaderAt(c, header, 0, childView.getTop() - header.getIntrinsicHeight());
                }
            }
        }
    }

    private void drawHeaderAt(Canvas c, Drawable drawable, int x, int y) {
        // save and restore keep the translation from affecting later drawing.
        c.save();
        c.translate(x, y);
        drawable.draw(c);
        c.restore();
    }

    private View findFirstChildBelowTop(RecyclerView parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            // Returns the first child whose decorated top is strictly below the viewport top, or
            // null if there is none.
            if (parent.getLayoutManager().getDecoratedTop(view) > 0) {
                return view;
            }
        }
        return null;
    }

    public Drawable getHeaderDrawable(RecyclerView parent, int position) {
        int headerId = adapter.getHeaderId(position);
        // Keyed by header id, so two positions sharing an id get the first drawable built, even if
        // the adapter would return different ones.
        Drawable drawable = drawableCache.get(headerId);
        if (drawable == null) {
            drawable = adapter.getHeaderDrawable(position);
            drawableCache.put(headerId, drawable);
        }
        return drawable;
    }

    /**
     * The first position with a non-negative header id always counts as a group start, even
     * though it has no earlier neighbour to compare with.
     */
    private boolean isHeaderPosition(int position) {
        // Rescans the adapter from position 0 on every call.
        if (findFirstHeaderPosition() == position) {
            return true;
        }
        if (adapter.getHeaderId(position) < 0) {
            return false;
        }
        // Compares each position with the one before it. For ids [-1, 3, 3, 5], positions 1 and 3
        // are group starts and position 2 is not.
        return position > 0 && position < adapter.getItemCount()
                && adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    private int findFirstHeaderPosition() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getHeaderId(i) >= 0) {
                return i;
            }
        }
        // -1 never equals a real position, so an adapter with only negative ids has no first
        // header.
        return -1;
    }

    public interface HeaderAdapter {

        int getHeaderId(int position);

        Drawable getHeaderDrawable(int position);

        /**
         * Used only as a child-index threshold for drawing the background strip.
         */
        int getStickyHeaderCount();

        int getItemCount();

        Drawable getStickyHeaderBackground();

    }

}
