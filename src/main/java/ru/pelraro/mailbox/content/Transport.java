/*
 * Abstracts the mail backend as a factory of commands. Each create method builds the command for
 * one server operation: loading folders or messages, sending, moving or spam-marking threads,
 * clearing a folder, searching, fetching message content, attachments and previews, syncing
 * changes or unsubscribing. Every create method except createLoadMessagesRequestCommand takes the
 * Android Context and the account's MailboxContext; message loading takes a Context and gets the
 * rest of its parameters from LoadMailsParams and the RequestInitiator. Two methods build no
 * command: logout and isValidMessageId.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;

import java.io.OutputStream;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

import unnamed.AttachmentLoader;
import unnamed.AttachmentsUploader;
import unnamed.Command;
import unnamed.CommandResult;
import unnamed.ImageParameters;
import unnamed.ProgressObserver;

public interface Transport {
    CommandResult<?, ?> createLoadFoldersCommand(Context context, MailboxContext params);

    /**
     * Returns a plain Command rather than a CommandResult, and takes an observer of attachment
     * upload progress.
     */
    Command createSendCommand(Context context, MailboxContext params, SendMessageParams sendParams, ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver);

    /**
     * The no-spam, spam, move and unsubscribe factories act on threads named by metaThreadIds, and
     * their results carry a CommandStatus.
     */
    CommandResult<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext params,
                                                                         String[] metaThreadIds);

    CommandResult<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext params, String[] metaThreadIds);

    CommandResult<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext params,
                                                                   MailBoxFolder folder, String[] metaThreadIds);

    CommandResult<?, ?> createClearFolderCommand(Context context, MailboxContext params, long folderId);

    CommandResult<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> loadParams, RequestInitiator initiator);

    CommandResult<?, ?> createSearchCommand(Context context, MailboxContext params, int from, int to, int folderId,
                                            int textCount, MailboxSearch search);

    CommandResult<?, ?> createLoadMessageContentCommand(Context context, MailboxContext params, String messageId, RequestInitiator initiator);

    /**
     * Takes an observer typed for AttachmentLoader.SizeResult progress, together with the message
     * and attachment ids.
     */
    CommandResult<?, ?> createLoadAttachCmd(Context context, MailboxContext params, String messageId, String attachId, AttachInformation attachInfo, ProgressObserver<AttachmentLoader.SizeResult> progressObserver);

    /**
     * Can return several commands for one sync, as a list.
     */
    List<CommandResult<?, ?>> createSyncChangesCommands(Context context, MailboxContext params, boolean metaThreadSearch);

    /**
     * Gets the caller's OutputStream along with the image parameters for the preview.
     */
    LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext params, ImageParameters imageParameters, OutputStream outputStream);

    CommandResult<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext params,
                                                                          String[] metaThreadIds);

    /**
     * Reports its outcome as a boolean rather than through a command.
     */
    boolean logout(Context context, Account account);

    boolean isValidMessageId(String messageId);
}
