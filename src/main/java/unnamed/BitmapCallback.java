package unnamed;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Callback that shows a placeholder, a loaded result or a drawable in a weakly referenced ImageView.
 */
public abstract class BitmapCallback {
    /**
     * Weak so a pending load does not keep a destroyed view and its activity alive.
     */
    protected final WeakReference<ImageView> viewRef;

    public BitmapCallback(ImageView imageView) {
        viewRef = new WeakReference<>(imageView);
    }

    @Nullable
    public ImageView getView() {
        return viewRef.get();
    }

    public abstract void showPlaceholder();

    public abstract void showResult(OrientedBitmapDrawable result);

    public abstract void showDrawable(ImageWorker.CachedAvatarDrawable drawable);

    public abstract Bitmap getBitmap();
}
