/*
 * Backs one page's grid with text cells that show emoji. Each cell's click goes through
 * onEmojiClicked to the listener set by setOnEmojiClickListener. Until a listener is set, clicks
 * are dropped.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter of one emoji page; a click on a cell reports its emoji.
 */
public class EmojiAdapter extends BaseAdapter {

    protected final Context mContext;
    protected final List<Emoji> mEmojis = new ArrayList<>();
    private EmojiClickListener mClickListener;

    public EmojiAdapter(Context context, List<Emoji> emojis) {
        mContext = context;
        // The adapter keeps its own copy of the given entries, so later changes to the caller's
        // list do not change the grid.
        mEmojis.addAll(emojis);
    }

    public void setOnEmojiClickListener(EmojiClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public int getCount() {
        return mEmojis.size();
    }

    @Override
    public Emoji getItem(int position) {
        return mEmojis.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the list order and are not stable if
        // entries move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        // A cell is built and styled only when there is no recycled view to reuse; a reused cell
        // keeps its earlier gravity, size and layout params.
        if (view == null) {
            view = new TextView(mContext);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        final Emoji emoji = getItem(position);
        view.setText(emoji.toString());
        // A new click listener is set on every bind, so a recycled cell reports the emoji of its
        // current position, not the one it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmojiClicked(emoji);
            }
        });
        return view;
    }

    /**
     * This is a protected hook between the cell click and the listener, so a subclass can act on
     * the click before or instead of reporting it.
     */
    protected void onEmojiClicked(Emoji emoji) {
        if (mClickListener != null) {
            mClickListener.onEmojiClick(emoji);
        }
    }

    public interface EmojiClickListener {
        void onEmojiClick(Emoji emoji);
    }
}
