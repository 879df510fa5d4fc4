/*
 * Supplies user, device and log details to crash reporting. The context is held weakly so the
 * listener does not keep it alive; once it is collected, each getter returns fixed fallback text
 * instead. shouldSendReport approves every report.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CrashListener")
public final class CrashListener extends ReportInfoProvider {
    private final WeakReference<Context> contextRef;

    public CrashListener(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public String getUserLogin() {
        String result;
        Context context = this.contextRef.get();
        if (context != null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString("cur_account_login", "Unknown");
            // Every call also lowers this counter by one, so a missing value goes from the default
            // 0 to -1; apply writes asynchronously.
            int runsCountAfterUpdateIMM = preferences.getInt("runs_count_after_update_imm", 0);
            preferences.edit().putInt("runs_count_after_update_imm", runsCountAfterUpdateIMM - 1).apply();
        } else {
            result = "Leaked crashListener";
        }
        return result;
    }

    @Override
    public String getDeviceInfo() {
        Context context = this.contextRef.get();
        return context != null ? new DeviceInfoProvider().getDeviceInfo(context) : "Context not found";
    }

    @Override
    public String getExtraInfo() {
        Context context = contextRef.get();

        if (context != null) {
            try {
                // Any failure, including a failed lookup, falls through to the superclass's extra
                // info.
                LogProvider provider = Locator.from(context).locate(LogProvider.class);
                List<? extends LogEntry> logEntries = provider.getEntries();
                // Each log entry's toString output becomes one line.
                return TextUtils.join("\n", logEntries);
            } catch (Exception ignored) {
            }
        }
        return super.getExtraInfo();
    }

    @Override
    public boolean shouldSendReport() {
        return true;
    }

    public interface LogEntry {}

    public interface LogProvider {
        List<? extends LogEntry> getEntries();
    }
}
