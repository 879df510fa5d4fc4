package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryRemote;
import ru.pelraro.share.NewMailParameters;

class StreamShareHandler extends ShareIntentHandler {
    private boolean singleStream;

    protected StreamShareHandler(NewMailParameters.Builder params, Context context) {
        super(params, context);
    }

    //handler: intent with binary data share
    private boolean hasTextExtras(Bundle extras) {
        return !isStreamOnly() &&
                (extras.containsKey(Intent.EXTRA_SUBJECT) || extras.containsKey(Intent.EXTRA_TEXT));
    }

    protected boolean isStreamOnly() {
        return false;
    }

    private boolean addFromMultipleStreams(Intent intent, String intentType) {
        ArrayList<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
        for (Uri uri : intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            addStreamEntry(entries, uri, intentType);
        }
        if (!entries.isEmpty()) {
            params.setAttachments(entries);
            return true;
        }
        return false;
    }

    private boolean addFromSingleStream(Bundle extras, String intentType) {
        Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
        ArrayList<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();

        addStreamEntry(entries, uri, intentType);
        if (!entries.isEmpty()) {
            params.setAttachments(entries);
            return true;
        }
        return false;
    }

    // false for files inside the app's own data directory
    private boolean isExternalUri(Uri uri) {
        try {
            String sharedFilePath = new File(uri.getPath()).getCanonicalPath();
            String externalDir = context.getApplicationContext().getFilesDir().getParent();
            String internalDir = String.format("/data/data/%s", context.getApplicationContext().getPackageName());
            if (externalDir == null || !sharedFilePath.contains(externalDir)) {
                if (!sharedFilePath.contains(internalDir)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // failed to resolve path to file
        }
        return false;
    }

    private void addStreamEntry(ArrayList<MailAttacheEntry> entries, Uri uri, String intentType) {
        if ((uri.isRelative()) || !isExternalUri(uri)) {
            // reading private files is not allowed
        } else if ("text/x-vcard".equals(intentType)) {
            addRemoteEntry(entries, uri);
        } else {
            addFileEntry(entries, uri);
        }
    }

    private void addFileEntry(ArrayList<MailAttacheEntry> entries, Uri uri) {
        createExtractor(context, entries, uri).extract();
    }

    AttachEntryExtractor createExtractor(Context context, ArrayList<MailAttacheEntry> entries, Uri uri) {
        return new AttachEntryExtractor(context, entries, uri);
    }

    private void addRemoteEntry(ArrayList<MailAttacheEntry> entries, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                cursor.getColumnNames();
                long fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                String strUri = uri == null ? "" : uri.toString();
                entries.add(new MailAttacheEntryRemote(fileSize, fileName, strUri));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    boolean accepts(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null && !hasTextExtras(extras) && extras.containsKey(Intent.EXTRA_STREAM) &&
                extras.get(Intent.EXTRA_STREAM) != null ) {
            if ((Intent.ACTION_SEND.equals(intent.getAction()) || !(extras.get(Intent.EXTRA_STREAM) instanceof ArrayList))) {
                this.singleStream = true;
                return true;
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                this.singleStream = false;
                return true;
            }
        }

        return false;
    }

    @Override
    void process() {
        String intentType = getIntent().getType();
        try {
            if (singleStream) {
                addFromSingleStream(getIntent().getExtras(), intentType);
            } else {
                addFromMultipleStreams(getIntent(), intentType);
            }
        } catch (SecurityException e) {
            params.setError(e);
        }
    }
}
