/*
 * Builds attachment entries from two sources: lists of file paths and share intents that carry
 * cloud attachment metadata in extras. buildEntries makes a local-file entry per path and either
 * keeps each file's own name or, when existing entries are given, uses a default name made unique
 * against them. Intents are scanned for the size and name extras, and each item or intent carrying
 * both becomes a cloud entry holding that size, name and Uri.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailAttachEntryCloud;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AttachEntryFactory", logLevel = Level.D)
public class AttachEntryFactory {
    /**
     * Both keys must be present for hasCloudExtras to treat an intent or clip item as a cloud
     * attachment.
     */
    private static final String KEY_CLOUD_SIZE = "cloud_attach_file_size";
    private static final String KEY_CLOUD_NAME = "cloud_attach_file_name";

    public static List<MailAttacheEntry> fromPaths(Collection<String> paths) {
        return buildEntries(paths, null, null);
    }

    /**
     * Reached only for items that passed isCloudItem, so the item intent is non-null here and size
     * and name always come from its extras.
     */
    private static MailAttacheEntry fromClipItem(ClipData.Item item) {
        Uri uri = item.getUri();
        long size = item.getIntent() == null ? 100500L
                : item.getIntent().getLongExtra(KEY_CLOUD_SIZE, 0L);
        String name = item.getIntent() == null ? "stub"
                : item.getIntent().getStringExtra(KEY_CLOUD_NAME);

        trackCloudAttach(uri, size, name);
        return new MailAttachEntryCloud(size, name, uri);
    }

    /**
     * Called only after hasCloudExtras, so both keys exist and the fallback values are not taken
     * on that path.
     */
    private static MailAttacheEntry fromIntentExtras(Intent intent) {
        Uri uri = intent.getData();
        long size = intent.hasExtra(KEY_CLOUD_SIZE) ? intent.getLongExtra(KEY_CLOUD_SIZE, 0L) : 0;
        String name = intent.hasExtra(KEY_CLOUD_NAME) ? intent.getStringExtra(KEY_CLOUD_NAME) : "stub";

        trackCloudAttach(uri, size, name);
        return new MailAttachEntryCloud(size, name, uri);
    }

    // Hook for cloud attachments, currently does nothing.
    private static void trackCloudAttach(Uri uri, long size, String name) {}

    @SuppressLint("NewApi")
    public static List<MailAttacheEntry> fromIntent(Intent intent) {
        final List<MailAttacheEntry> entries = new ArrayList<>();
        // When ClipData is present, only its items are examined and the intent's own extras are
        // ignored. Items without both keys are skipped, so the result may be empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && intent.getClipData() != null) {
            ClipData clipData = intent.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (isCloudItem(item)) {
                    entries.add(fromClipItem(item));
                }
            }
        } else if (hasCloudExtras(intent)) {
            entries.add(fromIntentExtras(intent));
        }
        return entries;
    }

    @SuppressLint("NewApi")
    private static boolean isCloudItem(ClipData.Item item) {
        return hasCloudExtras(item.getIntent());
    }

    private static boolean hasCloudExtras(Intent intent) {
        return intent != null && intent.hasExtra(KEY_CLOUD_SIZE) && intent.hasExtra(KEY_CLOUD_NAME);
    }

    /**
     * Every path gets the photo.jpg default, made unique against existing, instead of the file's
     * own name.
     */
    public static List<MailAttacheEntry> fromPathsWithExisting(Collection<String> paths, Collection<MailAttacheEntry> existing) {
        return buildEntries(paths, existing, "photo.jpg");
    }

    /**
     * A null existing keeps each file's own name and ignores defName. Entries are built even for
     * paths that do not exist; File.length then gives 0.
     */
    public static List<MailAttacheEntry> buildEntries(Collection<String> paths, Collection<MailAttacheEntry> existing, String defName) {
        final List<MailAttacheEntry> result = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            String name = existing == null ? file.getName() : uniqueName(existing, defName);
            result.add(createLocalEntry(file, name));
        }
        return result;
    }

    /**
     * Tries the default first, then AttachmentHelper.getNumberFileName(defaultName, 1), then 2 and
     * so on, and returns the first candidate that equals no entry's full name. With an empty
     * collection the default comes back unchanged.
     */
    private static String uniqueName(Collection<MailAttacheEntry> entries, String defaultName) {
        String result = defaultName;
        for (int i = 1; hasName(entries, result); i++) {
            result = AttachmentHelper.getNumberFileName(defaultName, i);
        }
        return result;
    }

    /**
     * Exact, case-sensitive comparison against getFullName.
     */
    private static boolean hasName(Collection<MailAttacheEntry> entries, String name) {
        for (AttachInformation entry: entries) {
            if (entry.getFullName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    private static MailAttacheEntry createLocalEntry(File file, String name) {
        Uri fileUri = Uri.fromFile(file);
        String uriText = fileUri == null ? "" : fileUri.toString();
        return new MailAttacheEntryLocalFile(file.length(), name, file.getAbsolutePath(), uriText, null);
    }
}
