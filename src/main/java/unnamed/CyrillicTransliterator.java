/*
 * Converts Latin text to Cyrillic by greedy longest match. tokenize walks the text from left to
 * right and asks findChunk, at each offset, for the longest piece of up to three characters that
 * has an entry in the syllable table; transliterate then joins the resulting parts. The private
 * constructor builds the tables once for the shared instance. A second table upper-cases the first
 * letter of a result when the matched Latin piece starts with a capital, and characters with no
 * entry pass through one at a time.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CyrillicTransliterator {

    /**
     * Built eagerly when the class loads, so both tables are filled before getInstance can return
     * it.
     */
    private final static CyrillicTransliterator INSTANCE = new CyrillicTransliterator();

    /**
     * The two arrays are paired by index: the syllable at position i of the first is replaced by
     * the entry at position i of the second.
     */
    private final String[] sourceSyllables = TextUtils.split("", "");
    private final String[] targetSyllables = TextUtils.split("", "");

    /**
     * findChunk lower-cases each chunk before looking it up, so matching against these keys
     * ignores case.
     */
    private final Hashtable<String, String> latinToCyrillic = new Hashtable<>();
    private final Hashtable<String, String> capitalizationMap = new Hashtable<>();

    private CyrillicTransliterator() {
        for (int i = 0; i < sourceSyllables.length; i++) {
            latinToCyrillic.put(sourceSyllables[i], targetSyllables[i]);
        }

        // Pairs each character of the first string with the character at the same index of the
        // second. The loop bound comes from the first string, so the second must be at least as
        // long.
        for (int i = 0; i < "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044d\u044e\u044f".length(); i++) {
            capitalizationMap.put(
                    String.valueOf("\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044d\u044e\u044f".charAt(i)),
                    String.valueOf("\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042d\u042e\u042f".charAt(i))
            );
        }
    }

    public static CyrillicTransliterator getInstance() {
        return INSTANCE;
    }

    public static class TransliteratedPart {
        public String text;
        public int length;

        private TransliteratedPart(String text, int length) {
            this.text = text;
            this.length = length;
        }
    }

    public final TransliteratedPart findChunk(String text, int offset, int maxLength) {
        // Longest match first: with maxLength 3 at offset 0 of "abcd", it tries "abc", then "ab",
        // then "a", and returns the first one found in the table.
        for(int length=maxLength; length >= 1; length--) {
            try {
                String chunk = text.substring(offset, offset+length);

                boolean isCapital = Character.isUpperCase(chunk.charAt(0));

                String cyrillicChunk = latinToCyrillic.get(chunk.toLowerCase());

                if (cyrillicChunk != null) {
                    // Only the first letter of the result is upper-cased, and only when the
                    // capitalization table has an entry for it; otherwise the mapped text is
                    // returned as stored.
                    if (isCapital && capitalizationMap.get(cyrillicChunk.substring(0, 1)) != null) {

                        return new TransliteratedPart(
                                capitalizationMap.get(cyrillicChunk.substring(0, 1)) +
                                        (cyrillicChunk.length() == 1 ? "" : cyrillicChunk.substring(1)),
                                length);
                    }

                    return new TransliteratedPart(cyrillicChunk, length);
                }
            } catch (Throwable e) {
                // the chunk runs past the end of the text, try a shorter one
            }
        }

        // No length matched, so one character is copied unchanged. Returning length 1 keeps
        // tokenize moving forward.
        return new TransliteratedPart(String.valueOf(text.charAt(offset)), 1);
    }

    public String transliterate(String text) {
        StringBuffer result = new StringBuffer();

        for(TransliteratedPart part : tokenize(text)) {
            result.append(part.text);
        }

        return result.toString();
    }

    public List<TransliteratedPart> tokenize(String text) {
        List<TransliteratedPart> chunks = new ArrayList<TransliteratedPart>();

        int len = text.length();
        int offset = 0;

        // Each part has a length of at least 1, so the loop always ends; an empty text yields an
        // empty list.
        while (offset < len) {
            TransliteratedPart chunk = findChunk(text, offset, 3);

            chunks.add(chunk);

            offset += chunk.length;
        }

        return chunks;
    }
}
