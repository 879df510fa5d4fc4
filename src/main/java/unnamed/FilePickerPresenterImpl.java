/*
 * Turns the attach panel's actions into calls on AttachOptions and keeps in mSelected the
 * thumbnails the user has ticked, in the order they were ticked. toggleSelection flips a
 * thumbnail's flag and mirrors it in that list. attachSelected reads the list, sends its URIs on
 * and empties it. loadThumbnail only converts a thumbnail into a MediaItem for the
 * ThumbnailLoader.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;
import ru.pelraro.fragments.view.ScalingImageView;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Passes the panel's actions to the compose screen's attach options and keeps the thumbnail
 * selection. Selected thumbnails are attached as a multiple share of their URIs.
 */
public class FilePickerPresenterImpl implements FilePickerPresenter {

    private final AttachOptions mOptions;
    private final MediaSource mSource;
    private final CommonDataManager mDataManager;
    private final CallbackListener<MediaChangeListener> mMediaObserver;
    private final ThumbnailLoader mThumbnailLoader;
    /**
     * Holds the ticked thumbnails in tick order, and that order becomes the order of the URIs in
     * the share intent.
     */
    private final ArrayList<ThumbnailViewModel> mSelected = new ArrayList<>();

    public FilePickerPresenterImpl(AttachOptions options, MediaSource source, CommonDataManager dataManager,
                                   CallbackListener<MediaChangeListener> mediaObserver, ThumbnailLoader thumbnailLoader) {
        mOptions = options;
        mSource = source;
        mDataManager = dataManager;
        mMediaObserver = mediaObserver;
        mThumbnailLoader = thumbnailLoader;
    }

    @Override
    public void openCamera() {
        mOptions.openCamera();
    }

    @Override
    public void openGallery() {
        mOptions.openGallery(null);
    }

    @Override
    public void openFileManager() {
        mOptions.openFileBrowser();
    }

    @Override
    public void openSystemPicker() {
        mOptions.openExternalApp();
    }

    @Override
    public void openCloud() {
        mOptions.openCloud();
    }

    @Override
    public void attachSelected() {
        if (mSelected.isEmpty()) {
            mOptions.openGallery(null);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (ThumbnailViewModel thumbnail : mSelected) {
            uris.add(thumbnail.getUri());
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The list is emptied before attachFromIntent runs, so the next call starts from an empty
        // selection.
        mSelected.clear();
        mOptions.attachFromIntent(intent);
    }

    /**
     * The gallery route asks for storage access before it opens.
     */
    @Override
    public void requestStoragePermission() {
        mOptions.openGallery(null);
    }

    @Override
    public void toggleSelection(ThumbnailViewModel thumbnail) {
        // The flag is flipped first and then read back, so the list follows the new state: ticking
        // appends the thumbnail, and unticking removes its first equal entry.
        thumbnail.setSelected(!thumbnail.isSelected());
        if (thumbnail.isSelected()) {
            mSelected.add(thumbnail);
        } else {
            mSelected.remove(thumbnail);
        }
    }

    @Override
    public void loadThumbnail(ThumbnailViewModel thumbnail, ScalingImageView target, int maxWidth, int maxHeight,
                              ThumbnailImageCallback callback) {
        MediaItem item = SimpleMediaItem.builder()
                .setId(thumbnail.getId())
                .setPath(thumbnail.getUri().getPath())
                .setSize(thumbnail.getDimensions())
                .setOrientation(thumbnail.getIndex())
                .build();
        mThumbnailLoader.load(item, target, maxWidth, maxHeight, callback, 0);
    }
}
