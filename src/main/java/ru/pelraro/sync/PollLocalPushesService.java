/*
 * Polls every mailbox profile stored in the database. For each folder the push polling strategy
 * reports as checked for that login, it submits a background load command with 0, 10 and true,
 * then waits for it before moving on. Folders are handled one after another, so a run can take up
 * to two minutes per folder. The job always reports 0.
 */
package ru.pelraro.sync;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.LocalPushPollingStrategy;

import unnamed.JobParams;
import unnamed.SyncCommandBuilder;

@LogConfig(logLevel = Level.D, logTag = "PollLocalPushesService")
public class PollLocalPushesService extends AbstractJobService {

    @Override
    protected int runJob(JobParams jobParams) {
        // With no stored profiles the job ends at once with 0.
        final Collection<MailboxProfile> profiles = getProfiles();
        for (MailboxProfile profile : profiles) {
            pollProfile(profile);
        }
        return 0;
    }

    protected List<MailboxProfile> getProfiles() {
        return Locator.from(getApplicationContext()).locate(CommonDataManager.class).getAccountsFromDB();
    }

    private void pollProfile(final MailboxProfile profile) {
        final Collection<Long> pushFolders = getPushFolders(profile.getLogin());
        for (Long folderId : pushFolders) {
            try {
                final Future<?> future = RequestArbitor.from( this).submit(
                        SyncCommandBuilder.from(getApplicationContext()).withInitiator(RequestInitiator.BACKGROUND).createLoader(
                                new LoadMailsParams<>(new BaseMailboxContext(profile), folderId, 0, 10, true)));
                // A timeout, interruption or failure is printed and the loop goes on to the next
                // folder; a NumberFormatException is dropped without output.
                future.get(2, TimeUnit.MINUTES);
            } catch (NumberFormatException e) {
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            }
        }
    }

    private Collection<Long> getPushFolders(final String login) {
        return Locator.from(getApplicationContext()).locate(LocalPushPollingStrategy.class).getCheckedFolders(getApplicationContext(), login);
    }
}
