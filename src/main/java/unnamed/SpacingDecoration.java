/*
 * Item decoration that adds the same edge offset above the first item and below the last.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int edgeOffset;

    public SpacingDecoration(int edgeOffset) {
        this.edgeOffset = edgeOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int childPosition = parent.getChildPosition(view);
        // With five items, position 0 gets the top offset and position 4 the bottom; a single item
        // gets both.
        if (childPosition == 0) {
            outRect.top = edgeOffset;
        }
        if (childPosition == parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = edgeOffset;
        }
    }
}
