/*
 * Runs one database maintenance command per incoming intent on the service's worker thread. It
 * builds that command from the content provider's SQLite helper and a TransferImpl over the
 * helper's entity list, executes it synchronously, then invalidates the mailbox profile content
 * URI so observers reload. Finally it releases the wake lock that ShrinkAlarmReceiver took when it
 * started the service.
 */
package ru.pelraro.mailbox.content.update.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.SafeInitIntentService;

import unnamed.CommandResult;
import unnamed.RefreshAccountsCommand;
import unnamed.ShrinkDbCommand;

@LogConfig(logLevel = Level.D, logTag = "DbShrinkService")
public class DbShrinkService extends SafeInitIntentService {

    public DbShrinkService() {
        super("DbShrinkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent skips everything, including the wake-lock release, because there is no
        // wakeful intent to complete.
        if (intent != null) {
            final Context context = getApplication().getBaseContext();
            CommandResult<?, ?> shrinkCommand = createShrinkCommand(context);
            // execute blocks this worker thread, so the invalidation below is posted only after
            // the command has returned.
            shrinkCommand.execute();
            CommonDataManager.from(getApplicationContext()).postResourceInvalidated(MailboxProfile.getContentUri());
            // Must come last: the device is kept awake until here. If execute throws, this line is
            // not reached.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * The returned command is a RefreshAccountsCommand that carries the shrink parameters, not a
     * ShrinkDbCommand itself.
     */
    private CommandResult<?, ?> createShrinkCommand(Context context) {
        SqliteHelper databaseHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(context, "tormail.mail.ru.content");
        TransferImpl transfer = new TransferImpl(SqliteHelper.getEntities());
        ShrinkDbCommand.ShrinkParams shrinkParams = new ShrinkDbCommand.ShrinkParams(databaseHelper, transfer);
        return new RefreshAccountsCommand(context, shrinkParams);
    }
}
