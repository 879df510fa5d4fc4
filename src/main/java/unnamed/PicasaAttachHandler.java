/*
 * Attaches a single gallery image that is addressed by a content URI from one of two gallery
 * providers. accepts() admits only intents whose data URI has a gallery authority. process() then
 * asks the content resolver for the display name and size, and falls back to the URI's last path
 * segment when there is no name. It hands the mail parameters one remote attachment entry holding
 * the URI string. A SecurityException from the query sets an error on the parameters instead of
 * attachments.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.ArrayList;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryRemote;
import ru.pelraro.share.NewMailParameters;

/**
 * An image of the gallery's online albums: it is not a local file, so it is attached by its URI
 * and read through the content resolver when sent.
 */
class PicasaAttachHandler extends ShareIntentHandler {

    protected PicasaAttachHandler(NewMailParameters.Builder params, Context context) {
        super(params, context);
    }

    /**
     * This is a prefix match, so any authority beginning with either package name counts, e.g.
     * "com.android.gallery3d.provider"; a URI with no authority is refused.
     */
    static boolean isPicasaUri(Uri uri) {
        String authority = uri.getAuthority();
        return authority != null && (authority.startsWith("com.android.gallery3d")
                || authority.startsWith("com.google.android.gallery3d"));
    }

    @Override
    boolean accepts(Intent intent) {
        return intent.getData() != null && isPicasaUri(intent.getData());
    }

    @Override
    void process() {
        Uri uri = getIntent().getData();
        String name = null;
        long size = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            // Columns are read by position in projection order: 0 is the name, 1 the size. With no
            // row, name stays null and size stays 0.
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                size = cursor.getLong(1);
            }
        } catch (SecurityException e) {
            params.setError(e);
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        ArrayList<MailAttacheEntry> entries = new ArrayList<>();
        entries.add(new MailAttacheEntryRemote(size, name, uri.toString()));
        params.setAttachments(entries);
    }
}
