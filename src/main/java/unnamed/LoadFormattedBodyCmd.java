/*
 * Reads the message's stored HTML content, formats it and keeps the formatted result. The
 * constructor queues only the select. Once the select returns an item, onExecuteCommand chains the
 * formatting command onto the group. The item of any later response becomes the content. mContent
 * starts as the given content and is replaced only by a non-null item from that later step.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.FormatAndUpdateMailMessageBodyColumnCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Builds the formatted body of a stored message that has none yet: the raw HTML body is read,
 * formatted and written to the formatted column. getContent() gives the content with the
 * formatted body, or the given content when a step found nothing.
 */
public class LoadFormattedBodyCmd extends Command<MailMessageContent, Object> {

    /**
     * Needed later to build the formatting command, which is created only once the select has
     * answered.
     */
    private final Context mContext;
    private final SelectMailContent mSelectCommand;
    private MailMessageContent mContent;

    public LoadFormattedBodyCmd(Context context, MailMessageContent content, String login) {
        super(content);
        mContext = context;
        mContent = content;
        // The select is keyed by the message id and the login, and asks for the HTML content type.
        mSelectCommand = new SelectMailContent(context,
                new SelectMailContent.Params(content.getId(), login, SelectMailContent.ContentType.HTML));
        addCommand(mSelectCommand);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T result = super.onExecuteCommand(command);
        // Only CommonResponse results carry an item; any other result is passed back unchanged and
        // changes nothing.
        if (result instanceof AsyncDbHandler.CommonResponse) {
            MailMessageContent item = ((AsyncDbHandler.CommonResponse<MailMessageContent, Integer>) result).getItem();
            if (item != null) {
                // Identity comparison: the select is the single instance kept in mSelectCommand,
                // so any other command arriving here is the formatting command added below.
                if (command == mSelectCommand) {
                    addCommand(new FormatAndUpdateMailMessageBodyColumnCommand(mContext, item));
                } else {
                    mContent = item;
                }
            }
        }
        return result;
    }

    public MailMessageContent getContent() {
        return mContent;
    }
}
