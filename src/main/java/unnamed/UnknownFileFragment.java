/*
 * Gallery page for an attachment with no preview. It shows a file-type icon, plus a cloud badge
 * for link or cloud attachments, along with the download progress, the error area or the file
 * size. createPlaceholderLayers builds the icon drawables. The open and close animators move them
 * between the list row's icon and this page's centred icon container. applyClipBounds realigns
 * them on every clip change. The animating view is hidden once the open animation ends.
 */
package unnamed;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.FileType;

import tormail.mail.ru.R;

public class UnknownFileFragment extends AttachAnimationFragment {

    private View unknownIconContainer;
    private View attachIcon;
    private Drawable fileIconDrawable;
    /**
     * Stays null unless the attachment is a link or a cloud attachment, so every use checks it
     * first.
     */
    private Drawable cloudIconDrawable;

    @Override
    protected int getLayoutId() {
        return R.layout.attach_unknown_page;
    }

    @Override
    protected void findViews(View view) {
        super.findViews(view);
        unknownIconContainer = view.findViewById(R.id.unknown_file_icon_container);
        attachIcon = view.findViewById(R.id.attachment_attach_icon);
    }

    @Override
    protected void bindContent(Bundle savedInstanceState, View view) {
        // The container is made visible before the superclass binds content.
        setViewsVisibility(true, getUnknownFileContainer());
        super.bindContent(savedInstanceState, view);
    }

    @Override
    protected void startOpenAnimation() {
        super.startOpenAnimation();
        // The container stays invisible while the open animation runs, and the animated icon
        // stands in for it.
        getUnknownFileContainer().setVisibility(View.INVISIBLE);
    }

    @Override
    protected List<Drawable> createPlaceholderLayers() {
        List<Drawable> icons = super.createPlaceholderLayers();
        // The file icon is always added. The cloud icon is appended only for link or cloud
        // attachments.
        fileIconDrawable = createFileIconDrawable();
        icons.add(fileIconDrawable);
        if (AttachmentHelper.isAttachLink(getAttachInformation()) || AttachmentHelper.isCloudAttach(getAttachInformation())) {
            cloudIconDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_attach_cloud, null);
            icons.add(cloudIconDrawable);
        }
        return icons;
    }

    @Override
    protected List<Animator> createOpenAnimators(Rect start, Rect end) {
        List<Animator> animators = new ArrayList<>(super.createOpenAnimators(start, end));
        if (cloudIconDrawable != null) {
            animators.add(createBoundsAnimator(cloudIconDrawable, getCloudIconBounds(start), getCloudIconBounds(end), getOpenDuration()));
        }
        // The file icon grows from the size of the list row's icon to the size of the attach icon.
        animators.add(createBoundsAnimator(fileIconDrawable, getFileIconBounds(start), getAttachIconBounds(end), getOpenDuration()));
        return animators;
    }

    private Rect getAttachIconBounds(Rect rect) {
        // Centres a box the size of attachIcon horizontally at the top of rect. For a rect 1080
        // wide and a 96x120 icon, gap = round(984 / 2) = 492, giving Rect(left+492, top,
        // right-492, top+120). It moves down by the top margin unless the extension counts as
        // other.
        int gap = Math.round((rect.width() - attachIcon.getWidth()) / 2f);
        Rect result = new Rect(rect.left + gap, rect.top, rect.right - gap, rect.top + attachIcon.getHeight());
        if (!FileTypeProvider.isOther(AttachmentHelper.getExtension(getAttachInformation()), getActivity())) {
            result.offset(0, getResources().getDimensionPixelSize(R.dimen.attach_gallery_icon_top_margin));
        }
        return result;
    }

    private Rect getCloudIconBounds(Rect rect) {
        // The cloud icon stays at a fixed size, pinned to the rect's top-left corner.
        int cloudIconWidth = getResources().getDimensionPixelSize(R.dimen.attach_gallery_cloud_icon_width);
        int cloudIconHeight = getResources().getDimensionPixelSize(R.dimen.attach_gallery_cloud_icon_height);
        return new Rect(rect.left, rect.top, rect.left + cloudIconWidth, rect.top + cloudIconHeight);
    }

    private Rect getFileIconBounds(Rect rect) {
        View thumbnailImageView = getAttachContainer().findViewById(R.id.attachment_icon);
        // Uses the row icon's height as both the width and the height of the box, centred
        // horizontally. For a rect 300 wide and an icon 48 high, gap = 126, so the box is 48 wide.
        int iconHeight = thumbnailImageView.getHeight();
        int gap = Math.round((rect.width() - iconHeight) / 2f);
        return new Rect(rect.left + gap, rect.top, rect.right - gap, rect.top + iconHeight);
    }

    private FileType getFileType() {
        // The result of resolveType is cast to FileType.
        return (FileType) new FileTypeProvider().resolveType(AttachmentHelper.getExtension(getAttachInformation()), getActivity());
    }

    @Override
    protected int getDefaultBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public int getMenuId() {
        return R.menu.attachments_gallery_unknow;
    }

    @Override
    protected Rect computeEndBounds() {
        int[] root = new int[2];
        ((View) getAnimatingView().getParent()).getLocationOnScreen(root);
        int[] locations = new int[2];
        unknownIconContainer.getLocationInWindow(locations);
        int startX = locations[0] - root[0];
        int width = unknownIconContainer.getWidth();
        int startY = locations[1] - root[1];
        int height = unknownIconContainer.getHeight();
        return new Rect(startX, startY, startX + width, startY + height);
    }

    @Override
    protected Drawable createContentDrawable() {
        // The animated content is the background drawable of the resolved file type.
        return getResources().getDrawable(getFileType().getBackground());
    }

    private Drawable createFileIconDrawable() {
        FileType fileType = getFileType();
        Drawable drawable;
        // A resource id of 0 means there is no vector icon. The row's default-extension view is
        // made visible and drawn into an ARGB_8888 bitmap of its current size. That view must
        // already have a non-zero size, because Bitmap.createBitmap rejects zero dimensions.
        if (fileType.getRes() == 0) {
            View defaultExtensionFileTypeImage = getAttachContainer().findViewById(R.id.preview_default_extension);
            defaultExtensionFileTypeImage.setVisibility(View.VISIBLE);
            Bitmap defaultExtensionFileTypeImageBitmap =
                    Bitmap.createBitmap(defaultExtensionFileTypeImage.getWidth(), defaultExtensionFileTypeImage.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(defaultExtensionFileTypeImageBitmap);
            defaultExtensionFileTypeImage.draw(canvas);
            drawable = new BitmapDrawable(getResources(), defaultExtensionFileTypeImageBitmap);
        } else {
            drawable = VectorDrawableCompat.create(getResources(), fileType.getRes(), null);
        }
        return drawable;
    }

    @SuppressLint("NewApi")
    @Override
    protected void updateClipBounds() {
        super.updateClipBounds();
        // The container layout and the image layout are both clipped to the start bounds.
        getContainerLayout().setClipBounds(getStartBounds());
        getImageLayout().setClipBounds(getStartBounds());
    }

    @Override
    protected List<Animator> createCloseAnimators(Rect start, Rect end) {
        List<Animator> animators = new ArrayList<>(super.createCloseAnimators(start, end));
        if (cloudIconDrawable != null) {
            // The current bounds are copied because getBounds may return the drawable's own Rect,
            // which applyClipBounds changes while the animation runs.
            Rect oldIconBounds = new Rect(cloudIconDrawable.getBounds());
            animators.add(createBoundsAnimator(cloudIconDrawable, oldIconBounds, getCloudIconBounds(start), getOpenDuration()));
        }
        Rect oldBounds = new Rect(fileIconDrawable.getBounds());
        animators.add(createBoundsAnimator(fileIconDrawable, oldBounds, getFileIconBounds(start), getCloseDuration()));
        return animators;
    }

    @Override
    protected void finishOpenAnimation() {
        super.finishOpenAnimation();
        // After opening, the animating view is hidden and the real views take over.
        setViewsShown(false, getAnimatingView());
    }

    @Override
    protected void showFileReady() {
        // The ready state hides the error, permission, progress and cancel views, then shows the
        // container and the file size.
        setViewsShown(false, getErrorLoadingContainer(),
                getPermissionDeniedContainer(),
                getProgressBar(),
                getProgressMessage(),
                getCancelButton());
        setViewsVisibility(true,
                getUnknownFileContainer(),
                getUnknownFileSize());
        resetUnsupportedState();
    }

    @Override
    protected void showErrorState() {
        setViewsShown(true, getErrorLoadingContainer(), getUnknownFileContainer());
        setViewsShown(false, getProgressBar(), getProgressMessage(), getPermissionDeniedContainer(), getOpenButton(), getCancelButton(), getUnsupportedFormatMessage());
    }

    @Override
    protected void showLoadingState() {
        // The text is reset to 0/ followed by the formatted total size, or to empty if there is no
        // attachment information, and the bar is set back to 0.
        resetProgress();
        setViewsShown(true, getProgressBar(), getProgressMessage(), getCancelButton());
        setViewsShown(false, getUnknownFileSize(), getOpenButton(), getUnsupportedFormatMessage(), getErrorLoadingContainer());
    }

    private void resetProgress() {
        getProgressMessage().setText(buildSizeText(getAttachInformation()));
        getProgressBar().setProgress(0);
    }

    private static String buildSizeText(AttachInformation information) {
        return information == null ? "" : String.format("0/%s", formatSize(information.getFileSizeInBytes()));
    }

    @Override
    protected void applyClipBounds(Rect clipBounds) {
        super.applyClipBounds(clipBounds);
        // The cloud icon fills the whole clip rect, while the file icon is re-centred inside it
        // through getAttachIconBounds.
        if (cloudIconDrawable != null) {
            cloudIconDrawable.setBounds(clipBounds);
        }
        fileIconDrawable.setBounds(getAttachIconBounds(clipBounds));
    }

    @Override
    public void refreshOnResume() {
        super.refreshOnResume();
        // Reloads on resume only when the controller and its effect exist and the effect is not
        // immersed.
        if (getController() != null && getController().getImmerseEffect() != null && !getController().getImmerseEffect().isImmersed()) {
            getController().reload();
        }
    }

    @Override
    protected void prepareForOpen() {
        super.prepareForOpen();
        // The static icon container is hidden and the animating view shown, while the unknown-file
        // container fades out before the open animation.
        unknownIconContainer.setVisibility(View.INVISIBLE);
        getAnimatingView().setVisibility(View.VISIBLE);
        fadeOut(getUnknownFileContainer());
    }
}
