/*
 * Message-list adapter for ordinary mail messages. It shows every message, binds rows with the
 * plain view holder, refreshes on changes to folder and message content types, and matches the
 * open header by mail message id.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailMessageIdMatcher;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "RegularMailMessagesAdapter")
public class RegularMailMessagesAdapter extends DataMessagesAdapter<MailMessage, ViewHolder> {

    public RegularMailMessagesAdapter(Context context, ProgressListener progressListener, HeadersController headersController) {
        super(context, progressListener, headersController);
    }

    /**
     * Every message is accepted; no filtering happens here.
     */
    protected boolean acceptsMessage(MailMessage mailMessage) {
        return true;
    }

    @Override
    protected ViewHolder createItemView(ViewGroup parent) {
        return new ViewHolder(parent);
    }

    @Override
    protected ResourceChangeObserver createObserver(HeadersController headersController) {
        // Watches the folder directory type plus both the multi-row and single-row mail message
        // types.
        return new ResourceChangeObserver(headersController, "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.folder",
                "vnd.android.cursor.dir/vnd.tormail.mail.ru.content.mail_message",
                "vnd.android.cursor.item/vnd.tormail.mail.ru.content.mail_message");
    }

    @Override
    protected ItemMatcher<MailMessage> createHeaderMatcher(@NotNull MailViewFragment.HeaderInfo<?> headerInfo) {
        // The header row is matched to a list item by the message id in the header info.
        return new MailMessageIdMatcher(headerInfo.getMailMessageId());
    }

}
