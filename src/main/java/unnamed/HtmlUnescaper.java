/*
 * Decodes references in one left-to-right pass. At each '&' it looks for the next ';'. If the name
 * between them is short enough and decodes, it appends the replacement and jumps past the ';'.
 * Otherwise it copies the character and moves on by one. Named references come from a small fixed
 * table; numeric ones are decimal or hex code points.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class HtmlUnescaper {

    private static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        ENTITIES.put("amp", "&");
        ENTITIES.put("lt", "<");
        ENTITIES.put("gt", ">");
        ENTITIES.put("quot", "\"");
        ENTITIES.put("apos", "'");
        ENTITIES.put("nbsp", "\u00a0");
    }

    private HtmlUnescaper() {
    }

    /**
     * Replaces HTML character references (&amp;amp;, &amp;#39;, &amp;#x27;, ...) with their
     * characters; unknown ones stay as they are.
     */
    public static String unescape(String text) {
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            // The name must be non-empty, and the span from '&' to ';' at most 10 characters
            // ("&amp;" spans 4). This keeps a distant ';' from turning ordinary text into a
            // reference name.
            if (end > i + 1 && end - i <= 10) {
                String name = text.substring(i + 1, end);
                String replacement = decode(name);
                if (replacement != null) {
                    result.append(replacement);
                    i = end + 1;
                    continue;
                }
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }

    private static String decode(String name) {
        if (name.startsWith("#")) {
            try {
                // A bad number, a bare "#" or "#x", or an invalid code point from
                // Character.toChars all throw IllegalArgumentException (NumberFormatException is
                // one). In each case the reference stays as text.
                int codePoint = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                return new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // Names are case-sensitive map keys, so "&AMP;" is not found and stays as typed.
        return ENTITIES.get(name);
    }
}
