/*
 * Holds a piece of text and rewrites it through chainable bump calls. Each bump matches the whole
 * text against a pattern and then either raises the number captured in group 1 or wraps the text
 * in a formatted form. orIfEmpty returns a new counter holding the fallback text when the current
 * text is null or empty; otherwise it returns this one, unchanged.
 */
package unnamed;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextCounter {
    private static final Pattern INDEX_PATTERN = Pattern.compile("");
    private static final Pattern VERSION_PATTERN = Pattern.compile("");
    private String text;

    public TextCounter(String text) {
        this.text = text;
    }

    public TextCounter bumpIndex() {
        this.text = incrementMatch(this.text, "", INDEX_PATTERN);
        return this;
    }

    public TextCounter bumpVersion() {
        this.text = incrementMatch(this.text, "", VERSION_PATTERN);
        return this;
    }

    public String getText() {
        return this.text;
    }

    public TextCounter orIfEmpty(String text) {
        if (TextUtils.isEmpty(this.text)) {
            return new TextCounter(text);
        }
        return this;
    }

    private String incrementMatch(String source, String match, Pattern pattern) {
        Matcher matcher = pattern.matcher(source);
        if (matcher.matches()) {
            int index;
            boolean append;
            // A present group 1 holds the current number; without it, counting starts from 1.
            if (matcher.group(1) != null) {
                append = true;
            } else {
                append = false;
            }
            if (append) {
                index = Integer.parseInt(matcher.group(1));
            } else {
                index = 1;
            }
            // index + 1 goes to the format, so a captured 3 is written as 4, and text with no
            // group 1 gets 2. A group 1 that is not a number throws NumberFormatException.
            source = source.replaceFirst(String.format(append ? "" : "", new Object[]{match}), String.format("", new Object[]{match, Integer.valueOf(index + 1)}));
        } else {
            source = String.format("", new Object[]{match, source});
        }
        return source;
    }
}
