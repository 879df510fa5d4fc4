/*
 * Shows a loaded bitmap as a round drawable in the ImageView held by the base callback,
 * cross-fading from the placeholder bitmap and falling back to the avatar bitmap when a result has
 * no bitmap. A boolean view tag keyed by the avatar resource id records whether the fallback
 * avatar is on screen. showPlaceholder sets that tag, showResult with a real bitmap clears it, and
 * showDrawable reads it so that a cached drawable does not replace the fallback. Every entry point
 * returns without effect once the view reference is gone.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import ru.pelraro.fragments.view.RoundDrawable;

import tormail.mail.ru.R;

public class AvatarImageTarget extends BitmapCallback {

    /**
     * Bitmap that every cross-fade starts from; getBitmap also hands it to the base callback.
     */
    private final Bitmap placeholder;
    private final Bitmap avatar;
    /**
     * Used only as the tag key; a tag of true means the fallback avatar is showing.
     */
    private final int avatarResId;

    public AvatarImageTarget(ImageView imageView, Bitmap placeholder, Bitmap avatar) {
        super(imageView);
        this.placeholder = placeholder;
        this.avatar = avatar;
        this.avatarResId = R.drawable.avatar;
    }

    /**
     * While the view is tagged as showing the fallback, the cached drawable's worker task is kept
     * but its image is swapped for the avatar bitmap, so the view stays on the avatar and the tag
     * stays true. Otherwise the drawable is shown as given and the tag is cleared.
     */
    @Override
    public void showDrawable(ImageWorker.CachedAvatarDrawable drawable) {
        ImageView imageView = viewRef.get();
        if (imageView == null) {
            return;
        }
        if (isAvatarTagged(imageView)) {
            ImageWorker.BitmapWorkerTask task = drawable.getBitmapWorkerTask();
            ImageWorker.CachedAvatarDrawable cachedAvatarDrawable = new ImageWorker.CachedAvatarDrawable(imageView.getResources(), avatar, task);
            RoundDrawable roundDrawable = new RoundDrawable(cachedAvatarDrawable, 0.0F, 0);
            imageView.setImageDrawable(roundDrawable);
            imageView.setTag(avatarResId, true);
        } else {
            imageView.setImageDrawable(drawable);
            imageView.setTag(avatarResId, false);
        }
    }

    /**
     * A result without a bitmap is treated like a failed load and routed to showPlaceholder.
     */
    @Override
    public void showResult(OrientedBitmapDrawable result) {
        ImageView imageView = viewRef.get();
        if (imageView == null) {
            return;
        }
        if (result.getBitmap() == null) {
            showPlaceholder();
        } else {
            setBitmap(imageView, result.getBitmap());
            imageView.setTag(avatarResId, false);
        }
    }

    @Override
    public void showPlaceholder() {
        ImageView imageView = viewRef.get();
        if (imageView == null) {
            return;
        }
        setBitmap(imageView, avatar);
        imageView.setTag(avatarResId, true);
    }

    @Override
    public Bitmap getBitmap() {
        return placeholder;
    }

    /**
     * Chooses between replacing the drawable in place and cross-fading. A fade already on the view
     * is replaced without animation only when it targets a different bitmap. A round drawable
     * already showing the same non-placeholder bitmap is refreshed without a fade. Anything else,
     * including a view that shows the placeholder, fades in from the placeholder.
     */
    private void setBitmap(ImageView imageView, Bitmap bitmap) {
        if (imageView.getDrawable() instanceof CrossFadeDrawable) {
            CrossFadeDrawable fadeDrawable = (CrossFadeDrawable) imageView.getDrawable();
            Bitmap currentBitmap = fadeDrawable.getTargetDrawable().getBitmap();
            if (!currentBitmap.equals(bitmap)) {
                imageView.setImageDrawable(new RoundDrawable(bitmap, 0.0F, 0));
            }
        } else if (imageView.getDrawable() instanceof RoundDrawable) {
            RoundDrawable roundDrawable = (RoundDrawable) imageView.getDrawable();
            Bitmap currentBitmap = roundDrawable.getBitmap();
            if (!currentBitmap.equals(placeholder) && currentBitmap.equals(bitmap)) {
                imageView.setImageDrawable(new RoundDrawable(bitmap, 0.0F, 0));
            } else {
                crossFadeTo(imageView, bitmap);
            }
        } else {
            crossFadeTo(imageView, bitmap);
        }
    }

    /**
     * The fade runs for 200 ms from the round placeholder to the round target.
     */
    private void crossFadeTo(ImageView imageView, Bitmap bitmap) {
        CrossFadeDrawable drawable = new CrossFadeDrawable(new RoundDrawable(placeholder, 0.0F, 0), new RoundDrawable(bitmap, 0.0F, 0));
        drawable.setCrossFadeEnabled(true);
        imageView.setImageDrawable(drawable);
        drawable.startTransition(200);
    }

    /**
     * A missing tag counts as false.
     */
    private boolean isAvatarTagged(ImageView imageView) {
        return imageView.getTag(avatarResId) != null && (Boolean) imageView.getTag(avatarResId);
    }
}
