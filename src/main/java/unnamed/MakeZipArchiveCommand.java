/*
 * Zips the listed files into an archive named by the parameters using LogFileWriter, and can
 * delete the source files afterwards. The result is OK carrying the zip file, or ERROR carrying
 * the IOException when zipping fails.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MakeZipArchiveCommand", logLevel = Level.D)
class MakeZipArchiveCommand extends CommandResult<MakeZipArchiveCommand.ArchiveParams, CommandStatus<?>> {
    /**
     * Created from the context in the constructor, one per command.
     */
    private final LogFileWriter zipArchiver;

    @Override
    protected CommandStatus<?> onExecute() {
        return archive();
    }

    MakeZipArchiveCommand(Context context, ArchiveParams params) {
        super(params);
        zipArchiver = new LogFileWriter(context);
    }

    protected CommandStatus<?> archive() {
        CommandStatus<?> result;
        try {
            // If zipFiles throws, deletion is skipped, so the source files are kept whenever the
            // archive fails.
            File zip = zipArchiver.zipFiles(getParams().name, getParams().files);
            if (getParams().deleteSources) {
                deleteSourceFiles();
            }
            result = new CommandStatus.OK<>(zip);
        } catch (IOException e) {
            result = new CommandStatus.ERROR<>(e);
        }
        return result;
    }

    /**
     * Each file gets two delete attempts; a file that survives both is skipped silently, the
     * remaining files are still tried, and the OK result is unaffected.
     */
    private void deleteSourceFiles() {
        for (File file : getParams().files) {
            if (!file.delete()) {
                if (!file.delete()) {
                    // cant`t delete
                    continue;
                }
            }
        }
    }

    /**
     * Value object; equals and hashCode compare all three fields, and a null name or file list
     * equals only another null.
     */
    public static final class ArchiveParams {
        private final String name;
        private final List<File> files;
        private final boolean deleteSources;

        public ArchiveParams(String name, List<File> files, boolean deleteSources) {
            this.name = name;
            this.files = files;
            this.deleteSources = deleteSources;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ArchiveParams that = (ArchiveParams) o;

            if (deleteSources != that.deleteSources) return false;
            if (name != null ? !name.equals(that.name) : that.name != null) return false;
            if (files != null ? !files.equals(that.files) : that.files != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (files != null ? files.hashCode() : 0);
            // Uses the usual multiplier of 31 per field; deleteSources adds 1 when true and 0 when
            // false.
            result = 31 * result + (deleteSources ? 1 : 0);
            return result;
        }
    }
}
