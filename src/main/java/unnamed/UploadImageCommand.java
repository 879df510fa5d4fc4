/*
 * Treats its parameter as a file path and deletes that file. It returns OK with the same path, and
 * ERROR only when the file exists but can't be deleted.
 */
package unnamed;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs after an avatar image has been uploaded: the prepared image file (the cropped and
 * compressed copy that was sent) is not needed any more and is removed.
 */
@LogConfig(logLevel = Level.D, logTag = "UploadImageCommand")
public class UploadImageCommand extends CommandResult<String, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(UploadImageCommand.class);

    public UploadImageCommand(String filePath) {
        super(filePath);
    }

    @Override
    protected CommandStatus<?> onExecute() {
        File file = new File(getParams());
        // A missing file counts as success: exists() is false, the delete is skipped and OK is
        // returned, so a second run also returns OK.
        if (file.exists() && !file.delete()) {
            LOG.w("can't remove the uploaded image " + file);
            return new CommandStatus.ERROR<>();
        }
        return new CommandStatus.OK<>(getParams());
    }
}
