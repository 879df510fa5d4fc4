/*
 * Holds the text one emoji inserts. Two instances are equal and hash alike exactly when their
 * texts match, so emoji built from the same code point count as one.
 */
package unnamed;

import java.io.Serializable;

/**
 * One emoji of the keyboard: the text it inserts.
 */
public class Emoji implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mText;

    public Emoji(String text) {
        mText = text;
    }

    public static Emoji fromCodePoint(int codePoint) {
        // Character.toChars gives two chars (a surrogate pair) for code points above 0xFFFF, so
        // the text of most emoji is two chars long.
        return new Emoji(new String(Character.toChars(codePoint)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Emoji && mText.equals(((Emoji) o).mText);
    }

    @Override
    public int hashCode() {
        return mText.hashCode();
    }

    @Override
    public String toString() {
        return mText;
    }
}
