/*
 * Animates an attachment opening and closing by stacking a content drawable from the subclass
 * under a bitmap snapshot of the attachment view. createPlaceholderLayers builds both drawables
 * and keeps them in fields. The open, close and clip-bound methods then resize and fade those
 * fields, so it must run before any of them. On open, both layers grow from the start rect to the
 * target rect while the snapshot fades out. On close, both shrink from their current bounds back
 * to the start rect while the snapshot fades back in.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ui.attachmentsgallery.AttachFragment;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "BaseAttachFragment", logLevel = Level.D)
public abstract class AttachAnimationFragment extends AttachFragment {

	/**
	 * Set in findViews; canAnimateOpen checks its size and it is the view captured as the
	 * snapshot.
	 */
	private View attachContainer;
	private Drawable contentDrawable;
	/**
	 * Top placeholder layer, the snapshot of attachContainer; null until createPlaceholderLayers
	 * runs.
	 */
	private Drawable previewDrawable;

	@Override
	protected void findViews(final View view) {
		super.findViews(view);
		attachContainer = view.findViewById(R.id.attach_container);
	}

	protected ObjectAnimator createFadeOutAnimator(Drawable previewDrawable) {
		return createAlphaAnimator(previewDrawable, 0xFF, 0, getFadeDuration());
	}

	private int getFadeDuration() {
		return 200;
	}

	/**
	 * The fraction is 1 once the open duration times getAnimationScale() passes the 200 ms fade
	 * time; it sets both the start alpha and the duration. Example: 300 gives fraction 1, start
	 * alpha 0, duration 200, and a start delay of getCloseDuration() minus 200, so the fade ends
	 * with the close. 100 gives fraction 0.5, duration 100, a start alpha between 0xFF and 0, and
	 * no delay.
	 */
	protected ObjectAnimator createFadeInAnimator(Drawable previewDrawable) {
		float overTime = getOpenDuration() * getAnimationScale();
		float fraction = (overTime > getFadeDuration()) ? 1 : (overTime / getFadeDuration());
		ArgbEvaluator evaluator = new ArgbEvaluator();
		Integer startAlpha = (Integer) evaluator.evaluate(fraction, 0xFF, 0);
		long duration = (long) (getFadeDuration() * fraction);
		ObjectAnimator alphaAnimator = createAlphaAnimator(previewDrawable, startAlpha, 0xFF, duration);
		if (fraction == 1) {
			// Alpha 0 is applied right away, matching the animator's start value of 0 for this
			// case.
			previewDrawable.setAlpha(0);
			alphaAnimator.setStartDelay(getCloseDuration() - duration);
		}
		return alphaAnimator;
	}

	protected ObjectAnimator createAlphaAnimator(Drawable previewDrawable, int from, int to, long duration) {
		final ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(previewDrawable, "alpha", from, to);
		alphaAnimator.setDuration(duration);
		return alphaAnimator;
	}

	// Renders the attachment view without its icons and thumbnail into a bitmap.
	private Drawable createSnapshotDrawable(final View from) {
		// Creating the bitmap fails for a zero width or height, so the view must already be laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(from.getWidth(), from.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		View extension = from.findViewById(R.id.preview_default_extension);
		View icon = from.findViewById(R.id.attachment_icon);
		View linkIcon = from.findViewById(R.id.attachment_attachlink_icon);
		int extensionVisibility = extension.getVisibility();
		int iconVisibility = icon.getVisibility();
		int linkIconVisibility = linkIcon.getVisibility();
		extension.setVisibility(View.INVISIBLE);
		icon.setVisibility(View.INVISIBLE);
		linkIcon.setVisibility(View.INVISIBLE);
		ImageView thumbnail = (ImageView) from.findViewById(R.id.attachment_thumbnail);
		Drawable thumbnailDrawable = thumbnail.getDrawable();
		Drawable thumbnailBackground = thumbnail.getBackground();
		thumbnail.setImageDrawable(null);
		thumbnail.setBackgroundResource(0);
		from.draw(canvas);
		// The thumbnail drawable, its background and the icon visibilities are restored.
		thumbnail.setImageDrawable(thumbnailDrawable);
		thumbnail.setBackgroundDrawable(thumbnailBackground);
		extension.setVisibility(extensionVisibility);
		icon.setVisibility(iconVisibility);
		linkIcon.setVisibility(linkIconVisibility);
		return new BitmapDrawable(getResources(), bitmap);
	}

	@Override
	protected Drawable getPlaceholder() {
		// LayerDrawable paints its layers in list order, so the snapshot is drawn over the content
		// drawable.
		List<Drawable> drawables = createPlaceholderLayers();
		Drawable[] array = new Drawable[drawables.size()];
		return new LayerDrawable(drawables.toArray(array));
	}

	/**
	 * Reassigns both drawable fields on each call, so animators built earlier still point at the
	 * old instances.
	 */
	protected List<Drawable> createPlaceholderLayers() {
		List<Drawable> drawables = new ArrayList<Drawable>();
		contentDrawable = createContentDrawable();
		previewDrawable = createSnapshotDrawable(attachContainer);
		drawables.add(contentDrawable);
		drawables.add(previewDrawable);
		return drawables;
	}

	@Override
	protected List<Animator> createOpenAnimators(final Rect from, final Rect to) {
		List<Animator> animators = new ArrayList<Animator>(super.createOpenAnimators(from, to));
		// Only the content layer is moved to the start rect here; the snapshot keeps the bounds it
		// already had.
		contentDrawable.setBounds(from);
		animators.add(createBoundsAnimator(contentDrawable, from, to, getOpenDuration()));
		animators.add(createBoundsAnimator(previewDrawable, from, to, getOpenDuration()));
		animators.add(createFadeOutAnimator(previewDrawable));
		return animators;
	}

	@Override
	protected List<Animator> createCloseAnimators(final Rect from, final Rect to) {
		List<Animator> animators = new ArrayList<Animator>(super.createCloseAnimators(from, to));
		// Copies the live bounds, because getBounds returns the drawable's own Rect, which later
		// setBounds calls would change.
		Rect b = new Rect(contentDrawable.getBounds());
		animators.add(createBoundsAnimator(contentDrawable, b, from, getCloseDuration()));
		b = new Rect(previewDrawable.getBounds());
		animators.add(createBoundsAnimator(previewDrawable, b, from, getCloseDuration()));
		animators.add(createFadeInAnimator(previewDrawable));
		return animators;
	}

	@Override
	protected void applyClipBounds(Rect bounds) {
		// Both layers always share one rect, so the snapshot covers the content exactly.
		contentDrawable.setBounds(bounds);
		previewDrawable.setBounds(bounds);
	}
	protected abstract Drawable createContentDrawable();

	protected View getAttachContainer() {
		return attachContainer;
	}

	@Override
	public boolean isReadyForTransition() {
		AttachmentViewBinder binder = new AttachmentViewBinder(getActivity());
		return super.isReadyForTransition() && binder.isThumbnailReady(getAttachContainer(), getAttach());
	}

	@Override
	protected boolean canAnimateOpen() {
		// False while the container is missing or not yet measured, because a zero-size container
		// cannot be snapshotted.
		return attachContainer != null && (attachContainer.getHeight() != 0) && (attachContainer.getWidth() != 0);
	}

}
