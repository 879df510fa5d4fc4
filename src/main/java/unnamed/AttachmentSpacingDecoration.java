/*
 * Sets horizontal gaps for attachment items in a RecyclerView. The first item gets firstPadding on
 * its left and every later item gets spacing there. Only the last item gets a right offset,
 * lastPadding.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import tormail.mail.ru.R;

public class AttachmentSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int spacingEnd;
    private final int firstPadding;
    private final int lastPadding;

    public AttachmentSpacingDecoration(Context context) {
        firstPadding = context.getResources().getDimensionPixelOffset(R.dimen.attachment_first_padding);
        spacing = context.getResources().getDimensionPixelOffset(R.dimen.attachment_spaces);
        // This reads the same dimension as firstPadding, so both ends of the row are padded
        // equally.
        lastPadding = context.getResources().getDimensionPixelOffset(R.dimen.attachment_first_padding);
        spacingEnd = 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildPosition(view);
        final boolean first = position == 0;
        // With three items, position 2 is last; a single item is both first and last and gets
        // padding on both sides.
        final boolean last = position == parent.getAdapter().getItemCount() - 1;

        outRect.left = first ? firstPadding : spacing;
        // spacingEnd is 0, so the gap between two items comes only from the next item's left
        // offset.
        outRect.right = last ? lastPadding : spacingEnd;


    }
}
