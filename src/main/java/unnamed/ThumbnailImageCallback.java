/*
 * Shows a loaded thumbnail in its cell and gives the cell's layout a size whose width is clamped
 * between the bounds.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;

import ru.pelraro.fragments.view.ScalingImageView;

/**
 * Puts a loaded thumbnail into its cell and fits the cell's width to the picture, between the
 * minimum and maximum width.
 */
public class ThumbnailImageCallback implements ThumbnailCallback<ScalingImageView> {

    private final ThumbnailAdapter.ThumbnailViewHolder mHolder;
    private final int mMinWidth;
    private final int mMaxWidth;

    public ThumbnailImageCallback(ThumbnailAdapter.ThumbnailViewHolder holder, int minWidth, int maxWidth) {
        mHolder = holder;
        mMinWidth = minWidth;
        mMaxWidth = maxWidth;
    }

    @Override
    public void onThumbnailReady(@Nullable BitmapDrawable resource, MediaItem mediaItem, ScalingImageView target) {
        // A missing drawable or bitmap leaves the cell as it was.
        if (resource == null || resource.getBitmap() == null) {
            return;
        }
        int width = resource.getBitmap().getWidth();
        int height = resource.getBitmap().getHeight();
        // Example: min 100 and max 300 give 300 for a 500-wide picture and 100 for a 50-wide one.
        // The height is kept as is. If min exceeds max, min wins.
        Point size = new Point(Math.max(mMinWidth, Math.min(mMaxWidth, width)), height);
        // The layout is resized before the image is set.
        mHolder.getAspectLayout().updateImageSize(size);
        target.setImageDrawable(resource);
    }
}
