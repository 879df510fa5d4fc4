/*
 * Static helpers for the file browser: they list storage roots by name, give system path prefixes,
 * and format byte counts for display.
 */
package unnamed;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Storage roots and path helpers of the file browser.
 */
public class PathUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Private, so the class is never instantiated.
     */
    private PathUtils() {
    }

    /**
     * The device's storages by name: "sdCard" is the primary external storage; further mounted
     * ones from SECONDARY_STORAGE follow as "extSdCard", "extSdCard2", ...
     */
    public static Map<String, File> getStorages() {
        Map<String, File> storages = new LinkedHashMap<>();
        storages.put("sdCard", Environment.getExternalStorageDirectory());
        String secondary = System.getenv("SECONDARY_STORAGE");
        // An unset or empty variable leaves only sdCard.
        if (!TextUtils.isEmpty(secondary)) {
            int index = 1;
            for (String path : secondary.split(File.pathSeparator)) {
                File storage = new File(path);
                if (storage.isDirectory() && storage.canRead()) {
                    // Names count only accepted directories: with "/a:/b" and /a unreadable, /b
                    // becomes extSdCard.
                    storages.put(index == 1 ? "extSdCard" : "extSdCard" + index, storage);
                    index++;
                }
            }
        }
        return storages;
    }

    /**
     * The folders the browser starts from: the storage roots.
     */
    public static Map<String, File> getRootFolders() {
        return getStorages();
    }

    /**
     * Paths whose media the gallery leaves out: the system's and apps' private areas.
     */
    public static String[] getPathPrefixes() {
        // Each prefix ends with the separator, so a folder whose name merely starts with the same
        // letters does not match.
        return new String[]{
                Environment.getDataDirectory().getAbsolutePath() + File.separator,
                Environment.getRootDirectory().getAbsolutePath() + File.separator};
    }

    /**
     * 1536 gives "1.5 KB"; sizes under 1 KB are whole bytes.
     */
    public static String formatFileSize(long size) {
        // Negative sizes also take this branch; for example, -5 gives "-5 B".
        if (size < 1024) {
            return size + " " + SIZE_UNITS[0];
        }
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is TB, the last one. 5242880
        // gives 5.0 MB, and 2^52 bytes gives 4096.0 TB.
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
    }
}
