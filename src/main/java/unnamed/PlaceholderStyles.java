/*
 * Supplies MediaTypeResolver's per-category icons: each create hook returns a new
 * ResourcePlaceholder from one protected getter, and each getter wraps one drawable resource id.
 * The drawable a category gets is set by which getter its hook calls, and overriding a getter in a
 * subclass changes the result of every hook that calls it.
 */
package unnamed;

public class PlaceholderStyles extends MediaTypeResolver {
    /**
     * Images get checked_icon through getCheckedIcon, and videos get image_background through
     * getImageBackground.
     */
    @Override
    protected MediaTypeResolver.MediaCategory createImage() {
        return getCheckedIcon();
    }

    @Override
    protected MediaTypeResolver.MediaCategory createVideo() {
        return getImageBackground();
    }

    /**
     * Apk maps to video_placeholder and audio to folder_placeholder.
     */
    @Override
    protected MediaTypeResolver.MediaCategory createApk() {
        return getVideoPlaceholder();
    }

    @Override
    protected MediaTypeResolver.MediaCategory createAudio() {
        return getFolderPlaceholder();
    }

    /**
     * Other, spreadsheet, ebook and presentation map in turn to the overlay, shadow, divider and
     * broken placeholders.
     */
    @Override
    protected MediaTypeResolver.MediaCategory createOther() {
        return getOverlayPlaceholder();
    }

    @Override
    protected MediaTypeResolver.MediaCategory createSpreadsheet() {
        return getShadowPlaceholder();
    }

    @Override
    protected MediaTypeResolver.MediaCategory createEbook() {
        return getDividerPlaceholder();
    }

    @Override
    protected MediaTypeResolver.MediaCategory createPresentation() {
        return getBrokenPlaceholder();
    }

    /**
     * Archive, binary, text file and document map in turn to the empty, default, loading and error
     * placeholders.
     */
    @Override
    protected MediaTypeResolver.MediaCategory createArchive() {
        return getEmptyPlaceholder();
    }

    @Override
    protected MediaTypeResolver.MediaCategory createBinary() {
        return getDefaultPlaceholder();
    }

    @Override
    protected MediaTypeResolver.MediaCategory createTextFile() {
        return getLoadingPlaceholder();
    }

    @Override
    protected MediaTypeResolver.MediaCategory createDocument() {
        return getErrorPlaceholder();
    }

    /**
     * Drawing, zip and font map in turn to camera_placeholder, header_placeholder and
     * selected_badge.
     */
    @Override
    protected MediaTypeResolver.MediaCategory createDrawing() {
        return getCameraPlaceholder();
    }

    @Override
    protected MediaTypeResolver.MediaCategory createZip() {
        return getHeaderPlaceholder();
    }

    @Override
    protected MediaTypeResolver.MediaCategory createFont() {
        return getSelectedBadge();
    }

    /**
     * Takes the extension with its leading dot, as FileUtils.getFileExtension gives it.
     */
    public static boolean isSoundFileExtension(String extension) {
        // isAudioMime is called from a static method here, so it must be a static member of
        // MediaTypeResolver.
        return isAudioMime(extension);
    }

    /**
     * Every getter builds a new ResourcePlaceholder on each call; nothing is shared between hooks.
     */
    protected ResourcePlaceholder getFolderPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.folder_placeholder);
    }

    protected ResourcePlaceholder getVideoPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.video_placeholder);
    }

    protected ResourcePlaceholder getImageBackground() {
        return new ResourcePlaceholder(AppResources.DrawableResources.image_background);
    }

    protected ResourcePlaceholder getCheckedIcon() {
        return new ResourcePlaceholder(AppResources.DrawableResources.checked_icon);
    }

    protected ResourcePlaceholder getSelectedBadge() {
        return new ResourcePlaceholder(AppResources.DrawableResources.selected_badge);
    }

    protected ResourcePlaceholder getHeaderPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.header_placeholder);
    }

    protected ResourcePlaceholder getCameraPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.camera_placeholder);
    }

    protected ResourcePlaceholder getErrorPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.error_placeholder);
    }

    protected ResourcePlaceholder getLoadingPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.loading_placeholder);
    }

    protected ResourcePlaceholder getDefaultPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.default_placeholder);
    }

    protected ResourcePlaceholder getEmptyPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.empty_placeholder);
    }

    protected ResourcePlaceholder getBrokenPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.broken_placeholder);
    }

    protected ResourcePlaceholder getDividerPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.divider_placeholder);
    }

    protected ResourcePlaceholder getShadowPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.shadow_placeholder);
    }

    protected ResourcePlaceholder getOverlayPlaceholder() {
        return new ResourcePlaceholder(AppResources.DrawableResources.overlay_placeholder);
    }
}
