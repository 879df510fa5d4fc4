/*
 * Static helper for joining strings.
 */
package unnamed;

import java.util.Collection;

public class StringUtils {

    private StringUtils() {
    }

    public static String join(Collection<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            // The check looks at the output built so far, so leading empty items get no separator.
            // With "," as separator, "", "", "a" gives "a", while "a", "", "b" gives "a,,b".
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }
}
