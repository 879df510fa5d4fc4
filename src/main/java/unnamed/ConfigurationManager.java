/*
 * Holds the app configuration, starting from an empty MutableConfiguration and replaced when a
 * ConfigSyncCommand, enqueued at construction, completes with a Configuration result. Listeners
 * are one-shot: each update notifies every registered listener and then removes it.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MutableConfiguration;
import ru.pelraro.mailbox.content.TestingOverrideConfigurationWrapper;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public class ConfigurationManager {
    private List<ConfigurationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a replacement made on the command callback's thread is seen by readers
     * elsewhere.
     */
    private volatile Configuration configuration = new MutableConfiguration();
    private Context context;
    private CommandCompleteCallback commandListener = new CommandCompleteCallback() {
        @Override
        public void onCommandComplete(CommandResult command) {
            // Results of any other type, or null, leave the current configuration in place.
            if (command.getResult() != null && command.getResult() instanceof Configuration) {
                Configuration configuration = (Configuration) command.getResult();
                updateConfiguration(configuration);
            }
        }
    };

    /**
     * Leaves context null and enqueues no sync, so no update arrives unless updateConfiguration is
     * called directly.
     */
    protected ConfigurationManager() {}

    public ConfigurationManager(Context context) {
        this.context = context.getApplicationContext();
        RequestArbitor.from(context)
                .enqueue(new ConfigSyncCommand(context), commandListener);
    }

    @NonNull
    public Configuration getConfiguration() {
        // Wraps the current snapshot in a fresh TestingOverrideConfigurationWrapper on every call.
        return new TestingOverrideConfigurationWrapper(configuration, context);
    }

    protected void updateConfiguration(Configuration configuration) {
        this.configuration = configuration;
        // CopyOnWriteArrayList iterates over a snapshot, so removing during the loop is allowed; a
        // listener added meanwhile waits for the next update.
        for (ConfigurationListener listener: listeners) {
            listener.onConfigurationUpdated(configuration);
            removeListener(listener);
        }
    }

    public void addListener(ConfigurationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigurationListener listener) {
        listeners.remove(listener);
    }

    public interface ConfigurationListener {
        void onConfigurationUpdated(Configuration configuration);
    }
}
