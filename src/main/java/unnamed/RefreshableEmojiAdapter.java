package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The page of recently used emoji: a click moves the emoji to the front, and the page reloads the
 * list when it is selected again.
 */
public class RefreshableEmojiAdapter extends EmojiAdapter {

    private static final String PREFS = "emoji_recent";
    private static final String KEY_RECENT = "recent";
    private static final String SEPARATOR = "\u0001";
    private static final int MAX_RECENT = 40;

    public RefreshableEmojiAdapter(Context context) {
        super(context, load(context));
    }

    public void refresh() {
        mEmojis.clear();
        mEmojis.addAll(load(mContext));
        notifyDataSetChanged();
    }

    @Override
    protected void onEmojiClicked(Emoji emoji) {
        remember(mContext, emoji);
        super.onEmojiClicked(emoji);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static List<Emoji> load(Context context) {
        List<Emoji> result = new ArrayList<>();
        String stored = prefs(context).getString(KEY_RECENT, "");
        if (!TextUtils.isEmpty(stored)) {
            for (String text : stored.split(SEPARATOR)) {
                if (!text.isEmpty()) {
                    result.add(new Emoji(text));
                }
            }
        }
        return result;
    }

    static void remember(Context context, Emoji emoji) {
        List<Emoji> recent = load(context);
        recent.remove(emoji);
        recent.add(0, emoji);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < recent.size() && i < MAX_RECENT; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(recent.get(i).toString());
        }
        prefs(context).edit().putString(KEY_RECENT, sb.toString()).apply();
    }
}
