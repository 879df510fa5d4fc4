/*
 * Runs a chain of configuration commands, each step queued from the result of the one before. The
 * locally refreshed configuration is published first. When it is missing or the last recorded
 * update is over a day old, a resource bundle request is queued; its configuration replaces the
 * result and its raw data is written to disk. Only a successful disk write records the update
 * time, refreshes the unread badge and queues local pushes with the configuration kept in the
 * shared field.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateUtils;

import javax.annotation.Nullable;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Configuration;

public class ConfigSyncCommand extends Command<Object, Object> {

    private Configuration configuration;
    private Context context;

    public ConfigSyncCommand(Context context) {
        // The application context is kept because a later step casts it to MailApplication.
        this.context = context.getApplicationContext();
        addCommand(new RefreshConfigurationCommand(this.context));
    }

    private boolean isConfigStale() {
        // Stale when the last update plus one day is before now; e.g. updated at 1,000 ms, it
        // turns stale once the clock passes 86,401,000 ms.
        long configLastModified = BaseSettingsActivity.getLastConfigurationUpdateTime(context) + DateUtils.DAY_IN_MILLIS;
        return configLastModified < System.currentTimeMillis();
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        final T item = super.onExecuteCommand(command);

        if (command instanceof RefreshConfigurationCommand) {
            if (!command.isCancelled()) {
                if (item != null) {
                    configuration = (Configuration) item;
                    setResult(configuration);
                }
                // A cancelled refresh queues nothing; a null or stale result still fetches from
                // the server, while a fresh one ends the chain here.
                if (item == null || isConfigStale()) {
                    addCommand(new ResourceBundleCommandChain(context));
                }
            }
        } else if (command instanceof ResourceBundleCommandChain && StatusUtils.statusOK(item)) {
            ConfigurationRequest.Result br = (ConfigurationRequest.Result) ((CommandStatus.OK) item).getData();
            if (br != null) {
                configuration = br.getConfiguration();
                setResult(configuration);
                addCommand(new UpdateConfigurationOnDiskCommand(context, br.getRawData()));
            }
        } else if (command instanceof UpdateConfigurationOnDiskCommand) {
            if (item != null && (Boolean) item) {
                final long currentTime = System.currentTimeMillis();
                BaseSettingsActivity.setLastConfigurationUpdateTime(context, currentTime);
                BadgeManager.update(context, ((MailApplication) context).getDataManager().getAccountsUnreadCount());
                addCommand(new LocalPushesCommand(context, configuration));
            }
        }
        return item;
    }
}
