/*
 * Loads an attachment thumbnail into a BitmapViewCallback, choosing a loader method by the
 * attachment's runtime type. Every path ends in the application's image loader, either by URL or
 * through its remote, local or cloud entry points. Width and height pass through unchanged, though
 * the public entry takes height before width.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailAttachEntryCloud;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheEntryRemote;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;

public class AttachThumbnailLoader {

    public static void dispatchThumbnail(AttachInformation attach, BitmapViewCallback callback, Context context, int height, int width) {
        // The checks run in this order and the first match wins, so an object matching several
        // types takes the earliest branch. Any other type loads nothing, and the callback is never
        // called.
        if (attach instanceof Attach) {
            loadAttachThumbnail((Attach) attach, callback, context, height, width);
        } else if (attach instanceof AttachLink) {
            loadLinkThumbnail((AttachLink) attach, callback, context, height, width);
        } else if (attach instanceof MailAttacheEntryVirtual) {
            loadVirtualThumbnail((MailAttacheEntryVirtual) attach, callback, context, height, width);
        } else if (attach instanceof MailAttachEntryCloud) {
            loadCloudThumbnail((MailAttachEntryCloud) attach, callback, context, height, width);
        } else if (attach instanceof MailAttacheEntryLocalFile) {
            loadLocalThumbnail((MailAttacheEntryLocalFile) attach, callback, context, height, width);
        } else if (attach instanceof MailAttacheEntryRemote) {
            loadRemoteThumbnail((MailAttacheEntryRemote) attach, callback, context, height, width);
        }
    }

    private static void loadAttachThumbnail(Attach attach, BitmapViewCallback callback, Context context, int height, int width) {
        // When no thumbnail should be shown the callback gets nothing, and the view keeps whatever
        // it already displays.
        if (attach.needShowThumbnail()) {
            loadThumbnailUrl(callback, context, attach.getThumbnailUrl(context, width, height), width, height);
        }
    }

    private static void loadLinkThumbnail(AttachLink attach, BitmapViewCallback callback, Context context, int height, int width) {
        if (attach.needShowThumbnail()) {
            loadThumbnailUrl(callback, context, attach.getThumbnailUrl(), width, height);
        }
    }

    private static void loadVirtualThumbnail(MailAttacheEntryVirtual attach, BitmapViewCallback callback, Context context, int height, int width) {
        if (attach.needShowThumbnail()) {
            // Virtual entries use the static Attach URL builder, keyed by the entry's id.
            loadThumbnailUrl(callback, context, Attach.getThumbnailUrl(context, attach.getId(), width, height), width, height);
        }
    }

    private static void loadRemoteThumbnail(MailAttacheEntryRemote attach, BitmapViewCallback callback, Context context, int height, int width) {
        // Only remote entries that report a thumbnail are loaded; the local and cloud entries
        // below are loaded unconditionally.
        if (attach.hasThumbnail()) {
            ((MailApplication) context.getApplicationContext()).getImageLoader().loadRemote(attach.getUri(), callback, width, height, context);
        }
    }

    private static void loadLocalThumbnail(MailAttacheEntryLocalFile attach, BitmapViewCallback callback, Context context, int height, int width) {
        ((MailApplication) context.getApplicationContext()).getImageLoader().loadLocal(attach.getFilePath(), callback, width, height, context);
    }

    private static void loadCloudThumbnail(MailAttachEntryCloud attach, BitmapViewCallback callback, Context context, int height, int width) {
        ((MailApplication) context.getApplicationContext()).getImageLoader().loadCloud(attach.getUri(), callback, width, height, context);
    }

    /**
     * Shared by the three URL-based paths; here the argument order is width then height, matching
     * the loader call.
     */
    private static void loadThumbnailUrl(BitmapViewCallback callback, Context context, String uri, int width, int height) {
        ((MailApplication)context.getApplicationContext()).getImageLoader().loadUrl(uri, callback, width, height, context);
    }

}
