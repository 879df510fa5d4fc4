/*
 * Command that closes the shared file logger and lists the log files in the logs subdirectory of
 * the configured log directory, wrapping them in an OK status.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.logger.FileLogger;
import ru.pelraro.util.log.logger.SendLogsService;

public class GetLogFilesCommand extends CommandResult<Object, CommandStatus<List<File>>> {

    private final Context context;

    public GetLogFilesCommand(Context context) {
        super(GetLogFilesCommand.class);
        this.context = context.getApplicationContext();
    }

    @Override
    protected CommandStatus<List<File>> onExecute() {
        return collectLogFiles();
    }

    protected CommandStatus<List<File>> collectLogFiles() {
        FileLogger.instance().close();
        final String directoryPath = BaseSettingsActivity.getLogDirectory(context);

        final File logsPath = new File(directoryPath, "logs");

        // A file passes only if the parent SendLogsService filter accepts it and its name matches
        // the pattern below.
        File[] files = logsPath.listFiles(new LogFileFilter());
        // no directory yet while the file log never ran: no log files
        return new CommandStatus.OK<>(files != null ? Arrays.asList(files) : Collections.<File>emptyList());
    }

    static class LogFileFilter extends SendLogsService.FileNameFilter {

        private LogFileFilter() {
        }

        @Override
        public boolean accept(File file, String filename) {
            // Examples: application_12.log and application_12.log.3 match, as does
            // application_.log since the digits may be empty; debug.log does not.
            return super.accept(file, filename) && Pattern.compile("application_[0-9]*.log.?[0-9]*").matcher(filename).matches();
        }
    }
}
