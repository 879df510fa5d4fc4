/*
 * Builds the commands that an HTTP account runs and parses the JSON replies of the folder,
 * message-list, message and unsubscribe requests. Each create method wraps the mailbox context and
 * its arguments into a params object and returns a command that has not yet run. The request
 * classes below extend MailApiRequest, whose readBody strips the envelope, and fill folders,
 * messages or a message content from the body. Their URL comes from the UrlPath annotation, and
 * their query or form fields come from the Param-annotated fields of their params. Any JSON error
 * in a reply becomes a PostExecuteException, and only logout runs its command itself,
 * synchronously.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkNoSpamRequest;
import ru.pelraro.mailbox.cmd.MarkSpamRequest;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.CleanFolder;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.MoveMessage;
import ru.pelraro.mailbox.cmd.server.NoSpam;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Transport;

import unnamed.AttachmentLoader;
import unnamed.AuthErrorInfo;
import unnamed.ChunkResult;
import unnamed.CommandResult;
import unnamed.ImageParameters;
import unnamed.LogoutSessionCommand;
import unnamed.MarkMailsCommandGroup;
import unnamed.MarkThreadsSyncCommand;
import unnamed.MoveMessagesWithFlagCommand;
import unnamed.ProgressObserver;
import unnamed.ServerCommandBase;
import unnamed.SyncMovedThreadsCmd;
import unnamed.SyncUnsubscribeMessageRequest;
import unnamed.UrlPath;

/**
 * Transport of the accounts that use the mail service's HTTP API. Sending and searching differ
 * between the legacy form API and the newer API, so the subclasses give those; the rest is common.
 * <p/>
 * Replies are the envelope {"status": code, "body": {...}}. The folder list is
 * api/v1/folders: body "folders" = [{Id, Name, Unread, Messages, Secure, ParentId, IsSubfolder}];
 * a folder's messages are api/v1/messages?folder&offset&limit&last_modified: body "messages" =
 * [{id, folder, subject, from, to, date (seconds), unread, flagged, replied, forwarded, attach,
 * snippet, thread}], "folder" = the folder with its counters, "folders" = the folder list,
 * "last_modified"; status 304 when
 * nothing changed since last_modified. One message is api/v1/messages/message?id: body "message"
 * = {id, folder, subject, from, to, cc, bcc, reply_to, date, unread, flagged, body_html,
 * body_text, has_images (remote images), meta (the sender's card), can_unsubscribe, attachments =
 * [{id, name, content_type, size, href (the download link)}]}; status 404 when the message is gone.
 */
public abstract class HttpTransport implements Transport {

    /**
     * The folder id that createMarkSpamCommand moves messages into; marking as spam is a plain
     * move to it.
     */
    public static final long FOLDER_SPAM = 950L;

    @Override
    public CommandResult<?, ?> createLoadFoldersCommand(Context context, MailboxContext mailboxContext) {
        // Loading folders needs only the context; the folder list comes back parsed by
        // LoadFoldersRequest.
        return new LoadFoldersRequest(context, new ServerCommandEmailParams(mailboxContext));
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        // Undoing spam uses its own NoSpam command rather than a move, so no target folder is
        // given.
        return new NoSpam(context, new NoSpam.Params(mailboxContext, ids));
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        return new MoveMessage(context, new MoveMessage.Params(mailboxContext, FOLDER_SPAM, ids));
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext mailboxContext, MailBoxFolder folder, String[] ids) {
        // Moves to the given folder by its numeric id, through the same command that the spam
        // action uses.
        return new MoveMessage(context, new MoveMessage.Params(mailboxContext, folder.getId().longValue(), ids));
    }

    @Override
    public CommandResult<?, ?> createClearFolderCommand(Context context, MailboxContext mailboxContext, long folderId) {
        return new CleanFolder(context, new CleanFolder.Params(mailboxContext, folderId));
    }

    @Override
    public CommandResult<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> loadParams, RequestInitiator initiator) {
        // The params read folder, offset, limit and last-modified from the load parameters.
        return new LoadMessagesRequest(context, new LoadMessagesRequest.Params(loadParams));
    }

    @Override
    public CommandResult<?, ?> createLoadMessageContentCommand(Context context, MailboxContext mailboxContext, String messageId, RequestInitiator initiator) {
        return new LoadMessageContentRequest(context, new LoadMessageContentRequest.Params(mailboxContext, messageId));
    }

    @Override
    public CommandResult<?, ?> createLoadAttachCmd(Context context, MailboxContext mailboxContext, String from, String messageId,
                                                   AttachInformation attachInfo, ProgressObserver<AttachmentLoader.SizeResult> progressObserver) {
        return new AttachRequestCommand(context, mailboxContext, new AttachRequestCommand.Params(attachInfo, messageId, from), progressObserver);
    }

    @Override
    public List<CommandResult<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean metaThreadSearch) {
        // Same order as the sync chain runs its command classes.
        return Arrays.<CommandResult<?, ?>>asList(
                new SyncMovedThreadsCmd(context, mailboxContext),
                new MarkThreadsSyncCommand(context, mailboxContext),
                new MarkMailsCommandGroup(context, mailboxContext, metaThreadSearch),
                new MarkSpamRequest(context, mailboxContext, metaThreadSearch),
                new MarkNoSpamRequest(context, mailboxContext, metaThreadSearch),
                new SyncUnsubscribeMessageRequest(context, mailboxContext, metaThreadSearch),
                new MoveMessagesWithFlagCommand(context, mailboxContext, metaThreadSearch)
        );
    }

    @Override
    public LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext, ImageParameters imageParameters, OutputStream outputStream) {
        // Only the url, etag and max-age of the image parameters are sent, and the preview is
        // written to the given stream.
        return new LoadPreviewCommand(outputStream, context, new LoadPreviewCommand.Params(mailboxContext, imageParameters.getUrl(),
                imageParameters.getEtag(), imageParameters.getMaxAge()));
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        return new UnsubscribeRequest(context, new UnsubscribeRequest.Params(mailboxContext, ids));
    }

    /**
     * Ends the account's session on the server; the session row is dropped with it.
     */
    @Override
    public boolean logout(Context context, Account account) {
        // The command runs synchronously on the caller's thread, for a profile built from the
        // account name alone.
        LogoutSessionCommand command = new LogoutSessionCommand(context, new MailboxProfile(account.name));
        // True only for an OK status; any other status, errors included, gives false.
        return command.execute() instanceof CommandStatus.OK;
    }

    /**
     * The API's message ids are plain decimal numbers.
     */
    @Override
    public boolean isValidMessageId(String messageId) {
        // Example: "12345" is valid, while "", null and "12a" are not.
        return !TextUtils.isEmpty(messageId) && TextUtils.isDigitsOnly(messageId);
    }

    public static MailMessage parseMessage(JSONObject json, String login) throws JSONException {
        MailMessage message = new MailMessage();
        // The id is required, so getString throws JSONException when it is missing; the other
        // fields use opt and fall back to 0, false or an empty string.
        message.setId(json.getString("id"));
        message.setAccountName(login);
        message.setFolderId(json.optLong("folder"));
        message.setSubject(json.optString("subject"));
        message.setFrom(json.optString("from"));
        message.setTo(json.optString("to"));
        // The author is set from the same from text as the sender.
        message.setAuthor(json.optString("from"));
        // The API sends seconds: 90 becomes 90000 ms, and a missing date becomes 0, the epoch.
        message.setDate(new Date(json.optLong("date") * 1000L));
        message.setUnread(json.optBoolean("unread"));
        message.setFlagged(json.optBoolean("flagged"));
        message.setReplied(json.optBoolean("replied"));
        message.setForwarded(json.optBoolean("forwarded"));
        message.setHasAttaches(json.optBoolean("attach"));
        message.setSnippet(json.optString("snippet"));
        // A missing priority is passed to the parser as -1.
        message.setPriority(new MailPriority.MailsListPriorityParser().parsePriority(json.optInt("priority", -1)));
        // A message without a thread key keeps whatever thread id a new MailMessage starts with.
        if (json.has("thread")) {
            message.setMailThreadId(json.getString("thread"));
        }
        return message;
    }

    /**
     * Base of the transport's own requests: run for one account, with its session.
     */
    abstract static class MailApiRequest<P extends ServerCommandEmailParams, V> extends ServerCommandBase<P, V> {

        /**
         * The params carry the mailbox context, and the login used below is taken from it.
         */
        MailApiRequest(Context context, P params) {
            super(context, params);
        }

        @Override
        public AuthErrorInfo getNoAuthInfo() {
            // The auth error names this request's login and its current auth info, with null for
            // the third value.
            return new AuthErrorInfo(getParams().getLogin(), getAuthInfo(), null);
        }

        JSONObject readBody(HttpResponse response) throws PostExecuteException {
            try {
                // Fails when the text is not JSON or has no body object, and both cases surface as
                // a PostExecuteException.
                return new JSONObject(response.getText()).getJSONObject("body");
            } catch (JSONException e) {
                throw new PostExecuteException(e);
            }
        }
    }

    @UrlPath(segments = {"api", "v1", "folders"})
    static class LoadFoldersRequest extends MailApiRequest<ServerCommandEmailParams, List<MailBoxFolder>> {

        LoadFoldersRequest(Context context, ServerCommandEmailParams params) {
            super(context, params);
        }

        @Override
        protected List<MailBoxFolder> onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
            try {
                // A reply without a folders array fails the whole request.
                JSONArray folders = readBody(response).getJSONArray("folders");
                List<MailBoxFolder> result = new ArrayList<>(folders.length());
                for (int i = 0; i < folders.length(); i++) {
                    MailBoxFolder folder = new MailBoxFolder(folders.getJSONObject(i));
                    // The reply carries no login, so each folder gets the login of the request.
                    folder.setAccountName(getParams().getLogin());
                    result.add(folder);
                }
                return result;
            } catch (JSONException e) {
                throw new PostExecuteException(e);
            }
        }
    }

    @UrlPath(segments = {"api", "v1", "messages"})
    static class LoadMessagesRequest extends MailApiRequest<LoadMessagesRequest.Params, ChunkResult<MailMessage, MailBoxFolder>> {

        static class Params extends ServerCommandEmailParams {

            /**
             * Each Param field is sent as a GET parameter under its given name.
             */
            @Param(method = HttpMethod.GET, name = "folder")
            private final long mFolderId;

            @Param(method = HttpMethod.GET, name = "offset")
            private final int mOffset;

            @Param(method = HttpMethod.GET, name = "limit")
            private final int mLimit;

            @Param(method = HttpMethod.GET, name = "last_modified")
            private final long mLastModified;

            Params(LoadMailsParams<Long> loadParams) {
                super(loadParams.getMailboxContext());
                // The container id of the load is the folder id.
                mFolderId = loadParams.getContainerId();
                mOffset = loadParams.getOffset();
                mLimit = loadParams.getLimit();
                // a forced refresh asks for the list whatever changed
                mLastModified = loadParams.isForceRefreshMessages() ? 0L : loadParams.getLastModified();
            }

            /**
             * Read by onPostExecuteRequest to file the parsed messages.
             */
            long getFolderId() {
                return mFolderId;
            }
        }

        LoadMessagesRequest(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected ChunkResult<MailMessage, MailBoxFolder> onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
            try {
                // The body is read once and then serves the messages, the folders and
                // last_modified.
                JSONObject body = readBody(response);
                JSONArray array = body.getJSONArray("messages");
                List<MailMessage> messages = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    MailMessage message = parseMessage(array.getJSONObject(i), getParams().getLogin());
                    // The requested folder overrides each message's own folder field, so every
                    // message of the chunk is filed under the folder that was asked for.
                    message.setFolderId(getParams().getFolderId());
                    messages.add(message);
                }
                // A reply with neither folders nor folder gives an empty folder list.
                List<MailBoxFolder> folders = Collections.emptyList();
                // The full list wins when both keys are present.
                JSONArray list = body.optJSONArray("folders");
                if (list != null) {
                    // the folder list, merged whole (a load with no limit asks for it alone)
                    folders = new ArrayList<>(list.length());
                    for (int i = 0; i < list.length(); i++) {
                        MailBoxFolder folder = new MailBoxFolder(list.getJSONObject(i));
                        folder.setAccountName(getParams().getLogin());
                        folders.add(folder);
                    }
                } else if (body.has("folder")) {
                    MailBoxFolder folder = new MailBoxFolder(body.getJSONObject("folder"));
                    folder.setAccountName(getParams().getLogin());
                    // The last ChunkResult argument is true exactly when the reply had no folders
                    // array, whether or not a single folder came with it.
                    folders = Collections.singletonList(folder);
                }
                // without the list the answer holds the shown folder's counters alone
                return new ChunkResult<>(messages, folders, body.optLong("last_modified"), list == null);
            } catch (JSONException e) {
                throw new PostExecuteException(e);
            }
        }
    }

    @UrlPath(segments = {"api", "v1", "messages", "message"})
    static class LoadMessageContentRequest extends MailApiRequest<LoadMessageContentRequest.Params, MailMessageContent> {

        // The envelope status, not the HTTP code, that means the message is gone.
        static final int STATUS_NO_MESSAGE = 404;

        static class Params extends ServerCommandEmailParams {

            @Param(method = HttpMethod.GET, name = "id")
            private final String mMessageId;

            Params(MailboxContext mailboxContext, String messageId) {
                super(mailboxContext);
                mMessageId = messageId;
            }
        }

        LoadMessageContentRequest(Context context, Params params) {
            super(context, params);
        }

        private static List<Attach> parseAttachments(JSONArray array, MailMessageContent content) throws JSONException {
            List<Attach> attachments = new ArrayList<>();
            // A null array gives an empty list, because the loop condition checks for null on
            // every pass.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Attach attach = new Attach();
                attach.setMessageContent(content);
                attach.setAccountName(content.getAccount());
                // Each attachment needs an id and an href; a missing one fails the whole message.
                attach.setPartId(json.getString("id"));
                attach.setAttachName(json.optString("name"));
                attach.setAttachContentType(json.optString("content_type"));
                attach.setAttachBodyLength(json.optLong("size"));
                attach.setDownloadLink(json.getString("href"));
                attachments.add(attach);
            }
            return attachments;
        }

        @Override
        protected ResponseDelegate getCustomDelegate() {
            // A new delegate per request, so that onError can read this request's params.
            return new ResponseDelegate() {
                @Override
                public String getResponseStatusImpl(String text) {
                    // The status is read from the reply text by readEnvelopeStatus, not from the
                    // HTTP code.
                    return unnamed.BaseResponseProcessor.readEnvelopeStatus(text);
                }

                @Override
                public CommandStatus<?> onFolderAccessDenied() {
                    return new CommandStatus.FOLDER_ACCESS_DENIED<>();
                }

                @Override
                public CommandStatus<?> onError(HttpResponse response) {
                    // Example: HTTP 200 with envelope status 404 gives NO_MSG keyed by this
                    // message id and login; an HTTP-level 404 or any other status goes to the
                    // default handling.
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK
                            && String.valueOf(STATUS_NO_MESSAGE).equals(unnamed.BaseResponseProcessor.readEnvelopeStatus(response.getText()))) {
                        return new MailCommandStatus.NO_MSG<>(new unnamed.FilterKey<>(getParams().mMessageId, getParams().getLogin()));
                    }
                    return super.onError(response);
                }
            };
        }

        /**
         * The first addresses and the recipients but the account itself, comma-separated, as IMAP
         * gives reply to all.
         */
        private static String joinOthers(String first, String recipients, String login) {
            // The first addresses are kept as given, even when they are the account's own address.
            StringBuilder joined = new StringBuilder(first);
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(recipients)) {
                if (!login.equalsIgnoreCase(token.getAddress())) {
                    // A separator is added only after earlier text, so with first empty the result
                    // starts with the first kept recipient.
                    joined.append(joined.length() > 0 ? ", " : "").append(token.toString());
                }
            }
            return joined.toString();
        }

        @Override
        protected MailMessageContent onPostExecuteRequest(HttpResponse response) throws PostExecuteException {
            try {
                JSONObject json = readBody(response).getJSONObject("message");
                MailMessageContent content = new MailMessageContent();
                // The reply's id serves as both the content id and the id of the message it
                // belongs to.
                content.setId(json.getString("id"));
                content.setMailMessageId(json.getString("id"));
                content.setAccount(getParams().getLogin());
                content.setFolderId(json.optLong("folder"));
                content.setSubject(json.optString("subject"));
                content.setFrom(json.optString("from"));
                content.setFromFull(json.optString("from"));
                content.setTo(json.optString("to"));
                content.setCc(json.optString("cc"));
                content.setBcc(json.optString("bcc"));
                // reply_to falls back to from when the key is missing.
                content.setReplyTo(json.optString("reply_to", json.optString("from")));
                // Reply-all goes to the sender plus every to recipient except the account.
                content.setReplyAllTo(joinOthers(json.optString("from"), json.optString("to"), getParams().getLogin()));
                // The reply-all copy starts empty, so it holds only the cc recipients other than
                // the account.
                content.setReplyAllCC(joinOthers("", json.optString("cc"), getParams().getLogin()));
                // Seconds again: 90 becomes 90000 ms.
                content.setFullDate(json.optLong("date") * 1000L);
                // The reply says unread while the content stores read, so the flag is inverted.
                content.setIsRead(!json.optBoolean("unread"));
                content.setIsFlagged(json.optBoolean("flagged"));
                content.setBodyHTML(json.optString("body_html"));
                content.setBodyPlain(json.optString("body_text"));
                content.setHasImages(json.optBoolean("has_images"));
                content.setMeta(json.optString("meta"));
                content.setCanUnsubscribe(json.optBoolean("can_unsubscribe"));
                // Attachments link back to this content and take its account, so the account must
                // be set before this call.
                content.setAttachments(parseAttachments(json.optJSONArray("attachments"), content));
                return content;
            } catch (JSONException e) {
                throw new PostExecuteException(e);
            }
        }
    }

    @UrlPath(segments = {"api", "v1", "messages", "unsubscribe"})
    static class UnsubscribeRequest extends MailApiRequest<UnsubscribeRequest.Params, String> {

        static class Params extends ServerCommandEmailParams {

            /**
             * The array is sent through getIdsValue as one POST field.
             */
            @Param(method = HttpMethod.POST, name = "ids", useGetter = true, getterName = "getIdsValue")
            private final String[] mIds;

            Params(MailboxContext mailboxContext, String[] ids) {
                super(mailboxContext);
                mIds = ids;
            }

            String getIdsValue() {
                // The ids {"1","2","3"} become "1,2,3".
                return TextUtils.join(",", mIds);
            }
        }

        UnsubscribeRequest(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected String onPostExecuteRequest(HttpResponse response) {
            // The result is the raw reply text, envelope included.
            return response.getText();
        }
    }
}
