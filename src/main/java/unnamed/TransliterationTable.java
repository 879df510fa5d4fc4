/*
 * A lazily created single instance holds a map from one-character strings to replacement strings,
 * built from parallel split lists. transliterate looks up each char of the input, appends the
 * mapped string and drops any character with no mapping.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Hashtable;

public class TransliterationTable {
    private static TransliterationTable instance = null;
    private final Hashtable<String, String> table = new Hashtable();

    public static TransliterationTable getInstance() {
        if (instance == null) {
            instance = new TransliterationTable();
        }
        return instance;
    }

    private TransliterationTable() {
        String[] source = TextUtils.split("",
                "");
        String[] target = TextUtils.split("",
                "");
        String[] targetUp = TextUtils.split("",
                "");
        // Both the source entry and the target entry at the same position map to the targetUp
        // entry at that position, so the three lists are read in parallel by index.
        for (int i = 0; i < target.length; i++) {
            this.table.put(source[i], targetUp[i]);
        }
        for (int i = 0; i < source.length; i++) {
            this.table.put(target[i], targetUp[i]);
        }
    }

    public String transliterate(String source) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < source.length()) {
            // Lookups go one char at a time, so a surrogate pair is looked up as two separate
            // halves.
            String mapTo = this.table.get(source.substring(i, i + 1));
            if (mapTo != null) {
                result.append(mapTo);
            }
            i++;
        }
        return result.toString();
    }
}
