/*
 * Shows results in the ImageView held weakly by the base class and substitutes an optional
 * placeholder resource; the show methods do nothing once the view has been collected.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BaseBitmapDowloadedCallback")
public class BitmapViewCallback extends BitmapCallback {

    /**
     * -1 means no placeholder: showPlaceholder then does nothing and showResult shows the drawable
     * even without a bitmap.
     */
    private int placeholderRes = -1;
    /**
     * Only stored by setBitmap and returned by getBitmap; none of the show methods read it.
     */
    private Bitmap bitmap;

    public BitmapViewCallback(ImageView view) {
        super(view);
    }

    @Override
    public void showDrawable(ImageWorker.CachedAvatarDrawable drawable) {
        ImageView imageView = viewRef.get();
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    @Override
    public void showResult(OrientedBitmapDrawable result) {
        ImageView imageView = viewRef.get();
        if (imageView != null) {
            // A result with no bitmap is replaced by the placeholder resource when one has been
            // set.
            if (result.getBitmap() == null && placeholderRes != -1) {
                imageView.setImageResource(placeholderRes);
            } else {
                imageView.setImageDrawable(result);
            }
        }
    }

    @Override
    public void showPlaceholder() {
        ImageView imageView = viewRef.get();
        if (imageView != null && placeholderRes != -1) {
            imageView.setImageResource(placeholderRes);
        }
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setPlaceholderRes(int placeholderRes) {
        this.placeholderRes = placeholderRes;
    }
}
