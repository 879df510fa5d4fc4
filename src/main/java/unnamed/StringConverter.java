/*
 * Builds one character map from two parallel strings when the class loads. It then swaps each
 * mapped character of the input through that map and leaves all other characters as they are.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Retypes text as if it had been typed with the other keyboard layout (Latin QWERTY and Cyrillic
 * JCUKEN), so that a search typed in the wrong layout still finds a match.
 */
public class StringConverter {

    private static final String LATIN = "qwertyuiop[]asdfghjkl;'zxcvbnm,.`QWERTYUIOP{}ASDFGHJKL:\"ZXCVBNM<>~";
    /**
     * Must line up one to one with LATIN: the character at each index is the partner of LATIN's
     * character at the same index.
     */
    private static final String CYRILLIC =
            "\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a"
            + "\u0444\u044b\u0432\u0430\u043f\u0440\u043e\u043b\u0434\u0436\u044d"
            + "\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e\u0451"
            + "\u0419\u0426\u0423\u041a\u0415\u041d\u0413\u0428\u0429\u0417\u0425\u042a"
            + "\u0424\u042b\u0412\u0410\u041f\u0420\u041e\u041b\u0414\u0416\u042d"
            + "\u042f\u0427\u0421\u041c\u0418\u0422\u042c\u0411\u042e\u0401";

    private static final StringConverter INSTANCE = new StringConverter();

    private final Map<Character, Character> mMap = new HashMap<>();

    private StringConverter() {
        // Both directions go into one map, so the same call converts either way. The loop stops at
        // the shorter string if the lengths differ.
        for (int i = 0; i < LATIN.length() && i < CYRILLIC.length(); i++) {
            mMap.put(LATIN.charAt(i), CYRILLIC.charAt(i));
            mMap.put(CYRILLIC.charAt(i), LATIN.charAt(i));
        }
    }

    public static StringConverter getInstance() {
        return INSTANCE;
    }

    public String convert(String text) {
        if (text == null) {
            // Null becomes an empty string rather than an exception.
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Character mapped = mMap.get(c);
            // Characters found in neither string, such as digits or spaces, pass through
            // unchanged: "1 " stays "1 ".
            builder.append(mapped != null ? mapped : c);
        }
        return builder.toString();
    }
}
