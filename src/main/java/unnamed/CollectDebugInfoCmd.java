/*
 * Gathers debug files and zips them by chaining commands, where each step is queued only when the
 * previous one reports success. Log files come first, then a database dump, then an analytics
 * dump. After that the configuration and preferences files are added, and a zip archive of the
 * collected list is queued. Only files that exist when they are added go into the shared list, and
 * each finished command's result becomes this command's result.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.MakeDatabaseDumpCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class CollectDebugInfoCmd extends Command<Object, Object> {

    private final Context context;
    private final List<File> files;

    public CollectDebugInfoCmd(Context context) {
        this.context = context;
        files = new ArrayList<>();
        addCommand(new GetLogFilesCommand(context));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof GetLogFilesCommand && ServerCommandBase.statusOK(result)) {
            for (File file : (List<File>)((CommandStatus)result).getData()) {
                addIfExists(file);
            }
            // A failed step queues nothing further, so the zip is never built when any earlier
            // step fails.
            addCommand(new MakeDatabaseDumpCommand(context, "db_dump.tsv"));
        } else if (cmd instanceof MakeDatabaseDumpCommand && CommandStatusUtils.statusOK(result)) {
            addIfExists((File) ((AsyncDbHandler.CommonResponse) result).getObj());
            addCommand(new AnalyticsDumpCmd(context, "analytics_dump.txt"));
        } else if (cmd instanceof AnalyticsDumpCmd && ServerCommandBase.statusOK(result)) {
            addIfExists((File) ((CommandStatus)result).getData());
            addIfExists(new File(getConfigurationPath()));
            addIfExists(new File(getPreferencesPath(context.getApplicationContext())));
            addCommand(new MakeZipArchiveCommand(context, new MakeZipArchiveCommand.ArchiveParams("debug_information.zip", files, true)));
        }
        setResult(result);
        return result;
    }

    @NonNull
    private String getPreferencesPath(Context context) {
        // The preferences file sits in a sibling of the files directory, reached through "..", and
        // is named after the package followed by "_preferences.xml".
        return context.getFilesDir().getAbsolutePath() + "/../shared_prefs/" + context.getPackageName() + "_preferences.xml";
    }

    private String getConfigurationPath() {
        return context.getFilesDir().getAbsolutePath() + File.separator + "configuration_content";
    }

    private void addIfExists(File file) {
        if (file.exists()) {
            files.add(file);
        }
    }

}
