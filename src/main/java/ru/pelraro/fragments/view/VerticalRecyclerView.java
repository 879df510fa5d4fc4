/*
 * RecyclerView fixed to a vertical LinearLayoutManager, whose adapter must be a ViewTypeAdapter so
 * the scroll offset can be computed in pixels. getScrollOffset adds up the per-position values
 * from getViewTypeAt for every item above the first visible one, then subtracts that item's top.
 * The constructors install the manager through super, since the overridden setter always throws.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import unnamed.ViewTypeAdapter;

public class VerticalRecyclerView extends RecyclerView {
    private ViewTypeAdapter knownHeightAdapter;
    private LinearLayoutManager layoutManager;

    public VerticalRecyclerView(Context context) {
        super(context);
        initLayoutManager();
    }

    public VerticalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayoutManager();
    }

    public VerticalRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayoutManager();
    }

    private void initLayoutManager() {
        layoutManager = new LinearLayoutManager(getContext());
        // The superclass setter is called directly because this class's own override throws.
        super.setLayoutManager(layoutManager);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        throw new RuntimeException("Layout manager for VerticalRecyclerView is fixed");
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Null is allowed, which clears the adapter and makes getScrollOffset return 0.
        if (adapter != null && !(adapter instanceof ViewTypeAdapter)) {
            throw new RuntimeException("Instance of KnownHeightAdapter should be used");
        }
        knownHeightAdapter = (ViewTypeAdapter) adapter;
        super.setAdapter(adapter);
    }

    public int getScrollOffset() {
        int offset = 0;
        // With no adapter or no laid-out children, the offset stays 0.
        if (knownHeightAdapter != null && layoutManager != null && layoutManager.getChildCount() > 0) {
            int position = layoutManager.findFirstVisibleItemPosition();
            // Example: values 100, 100 and 50 for positions 0 to 2, with position 3 first visible
            // at top -20, give 250 - (-20) = 270.
            offset = getHeightBefore(position) - layoutManager.findViewByPosition(position).getTop();
        }
        return offset;
    }

    private int getHeightBefore(int position) {
        int height = 0;
        for (int i = 0; i < position; i++) {
            // The value returned for each position is summed as that item's height in pixels.
            height += knownHeightAdapter.getViewTypeAt(i);
        }
        return height;
    }
}
