/*
 * Runnable that reads the current configuration and passes it to the common data manager to reset
 * the local push polling period.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Work done once the launcher starts: the polling for new mail is scheduled with the period of the
 * current configuration.
 */
public class StartupTask implements Runnable {

    private final Context mContext;

    public StartupTask(Context context) {
        // Only the application context is kept, so a task posted from an activity does not hold on
        // to that activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        ConfigurationManager configurationManager = Locator.from(mContext).locate(ConfigurationManager.class);
        CommonDataManager.from(mContext).updateLocalPushPollingPeriod(configurationManager.getConfiguration());
    }
}
