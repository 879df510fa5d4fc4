/*
 * Sets a shared picture background on an ImageView, fitted to the screen. load uses the drawable
 * at once if MailResources already holds it. Otherwise it registers an observer that applies the
 * drawable when loading finishes, with a 500 ms fade from the background colour. The view is held
 * weakly, and a bitmap that arrives after the view is gone is dropped.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.cache.MailResources;

import tormail.mail.ru.R;

public class ImageBackgroundLoader {
	/**
	 * A weak reference lets the view be collected while the loader waits for a load.
	 */
	private WeakReference<ImageView> imageViewRef;
	private MailResources mMailResources;
	/**
	 * A colour resource id, resolved only when the fade transition is built.
	 */
	private final int backgroundColor;

	private ImageBackgroundLoader(Context context, ImageView imageView, int backgroundColor) {
		this.backgroundColor = backgroundColor;
		imageViewRef = new WeakReference<ImageView>(imageView);
		// The cast needs the application object to be MailApplication; create always passes the
		// application context.
		mMailResources = ((MailApplication) context).getMailResources();
	}

	public static ImageBackgroundLoader create(Context context, ImageView view, int backgroundColor) {
		return new ImageBackgroundLoader(context.getApplicationContext(), view, backgroundColor);
	}

	/**
	 * Does nothing when MailResources is null. A cached drawable is applied without a fade.
	 */
	public void load() {
		if (mMailResources != null) {
			final BitmapDrawable bitmapDrawable = mMailResources
					.pickDrawable(R.drawable.picture_background);
			if (bitmapDrawable != null) {
				applyBitmap(bitmapDrawable.getBitmap(), false);
			} else {
				mMailResources.registerDrawableObserver(R.drawable.picture_background, new BackgroundObserver());
			}
		}
	}

	private void applyBitmap(Bitmap icBack, boolean animateChanges) {
		final ImageView imageView = imageViewRef.get();
		if (imageView != null) {
			final Context applicationContext = imageView.getContext().getApplicationContext();
			Drawable screenFitted = CenteredBitmapDrawable
					.createScreenFitted(applicationContext, icBack);
			if (animateChanges) {
				// Starts from a solid colour layer so the picture fades in over it.
				Drawable[] arrDrawable = new Drawable[] {
						new ColorDrawable(applicationContext.getResources().getColor(
								backgroundColor)), screenFitted };
				final TransitionDrawable transitionDrawable = new TransitionDrawable(arrDrawable);
				imageView.setImageDrawable(transitionDrawable);
				transitionDrawable.startTransition(500);
			} else {
				imageView.setImageDrawable(screenFitted);
			}
		}
	}

	class BackgroundObserver implements MailResources.DrawableLoadingObserver {

		private BackgroundObserver() {
		}

		@Override
		public void onFinishLoading(BitmapDrawable result) {
			applyBitmap(result.getBitmap(), true);
			// Unregisters after the first delivery, so one load call applies the picture only
			// once.
			mMailResources.unregisterDrawableObserver(R.drawable.picture_background, this);
		}

	}

}
