/*
 * Lazily created singleton that maps single characters through a lookup table filled from three
 * parallel split arrays. transliterate walks the input one character at a time and builds the
 * result from the table's values.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Hashtable;

/**
 * The fallback table of the address book search; its strings are left empty like those of
 * TransliterationTable.
 */
public class AlternateTransliterationTable {
    private static AlternateTransliterationTable instance = null;
    private final Hashtable<String, String> table = new Hashtable();

    public static AlternateTransliterationTable getInstance() {
        if (instance == null) {
            instance = new AlternateTransliterationTable();
        }
        return instance;
    }

    private AlternateTransliterationTable() {
        String[] source = TextUtils.split("",
                "");
        String[] target = TextUtils.split("",
                "");
        String[] targetUp = TextUtils.split("",
                "");
        // Each source string and each target string is keyed to the targetUp string at the same
        // index, so both spellings look up the same result.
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
            String mapTo = this.table.get(source.substring(i, i + 1));
            // A character with no entry in the table is left out of the result instead of being
            // copied through.
            if (mapTo != null) {
                result.append(mapTo);
            }
            i++;
        }
        return result.toString();
    }
}
