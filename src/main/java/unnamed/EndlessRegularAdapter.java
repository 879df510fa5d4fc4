/*
 * Ties a message list's composite adapter to the endless loading row. The base adapter receives
 * the composite adapter and the headers controller. This class keeps the messages adapter to hand
 * out, and it builds the loading row whose retry button forwards its click to the base's click
 * listener.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tormail.mail.ru.R;

/**
 * The endless wrapper of a message list: the list's composite adapter followed by a loading row
 * whose retry button asks for the next page.
 *
 * @param <A> the messages adapter inside the composite adapter
 */
public class EndlessRegularAdapter<A extends DataMessagesAdapter<?, ?>> extends EndlessAdapter<CompositeAdapter<?>> {

    /**
     * Only this class uses the messages adapter; the composite adapter passed to super is what the
     * list displays.
     */
    private final A mMessagesAdapter;

    public EndlessRegularAdapter(Context context, CompositeAdapter<?> compositeAdapter, HeadersController dataSource, A messagesAdapter) {
        super(context, compositeAdapter, dataSource);
        mMessagesAdapter = messagesAdapter;
    }

    public A getMessagesAdapter() {
        return mMessagesAdapter;
    }

    @Override
    protected View createLoadingView(ViewGroup parent) {
        // Inflating with attachToRoot false lets the list attach the row itself while still using
        // the parent's layout params.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.mail_list_loading_item, parent, false);
        View retry = view.findViewById(R.id.repeat);
        // If the layout has no retry view, the row still shows, just without a retry action.
        if (retry != null) {
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is looked up when the click happens, so one set after the row
                    // was built still applies. If none is set, the click does nothing.
                    if (getClickListener() != null) {
                        getClickListener().onClick(v);
                    }
                }
            });
        }
        return view;
    }
}
