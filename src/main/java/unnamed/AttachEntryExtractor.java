/*
 * Turns one shared Uri into attachment entries appended to the caller's list. extract first asks
 * the provider for a file path, display name and size. If a cursor comes back, addFromCursor picks
 * between a local-file entry (a readable path outside the app data directory) and a remote entry
 * keyed by the Uri. Only when that query throws or returns no cursor does it fall back on the
 * scheme: file Uris are read from disk, and content Uris get a narrower name-and-size query.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheEntryRemote;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AttachEntryExtractor", logLevel = Level.D)
public class AttachEntryExtractor {
    /**
     * Owned by the caller and appended to in place; nothing here clears or replaces it.
     */
    private final ArrayList<MailAttacheEntry> entries;
    private final Context context;
    private final Uri uri;

    public AttachEntryExtractor(Context context, ArrayList<MailAttacheEntry> entries, Uri uri) {
        this.context = context;
        this.entries = entries;
        this.uri = uri;
    }

    /**
     * Adds at most one entry. A cursor with no rows still counts as success, so nothing is added
     * and no fallback runs. Schemes other than file and content add nothing.
     */
    public void extract() {
        boolean success = queryContentMetadata();
        if (!success) {
            if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                addLocalFile(entries, uri);
            } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                addRemoteFromQuery(entries, uri);
            }
        }
    }

    /**
     * True whenever the resolver returns a cursor, false when it returns null or throws one of the
     * two caught exceptions; the cursor is closed in finally, after addFromCursor has read it.
     */
    private boolean queryContentMetadata() {
        Cursor cursor = null;
        try {
            String[] projection = new String[] {MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                addFromCursor(entries, uri, projection, cursor);
                return true;
            }
        } catch (UnsupportedOperationException e) {
            // the provider cannot answer this query, fall back to scheme based handling
        } catch (IllegalArgumentException e) {
            // the provider does not know these columns, fall back to scheme based handling
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    private void addLocalFile(ArrayList<MailAttacheEntry> entries, Uri uri) {
        try {
            // A missing file adds nothing, and a malformed Uri string is printed and skipped.
            File file = new File(new URI(uri.toString()));
            if (file.exists()) {
                long size = file.length();
                String name = file.getName();
                entries.add(new MailAttacheEntryLocalFile(size, name, file.getAbsolutePath(), uri.toString(), null));
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void addFromCursor(ArrayList<MailAttacheEntry> entries, Uri uri, String[] projection, Cursor cursor) {
        // Only the first row is read. The local branch needs a DATA column, a non-null path, a
        // location outside the app data directory and an existing file; failing any one of these
        // drops through to a remote entry built from SIZE and DISPLAY_NAME.
        if (cursor.moveToFirst()) {
            int filePathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (filePathColumn >= 0) {
                String path = cursor.getString(filePathColumn);
                if (path != null) {
                    File file = new File(path);
                    if (!isInAppDataDir(file)) {
                        if (file.exists()) {
                            String displayName = getDisplayName(cursor);
                            // An empty or absent display name falls back to the file's own name,
                            // e.g. a null DISPLAY_NAME with path /sdcard/a.pdf gives a.pdf.
                            entries.add(createLocalEntry(file, TextUtils.isEmpty(displayName) ? file.getName() : displayName));
                            return;
                        }
                    }
                }
            }
            long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            String uriText = uri == null ? "" : uri.toString();
            entries.add(new MailAttacheEntryRemote(size, name, uriText));
        }
    }

    private boolean isInAppDataDir(File file) {
        try {
            String filePath = file.getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            // Canonical paths resolve symlinks and .. segments first. Appending the separator
            // keeps a sibling such as /data/data/appx from matching dataDir /data/data/app. If
            // canonicalisation fails, the file counts as inside, so it is never used as a local
            // entry.
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private static String getDisplayName(Cursor cursor) {
        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * Size stays 0 and the name falls back to the Uri's last path segment when no row or no name
     * comes back; extract passes the field, so this.uri and the parameter are the same Uri.
     */
    private void addRemoteFromQuery(ArrayList<MailAttacheEntry> entries, Uri uri) {
        String name = null;
        long size = 0;
        Cursor cursor = null;
        try {
            String[] projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            cursor = context.getContentResolver().query(this.uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (name == null) {
            name = this.uri.getLastPathSegment();
        }

        String uriText = uri == null ? "" : uri.toString();
        entries.add(new MailAttacheEntryRemote(size, name, uriText));
    }

    /**
     * The entry's Uri text is the file: Uri derived from the path, not the Uri that was shared.
     */
    protected MailAttacheEntry createLocalEntry(File file, String name) {
        Uri fileUri = Uri.fromFile(file);
        String uriText = fileUri == null ? "" : fileUri.toString();
        return new MailAttacheEntryLocalFile(file.length(), name, file.getAbsolutePath(), uriText, null);
    }
}
