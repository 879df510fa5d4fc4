package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.content.MailThreadItem;

/**
 * Only narrows the item type to thread items. All behaviour comes from DataMessagesAdapter.
 */
public abstract class MailThreadAdapter<V extends MailThreadItem<?>, T extends MessageItemHolder> extends DataMessagesAdapter<V, T> {

    public MailThreadAdapter(Context context, ProgressListener progressListener, HeadersController dataSource) {
        super(context, progressListener, dataSource);
    }
}
