/*
 * Turns escaped text back into plain characters. unescapeEntities takes one of two paths depending
 * on its contains check. One path is a single-pass scanner that handles backslash escapes,
 * four-digit unicode escapes and percent-prefixed hex codes. The other is URL decoding followed by
 * the fixed replacement chain in unescapeHtml. escapeQuotes works the other way, and only for
 * double quotes.
 */
package unnamed;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;

public class StringEscapes {
    public static String unescapeEntities(String src) {
        String string;
        // Null in, null out.
        if (src == null) {
            string = null;
        } else if (src.contains("")) {
            StringWriter writer = new StringWriter(src.length());
            try {
                writeUnescaped(writer, src);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            string = writer.toString();
        } else {
            try {
                // Decoding failures, such as a malformed percent sequence, are ignored and leave
                // src as it was.
                src = URLDecoder.decode(src);
            } catch (Exception e) {
            }
            string = unescapeHtml(src);
        }
        return string;
    }

    /**
     * Scans once with three states: after a backslash (escaped), after a percent (prevEscaped),
     * and while collecting the four characters of a unicode escape. A trailing lone backslash is
     * written back at the end, while a trailing lone percent is dropped.
     */
    public static void writeUnescaped(Writer out, String src) throws IOException {
        char ch;
        int i = 0;
        int srcLen = src.length();
        boolean unicode = false;
        StringBuilder unicodeString = new StringBuilder(4);
        // set after a '%', escaped is set after a backslash
        boolean prevEscaped = false;
        boolean escaped = false;
        while (i < srcLen) {
            int hexStart;
            String hexInt;
            ch = src.charAt(i);
            if (unicode) {
                unicodeString.append(ch);
                // After four characters following u, a group that parses as hex becomes one char,
                // for example u0041 gives 'A'. Any other group is written back as u and the four
                // characters.
                if (unicodeString.length() == 4) {
                    if (isHexPair(unicodeString.toString())) {
                        out.write((char) Integer.parseInt(unicodeString.toString(), 16));
                    } else {
                        out.write("u" + unicodeString);
                    }
                    unicodeString.setLength(0);
                    prevEscaped = false;
                    escaped = false;
                    unicode = false;
                }
            } else if (escaped || prevEscaped) {
                boolean z;
                // Both flags lead here, so the one-letter escapes also apply after a percent. The
                // cases for b, f and u are tested before the hex path, so "%b2" writes a backspace
                // and then, on the next pass, '2'.
                switch (ch) {
                    case '\"':
                        out.write(34);
                        prevEscaped = false;
                        escaped = false;
                        break;
                    case '\'':
                        out.write(39);
                        prevEscaped = false;
                        escaped = false;
                        break;
                    case '\\':
                        out.write(92);
                        prevEscaped = false;
                        escaped = false;
                        break;
                    case 'b':
                        out.write(8);
                        prevEscaped = false;
                        escaped = false;
                        break;
                    case 'f':
                        out.write(12);
                        prevEscaped = false;
                        escaped = false;
                        break;
                    case 'n':
                        out.write(10);
                        prevEscaped = false;
                        escaped = false;
                        break;
                    case 'r':
                        out.write(13);
                        prevEscaped = false;
                        escaped = false;
                        break;
                    case 't':
                        out.write(9);
                        prevEscaped = false;
                        escaped = false;
                        break;
                    case 'u':
                        // Starts collecting the four characters of the unicode escape on the
                        // following passes.
                        z = false;
                        escaped = false;
                        unicode = true;
                        prevEscaped = z;
                        break;
                    default:
                        // For any other character that has a following character, the two are
                        // tried as a hex byte. For example "%41" reads "41" as 65 and writes 'A'
                        // through specialChar, and setting i to hexStart + 1 plus the loop's
                        // increment skips the second digit.
                        if (i + 1 < src.length()) {
                            hexStart = i;
                            hexInt = src.substring(i, i + 2);
                            if (isHexPair(hexInt)) {
                                int entityStart;
                                int hexPair = Integer.parseInt(hexInt, 16);
                                if (hexPair == 38) {
                                    int endEntity = src.indexOf("", hexStart);
                                    entityStart = hexStart + 2;
                                    out.write(entityToChar(src.substring(entityStart, endEntity)));
                                    i = endEntity + 2;
                                } else {
                                    out.write(specialChar(hexPair));
                                    i = hexStart + 1;
                                }
                            } else {
                                out.write(ch);
                            }
                            prevEscaped = false;
                            escaped = false;
                            break;
                        }
                        // When this is the last character, it is written as is.
                        out.write(ch);
                        prevEscaped = false;
                        escaped = false;
                }
            } else if (ch == '\\') {
                escaped = true;
            } else if (ch == '%') {
                prevEscaped = true;
            } else {
                out.write(ch);
            }
            i++;
        }
        if (escaped) {
            out.write(92);
        }
    }

    /**
     * True when the whole string parses as a base-16 int; it is used for two- and four-character
     * groups alike.
     */
    private static final boolean isHexPair(String pair) {
        boolean hex = false;
        try {
            Integer.parseInt(pair, 16);
            hex = true;
        } catch (Exception e) {
        }
        return hex;
    }

    public static String unescapeHtml(String in) {
        return in == null ? null : in.replace("&quot;", "\"").replace("", "<").replace("", ">").replace("", "&").replace("&apos;", "'").replace("&#35;", "#").replace("&#39;", "'").replace("&#92;", "\\");
    }

    /**
     * Any name not listed maps to a space.
     */
    private static final char entityToChar(String e) {
        if ("quot".equals(e)) {
            return '\"';
        }
        if ("".equals(e)) {
            return '<';
        }
        if ("".equals(e)) {
            return '>';
        }
        if ("".equals(e)) {
            return '&';
        }
        if ("apos".equals(e)) {
            return '\'';
        }
        return ' ';
    }

    /**
     * Null input throws NullPointerException.
     */
    public static String escapeQuotes(String escape) {
        return escape.replace("\"", "&quot;");
    }

    /**
     * Returns the char whose code is code; for example 64 gives '@'.
     */
    private static final char specialChar(int code) {
        char c = (char) code;
        switch (code) {
            case 32:
                return ' ';
            case 58:
                return ':';
            case 64:
                return '@';
            case 91:
                return '[';
            case 93:
                return ']';
            default:
                return c;
        }
    }
}
