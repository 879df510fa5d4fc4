/*
 * Turns URLs, e-mail addresses and account names into ImageParameters, picks an ImageDownloader
 * suited to the source, and passes both to the inherited loadImage or loadDrawable. Avatar display
 * builds the URL with AvatarUrlCreator at defaultSize and finds the account name among the device
 * accounts or the signed-in profile. It also prepares a callback carrying the placeholder bitmap.
 * Many public methods are short aliases that lead to the same few paths, differing only in
 * downloader or target.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

/**
 * Сlass for download and displaying images to ImageViews.
 * Minimal configuration is setPlaceholderResource and initCache
 */

@LogConfig(logTag = "MailImageLoader", logLevel = Level.D)
public class MailImageLoader extends ImageFetcher {

    /**
     * Default size of ready image
     */
    private final int defaultSize;
    /**
     * Null until setDefaultResource runs; only displayAvatarWithHolder passes it on, to
     * AvatarImageTarget.
     */
    private Bitmap defaultBitmap;

    public MailImageLoader(Context context) {
        super(context);
        // The size in pixels used for the avatar URL, the ImageParameters and the requested cache
        // width and height.
        this.defaultSize = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_size);
    }

    public void setDefaultResource(int resId) {
        defaultBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Loads an image through the content resolver, decoded with a sample size fitting the given size.
     */
    public void loadLocalImage(String url, BitmapViewCallback targetCallback,
                               int width, int height, final Context context) {
        // Reads the image bounds first and picks an inSampleSize for the requested size. It then
        // decodes from the content resolver and re-encodes the bitmap as JPEG at quality 80 into
        // an in-memory stream.
        ImageDownloader downloader = new ImageDownloader() {
            @Override
            public DownloadResult downloadToStream(ImageParameters request, Context context, int width, int height) {
                PersistentByteArrayOutputStream.MemoryBackedStream memoryBackedStream = createStream(context, request);
                DownloadResult downloadResult;
                try {
                    BitmapFactory.Options options = ImageResizeUtils.readImageBounds(
                            new UriInputStreamWrapper(request.toString(), 0L), context);
                    options.inSampleSize = ImageResizer.calculateInSampleSize(options, width, height);
                    options.inJustDecodeBounds = false;
                    InputStream input = context.getContentResolver().openInputStream(Uri.parse(request.toString()));
                    Bitmap image;
                    try {
                        image = BitmapFactory.decodeStream(input, null, options);
                    } finally {
                        StreamUtils.closeQuietly(input);
                    }
                    // An undecodable image, like an IOException, gives an unsuccessful result with
                    // the empty stream.
                    if (image == null) {
                        downloadResult = new DownloadResult(false, memoryBackedStream.openStream());
                    } else {
                        image.compress(Bitmap.CompressFormat.JPEG, 80, memoryBackedStream);
                        // Closed after writing and before it is opened again for reading.
                        memoryBackedStream.close();
                        downloadResult = new DownloadResult(true, memoryBackedStream.openStream());
                    }
                } catch (IOException e) {
                    downloadResult = new DownloadResult(false, memoryBackedStream.openStream());
                }
                return downloadResult;
            }

            public PersistentByteArrayOutputStream.MemoryBackedStream createStream(Context context, ImageParameters imageUrl) {
                return new PersistentByteArrayOutputStream.MemoryBackedStream(new ByteArrayOutputStream());
            }

            // Reports no expiry, etag or max age, and never marks the image as a local avatar.
            @Override
            public Date getExpiredDate() {
                return null;
            }

            @Override
            public boolean isLocalAvatar() {
                return false;
            }

            @Override
            public long getMaxAge() {
                return 0;
            }

            @Override
            public String getEtag() {
                return null;
            }
        };
        loadImage(new ImageParameters(url), targetCallback, width, height, downloader, context);
    }

    /**
     * Same entry point as the other loaders; only the downloader differs: CommandAvatarDownloader
     * here, UrlImageDownloader and ContentUriDownloader in the next two.
     */
    public void loadAvatarFromUrl(String avatarUrl, BitmapViewCallback targetCallback,
                                  int width, int height, Context context) {
        loadImage(new ImageParameters(avatarUrl), targetCallback, width, height, new CommandAvatarDownloader(), context);
    }

    public void loadAvatarFromContacts(String avatarUrl, BitmapViewCallback targetCallback,
                                       int width, int height, Context context) {
        loadImage(new ImageParameters(avatarUrl), targetCallback, width, height, new UrlImageDownloader(), context);
    }

    public void loadAvatarFromFile(String avatarUrl, BitmapViewCallback targetCallback,
                                   int width, int height, Context context) {
        loadImage(new ImageParameters(avatarUrl), targetCallback, width, height, new ContentUriDownloader(), context);
    }

    /**
     * The caller's callback receives the placeholder bitmap and avatar resource before the avatar
     * path runs. No explicit URL is given, so one is built from the address.
     */
    public void displayAvatarWithCallback(ImageView imageView, String avatarUrl, String avatarEmail, Context context, BitmapViewCallback callback) {
        callback.setBitmap(placeholderBitmap);
        callback.setPlaceholderRes(R.drawable.avatar);
        // The avatarUrl argument is what gets matched against device account names.
        String accountName = findAccountName(context, avatarUrl);
        displayAvatarTarget(imageView, avatarUrl, avatarEmail, context, accountName, null, callback);
    }

    public void displayAvatar(ImageView imageView, String avatarUrl, String avatarEmail, Context context) {
        String accountName = findAccountName(context, avatarUrl);
        displayAvatarInternal(imageView, avatarUrl, avatarEmail, context, accountName, null);
    }

    public void displayAvatarWithUrl(ImageView imageView, String avatarUrl, String avatarEmail, Context context, String account) {
        String accountName = findAccountName(context, avatarUrl);
        displayAvatarInternal(imageView, avatarUrl, avatarEmail, context, accountName, account);
    }

    /**
     * Shows through an AvatarImageTarget that holds both the placeholder and the default bitmap. A
     * non-null account is used as the URL itself.
     */
    public void displayAvatarWithHolder(ImageView imageView, String avatarUrl, String avatarEmail, Context context, @Nullable String account) {
        AvatarImageTarget callback = new AvatarImageTarget(imageView, placeholderBitmap, defaultBitmap);
        String accountName = findAccountName(context, avatarUrl);
        displayAvatarTarget(imageView, avatarUrl, avatarEmail, context, accountName, account, callback);
    }

    private void displayAvatarInternal(ImageView imageView, String avatarUrl, String avatarEmail, Context context, String accountName, String account) {
        BitmapViewCallback target = new BitmapViewCallback(imageView);
        target.setBitmap(placeholderBitmap);
        target.setPlaceholderRes(R.drawable.avatar);
        displayAvatarTarget(imageView, avatarUrl, avatarEmail, context, accountName, account, target);
    }

    private void displayAvatarTarget(ImageView imageView, String avatarUrl, String avatarEmail, Context context, String accountName, String account, BitmapCallback callback) {
        if (context != null) {
            String url;
            if (account == null) {
                url = AvatarUrlCreator.createUrl(context, avatarUrl, avatarEmail, getDefaultSize());
                if (url == null) {
                    imageView.setImageDrawable(new BitmapDrawable(resources, placeholderBitmap));
                    return;
                }
            } else {
                url = account;
            }

            // The downloader is built from the same parameters it will later receive, so the size
            // and account travel with both.
            ImageParameters parameters = new ImageParameters(url, avatarUrl, avatarEmail, defaultSize, accountName);

            loadImage(parameters, callback, defaultSize, defaultSize, new AvatarDownloader(parameters), context);
        }
    }

    @Nullable
    private String getCurrentUserLogin(Context context) {
        MailApplication mailApp = (MailApplication) context.getApplicationContext();
        return mailApp.getMailboxContext().getProfile() != null ? mailApp.getMailboxContext().getProfile().getLogin() : null;
    }

    /**
     * Returns the first device account of the app's type whose name equals the address and is not
     * unauthorized. Otherwise it falls back to the signed-in profile's login, which is null when
     * there is no profile.
     */
    @Nullable
    String findAccountName(Context context, String email) {
        MailApplication mailApp = (MailApplication) context.getApplicationContext();
        AccountManagerWrapper accountManager = mailApp.getAccountManagerWrapper();
        for (Account account : accountManager.getAccountsByType("tormail.pelraro.ru")) {
            if (account.name.equals(email) && !MailboxProfile.isUnauthorized(email, accountManager)) {
                return account.name;
            }
        }
        return getCurrentUserLogin(context);
    }

    /**
     * Uses a square size and the given placeholder resource, downloading through
     * CommandAvatarDownloader.
     */
    public void displayAvatarResource(ImageView targetView, String url, int size, Context context, int resourcePlaceholder) {
        ImageParameters parameters = new ImageParameters(url);
        BitmapViewCallback callback = new BitmapViewCallback(targetView);
        callback.setPlaceholderRes(resourcePlaceholder);
        loadImage(parameters, callback, size, size, new CommandAvatarDownloader(), context);
    }

    public void loadWithDownloader(Context context, BitmapViewCallback callback, String url, int size,
                                   ImageDownloader downloader) {
        loadImage(new ImageParameters(url), callback, size, size, downloader, context);
    }

    /**
     * Loads on the calling thread. Here the account argument goes straight into ImageParameters
     * and is not looked up, unlike in the display paths.
     */
    public BitmapDrawable getAvatarDrawable(String avatarUrl, String avatarEmail, Context context, String account) {
        BitmapDrawable result = null;
        String url = AvatarUrlCreator.createUrl(context, avatarUrl, avatarEmail, defaultSize);
        if (!TextUtils.isEmpty(url)) {
            ImageParameters parameters = new ImageParameters(url, avatarUrl, avatarEmail, defaultSize, account);
            result = loadDrawable(parameters, defaultSize, defaultSize, new AvatarDownloader(parameters), context);
        }
        return result;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    /**
     * Both getters return the one inherited cache.
     */
    public BitmapLruCache getMemoryCache() {
        return getCache();
    }

    public BitmapLruCache getBitmapCache() {
        return getCache();
    }

    public void displayAvatar(ImageView imageView, String avatarUrl, String avatarEmail, Context context, BitmapViewCallback callback) {
        displayAvatarWithCallback(imageView, avatarUrl, avatarEmail, context, callback);
    }

    public void loadAvatar(ImageView imageView, String avatarUrl, String avatarEmail, Context context) {
        displayAvatar(imageView, avatarUrl, avatarEmail, context);
    }

    /**
     * The given url, when not null, is loaded instead of one built from the address.
     */
    public void loadAvatar(ImageView imageView, String avatarUrl, String avatarEmail, Context context, String url) {
        displayAvatarWithUrl(imageView, avatarUrl, avatarEmail, context, url);
    }

    /**
     * Loads on the calling thread; null when no URL can be built.
     */
    public BitmapDrawable loadAvatar(String avatarUrl, String avatarEmail, Context context, String account) {
        return getAvatarDrawable(avatarUrl, avatarEmail, context, account);
    }

    /**
     * Shows the picture at the URL in the view, through the callback when one is given.
     */
    public void displayImage(ImageView imageView, String url, @Nullable BitmapViewCallback callback, Context context) {
        // Without a callback, a plain one for the view is created. Width and height of 0 are
        // passed as the requested size.
        BitmapViewCallback target = callback != null ? callback : new BitmapViewCallback(imageView);
        loadImage(new ImageParameters(url), target, 0, 0, new UrlImageDownloader(), context);
    }

    public void displayImage(ImageView imageView, String url, int size, Context context, int placeholderRes) {
        BitmapViewCallback callback = new BitmapViewCallback(imageView);
        callback.setPlaceholderRes(placeholderRes);
        loadImage(new ImageParameters(url), callback, size, size, new UrlImageDownloader(), context);
    }

    /**
     * A picture by URL or file path.
     */
    public void loadBitmap(String url, BitmapViewCallback callback, int width, int height, Context context) {
        loadImage(new ImageParameters(url), callback, width, height, new UrlImageDownloader(), context);
    }

    public void loadImage(String url, BitmapViewCallback callback, int width, int height, Context context) {
        loadImage(new ImageParameters(url), callback, width, height, new UrlImageDownloader(), context);
    }

    /**
     * The thumbnail of an attachment on the mail server, through the account's transport.
     */
    public void loadRemote(String url, BitmapViewCallback callback, int width, int height, Context context) {
        loadAvatarFromUrl(url, callback, width, height, context);
    }

    /**
     * A file on the device, by path or content URI.
     */
    public void loadLocal(String path, BitmapViewCallback callback, int width, int height, Context context) {
        loadAvatarFromFile(path, callback, width, height, context);
    }

    public void loadCloud(String url, BitmapViewCallback callback, int width, int height, Context context) {
        loadImage(new ImageParameters(url), callback, width, height, new UrlImageDownloader(), context);
    }

    public void loadUrl(String url, BitmapViewCallback callback, int width, int height, Context context) {
        loadImage(new ImageParameters(url), callback, width, height, new UrlImageDownloader(), context);
    }
}
