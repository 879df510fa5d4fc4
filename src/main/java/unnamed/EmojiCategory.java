/*
 * Describes the keyboard's pages. createDefault builds the fixed page list, and each page makes
 * its own grid adapter. The recent page holds no entries of its own and gets a refreshable
 * adapter; the others list every code point of an inclusive range.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One page of the emoji keyboard: its tab icon and the emoji it shows.
 */
public class EmojiCategory {

    private final int mIconResId;
    private final List<Emoji> mEmojis;
    private final boolean mRecent;

    private EmojiCategory(int iconResId, List<Emoji> emojis, boolean recent) {
        mIconResId = iconResId;
        mEmojis = emojis;
        mRecent = recent;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public EmojiAdapter createAdapter(Context context) {
        // The recent page's empty list is never used; its adapter is built from the context alone.
        return mRecent ? new RefreshableEmojiAdapter(context) : new EmojiAdapter(context, mEmojis);
    }

    /**
     * Recent first, then faces, nature, food and objects, as Unicode code point ranges.
     */
    public static List<EmojiCategory> createDefault() {
        // The result is a fixed-size list, so pages cannot be added or removed. For example,
        // range(0x1F600, 0x1F64F) yields 0x50, that is 80 entries, because both ends are included.
        return Arrays.asList(
                new EmojiCategory(android.R.drawable.ic_menu_recent_history, new ArrayList<Emoji>(), true),
                new EmojiCategory(android.R.drawable.ic_menu_myplaces, range(0x1F600, 0x1F64F), false),
                new EmojiCategory(android.R.drawable.ic_menu_compass, range(0x1F330, 0x1F37F), false),
                new EmojiCategory(android.R.drawable.ic_menu_gallery, range(0x1F380, 0x1F3F0), false),
                new EmojiCategory(android.R.drawable.ic_menu_agenda, range(0x1F680, 0x1F6C5), false));
    }

    /**
     * Both bounds are inclusive. If first is greater than last, the result is empty.
     */
    private static List<Emoji> range(int first, int last) {
        List<Emoji> emojis = new ArrayList<>();
        for (int codePoint = first; codePoint <= last; codePoint++) {
            emojis.add(Emoji.fromCodePoint(codePoint));
        }
        return emojis;
    }
}
