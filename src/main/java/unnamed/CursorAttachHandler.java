/*
 * One of the share-intent handlers. It accepts an intent whose data is a content URI not claimed
 * by PicasaAttachHandler. In process it reads what the provider points at into attachment entries
 * for the new mail parameters, and a missing read permission is recorded as an error.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.share.NewMailParameters;

/**
 * An intent whose data is a content: URI (no stream extra) attaches what the provider points at.
 */
class CursorAttachHandler extends ShareIntentHandler {

    protected CursorAttachHandler(NewMailParameters.Builder params, Context context) {
        super(params, context);
    }

    @Override
    boolean accepts(Intent intent) {
        Uri data = intent.getData();
        return data != null && ContentResolver.SCHEME_CONTENT.equals(data.getScheme())
                && !PicasaAttachHandler.isPicasaUri(data);
    }

    @Override
    void process() {
        ArrayList<MailAttacheEntry> entries = new ArrayList<>();
        try {
            // The extractor fills the list in place. If a SecurityException interrupts it, entries
            // added before the throw are still attached below, alongside the error.
            new AttachEntryExtractor(context, entries, getIntent().getData()).extract();
        } catch (SecurityException e) {
            params.setError(e);
        }
        // Attachments are set only when at least one entry was read.
        if (!entries.isEmpty()) {
            params.setAttachments(entries);
        }
    }
}
