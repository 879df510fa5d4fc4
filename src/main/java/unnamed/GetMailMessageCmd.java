/*
 * Fetches one message's content, first from the local database and, if it is absent there, from
 * the server, then stores the server copy and reads it again. The constructor queues a database
 * select, and onExecuteCommand hands each finished sub-command to a handler that queues the next
 * step. An empty select queues a transport load, a good load saves the content and queues an
 * insert, and a successful insert queues a select seeded with that content. A missing formatted
 * body triggers a separate formatted-body load, a no-body reply is retried once, and a no-message
 * reply queues deletion of the push and of the stale message. Handlers also log analytics steps
 * unless the context is a DetachedContext.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailbox.cmd.database.DeleteMessageCommand;
import ru.pelraro.mailbox.cmd.database.DeletePushCmd;
import ru.pelraro.mailbox.cmd.database.InsertMailContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "GetMailMessageCmd")
public class GetMailMessageCmd extends BaseMailboxCommand {

    private final String messageId;
    private final String login;
    private final RequestInitiator requestInitiator;

    /**
     * Counts server reloads made after a no-body reply. A retry happens only while this is below
     * 1, so at most one is made.
     */
    private int retryCount = 0;

    /**
     * Content from the last successful server load, reused to seed the select that is queued after
     * the insert.
     */
    private MailMessageContent content;
    private final List<SelectMailContent.ContentType> contentTypes;
    /**
     * Holds the most recent transport load command so that onExecuteCommand can recognise its
     * result by identity. It stays null until requestContent runs.
     */
    private CommandResult<?, ?> loadCommand;

    public GetMailMessageCmd(Context context, MailboxContext mailboxContext, GetMailMessageParams param, RequestInitiator requestInitiator) {
        super(context, mailboxContext);
        messageId = param.getMessageId();
        login = param.getLogin();
        this.requestInitiator = requestInitiator;
        contentTypes = Arrays.asList(param.getContentTypes());
        addCommand(new SelectMailContent(mContext, new SelectMailContent.Params(messageId, login, param.getContentTypes())));
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // This is checked before the null test, so the formatted-body command's content is
        // reported as OK even when its own result is null.
        if (cmd instanceof LoadFormattedBodyCmd) {
            onSetStatusFromExecutedCommand(new CommandStatus.OK<>(((LoadFormattedBodyCmd) cmd).getContent()));
        } else if (result == null) {
            setResult(new MailCommandStatus.EMPTY_RESULT_ERROR());
        } else if (cmd instanceof SelectMailContent) {
            onContentLoaded((AsyncDbHandler.CommonResponse<MailMessageContent, Integer>) result);
        } else if (cmd == loadCommand) {
            onCommandStatus(cmd, result);
        } else if (cmd instanceof InsertMailContentCommand) {
            onContentInserted((AsyncDbHandler.CommonResponse<MailMessage, String>) result);
        }
        return result;
    }

    @UseCaseAnalytics
    private void onContentLoaded(AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response) {
        MailMessageContent item = response.getItem();
        if (item != null) {
            boolean formattedBodyHtmlIsEmpty = TextUtils.isEmpty(item.getFormattedBodyHtml());
            // An empty content-type list counts as requesting every type, the formatted body
            // included.
            final boolean selectContentTypeParamsRequestsFormattedBody = contentTypes.contains(SelectMailContent.ContentType.FORMATTED_HTML) || contentTypes.isEmpty();
            //если formatted_body_html не запрашивался у базы, у контента он будет пустым даже если он есть в полной версии
            if (formattedBodyHtmlIsEmpty && selectContentTypeParamsRequestsFormattedBody) {
                addCommand(new LoadFormattedBodyCmd(getContext(), item, login));
            } else {
                onSetStatusFromExecutedCommand(new CommandStatus.OK<>(item));
            }
        } else {
            // Only a successful select with zero rows goes to the server. A failed select queues
            // nothing and sets no status here.
            if (!response.isFailed() && response.getCount() == 0) {
                requestContent();
            }
        }
        Context context = getContext();
        String messageIdValue = String.valueOf(getMessageId());
        // contexts of this type are excluded from use case analytics
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logUseCase(MailViewUseCase.SELECTCONTENT_COMPLETED, messageIdValue);
        }
    }

    private void requestContent() {
        loadCommand = getMailboxContext().getTransport().createLoadMessageContentCommand(mContext, getMailboxContext(), messageId, requestInitiator);
        addCommand(loadCommand);
    }

    @UseCaseAnalytics
    private <T> void onCommandStatus(CommandResult<?, T> cmd, T result) {
        if (ServerCommandBase.statusOK(result)) {
            onContentOk((CommandStatus.OK<MailMessageContent>) result);
        } else if (result instanceof MailCommandStatus.NO_BODY && retryCount < 1) {
            retryRequest();
        } else if (cmd.getResult() instanceof MailCommandStatus.NO_MSG) {
            removeStaleMessage(cmd);
        } else {
            setResult(new CommandStatus.ERROR<MailMessageContent>());
        }
        Context context = getContext();
        String messageIdValue = String.valueOf(getMessageId());
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logUseCase(MailViewUseCase.MESSAGEREQUEST_COMPLETED, messageIdValue);
        }
    }

    @UseCaseAnalytics
    private void onContentInserted(AsyncDbHandler.CommonResponse<MailMessage, String> update) {
        if (update.isFailed()) {
            setResult(new CommandStatus.ERROR<MailMessageContent>());
        } else {
            addCommand(new SelectMailContent(mContext, new SelectMailContent.Params(messageId, getLogin()), content));
            // The status is set to an empty OK here, while the queued select runs afterwards with
            // the saved content.
            setResult(new CommandStatus.OK<MailMessageContent>());
        }
        Context context = getContext();
        String messageIdValue = String.valueOf(getMessageId());
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logUseCase(MailViewUseCase.INSERTCONTENT_COMPLETED, messageIdValue);
        }
    }

    private void onContentOk(CommandStatus.OK<MailMessageContent> result) {
        content = result.getData();
        // The server content becomes the status before it is saved. If the insert then fails,
        // onContentInserted replaces this status with ERROR.
        onSetStatusFromExecutedCommand(result);
        addCommand(new InsertMailContentCommand(mContext, new InsertMailContentCommand.Params(result.getData())));
    }

    private void retryRequest() {
        retryCount++;
        requestContent();
    }

    @SuppressWarnings("unchecked")
    private <T> void removeStaleMessage(CommandResult<?, T> cmd) {
        // The NO_MSG data is a key whose first part is a String. Both parts together identify the
        // push and the message to delete.
        FilterKey key = (FilterKey) ((MailCommandStatus.NO_MSG) cmd.getResult()).getData();
        addCommand(new DeletePushCmd(mContext, new DeletePushCmd.PushParams((String) key.getFirst(), key.getSecond())));
        addCommand(new DeleteMessageCommand(mContext, new FilterKey<>((String) key.getFirst(), key.getSecond())));
    }

    String getMessageId() {
        return messageId;
    }

    public static class GetMailMessageParams {
        private final String messageId;
        private final String login;
        private final SelectMailContent.ContentType[] contentTypes;

        public GetMailMessageParams(String messageId, String login, SelectMailContent.ContentType ... contentTypes) {
            this.messageId = messageId;
            this.login = login;
            this.contentTypes = contentTypes;
        }

        public String getLogin() {
            return login;
        }

        public String getMessageId() {
            return messageId;
        }

        public SelectMailContent.ContentType[] getContentTypes() {
            // Returns a copy, so changes by callers do not reach the stored array. equals and
            // hashCode compare the array by its contents.
            return Arrays.copyOf(contentTypes, contentTypes.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GetMailMessageParams that = (GetMailMessageParams) o;

            return (login != null ? login.equals(that.login) : that.login == null)
                    && (messageId != null ? messageId.equals(that.messageId) : that.messageId == null) && Arrays.equals(contentTypes, that.contentTypes);

        }

        @Override
        public int hashCode() {
            int result = login != null ? login.hashCode() : 0;
            result = 31 * result + (messageId != null ? messageId.hashCode() : 0);
            result = 31 * result + Arrays.hashCode(contentTypes);
            return result;
        }
    }
}
