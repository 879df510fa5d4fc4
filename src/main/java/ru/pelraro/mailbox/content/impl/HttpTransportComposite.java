/*
 * Builds the server commands for one account's HTTP mailbox by passing each request to one of two
 * transports. Sending and searching ask their enum constant, on every call, whether the
 * configuration's new-API list names it, and go to the Tornado transport if so. All other
 * operations always go to the legacy transport. Nothing is kept between calls beyond the two
 * transports, so a changed configuration applies from the next command that is built.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;

import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.mailbox.content.Transport;

import unnamed.AttachmentLoader;
import unnamed.AttachmentsUploader;
import unnamed.Command;
import unnamed.CommandResult;
import unnamed.ConfigurationManager;
import unnamed.ImageParameters;
import unnamed.ProgressObserver;

/**
 * The HTTP transport of an account. Sending and searching go through the newer API when the
 * configuration's new-API list names them ({@link ResolveTransportStrategy}), else through the
 * legacy form API; everything else is the same on both.
 */
public class HttpTransportComposite implements Transport {

    /**
     * The operations that can move to the newer API, by the names the configuration lists.
     */
    public enum ResolveTransportStrategy {
        /**
         * These constant names must match the entries of the configuration list exactly, because
         * isNewApi compares them with name() through contains; a renamed constant silently sends
         * its operation back to the legacy API.
         */
        MESSAGES_SEARCH,
        MESSAGES_SEND;

        /**
         * The configuration is looked up again on each call rather than cached. A missing
         * configuration and a missing list both give false, so the legacy API is the fallback
         * until a list is loaded.
         */
        boolean isNewApi(Context context) {
            Configuration configuration = Locator.from(context).locate(ConfigurationManager.class).getConfiguration();
            Collection<String> newApi = configuration != null ? configuration.getNewApiConfig() : null;
            return newApi != null && newApi.contains(name());
        }
    }

    /**
     * Both transports are created once with the composite and serve every command it builds; the
     * legacy one also handles every operation that has no strategy constant.
     */
    private final HttpTransport mLegacy = new LegacyHttpTransport();

    private final HttpTransport mTornado = new TornadoHttpTransport();

    /**
     * Example: with a new-API list of {"MESSAGES_SEND"}, MESSAGES_SEND resolves to mTornado and
     * MESSAGES_SEARCH to mLegacy; an empty list resolves both to mLegacy.
     */
    private HttpTransport resolve(Context context, ResolveTransportStrategy strategy) {
        return strategy.isNewApi(context) ? mTornado : mLegacy;
    }

    @Override
    public Command createSendCommand(Context context, MailboxContext params, SendMessageParams sendParams,
                                     ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver) {
        return resolve(context, ResolveTransportStrategy.MESSAGES_SEND).createSendCommand(context, params, sendParams, progressObserver);
    }

    @Override
    public CommandResult<?, ?> createSearchCommand(Context context, MailboxContext params, int from, int to, int folderId, int textCount,
                                                   MailboxSearch search) {
        return resolve(context, ResolveTransportStrategy.MESSAGES_SEARCH).createSearchCommand(context, params, from, to, folderId, textCount, search);
    }

    @Override
    public CommandResult<?, ?> createLoadFoldersCommand(Context context, MailboxContext params) {
        // From here on every operation uses the legacy transport whatever the configuration lists;
        // moving one to the newer API needs a new constant and a call through resolve.
        return mLegacy.createLoadFoldersCommand(context, params);
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext params, String[] metaThreadIds) {
        return mLegacy.createMarkNoSpamCommand(context, params, metaThreadIds);
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext params, String[] metaThreadIds) {
        return mLegacy.createMarkSpamCommand(context, params, metaThreadIds);
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext params, MailBoxFolder folder,
                                                                          String[] metaThreadIds) {
        return mLegacy.createMoveCommand(context, params, folder, metaThreadIds);
    }

    @Override
    public CommandResult<?, ?> createClearFolderCommand(Context context, MailboxContext params, long folderId) {
        return mLegacy.createClearFolderCommand(context, params, folderId);
    }

    @Override
    public CommandResult<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> loadParams, RequestInitiator initiator) {
        return mLegacy.createLoadMessagesRequestCommand(context, loadParams, initiator);
    }

    @Override
    public CommandResult<?, ?> createLoadMessageContentCommand(Context context, MailboxContext params, String messageId, RequestInitiator initiator) {
        return mLegacy.createLoadMessageContentCommand(context, params, messageId, initiator);
    }

    @Override
    public CommandResult<?, ?> createLoadAttachCmd(Context context, MailboxContext params, String messageId, String attachId,
                                                   AttachInformation attachInfo, ProgressObserver<AttachmentLoader.SizeResult> progressObserver) {
        return mLegacy.createLoadAttachCmd(context, params, messageId, attachId, attachInfo, progressObserver);
    }

    @Override
    public List<CommandResult<?, ?>> createSyncChangesCommands(Context context, MailboxContext params, boolean metaThreadSearch) {
        return mLegacy.createSyncChangesCommands(context, params, metaThreadSearch);
    }

    @Override
    public LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext params, ImageParameters imageParameters, OutputStream outputStream) {
        return mLegacy.createLoadPreviewCommand(context, params, imageParameters, outputStream);
    }

    @Override
    public CommandResult<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext params, String[] metaThreadIds) {
        return mLegacy.createUnsubscribeCommand(context, params, metaThreadIds);
    }

    @Override
    public boolean logout(Context context, Account account) {
        return mLegacy.logout(context, account);
    }

    @Override
    public boolean isValidMessageId(String messageId) {
        // Whether a message id is valid is judged only by the legacy transport, even when sending
        // and searching run on the newer API.
        return mLegacy.isValidMessageId(messageId);
    }
}
