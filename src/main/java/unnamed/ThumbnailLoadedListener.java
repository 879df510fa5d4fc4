/*
 * Shows a loaded attachment thumbnail in an AttachmentHolder and sizes the attachment view to fit
 * it. The constructor reads the minimum width, maximum width and fixed height from dimension
 * resources. showResult sets the orientation and drawable, swaps the icon for the preview frame,
 * and then applies a width clamped between the two limits at the fixed height.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import unnamed.AttachmentViewBinder.AttachmentHolder;

import ru.pelraro.fragments.view.AutoRotateImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "ThumbnailLoadedListener", logLevel = Level.D)
public class ThumbnailLoadedListener extends BitmapViewCallback {

    private final int minWidth;
    private final int maxWidth;
    private final int height;
    /**
     * Weak, so a pending load does not keep a discarded holder alive; showResult does nothing once
     * it has been collected.
     */
    private final WeakReference<AttachmentHolder> holderRef;

    public ThumbnailLoadedListener(Context context, AttachmentHolder holder) {
        super(holder.thumbnail);
        minWidth = context.getResources().getDimensionPixelOffset(R.dimen.attachment_min_width);
        maxWidth = context.getResources().getDimensionPixelOffset(R.dimen.attachment_max_width);
        height = context.getResources().getDimensionPixelOffset(R.dimen.attachment_height);
        holderRef = new WeakReference<>(holder);
    }

    /**
     * Shows an intermediate cached drawable on the view held by the base callback, if that view
     * still exists.
     */
    @Override
    public void showDrawable(ImageWorker.CachedAvatarDrawable drawable) {
        ImageView view = getView();
        if (view != null) {
            view.setImageDrawable(drawable);
        }
    }

    @Override
    public void showResult(final OrientedBitmapDrawable resultDrawable) {
        AttachmentHolder holder = holderRef.get();
        if (holder != null) {
            // Orientation is set first because applyPreviewLayout reads it to decide how the width
            // is computed.
            holder.thumbnail.setExifOrientation(resultDrawable.getExifOrientation());
            // When an image is already showing, the old and new images cross-fade over 200 ms
            // instead of switching at once.
            if (holder.thumbnail.getDrawable() != null) {
                TransitionDrawable td = new TransitionDrawable(new
                        Drawable[]{holder.thumbnail.getDrawable(), resultDrawable});
                td.setCrossFadeEnabled(true);
                holder.thumbnail.setImageDrawable(td);
                td.startTransition(200);
            } else {
                holder.thumbnail.setImageDrawable(resultDrawable);
            }
            holder.thumbnail.setBackgroundResource(R.drawable.preview_animation);
            holder.icon.setImageDrawable(null);
            holder.frame.setVisibility(View.VISIBLE);
            holder.attachLinkIcon.setVisibility(View.GONE);
            applyPreviewLayout(holder.thumbnail, resultDrawable, holder.attachInternal);
        }
    }

    private void applyPreviewLayout(AutoRotateImageView view, BitmapDrawable bitmapDrawable,
                                    View attachView) {
        float neededWidth;
        // Orientation 0 uses the bitmap's own size; otherwise the two translation entries of the
        // view's image matrix are passed in its place.
        if (view.getExifOrientation() == 0) {
            neededWidth = calculateWidth(bitmapDrawable.getBitmap());
        } else {
            neededWidth = widthFromMatrix(view.getImageMatrix());
        }
        // These parameters require the attachment view's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams((int) neededWidth, height);
        attachView.setLayoutParams(linearParams);
    }

    private int calculateWidth(Bitmap bitmap) {
        return clampWidth(bitmap.getWidth(), bitmap.getHeight());
    }

    private int widthFromMatrix(Matrix imageMatrix) {
        float[] matrix = new float[9];
        imageMatrix.getValues(matrix);
        return clampWidth(matrix[Matrix.MTRANS_X], matrix[Matrix.MTRANS_Y]);
    }

    /**
     * When the image is taller than the fixed height, the width is scaled down by the same factor
     * before clamping. E.g. with height 100, min 80 and max 300: a 400x200 bitmap scales by 0.5 to
     * 200, a 1000x200 bitmap gives 500 and is capped at 300, and a 50x50 bitmap is raised to 80.
     */
    private int clampWidth(float width, float bitmapHeight) {
        float neededWidth;
        if (bitmapHeight > height) {
            float scale = height / bitmapHeight;
            neededWidth = Math.round(scale * width);
        } else {
            neededWidth = width;
        }
        neededWidth = Math.max(minWidth, neededWidth);
        neededWidth = Math.round(Math.min(maxWidth, neededWidth));
        return (int) neededWidth;
    }
}
