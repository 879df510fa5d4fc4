/*
 * Gathers the media source, data manager, a media observer, the shared thumbnail loader and a
 * thumbnail cache once. It then builds a FilePickerPresenterImpl from them for each set of attach
 * options, so every presenter it creates shares these same instances.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.Locator;
import ru.pelraro.MailApplication;
import ru.pelraro.filemanager.loaders.AsyncThumbnailLoaderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ThumbnailPresenterFactory implements AttachPresenterFactory {

    private MediaSource source;
    private CommonDataManager dataManager;
    private CallbackListener<MediaChangeListener> mediaObserver;
    private ThumbnailCache thumbnailCache;
    private ThumbnailLoader thumbnailLoader;

    public ThumbnailPresenterFactory(Context context) {
        source = Locator.from(context).locate(MediaSource.class);
        dataManager = CommonDataManager.from(context);
        mediaObserver = new MediaObserver(context);
        thumbnailLoader = AsyncThumbnailLoaderImpl.getInstance(context);
        // The context passed in must be the MailApplication itself, or this cast throws.
        thumbnailCache = new ThumbnailCache(((MailApplication) context).getImageLoader().getBitmapCache());
    }

    @Override
    public FilePickerPresenter create(AttachOptions options) {
        // The loader is shared, so every create call sets its bitmap pool again before a
        // presenter uses it.
        thumbnailLoader.setThumbnailListener(thumbnailCache);
        return new FilePickerPresenterImpl(options, source, dataManager, mediaObserver, thumbnailLoader);
    }
}
