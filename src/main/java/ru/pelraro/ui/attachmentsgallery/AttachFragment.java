/*
 * Shows a single attachment as one page of the gallery: it downloads the file into the cache, then
 * shows progress, error or ready states with cancel, retry and open buttons. LoadStrategy starts a
 * DownloadAttachEvent through the access framework; the event keeps the cancellable task, posts
 * progress to the main thread, and reports success or failure back to the fragment. The starting
 * page animates from its tile's bounds and back on close, while the background fades. State
 * changes that arrive during an animation are deferred to finishOpenAnimation. Subclasses supply
 * the layout, the drawables, the bounds and the view states.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.pelraro.fragments.view.ClipRelativeLayout;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.util.immerse.ImmerseEffect;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AbstractAccessFragment;
import unnamed.AttachesDownloadResult;
import unnamed.Cancellable;
import unnamed.CommandResult;
import unnamed.ProgressObserver;
import unnamed.UriUtils;

/**
 * One page of the attachment gallery. It downloads its attachment into the cache (an image as it
 * binds, another file as it resumes), showing the progress with a cancel button, an error with a
 * retry button, or the file when ready with an open button; the page the gallery opened with
 * grows out of the tapped tile of the message and shrinks back into it on close. Subclasses show
 * the file (an image, or the icon of an unknown type) and supply the drawables and bounds of the
 * animation.
 */
@LogConfig(logLevel = Level.D, logTag = "AttachFragment")
public abstract class AttachFragment extends AbstractAccessFragment {

    /**
     * Argument keys written by createArguments. Mail id and sender are passed on to the attachment
     * download.
     */
    static final String ARG_ATTACH = "attach";
    static final String ARG_PREVIEW_INFO = "preview_info";
    static final String ARG_CURRENT = "current";
    static final String ARG_MAIL_ID = "mail_id";
    static final String ARG_FROM = "from";

    /**
     * Saved-state keys: the downloaded file is saved as its absolute path and rebuilt as a File in
     * onCreate.
     */
    private static final String STATE_ERROR = "state_error";
    private static final String STATE_FILE = "state_file";
    private static final String STATE_OPENED = "state_opened";
    /**
     * Animation lengths in milliseconds for the background fade; subclasses may change them
     * through getOpenDuration and getCloseDuration.
     */
    private static final long OPEN_DURATION = 300;
    private static final long CLOSE_DURATION = 250;

    private ClipRelativeLayout mContainerLayout;
    private ClipRelativeLayout mImageLayout;
    private ImageView mAnimatingView;
    private View mUnknownFileContainer;
    private TextView mUnknownFileSize;
    private TextView mUnsupportedFormatMessage;
    private ProgressBar mProgressBar;
    private TextView mProgressMessage;
    private View mCancelButton;
    private View mOpenButton;
    private View mErrorLoadingContainer;
    private View mRetryButton;
    private View mPermissionDeniedContainer;

    /**
     * Only tasks registered with detachOnDestroy are kept here, so onDestroy can cut their link to
     * this fragment.
     */
    private final List<AsyncTaskDetachable<?, ?, ?, ?>> mTasks = new ArrayList<AsyncTaskDetachable<?, ?, ?, ?>>();
    private final LoadStrategy mLoadStrategy = new LoadStrategy();
    private AnimatorSet mAnimator;
    /**
     * Whether the file exists is checked again on each use, so a cache file removed from disk
     * counts as not downloaded.
     */
    private File mDownloadedFile;
    /**
     * Set by the cancel button and by download failure or cancellation; while set, refreshOnResume
     * does not start a download, until retry or open calls load again.
     */
    private boolean mLoadFailed;
    /**
     * Saved, so a restored starting page does not play the open animation a second time.
     */
    private boolean mOpened;
    /**
     * Turned on only once the page has opened, so the menu does not appear while the page grows
     * out of its tile.
     */
    private boolean mMenuEnabled;
    /**
     * Set when open is tapped before the file exists; onFileDownloaded then opens the file once
     * and clears it.
     */
    private boolean mOpenWhenDownloaded;

    public static Bundle createArguments(AttachInformation attach, AttachmentGalleryActivity.PreviewInfo previewInfo,
                                         boolean current, String mailId, String from) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ATTACH, attach);
        args.putSerializable(ARG_PREVIEW_INFO, previewInfo);
        args.putBoolean(ARG_CURRENT, current);
        args.putString(ARG_MAIL_ID, mailId);
        args.putString(ARG_FROM, from);
        return args;
    }

    protected abstract int getLayoutId();

    public abstract int getMenuId();

    protected abstract int getDefaultBackgroundColor();

    /**
     * Where the attachment ends up on the page when the open animation is over.
     */
    protected abstract Rect computeEndBounds();

    /**
     * What the animating view draws while the page opens or closes.
     */
    protected abstract Drawable getPlaceholder();

    protected abstract void applyClipBounds(Rect bounds);

    protected abstract void showLoadingState();

    protected abstract void showFileReady();

    protected abstract void showErrorState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mLoadFailed = savedInstanceState.getBoolean(STATE_ERROR);
            mOpened = savedInstanceState.getBoolean(STATE_OPENED);
            String path = savedInstanceState.getString(STATE_FILE);
            mDownloadedFile = path != null ? new File(path) : null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared frame is inflated first and the subclass layout is added into its image area.
        // findViews runs before bindContent because bindContent uses the fields it fills.
        View root = inflater.inflate(R.layout.attach_fragment, container, false);
        ViewGroup imageLayout = (ViewGroup) root.findViewById(R.id.attach_image_layout);
        inflater.inflate(getLayoutId(), imageLayout, true);
        root.setBackgroundColor(getDefaultBackgroundColor());
        findViews(root);
        bindContent(savedInstanceState, root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the starting page that has a tile and has not opened yet animates. The animation is
        // posted so it runs after layout, when isReadyForTransition can see a width above zero.
        // Every other page is treated as already open.
        if (isCurrent() && !mOpened && getPreviewInfo() != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    openWithAnimation();
                }
            });
        } else {
            mOpened = true;
            enableOptionsMenu();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_ERROR, mLoadFailed);
        outState.putBoolean(STATE_OPENED, mOpened);
        outState.putString(STATE_FILE, mDownloadedFile != null ? mDownloadedFile.getAbsolutePath() : null);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOnResume();
    }

    @Override
    public void onDestroyView() {
        // On cancel, AnimatorSet still calls onAnimationEnd, so the end listeners run here too.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Cancelling clears the task, so a recreated view can load again on resume.
        mLoadStrategy.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Tasks that outlive the fragment then see a null fragment instead of keeping it alive.
        for (AsyncTaskDetachable<?, ?, ?, ?> task : mTasks) {
            task.onDetach();
        }
        mTasks.clear();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // getUserVisibleHint keeps the inflation to the page the user is looking at, so pages kept
        // aside in the gallery add no items.
        if (mMenuEnabled && getUserVisibleHint()) {
            inflater.inflate(getMenuId(), menu);
        }
    }

    protected void findViews(View view) {
        mContainerLayout = (ClipRelativeLayout) view.findViewById(R.id.attach_container_layout);
        mImageLayout = (ClipRelativeLayout) view.findViewById(R.id.attach_image_layout);
        mAnimatingView = (ImageView) view.findViewById(R.id.attach_animating_view);
        mUnknownFileContainer = view.findViewById(R.id.attach_unknown_file_container);
        mUnknownFileSize = (TextView) view.findViewById(R.id.attach_file_size);
        mUnsupportedFormatMessage = (TextView) view.findViewById(R.id.attach_unsupported_format);
        mProgressBar = (ProgressBar) view.findViewById(R.id.attach_progress_bar);
        mProgressMessage = (TextView) view.findViewById(R.id.attach_progress_message);
        mCancelButton = view.findViewById(R.id.attach_cancel_button);
        mOpenButton = view.findViewById(R.id.attach_open_button);
        mErrorLoadingContainer = view.findViewById(R.id.attach_error_container);
        mRetryButton = view.findViewById(R.id.attach_retry_button);
        mPermissionDeniedContainer = view.findViewById(R.id.attach_permission_denied);
    }

    /**
     * Fills the views for the state the page is in: the file's name and size, and the buttons.
     */
    protected void bindContent(Bundle savedInstanceState, View view) {
        AttachInformation attach = getAttachInformation();
        // Shows, for example, "report.pdf, 1.5 MB", and stays empty while the attachment is
        // unknown.
        mUnknownFileSize.setText(attach != null
                ? attach.getFullName() + ", " + formatSize(attach.getFileSizeInBytes()) : "");
        // A 100-step bar, matching the percentage computed in onDownloadProgress.
        mProgressBar.setMax(100);
        ((TextView) mCancelButton).setText(R.string.cancel);
        ((TextView) mRetryButton).setText(R.string.retry);
        ((TextView) mOpenButton).setText(R.string.ok);
        ((TextView) mPermissionDeniedContainer).setText(R.string.permission_external_storage_plate);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error state is shown at once, so the retry button is offered. A CANCELLED
                // result that comes afterwards is ignored by onComplete.
                mLoadStrategy.cancel();
                mLoadFailed = true;
                showErrorState();
            }
        });
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadStrategy.load();
            }
        });
        mOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the file, tapping open starts the download and defers the open until the
                // download completes.
                if (hasDownloadedFile()) {
                    openExternally();
                } else {
                    mOpenWhenDownloaded = true;
                    mLoadStrategy.load();
                }
            }
        });
        // The animating view only shows during the open or close animation.
        setViewsShown(false, mAnimatingView);
        // The plate shows whenever the storage permission is not granted.
        setViewsShown(hasPendingPermissions(), mPermissionDeniedContainer);
        // A page that shows its file itself (an image) starts the load; other files are loaded
        // when the page resumes (refreshOnResume).
        if (hasDownloadedFile()) {
            showFileReady();
        } else if (needsErrorArea(savedInstanceState)) {
            showErrorState();
        }
    }

    private void openExternally() {
        if (mDownloadedFile == null) {
            return;
        }
        AttachInformation attach = getAttachInformation();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndTypeAndNormalize(UriUtils.fileToUri(getActivity(), mDownloadedFile),
                        attach != null ? attach.getContentType() : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the type, the page shows its unsupported-format
            // message instead.
            setViewsShown(true, mUnsupportedFormatMessage);
        }
    }

    // --- animation ---

    private void openWithAnimation() {
        // The posted open can run after the view is gone.
        if (getView() == null) {
            return;
        }
        // A page that cannot animate goes straight to its end state, so it still opens and gets
        // its menu.
        if (!canAnimateOpen() || !isReadyForTransition()) {
            finishOpenAnimation();
            return;
        }
        prepareForOpen();
        startOpenAnimation();
    }

    /**
     * Hides the page content and shows the animating view over it.
     */
    protected void prepareForOpen() {
        setViewsShown(true, mAnimatingView);
    }

    protected void startOpenAnimation() {
        Drawable placeholder = getPlaceholder();
        mAnimatingView.setScaleType(ImageView.ScaleType.MATRIX);
        mAnimatingView.setImageDrawable(placeholder);
        mAnimator = new AnimatorSet();
        // The base set only fades the background; the bounds are passed on so subclasses can add
        // bounds animators.
        mAnimator.playTogether(createOpenAnimators(getStartBounds(), computeEndBounds()));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before finishing, so isAnimating is false and the deferred file or error
                // state actually shows.
                mAnimator = null;
                finishOpenAnimation();
            }
        });
        mAnimator.start();
    }

    protected void finishOpenAnimation() {
        mOpened = true;
        enableOptionsMenu();
        View content = getView();
        if (content != null) {
            content.setBackgroundColor(getDefaultBackgroundColor());
        }
        // The subclass sets its clip first, and then both layouts are unclipped.
        updateClipBounds();
        mContainerLayout.setClipBounds(null);
        mImageLayout.setClipBounds(null);
        // Shows whatever state was reached during the animation: file, else error, else loading.
        if (hasDownloadedFile()) {
            showFileReady();
        } else if (mLoadFailed) {
            showErrorState();
        } else {
            showLoadingState();
        }
    }

    /**
     * Plays the page back into its tile in the message and then runs the given action (closing
     * the gallery); pages that did not open from a tile run it at once.
     */
    public void close(final Runnable onClosed) {
        // With no view, no tile, a width of zero or a subclass refusal, the action runs at once
        // and nothing animates.
        if (getView() == null || getPreviewInfo() == null || !isReadyForTransition() || !canAnimateOpen()) {
            onClosed.run();
            return;
        }
        prepareForOpen();
        // When no open animation ran, the animating view has no drawable, so it starts from the
        // placeholder at the page's final bounds.
        if (mAnimatingView.getDrawable() == null) {
            mAnimatingView.setImageDrawable(getPlaceholder());
            applyClipBounds(computeEndBounds());
        }
        mAnimator = new AnimatorSet();
        mAnimator.playTogether(createCloseAnimators(getStartBounds(), computeEndBounds()));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
                // onClosed also runs when the animation is cancelled, since cancelling ends the
                // set.
                onClosed.run();
            }
        });
        mAnimator.start();
    }

    /**
     * The page background fades in from transparent while the attachment grows.
     */
    protected List<Animator> createOpenAnimators(Rect from, Rect to) {
        List<Animator> animators = new ArrayList<Animator>();
        animators.add(createBackgroundAnimator(Color.TRANSPARENT, getDefaultBackgroundColor(), getOpenDuration()));
        return animators;
    }

    protected List<Animator> createCloseAnimators(Rect from, Rect to) {
        List<Animator> animators = new ArrayList<Animator>();
        animators.add(createBackgroundAnimator(getDefaultBackgroundColor(), Color.TRANSPARENT, getCloseDuration()));
        return animators;
    }

    private Animator createBackgroundAnimator(int fromColor, int toColor, long duration) {
        // ArgbEvaluator blends each color channel; the property name drives
        // View.setBackgroundColor on each frame.
        ObjectAnimator animator = ObjectAnimator.ofObject(getView(), "backgroundColor", new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Moves the drawable's bounds from one rect to the other, redrawing the animating view on each
     * frame.
     */
    protected Animator createBoundsAnimator(Drawable drawable, Rect from, Rect to, long duration) {
        // Changing a drawable's bounds does not redraw its view, so each frame invalidates the
        // animating view.
        ObjectAnimator animator = ObjectAnimator.ofObject(drawable, "bounds", new RectEvaluator(), new Rect(from), new Rect(to));
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimatingView.invalidate();
            }
        });
        return animator;
    }

    protected boolean canAnimateOpen() {
        return true;
    }

    public boolean isReadyForTransition() {
        // A width above zero means the page has been laid out, so its window position and bounds
        // are meaningful.
        return getPreviewInfo() != null && getView() != null && getView().getWidth() > 0;
    }

    /**
     * Clips the page to where its content shows.
     */
    protected void updateClipBounds() {
    }

    public boolean isAnimating() {
        return mAnimator != null && mAnimator.isRunning();
    }

    /**
     * The animator duration scale the user set in the developer options.
     */
    protected float getAnimationScale() {
        // Settings.Global gives 1 when the value was never set.
        return Settings.Global.getFloat(getActivity().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
    }

    protected long getOpenDuration() {
        return OPEN_DURATION;
    }

    protected long getCloseDuration() {
        return CLOSE_DURATION;
    }

    /**
     * The tile the page opened from, in the page's coordinates.
     */
    protected Rect getStartBounds() {
        AttachmentGalleryActivity.PreviewInfo info = getPreviewInfo();
        View page = getView();
        if (info == null || page == null) {
            return new Rect();
        }
        int[] location = new int[2];
        page.getLocationInWindow(location);
        // Turns the tile's position into page coordinates. For example, startX 100, the page at
        // window x 40 and info.left 20 give left 80, and the width stays right minus left.
        int left = info.startX - location[0] + info.left;
        int top = info.startY - location[1] + info.top;
        return new Rect(left, top, left + (info.right - info.left), top + (info.bottom - info.top));
    }

    /**
     * Fades the view out as the page opens or closes; its visibility stays with the page's state,
     * which the end of the open shows (hiding it here, after that, hid the state).
     */
    protected void fadeOut(final View view) {
        // Only alpha is animated. The end action sets it back to 1, so the view is not left
        // transparent if its state shows it again.
        view.animate().alpha(0f).setDuration(getOpenDuration()).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        });
    }

    // --- state ---

    protected void onFileDownloaded(File file) {
        mDownloadedFile = file;
        mLoadFailed = false;
        // During an animation the ready state is left to finishOpenAnimation, which shows it when
        // the animation ends.
        if (!isAnimating()) {
            showFileReady();
        }
        setViewsShown(true, mOpenButton);
        invalidateMenu();
        if (mOpenWhenDownloaded) {
            // The flag is cleared before opening, so one tap opens the file only once.
            mOpenWhenDownloaded = false;
            openExternally();
        }
    }

    private void onDownloadFailed() {
        mLoadFailed = true;
        if (!isAnimating()) {
            showErrorState();
        }
    }

    private void onDownloadProgress(long loaded, long total) {
        // A total of 0 is skipped, which avoids a division by zero; the null check covers progress
        // that arrives before the view exists.
        if (mProgressBar != null && total > 0) {
            // For example, 524288 of 2097152 bytes gives 25 and the text "512.0 KB/2.0 MB". The
            // product is a long, so it does not overflow int.
            mProgressBar.setProgress((int) (loaded * 100 / total));
            mProgressMessage.setText(formatSize(loaded) + "/" + formatSize(total));
        }
    }

    public boolean hasDownloadedFile() {
        return mDownloadedFile != null && mDownloadedFile.exists();
    }

    public File getDownloadedFile() {
        return mDownloadedFile;
    }

    /**
     * The attachment is cached in the app's storage; without the storage permission the page asks
     * for it first.
     */
    protected boolean hasPendingPermissions() {
        // True when WRITE_EXTERNAL_STORAGE is not granted. bindContent uses it to show the
        // permission plate.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The page was in its error state when it was saved.
     */
    protected boolean needsErrorArea(Bundle savedInstanceState) {
        // True if the page is failed now, or if the saved bundle recorded an error.
        return mLoadFailed || savedInstanceState != null && savedInstanceState.getBoolean(STATE_ERROR);
    }

    protected void resetUnsupportedState() {
        setViewsShown(false, mUnsupportedFormatMessage);
    }

    public boolean isAvailable() {
        return isAdded() && getView() != null;
    }

    public void refreshOnResume() {
        // Starts a download only if there is no file, no recorded failure and no running task, so
        // a failed page waits for retry.
        if (!hasDownloadedFile() && !mLoadFailed && !mLoadStrategy.isLoading()) {
            mLoadStrategy.load();
        }
    }

    public void onStateReset() {
    }

    public ImmerseEffect getImmerseEffect() {
        return ImmerseEffect.createAlwaysShownEffect();
    }

    protected void enableOptionsMenu() {
        mMenuEnabled = true;
        setHasOptionsMenu(true);
        invalidateMenu();
    }

    public void invalidateMenu() {
        // The activity is null once the fragment is detached.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Keeps the task until the fragment goes away, when it is detached from it.
     */
    public void registerTask(AsyncTaskDetachable<?, ?, ?, ?> task, boolean detachOnDestroy) {
        // Tasks registered with false are not kept, so onDestroy does not detach them.
        if (detachOnDestroy) {
            mTasks.add(task);
        }
    }

    // --- views and arguments ---

    protected void setViewsShown(boolean shown, View... views) {
        for (View view : views) {
            // Null views are skipped, so a subclass layout may leave out some of the ids looked up
            // in findViews.
            if (view != null) {
                view.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Like setViewsShown, but hidden views keep their place.
     */
    protected void setViewsVisibility(boolean visible, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * The size in B, KB or MB, with one decimal above 1 KB (for example 1.5 MB).
     */
    protected static String formatSize(long bytes) {
        // Examples: 1023 gives "1023 B", 1536 gives "1.5 KB", and 1572864 gives "1.5 MB".
        // Locale.US keeps the dot as the decimal separator.
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kilobytes = bytes / 1024d;
        if (kilobytes < 1024) {
            return String.format(Locale.US, "%.1f KB", kilobytes);
        }
        return String.format(Locale.US, "%.1f MB", kilobytes / 1024d);
    }

    public AttachInformation getAttachInformation() {
        return (AttachInformation) getArguments().getSerializable(ARG_ATTACH);
    }

    public AttachInformation getAttach() {
        return getAttachInformation();
    }

    public AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
        return (AttachmentGalleryActivity.PreviewInfo) getArguments().getSerializable(ARG_PREVIEW_INFO);
    }

    public boolean isCurrent() {
        return getArguments().getBoolean(ARG_CURRENT);
    }

    public AttachController getController() {
        // Returns null when the page is detached or its activity does not implement
        // AttachController.
        return getActivity() instanceof AttachController ? (AttachController) getActivity() : null;
    }

    protected LoadStrategy getLoadStrategy() {
        return mLoadStrategy;
    }

    protected ImageView getAnimatingView() {
        return mAnimatingView;
    }

    protected ClipRelativeLayout getContainerLayout() {
        return mContainerLayout;
    }

    protected ClipRelativeLayout getImageLayout() {
        return mImageLayout;
    }

    protected View getUnknownFileContainer() {
        return mUnknownFileContainer;
    }

    protected TextView getUnknownFileSize() {
        return mUnknownFileSize;
    }

    protected TextView getUnsupportedFormatMessage() {
        return mUnsupportedFormatMessage;
    }

    protected ProgressBar getProgressBar() {
        return mProgressBar;
    }

    protected TextView getProgressMessage() {
        return mProgressMessage;
    }

    protected View getCancelButton() {
        return mCancelButton;
    }

    protected View getOpenButton() {
        return mOpenButton;
    }

    protected View getErrorLoadingContainer() {
        return mErrorLoadingContainer;
    }

    protected View getRetryButton() {
        return mRetryButton;
    }

    protected View getPermissionDeniedContainer() {
        return mPermissionDeniedContainer;
    }

    /**
     * The gallery as the pages see it: whether it has loaded the message, its immerse effect, and
     * reloading the page.
     */
    public interface AttachController {
        ImmerseEffect getImmerseEffect();

        boolean isLoaded();

        void reload();
    }

    public static class RectEvaluator implements TypeEvaluator<Rect> {
        @Override
        public Rect evaluate(float fraction, Rect start, Rect end) {
            // Each edge moves linearly and is rounded; for example, a left edge going from 0 to
            // 100 is at 50 at fraction 0.5.
            return new Rect(
                    start.left + Math.round((end.left - start.left) * fraction),
                    start.top + Math.round((end.top - start.top) * fraction),
                    start.right + Math.round((end.right - start.right) * fraction),
                    start.bottom + Math.round((end.bottom - start.bottom) * fraction));
        }
    }

    /**
     * Downloads the page's attachment into the cache through the data manager.
     */
    protected class LoadStrategy {
        private Cancellable mTask;

        public void load() {
            // With no attachment, for example while the message is still loading, load does
            // nothing.
            if (getAttachInformation() == null) {
                return;
            }
            // Clearing the failure and showing the loading state before the event is sent makes
            // retry take effect at once.
            mLoadFailed = false;
            showLoadingState();
            onAccessEvent(new DownloadAttachEvent(AttachFragment.this));
        }

        void setTask(Cancellable task) {
            mTask = task;
        }

        boolean isLoading() {
            // A task exists only from access until onComplete or cancel, which is what
            // refreshOnResume relies on to avoid starting a second download.
            return mTask != null;
        }

        void cancel() {
            if (mTask != null) {
                mTask.cancel();
                mTask = null;
            }
        }
    }

    static class DownloadAttachEvent extends FragmentAccessEvent<AttachFragment>
            implements ProgressObserver<AttachesDownloadResult.Progress> {

        private static final long serialVersionUID = -4419311216478262130L;

        /**
         * Transient and created lazily, so a restored event builds a new handler on its first
         * progress update.
         */
        private transient Handler mHandler;

        DownloadAttachEvent(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The fragment's arguments give the sender and mail id for the download of this single
            // attachment. The returned task is stored so cancel and isLoading can use it.
            AttachFragment fragment = getFragmentOrThrow();
            Bundle args = fragment.getArguments();
            Cancellable task = getDataManagerOrThrow().loadAttaches(holder,
                    Collections.singletonList(fragment.getAttachInformation()),
                    args.getString(ARG_FROM), args.getString(ARG_MAIL_ID), null, this, this);
            fragment.getLoadStrategy().setTask(task);
        }

        /**
         * Progress comes from the loading thread and is shown on the main thread.
         */
        @Override
        public void updateProgress(final AttachesDownloadResult.Progress progress) {
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            // The update is posted to the main thread, and by the time it runs the fragment or its
            // view may be gone, so both are checked first.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AttachFragment fragment = getFragment();
                    if (fragment != null && fragment.getView() != null) {
                        fragment.onDownloadProgress(progress.getProgress(), progress.getTotalCount());
                    }
                }
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onComplete(AttachFragment fragment, CommandResult result) {
            // The task is cleared first so isLoading turns false, even when the view is gone and
            // nothing else happens.
            fragment.getLoadStrategy().setTask(null);
            if (fragment.getView() == null) {
                return;
            }
            Object status = result.getResult();
            // Success needs an OK status whose data is a non-empty map; the first file in the map
            // is used. CANCELLED is ignored, and every other result counts as a failure.
            if (status instanceof CommandStatus.OK && ((CommandStatus.OK) status).getData() instanceof Map
                    && !((Map<AttachInformation, File>) ((CommandStatus.OK) status).getData()).isEmpty()) {
                fragment.onFileDownloaded(((Map<AttachInformation, File>) ((CommandStatus.OK) status).getData())
                        .values().iterator().next());
            } else if (!(status instanceof CommandStatus.CANCELLED)) {
                fragment.onDownloadFailed();
            }
        }

        @Override
        public boolean onCancelled() {
            AttachFragment fragment = getFragment();
            // A cancelled download leaves a live page in its error state, so retry is offered.
            if (fragment != null && fragment.getView() != null) {
                fragment.onDownloadFailed();
            }
            return true;
        }
    }
}
