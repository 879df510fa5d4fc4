/*
 * Builds its single view in createView by inflating a layout, filling in the fixed text and
 * forwarding taps to the listener given at construction.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tormail.mail.ru.R;

/**
 * A list section of one line of text that reacts to a tap.
 */
public class ClickableTextAdapter extends SingleViewAdapter {

    public interface OnItemClickListener {
        void onItemClick();
    }

    private final String mText;
    private final OnItemClickListener mListener;

    public ClickableTextAdapter(String text, OnItemClickListener listener) {
        mText = text;
        mListener = listener;
    }

    @Override
    protected View createView(ViewGroup parent) {
        // The layout's root is the TextView, as for the acknowledgement links.
        TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.about_list_item, parent, false);
        view.setText(mText);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so it must not be null when the
                // view is tapped.
                mListener.onItemClick();
            }
        });
        return view;
    }

    @Override
    public int getViewTypeAt(int position) {
        // There is only one kind of row, so there is a single view type.
        return 0;
    }
}
