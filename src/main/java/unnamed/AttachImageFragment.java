/*
 * Shows an image attachment as a gallery page. The page animates open from the list thumbnail,
 * decodes the downloaded file on a background task, and toggles immersive chrome when the image is
 * tapped. bindContent picks which views are visible and starts loading. onFileDownloaded passes
 * the file to BitmapDecodeTask, whose result either fills the image view and calls showFileReady,
 * or sets fallbackShown and calls showErrorState. The decoded image lives in cachedBitmap, which
 * survives a configuration change through a BitmapBinder in the saved Bundle. The tap listener is
 * installed on resume and when the file is ready, removed on pause and on error, and released when
 * the view is destroyed.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.BundleCompat;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Property;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.view.AttachImageView;
import ru.pelraro.fragments.view.ClipRelativeLayout;
import ru.pelraro.fragments.view.ImageTransformerView;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.ui.attachmentsgallery.AsyncTaskDetachable;
import ru.pelraro.ui.attachmentsgallery.AttachFragment;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.immerse.ImmerseEffect;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.D, logTag = "ImageFragment")
public class AttachImageFragment extends AttachAnimationFragment {

    private AttachImageView imageView;
    private View progressView;
    /**
     * Holds the decode result. When it is non-null, isImageLoaded reports the image as loaded even
     * before the view has a drawable, and showLoadingState and onFileDownloaded do nothing.
     */
    private DecodedImage cachedBitmap;
    /**
     * Created in createPlaceholderLayers. Its bounds follow the clip bounds, and the open and
     * close animators move it and fade it out or in.
     */
    private Drawable animationDrawable;
    private View contentLayout;
    /**
     * One listener instance is shared by the image view and the animating view.
     * releaseClickListener sets this field to null.
     */
    private ImmerseToggleListener clickListener = new ImmerseToggleListener();
    /**
     * Set to true when decoding produces no bitmap. If a downloaded file exists, showErrorState
     * then offers the open button instead of the error area and retry button.
     */
    private boolean fallbackShown;

    @Override
    protected int getDefaultBackgroundColor() {
        return Color.BLACK;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.attach_media_page;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseClickListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A binder is only present when onSaveInstanceState ran during a configuration change, so
        // a fresh start keeps cachedBitmap null.
        BitmapBinder bind = restoreBitmapBinder(savedInstanceState);
        if (bind != null) {
            cachedBitmap = bind.getDecodedImage();
        }
    }

    @Nullable
    private BitmapBinder restoreBitmapBinder(Bundle savedInstanceState) {
        BitmapBinder bind = null;
        // If the binder stored under the key is not a BitmapBinder, the cast fails and null is
        // returned, which leaves cachedBitmap unset.
        try {
            bind = savedInstanceState != null ? (BitmapBinder) BundleCompat.getBinder(savedInstanceState, "bitmap_tag") : null;
        } catch (ClassCastException e) {
            // Can't get an instance of BitmapBinder
        }
        return bind;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentActivity activity = getActivity();
        // The Binder carries the live DecodedImage reference through the Bundle, so a rotation
        // reuses the bitmap instead of decoding it again. Other saves skip it.
        if (activity != null && activity.isChangingConfigurations()) {
            BundleCompat.putBinder(outState, "bitmap_tag", new BitmapBinder(cachedBitmap));
        }
    }

    @Override
    protected List<Drawable> createPlaceholderLayers() {
        List<Drawable> result = super.createPlaceholderLayers();
        animationDrawable = getResources().getDrawable(R.drawable.preview_animation);
        // Placed at index 0, ahead of the layers that the superclass supplies.
        result.add(0, animationDrawable);
        return result;
    }

    @Override
    protected void findViews(View root) {
        super.findViews(root);
        imageView = ((AttachImageView) root.findViewById(R.id.image));
        progressView = root.findViewById(R.id.progress);
        contentLayout = root.findViewById(R.id.content_layout);
    }

    @Override
    protected Rect computeEndBounds() {
        // Fits the thumbnail inside the animating view, keeping its aspect ratio, and centres it.
        // For example, a 200x100 thumbnail in a 1080x1920 view gives scale = min(5.4, 19.2) = 5.4,
        // a 1080x540 bitmap, offsets 0 and 690, and Rect(0, 690, 1080, 1230).
        BitmapDrawable bitmapDrawable = getThumbnailDrawable();
        int imageWidth = bitmapDrawable.getBitmap().getWidth();
        int imageHeight = bitmapDrawable.getBitmap().getHeight();
        float safeWidth = getAnimatingView().getWidth();
        float safeHeight = getAnimatingView().getHeight();
        float scale = Math.min(safeWidth / imageWidth, safeHeight / imageHeight);
        int bitmapWidth = Math.round(imageWidth * scale);
        int xOffset = Math.round((safeWidth - bitmapWidth) / 2);
        int bitmapHeight = Math.round(imageHeight * scale);
        int yOffset = Math.round((safeHeight - bitmapHeight) / 2);
        return new Rect(xOffset, yOffset, xOffset + bitmapWidth, yOffset + bitmapHeight);
    }

    private BitmapDrawable getThumbnailDrawable() {
        // The thumbnail is either a plain BitmapDrawable or a TransitionDrawable whose layer 1
        // holds the bitmap. Any other drawable type fails the cast.
        ImageView thumbnailImageView = (ImageView) getAttachContainer().findViewById(R.id.attachment_thumbnail);
        Drawable thumbnail = thumbnailImageView.getDrawable();
        return thumbnail instanceof BitmapDrawable ?
                (BitmapDrawable) thumbnail : ((BitmapDrawable) ((TransitionDrawable) thumbnail).getDrawable(1));
    }

    @Override
    protected void bindContent(Bundle savedInstanceState, View view) {
        super.bindContent(savedInstanceState, view);
        // While permissions are pending, nothing is shown or loaded. Otherwise the error area is
        // shown alone, or the image view is shown if the image is loaded, or the progress and
        // animating views are shown and a load starts.
        if (!hasPendingPermissions()) {
            setViewsShown(needsErrorArea(savedInstanceState), getUnknownFileContainer());
            setViewsVisibility(!needsErrorArea(savedInstanceState) && isImageLoaded(getImageView()), getImageView());
            setViewsShown(!needsErrorArea(savedInstanceState) && !isImageLoaded(getImageView()), getProgressView(), getAnimatingView());
            loadIfNeeded(savedInstanceState);
        }
    }

    /**
     * Installs the immerse toggle on both the image and the animating view; removeClickListeners
     * removes it again.
     */
    private void installClickListeners() {
        getImageView().setOnClickListener(clickListener);
        getAnimatingView().setOnClickListener(clickListener);
    }

    private void removeClickListeners() {
        getImageView().setOnClickListener(null);
        getAnimatingView().setOnClickListener(null);
    }

    /**
     * Runs only when a cached bitmap exists but the view is still empty, such as after a rotation.
     * The drawable is set on the next global layout, when the view has its size, and the listener
     * removes itself so that it runs once.
     */
    private void showCachedBitmapAfterLayout() {
        if (cachedBitmap != null && imageView.getDrawable() == null) {
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    imageView.setDrawable(new BitmapDrawable(getResources(), cachedBitmap.bitmap), cachedBitmap.orientation);
                }
            });
        }
    }

    @Override
    protected void showErrorState() {
        // Forces the chrome to show only if the controller has not finished loading.
        showChromeIfNotLoaded();
        setViewsShown(true, getUnknownFileContainer());
        setViewsShown(false, getImageView(), getProgressView(), getAnimatingView(), getProgressBar(), getProgressMessage());
        // With fallbackShown and a downloaded file, the open button replaces the error area.
        // Otherwise the next line shows the error area and the retry button.
        if (fallbackShown && hasDownloadedFile()) {
            setViewsShown(true, getOpenButton());
            setViewsShown(false, getErrorLoadingContainer());
        }
        setViewsShown(!fallbackShown || !hasDownloadedFile(), getErrorLoadingContainer(), getRetryButton());
        removeClickListeners();
    }

    private void showChromeIfNotLoaded() {
        AttachFragment.AttachController controller = getController();
        if (controller != null && !controller.isLoaded()) {
            ImmerseEffect immerseEffect = controller.getImmerseEffect();
            if (immerseEffect != null && immerseEffect.isAttached()) {
                immerseEffect.show(true);
            }
        }
    }

    @Override
    protected void showLoadingState() {
        // With a cached bitmap, the views already show the image, so the loading layout is not
        // applied.
        if (cachedBitmap == null) {
            setViewsShown(true, getProgressView(), getAnimatingView());
            setViewsShown(false, getImageView(), getUnknownFileContainer());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        installClickListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        removeClickListeners();
    }

    @Override
    protected void onFileDownloaded(File result) {
        super.onFileDownloaded(result);
        // A cached bitmap means the file has already been decoded, so a repeated download callback
        // does not start another decode.
        if (cachedBitmap == null) {
            setDownloadedFile(result);
        }
    }

    @Override
    protected void showFileReady() {
        showCachedBitmapAfterLayout();
        // While the open or close animation runs, the animation owns view visibility. Only the
        // listeners are installed then.
        if (!isAnimating()) {
            setViewsShown(!isImageLoaded(getImageView()), getProgressView(), getAnimatingView());
            setViewsVisibility(isImageLoaded(getImageView()), getImageView());
        }
        installClickListeners();
    }

    @Override
    public int getMenuId() {
        return R.menu.attachments_gallery_image;
    }

    private void releaseClickListener() {
        getAnimatingView().setOnClickListener(null);
        imageView.setOnClickListener(null);
        clickListener = null;
    }

    @Override
    public void onStateReset() {
        // Restores the image view only when isImageLoaded is true, which a non-null cachedBitmap
        // alone is enough for.
        if (isImageLoaded(imageView)) {
            imageView.restore();
        }
    }

    @Override
    public boolean isAvailable() {
        return super.isAvailable();
    }

    public boolean hasImageBitmap() {
        return isImageLoaded(imageView) && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null;
    }

    private void loadIfNeeded(Bundle savedInstanceState) {
        // Loading starts only when no error area is needed and neither the view nor cachedBitmap
        // holds an image.
        if (!needsErrorArea(savedInstanceState) && !isImageLoaded(getImageView())) {
            getLoadStrategy().load();
        }
    }

    private void setFallbackShown(boolean fallbackShown) {
        this.fallbackShown = fallbackShown;
    }

    private void setDownloadedFile(File file) {
        // If a bitmap is already present, only the views are refreshed. Otherwise the file is
        // decoded at display size on a background task.
        if (hasImageBitmap()) {
            showFileReady();
        } else {
            new BitmapDecodeTask(this, getDisplaySize()).execute(file);
        }
    }

    private AttachImageView getImageView() {
        return imageView;
    }

    private View getProgressView() {
        return progressView;
    }

    private BitmapDecodeTask.RequestedSize getDisplaySize() {
        // Uses the full display size in pixels, so a 1080x1920 screen gives RequestedSize(1080,
        // 1920).
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return new BitmapDecodeTask.RequestedSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    private boolean isImageLoaded(ImageTransformerView imageView) {
        boolean imageLoaded = imageView != null && imageView.getDrawable() != null;
        return cachedBitmap != null || imageLoaded;
    }

    @Override
    protected void finishOpenAnimation() {
        super.finishOpenAnimation();
        // The options menu becomes usable only after the open animation finishes.
        enableOptionsMenu();
    }

    @Override
    protected Drawable createContentDrawable() {
        BitmapDrawable thumbnail = getThumbnailDrawable();
        return new FitRoundDrawable(thumbnail.getBitmap(), 0.0f);
    }

    @Override
    protected List<Animator> createOpenAnimators(Rect start, Rect end) {
        // On open, the image layout's clip grows from start to end while animationDrawable moves
        // with it and fades out.
        List<Animator> animators = new ArrayList<>(super.createOpenAnimators(start, end));
        animators.add(createClipAnimator(start, end, getOpenDuration()));
        animators.add(createBoundsAnimator(animationDrawable, start, end, getOpenDuration()));
        animators.add(createFadeOutAnimator(animationDrawable));
        return animators;
    }

    @SuppressLint("NewApi")
    @Override
    protected List<Animator> createCloseAnimators(Rect start, Rect end) {
        List<Animator> animators = new ArrayList<>(super.createCloseAnimators(start, end));
        // On close, the clip shrinks from its current bounds back to the start bounds, and
        // animationDrawable moves from its current bounds to start while fading back in.
        animators.add(createClipAnimator(getImageLayout().getClipBounds(), getStartBounds(), getCloseDuration()));
        // The bounds are copied because getBounds may return the drawable's own Rect, which
        // applyClipBounds changes during the animation.
        Rect oldBounds = new Rect(animationDrawable.getBounds());
        animators.add(createBoundsAnimator(animationDrawable, oldBounds, start, getCloseDuration()));
        animators.add(createFadeInAnimator(animationDrawable));
        return animators;
    }

    @SuppressLint("NewApi")
    @Override
    protected void applyClipBounds(Rect clipBounds) {
        super.applyClipBounds(clipBounds);
        // Keeps the layout clip and animationDrawable aligned on every clip change.
        getImageLayout().setClipBounds(clipBounds);
        animationDrawable.setBounds(clipBounds);
    }

    public ObjectAnimator createClipAnimator(Rect start, Rect end, long closeDuration) {
        // Animates the clip bounds of the image layout through ClipBoundsProperty, with
        // RectEvaluator interpolating each corner between start and end. Both the open and close
        // animators use it.
        ObjectAnimator animator = ObjectAnimator.ofObject(
                getImageLayout(),
                new ClipBoundsProperty(),
                new AttachFragment.RectEvaluator(),
                start,
                end
        );
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(closeDuration);
        return animator;
    }

    @Override
    protected void prepareForOpen() {
        super.prepareForOpen();
        // INVISIBLE keeps the content laid out, which preserves its size, while only the animating
        // view is drawn.
        contentLayout.setVisibility(View.INVISIBLE);
        getAnimatingView().setVisibility(View.VISIBLE);
    }

    @Override
    public ImmerseEffect getImmerseEffect() {
        // isInMultiWindowMode exists only from API 24, so the version is checked first. In
        // multi-window mode only the action bar is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                getActivity() != null && getActivity().isInMultiWindowMode()) {
            return ImmerseEffect.createHideActionBarEffect();
        } else {
            return ImmerseEffect.createFullEffect();
        }
    }

    /**
     * Lets the in-memory DecodedImage ride in a Bundle: putBinder stores this object, and
     * restoreBitmapBinder casts it back to read the field.
     */
    static class BitmapBinder extends Binder {
        private DecodedImage decodedImage;

        private BitmapBinder(DecodedImage bitmap) {
            decodedImage = bitmap;
        }

        private DecodedImage getDecodedImage() {
            return decodedImage;
        }
    }


    /**
     * Property adapter that lets ObjectAnimator read and write a ClipRelativeLayout's clip bounds.
     */
    static class ClipBoundsProperty extends Property<ClipRelativeLayout, Rect> {

        public ClipBoundsProperty() {
            super(Rect.class, "clipBounds");
        }

        @SuppressLint("NewApi")
        @Override
        public Rect get(ClipRelativeLayout clipRelativeLayout) {
            return clipRelativeLayout.getClipBounds();
        }

        @SuppressLint("NewApi")
        @Override
        public void set(ClipRelativeLayout clipRelativeLayout, Rect clipPath) {
            clipRelativeLayout.setClipBounds(clipPath);
        }
    }

    /**
     * Decodes the downloaded file off the main thread into a DecodedImage. The result is applied
     * to the attached fragment on the main thread.
     */
    static class BitmapDecodeTask extends AsyncTaskDetachable<File, Void, DecodedImage, AttachImageFragment> {

        private final RequestedSize mRequestedSize;

        public BitmapDecodeTask(AttachImageFragment fragment, RequestedSize requestedSize) {
            super(fragment);
            mRequestedSize = requestedSize;
        }

        @Override
        protected void onPreExecute() {
            getFragment().registerTask(this, true);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // cancel(false) lets a running decode finish, but onCancelled then runs instead of
            // onPostExecute.
            cancel(false);
        }

        @Override
        protected DecodedImage doInBackground(File... files) {
            File file = files[0];
            Bitmap bitmap;
            // First reads only the dimensions. The sample size is then chosen from the requested
            // size and doubled until the memory limit holds. Finally the full decode runs with
            // inJustDecodeBounds off.
            BitmapFactory.Options options = readImageBounds(file);
            options.inJustDecodeBounds = false;
            applySampleSize(options);
            increaseSampleSize(options);
            if (BitmapLoader.canDecode(options)) {
                // These values are captured before decoding so that the out-of-memory report can
                // include the options that were used.
                int outHeight = options.outHeight;
                int outWidth = options.outWidth;
                int inSampleSize = options.inSampleSize;
                try {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                } catch (OutOfMemoryError e) {
                    throw new DecodeBitmapFileMemoryError.MemoryErrorBuilder(e)
                            .appendFileInfo(file)
                            .appendBitmapOptions(outHeight, outWidth, inSampleSize, getRequestedSize().mHeight, getRequestedSize().mWidth)
                            .build(getFragment().getContext());
                }
            } else {
                // A null bitmap makes onPostExecute fall back to the error state.
                bitmap = null;
            }
            // The Exif orientation is read as degrees whether or not a bitmap was decoded.
            int orientation = ImageResizeUtils.exifOrientationToDegrees(
                    ImageResizeUtils.getExifOrientation(file.getAbsolutePath()));
            return new DecodedImage(bitmap, orientation);
        }

        private static long getMaxMemory() {
            return Runtime.getRuntime().maxMemory();
        }

        private void applySampleSize(BitmapFactory.Options options) {
            options.inSampleSize = ImageResizeUtils.calculateSampleSize(
                    options.outHeight, options.outWidth,
                    getRequestedSize().mHeight, getRequestedSize().mWidth);
        }

        // Keeps the decoded bitmap (4 bytes per pixel) within 4% of the maximum heap
        private void increaseSampleSize(BitmapFactory.Options options) {
            long memory = getMaxMemory();
            while (estimateMemoryRatio(options, memory) > 0.04f) {
                options.inSampleSize = options.inSampleSize * 2;
            }
        }

        private float estimateMemoryRatio(BitmapFactory.Options options, long memory) {
            return 4 * estimatePixelCount(options) / (float) memory;
        }

        private long estimatePixelCount(BitmapFactory.Options options) {
            // Estimates the pixel count after sampling by dividing by the square of the sample
            // size, using integer division.
            return (options.outHeight * options.outWidth) / (options.inSampleSize * options.inSampleSize);
        }

        private BitmapFactory.Options readImageBounds(File file) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            // BitmapFactory sets them to -1 when the file cannot be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            return options;
        }

        @Override
        protected void onCancelled() {
            // Calls the superclass onPostExecute directly, skipping this class's override, so a
            // cancelled task never touches the fragment's views.
            super.onPostExecute(null);
        }

        @Override
        protected void onPostExecute(DecodedImage result) {
            super.onPostExecute(result);
            // The fragment may have detached before the result arrived, and in that case the
            // result is dropped.
            if (getFragment() != null) {
                if (result.bitmap != null) {
                    getFragment().cachedBitmap = result;
                    getFragment().getImageView().setDrawable(new BitmapDrawable(getFragment().getResources(), result.bitmap), result.orientation);
                    getFragment().showFileReady();
                } else {
                    getFragment().setFallbackShown(true);
                    // The menu is rebuilt after switching to the fallback so that it matches the
                    // new state.
                    getFragment().invalidateMenu();
                    getFragment().showErrorState();
                }
            }
        }

        private RequestedSize getRequestedSize() {
            return mRequestedSize;
        }

        /**
         * Target size in pixels. The outer task reads mWidth and mHeight directly.
         */
        static class RequestedSize implements Serializable {

            private int mWidth;
            private int mHeight;

            public RequestedSize(int width, int height) {
                mWidth = width;
                mHeight = height;
            }
        }
    }

    /**
     * Pairs a decoded bitmap, which may be null, with its Exif rotation in degrees.
     */
    static class DecodedImage {
        final Bitmap bitmap;
        final int orientation;

        private DecodedImage(Bitmap bitmap, int orientation) {
            this.bitmap = bitmap;
            this.orientation = orientation;
        }
    }

    /**
     * Inner class, so each tap reads the fragment's current controller and toggles its effect only
     * while that effect is attached.
     */
    class ImmerseToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AttachFragment.AttachController controller = getController();
            if (controller != null) {
                ImmerseEffect effect = controller.getImmerseEffect();
                if (effect != null && effect.isAttached()) {
                    effect.toggle();
                }
            }
        }
    }
}
