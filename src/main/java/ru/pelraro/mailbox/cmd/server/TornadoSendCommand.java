/*
 * Sends or saves a message through the newer API, in two phases when attachments were added. The
 * constructor queues the send or draft request at once if nothing was added. Otherwise it queues
 * only the uploader, and onExecuteCommand later turns the upload result into file ids, puts them
 * into the params and queues the request. mParams is shared by both phases and must outlive the
 * upload, and mStrategy picks the request class.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.attachments.TornadoAttachmentsUploader;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AuthErrorInfo;
import unnamed.BaseMailboxCommand;
import unnamed.CommandConfig;
import unnamed.CommandResult;
import unnamed.ResponseProcessor;
import unnamed.ServerCommandBase;
import unnamed.UrlPath;

/**
 * Sends a message (or saves it as a draft) through the newer mail API: the attachments added
 * to it are uploaded first, then the message goes out naming them by their server file ids. The
 * status of the last request is the command's result; an OK result holds the message's id.
 */
@LogConfig(logLevel = Level.D, logTag = "TornadoSendCommand")
public class TornadoSendCommand extends BaseMailboxCommand {

    public enum RequestStrategy {
        SEND_NEW,
        SAVE_DRAFT
    }

    private final TornadoSendEditableParams mParams;

    /**
     * Read each time createRequest runs, so it decides the endpoint both for the direct path and
     * for the path after an upload.
     */
    private final RequestStrategy mStrategy;

    public TornadoSendCommand(Context context, MailboxContext mailboxContext, TornadoSendEditableParams params, RequestStrategy strategy) {
        super(context, mailboxContext);
        mParams = params;
        mStrategy = strategy;
        // The added attachments are read from the editor only once, here. An editor set on the
        // params later has no effect on this command.
        List<MailAttacheEntry> added = getAddedAttachments(params.getAttachmentsEditor());
        if (added.isEmpty()) {
            addCommand(createRequest());
        } else {
            addCommand(new TornadoAttachmentsUploader(context, mailboxContext, mailboxContext.getProfile().getLogin(), added, null));
        }
    }

    private static List<MailAttacheEntry> getAddedAttachments(AttachmentsEditor editor) {
        // The list is copied, so later edits in the editor do not change what is uploaded. A null
        // editor gives no attachments and a direct request.
        return editor != null ? new ArrayList<MailAttacheEntry>(editor.getAddedAttachments()) : new ArrayList<MailAttacheEntry>();
    }

    public TornadoSendParams getSendParams() {
        return mParams;
    }

    protected CommandResult<?, ? extends CommandStatus<?>> createRequest() {
        // Anything other than SAVE_DRAFT, including SEND_NEW, goes to the send endpoint.
        // RedirectRequest is never chosen here.
        return mStrategy == RequestStrategy.SAVE_DRAFT
                ? new SaveDraftRequest(mContext, mParams)
                : new SendRequest(mContext, mParams);
    }

    @Override
    public <T> T onExecuteCommand(CommandResult<?, T> command) {
        // The queued command runs first. What follows only reacts to the uploader finishing.
        T result = super.onExecuteCommand(command);
        // After a cancel, no message request is queued, and the uploader's own result is simply
        // returned.
        if (command instanceof TornadoAttachmentsUploader && !isCancelled()) {
            // Only a real upload Result continues the send. Each uploaded Attach adds its server
            // file id, in order.
            if (result instanceof TornadoAttachmentsUploader.Result) {
                List<String> fileIds = new ArrayList<>();
                for (Attach attach : ((TornadoAttachmentsUploader.Result) result).getData()) {
                    fileIds.add(attach.getFileId());
                }
                // Only TornadoSendParamsImpl can take the ids. With any other params type the
                // request is still queued, but without the uploaded file ids.
                if (mParams instanceof TornadoSendParamsImpl) {
                    ((TornadoSendParamsImpl) mParams).addFileIds(fileIds);
                }
                addCommand(createRequest());
            } else {
                // A failed upload ends the command. A CommandStatus from the uploader is kept as
                // the result, and any other value becomes a generic ERROR.
                setResult(result instanceof CommandStatus ? result : new CommandStatus.ERROR<>());
            }
        }
        return result;
    }

    /**
     * The request that carries the message; its reply's body has the message id.
     */
    abstract static class MessageRequest extends ServerCommandBase<TornadoSendParams, String> {

        MessageRequest(Context context, TornadoSendParams params) {
            super(context, params);
        }

        @Override
        public AuthErrorInfo getNoAuthInfo() {
            // The auth error names the login from the params and the command's auth info. The
            // third argument is always null.
            return new AuthErrorInfo(getParams().getLogin(), getAuthInfo(), null);
        }

        /**
         * Errors of the newer API carry their key.
         */
        @Override
        protected ResponseProcessor getResponseProcessor(HttpResponse response, CommandConfig.ApiFactory factory, ResponseDelegate delegate) {
            return new ExpandedTornadoResponseProcessor(response, delegate);
        }

        @Override
        protected String onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
            try {
                // A reply with no "body" object or no "message_id" yields an empty id rather than
                // an error. Only text that is not JSON fails.
                JSONObject body = new JSONObject(response.getText()).optJSONObject("body");
                return body != null ? body.optString("message_id", "") : "";
            } catch (JSONException e) {
                throw new PostExecuteException(e);
            }
        }
    }

    @UrlPath(segments = {"api", "v1", "messages", "send"})
    static class SendRequest extends MessageRequest {
        SendRequest(Context context, TornadoSendParams params) {
            super(context, params);
        }
    }

    @UrlPath(segments = {"api", "v1", "messages", "draft"})
    static class SaveDraftRequest extends MessageRequest {
        SaveDraftRequest(Context context, TornadoSendParams params) {
            super(context, params);
        }
    }

    /**
     * Public, unlike the other two, so it can be built outside this class.
     */
    @UrlPath(segments = {"api", "v1", "messages", "redirect"})
    public static class RedirectRequest extends MessageRequest {
        public RedirectRequest(Context context, TornadoSendParams params) {
            super(context, params);
        }
    }
}
