/*
 * Runs one database child, built from mail ids or thread ids, and keeps the set of strings it
 * returns as the address-book emails. It also reports waiting progress to observers.
 * getResultFromFuture waits one second before asking observers to show progress, then blocks until
 * done. onExecuteCommand stores the set when the child's response is valid. Observers get STARTED
 * and FINISH around each wait, and NEED_SHOW_PROGRESS only on timeout.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.GetEmailsInAddressbookBase;
import ru.pelraro.mailbox.cmd.database.GetEmailsInAddressbookByMailIds;
import ru.pelraro.mailbox.cmd.database.GetEmailsInAddressbookByThreadsIds;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.BaseMailboxCommand;
import unnamed.CommandResult;
import unnamed.ProgressObservable;
import unnamed.ProgressObserver;

/**
 * Команда получения email'ов, которые есть в адресной книге.
 * Создаётся либо по MailId ({@link GetEmailsInAddressbookByMailIds}),
 * либо по ThreadId ({@link GetEmailsInAddressbookByThreadsIds}).
 */
@LogConfig(logTag = "GetEmailsInAddressbookCmd", logLevel = Level.D)
public class GetEmailsInAddressbookCmd extends BaseMailboxCommand implements ProgressObservable {


    public enum ProgressData{
        STARTED,
        NEED_SHOW_PROGRESS,
        FINISH
    }

    /**
     * Stays empty unless a valid response replaces it; getEmails returns this field itself.
     */
    private Set<String> emails = new HashSet<>();
    /**
     * A copy-on-write list, so notifyProgress iterates a snapshot and observers may be added or
     * removed during notification.
     */
    private final CopyOnWriteArrayList<ProgressObserver<ProgressData>> observers = new CopyOnWriteArrayList<>();

    @Override
    public void notifyObservers(Object data) {
        // Expects a ProgressData; any other object fails the cast.
        notifyProgress((ProgressData) data);
    }

    /**
     * The observer may be null, since notifyProgress skips null entries.
     */
    GetEmailsInAddressbookCmd(Context context, MailboxContext mailboxContext, ProgressObserver<ProgressData> observer, GetEmailsInAddressbookBase getEmailsInAddressbookBase){
        super(context, mailboxContext);
        addObserver(observer);
        addCommand(getEmailsInAddressbookBase);
    }

    public static GetEmailsInAddressbookCmd createByMailIds(Context context, MailboxContext mailboxContext, ProgressObserver<ProgressData> observer, String[] mailIds){
        String login = mailboxContext.getProfile().getLogin();

        GetEmailsInAddressbookBase.AddressbookParams addressbookParams = new GetEmailsInAddressbookBase.AddressbookParams(login, mailIds);
        GetEmailsInAddressbookByMailIds getEmailsInAddressbookByMailIds = new GetEmailsInAddressbookByMailIds(context, addressbookParams);

        return  new GetEmailsInAddressbookCmd(context, mailboxContext, observer, getEmailsInAddressbookByMailIds);
    }

    public static GetEmailsInAddressbookCmd createByThreadIds(Context context, MailboxContext mailboxContext, ProgressObserver<ProgressData> observer, String[] threadIds){
        String login = mailboxContext.getProfile().getLogin();
        // Only the thread variant narrows by folder, taken from the mailbox context.
        long folderId = mailboxContext.getFolderId();

        GetEmailsInAddressbookByThreadsIds.ByThreadsIdsParams params = new GetEmailsInAddressbookByThreadsIds.ByThreadsIdsParams(login, folderId, threadIds);
        GetEmailsInAddressbookByThreadsIds getEmailsInAddressbookByThreadsIds = new GetEmailsInAddressbookByThreadsIds(context, params);

        return  new GetEmailsInAddressbookCmd(context, mailboxContext, observer, getEmailsInAddressbookByThreadsIds);
    }

    public Set<String> getEmails() {
        return emails;
    }

    @CheckForNull
    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // Only the address-book child is inspected, and its response object is cast to a Set of
        // strings.
        if (cmd instanceof GetEmailsInAddressbookBase){
            AsyncDbHandler.CommonResponse commonResponse = (AsyncDbHandler.CommonResponse) result;
            // A failed or empty response keeps the earlier set, so getEmails yields an empty set
            // rather than null.
            if (commonResponse != null && isResponseValid(commonResponse)){
                emails = (Set<String>) commonResponse.getObj();
            }
        }

        return result;
    }

    private boolean isResponseValid(AsyncDbHandler.CommonResponse commonResponse){
        return commonResponse.getObj() != null && !commonResponse.isFailed();
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T getResultFromFuture(Future<T> future) {
        T result;
        notifyProgress(ProgressData.STARTED);

        try {
            // A query finishing within one second sends observers only STARTED and FINISH.
            result = future.get(1, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            setResult(new CommandStatus.ERROR<>(e));
            removeAllCommands();
            result = null;
        } catch (CancellationException e) {
            e.printStackTrace();
            setResult(new CommandStatus.CANCELLED<>());
            removeAllCommands();
            result = null;
        } catch (TimeoutException ex) {
            notifyProgress(ProgressData.NEED_SHOW_PROGRESS);
            result = super.getResultFromFuture(future);
        }

        // Reached after every catch branch, so an observer that saw STARTED also gets FINISH.
        notifyProgress(ProgressData.FINISH);
        return result;
    }

    @Override
    public void addObserver(ProgressObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(ProgressObserver observer) {
        observers.remove(observer);
    }

    @Override
    public List<ProgressObserver<ProgressData>> getObservers() {
        return observers;
    }

    public void notifyProgress(ProgressData data){
        for (ProgressObserver<ProgressData> observer : observers) {
            if (observer != null) {
                observer.updateProgress(data);
            }
        }
    }
}
