package unnamed;

import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;
import ru.pelraro.fragments.view.ScalingImageView;

/**
 * What the attach panel's rows and thumbnails ask for.
 */
public interface FilePickerPresenter {

    void openCamera();

    void openGallery();

    void openFileManager();

    void openSystemPicker();

    void openCloud();

    /**
     * Attaches the thumbnails selected so far; with none selected the full gallery opens.
     */
    void attachSelected();

    void requestStoragePermission();

    void toggleSelection(ThumbnailViewModel thumbnail);

    void loadThumbnail(ThumbnailViewModel thumbnail, ScalingImageView target, int maxWidth, int maxHeight,
                       ThumbnailImageCallback callback);
}
