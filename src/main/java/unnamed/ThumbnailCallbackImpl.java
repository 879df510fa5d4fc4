/*
 * Puts a finished thumbnail into a CropCenterAndRotateImageView, or a NavigationIcons placeholder
 * when there is no usable bitmap.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;

public class ThumbnailCallbackImpl implements ThumbnailCallback<CropCenterAndRotateImageView> {

    private NavigationIcons placeholders;

    public ThumbnailCallbackImpl(NavigationIcons placeholders) {
        this.placeholders = placeholders;
    }

    @Override
    public void onThumbnailReady(@Nullable BitmapDrawable resource, MediaItem mediaItem, CropCenterAndRotateImageView target) {
        // A missing drawable or one without a bitmap falls back to the type-based placeholder.
        if (resource != null && resource.getBitmap() != null) {
            // A real bitmap is drawn with MATRIX scaling and rotated by the item's orientation.
            target.setScaleType(ImageView.ScaleType.MATRIX);
            target.setImageRotation(mediaItem.getOrientation());
            target.setImageDrawable(resource);
        } else {
            applyPlaceholder(target, mediaItem);
        }
    }

    private void applyPlaceholder(CropCenterAndRotateImageView target, MediaItem mediaItem) {
        // CENTER shows the icon unscaled over its fallback background. Items with a duration use
        // the second fallback and icon, and all others use the first.
        target.setScaleType(ImageView.ScaleType.CENTER);
            if (mediaItem.getDuration() != null) {
                target.setBackgroundDrawable(placeholders.getSecondFallback());
                target.setImageDrawable(placeholders.getSecondIcon());
            } else {
                target.setBackgroundDrawable(placeholders.getFirstFallback());
                target.setImageDrawable(placeholders.getFirstIcon());
            }
    }
}
