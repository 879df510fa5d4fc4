/*
 * Returns a drawable for an image URL. It prefers the image loader's memory cache and otherwise
 * loads a screen-sized drawable. Bitmaps at or above a byte limit are refused. That limit is the
 * memory cache's maxSize times 1024. A cache hit is rewrapped with application resources, put back
 * under the same id and marked cacheable, while a fresh load is marked not cacheable. An oversized
 * result comes back with a null drawable.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import ru.pelraro.MailApplication;
import ru.pelraro.util.DecodeBitmapFileMemoryError;

public class LoadBitmapCmd extends CommandResult<LoadBitmapCmd.LoadBitmapParams, LoadBitmapCmd.BitmapResult> {

    private Context context;

    @Override
    protected BitmapResult onExecute() {
        return loadBitmap();
    }

    public LoadBitmapCmd(Context context, LoadBitmapParams param) {
        super(param);
        this.context = context;
    }

    protected BitmapResult loadBitmap() {
        MailImageLoader imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        // Example: a cache maxSize of 4096 gives a limit of 4,194,304 bytes. A 1000 by 1000
        // ARGB_8888 bitmap, at 4,000,000 bytes, passes.
        int maxSize = imageLoader.getCache().getMemoryCache().maxSize() * 1024;
        ImageParameters parameters = new ImageParameters(getParams().getUrl());
        BitmapResult bitmapResult;
        try {
            BitmapDrawable cachedBitmap = imageLoader.getCache().get(parameters.getId());
            if (cachedBitmap != null) {
                Bitmap bitmap = cachedBitmap.getBitmap();
                if (bitmap != null) {
                    if (bitmap.getByteCount() < maxSize) {
                        bitmapResult = new BitmapResult(new BitmapDrawable(context.getApplicationContext().getResources(), bitmap), true);
                        imageLoader.getCache().put(parameters.getId(), bitmapResult.getDrawable());
                        return bitmapResult;
                    } else {
                        // An oversized cached bitmap returns at once with a null drawable and does
                        // not fall through to a fresh load.
                        return new BitmapResult(null, true);
                    }
                }
            }
        } catch (DecodeBitmapFileMemoryError.HolderException e) {
            e.printStackTrace();
        }
        // The target size is the display's width and height in pixels.
        final BitmapDrawable bitmapDrawable = imageLoader.loadDrawable(parameters, context.getResources().getDisplayMetrics().widthPixels, context.getResources
                ().getDisplayMetrics().heightPixels, new PreviewBitmapDownloader(), context);
        if(bitmapDrawable != null && bitmapDrawable.getBitmap().getByteCount() < maxSize) {
            bitmapResult = new BitmapResult(bitmapDrawable, false);
        } else {
            bitmapResult = new BitmapResult(null, false);
        }
        return bitmapResult;
    }

    public static class LoadBitmapParams {
        private final String url;

        public LoadBitmapParams(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LoadBitmapParams)) return false;

            LoadBitmapParams that = (LoadBitmapParams) o;

            // Two instances are equal when both URLs are null or the URLs are equal by
            // String.equals.
            return !(url != null ? !url.equals(that.url) : that.url != null);
        }

        @Override
        public int hashCode() {
            return url != null ? url.hashCode() : 0;
        }
    }

    public static class BitmapResult {
        private boolean cacheable;
        private BitmapDrawable drawable;

        public BitmapResult(BitmapDrawable drawable, boolean cacheable) {
            this.drawable = drawable;
            this.cacheable = cacheable;
        }

        public BitmapDrawable getDrawable() {
            return drawable;
        }
    }

}
