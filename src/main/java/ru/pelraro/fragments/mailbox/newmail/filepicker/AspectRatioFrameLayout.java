/*
 * Forces the frame's width to match an image thumbnail, derived from the image's pixel size and
 * clamped between a minimum and maximum width from resources; the height spec is always passed
 * through untouched. Without a valid image size it measures like a plain FrameLayout.
 * updateImageSize swaps in a new size only when the aspect ratio differs noticeably, and its
 * result says whether it did.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tormail.mail.ru.R;

public class AspectRatioFrameLayout extends FrameLayout {

    private final int minWidth;
    private final int maxHeight;
    private final int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.thumbnail_max_width);
    private Point imageSize;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minWidth = context.getResources().getDimensionPixelOffset(R.dimen.thumbnail_min_width);
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_max_height);
    }

    public void setImageSize(Point imageSize) {
        this.imageSize = imageSize;
    }

    private boolean hasImageSize() {
        // Zero or negative sides count as no size, which also keeps the ratio divisions below from
        // dividing by zero.
        return imageSize != null && imageSize.x > 0 && imageSize.y > 0;
    }

    public boolean updateImageSize(Point newImageSize) {
        // Without a current size this returns false and the new size is not stored; only
        // setImageSize can set the first one.
        if (hasImageSize()) {
            float newRatio = (float) newImageSize.x / (float) newImageSize.y;
            float imageRatio = (float) imageSize.x / (float) imageSize.y;
            if (!isSameRatio(newRatio, imageRatio)) {
                imageSize = newImageSize;
                return true;
            }
        }
        return false;
    }

    private boolean isSameRatio(float ratio1, float ratio2) {
        // Ratios closer than 0.1 count as equal: 1.50 and 1.45 match, 1.50 and 1.33 do not.
        return Math.abs(ratio1 - ratio2) < 0.1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (hasImageSize()) {
            // Images narrower than the minimum get exactly the minimum width.
            if (imageSize.x < minWidth) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            } else {
                // Width follows the ratio at the capped height: an 800x600 image with a 300px
                // height cap gives 300 * 1.333 = 400px, then clamped to the min and max widths.
                final float aspectRatio = (float) imageSize.x / imageSize.y;
                final int targetHeight = Math.min(maxHeight, imageSize.y);
                final int targetWidth = Math.min(maxWidth, Math.max(minWidth, (int) (targetHeight * aspectRatio)));
                super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
