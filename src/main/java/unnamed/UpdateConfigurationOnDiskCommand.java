/*
 * Writes the string parameter as UTF-8 to a temporary file in the app's files directory, then
 * renames it to the configuration file and returns whether the rename succeeded. An empty or null
 * parameter, or any I/O error, returns false.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "FILE_SYSTEM")
@LogConfig(logTag = "UpdateConfigurationOnDiskCommand", logLevel = Level.D)
public class UpdateConfigurationOnDiskCommand extends CommandResult<String, Boolean>
{
    private Context context;

    public UpdateConfigurationOnDiskCommand(Context context, String arg)
    {
        super(arg);
        this.context = context;
    }

    @Override
    protected Boolean onExecute()
    {
        return writeConfiguration();
    }

    protected Boolean writeConfiguration()
    {
        if(!TextUtils.isEmpty(getParams()))
        {
            FileOutputStream outputStream = null;
            try
            {
                File tempFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + "configuration_contenttemp");
                outputStream = new FileOutputStream(tempFile);
                outputStream.write(getParams().getBytes("UTF-8"));
                outputStream.close();
                // The rename happens only after the whole write and close succeed, so a failed
                // write never touches the configuration file.
                return tempFile.renameTo(new File(context.getFilesDir().getAbsolutePath() + File.separator + "configuration_content"));
            }
            catch(IOException e)
            {
                return false;
            }
            finally
            {
                // Closes the stream on the error path too; on the normal path it is already
                // closed, and closing a file stream again has no effect.
                if(outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch(IOException e)
                    {
                        // ignored, the stream may already be closed
                    }
                }
            }
        }
        return false;
    }
}
