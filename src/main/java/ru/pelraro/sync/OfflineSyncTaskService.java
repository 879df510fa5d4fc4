/*
 * Runs one background mail sync for the Android account in the job extras. createMailboxContext
 * rebuilds a mailbox context from that account's stored user data, and createLoadRequest picks a
 * sync command by the sync type extra. runJob submits the command to RequestArbitor and blocks
 * until it ends. The job always reports 0, so AbstractJobService never asks for a reschedule, even
 * when the command fails.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.AccountManagerWrapper;
import unnamed.JobParams;
import unnamed.SyncCommandBuilder;
import unnamed.SyncMailItemsCommand;

@LogConfig(logLevel = Level.D, logTag = "OfflineSyncTaskService")
public class OfflineSyncTaskService extends AbstractJobService {

    @Override
    protected int runJob(JobParams jobParams) {
        final Bundle params = jobParams.getExtras();
        final Account account = params.getParcelable("bundle_account");
        // A missing account throws, so jobFinished is not reached from this run.
        if (account == null) {
            throw new IllegalArgumentException("task cannot be executed without account");
        }
        final BaseMailboxContext context = createMailboxContext(account);
        final SyncMailItemsCommand command = createLoadRequest(jobParams.getExtras(), context);
        if (command != null) {
            final Future future = RequestArbitor.from(getApplicationContext()).submit(command);
            try {
                // Blocks this worker until the command finishes; interruption, failure and
                // cancellation are all swallowed.
                future.get();
            } catch (InterruptedException | ExecutionException | CancellationException ignore) {
            }
        }
        return 0;
    }

    private SyncMailItemsCommand createLoadRequest(Bundle params, MailboxContext context) {
        // Defaults to message sync. Threads loads the given folder (inbox if absent) with 0 and
        // 60, and messages loads the context's folder, which createMailboxContext set to inbox.
        // The two push types build mailbox-wide commands, and any other value yields null, so
        // runJob submits nothing.
        final String type = params.getString("sync_type_extra", "sync_type_messages");
        SyncCommandBuilder builder = SyncCommandBuilder.from(getApplicationContext()).withInitiator(RequestInitiator.BACKGROUND);
        SyncMailItemsCommand command = null;
        if ("sync_type_threads".equals(type)) {
            final long folderId = params.getLong("sync_folder_extra", MailBoxFolder.FOLDER_ID_INBOX);
            final LoadMailsParams<Long> loadParams = new LoadMailsParams<>(context, folderId, 0, 60);
            command = builder.createIdLoader(loadParams);
        } else if ("sync_type_messages".equals(type)) {
            final LoadMailsParams<Long> loadParams = new LoadMailsParams<>(context, context.getFolderId(), 0, 0);
            command = builder.createLoader(loadParams);
        } else if ("sync_type_push_messages".equals(type)) {
            command = builder.createMailboxLoader(context);
        } else if ("sync_type_push_threads".equals(type)) {
            command = builder.createMailboxCommand(context);
        }
        return command;
    }

    private BaseMailboxContext createMailboxContext(Account account) {
        final MailboxProfile profile = new MailboxProfile(account.name, null);
        final AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(getApplicationContext());
        final String type = accountManager.getUserData(account, "type");
        // An empty or missing type falls back to the default, while a stored name that is not an
        // enum constant makes valueOf throw.
        profile.setType(TextUtils.isEmpty(type) ? Authenticator.Type.getDefaultType() : Authenticator.Type.valueOf(type));

        final String transportString = accountManager.getUserData(account, "transport_type");
        final MailboxProfile.TransportType transportType = TextUtils.isEmpty(transportString) ? MailboxProfile.DEFAULT_TRANSPORT_TYPE :
                MailboxProfile.TransportType.valueOf(transportString);
        // The context is built on the profile returned by switchTransport, not on the one
        // configured above.
        final MailboxProfile mailbox = profile.switchTransport(transportType);
        BaseMailboxContext context = new BaseMailboxContext(mailbox);
        context.setFolder(MailBoxFolder.FOLDER_ID_INBOX);
        return context;
    }
}
