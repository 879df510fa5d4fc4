/*
 * Writes every entry from the located crash-log provider into a text file named by this command's
 * parameter, one entry per line using its string form. The provider and the file writer are
 * obtained in the constructor. On execution the command returns OK carrying whatever writeTextFile
 * returns, or ERROR wrapping the IOException it throws.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import ru.pelraro.Locator;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

class AnalyticsDumpCmd extends CommandResult<String, CommandStatus<?>> {

    private final LogFileWriter analyticsDumper;
    private final CrashListener.LogProvider analyticsProvider;

    @Override
    protected CommandStatus<?> onExecute() {
        return dumpAnalytics();
    }

    AnalyticsDumpCmd(Context context, String dumpName) {
        super(dumpName);
        analyticsDumper = new LogFileWriter(context);
        analyticsProvider = Locator.from(context).locate(CrashListener.LogProvider.class);
    }

    protected CommandStatus<?> dumpAnalytics() {
        // The entry list is fetched before writing starts, and the anonymous writer below prints
        // this same list.
        final List<? extends CrashListener.LogEntry> entries = analyticsProvider.getEntries();
        CommandStatus<?> result;
        try {
            // getParams() is the dump name passed to the constructor, so it becomes the target
            // file name.
            result = new CommandStatus.OK<>(analyticsDumper.writeTextFile(getParams(), new LogFileWriter.WriteAction() {
                @Override
                public void write(PrintWriter writer) {
                    for (CrashListener.LogEntry entry : entries) {
                        writer.println(entry);
                    }
                }
            }));
        } catch (IOException e) {
            result = new CommandStatus.ERROR<>(e);
        }
        return result;
    }


}
