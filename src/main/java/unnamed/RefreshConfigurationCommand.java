/*
 * Reads the configuration saved as JSON in the file configuration_content in the app's files
 * directory and parses it with ConfigurationJsonParser. The result is null when the file is
 * missing, empty, unreadable or not valid JSON. The annotation places the command in the
 * FILE_SYSTEM pool.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MutableConfiguration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "FILE_SYSTEM")
@LogConfig(logTag = "RefreshConfigurationCommand", logLevel = Level.D)
public class RefreshConfigurationCommand extends CommandResult<Void, Configuration> {

    private Context context;

    @Override
    protected Configuration onExecute() {
        return loadConfiguration();
    }

    public RefreshConfigurationCommand(Context context) {
        // Takes no parameters; the context is its only input.
        super(null);
        this.context = context;
    }

    protected Configuration loadConfiguration() {
        MutableConfiguration configuration = null;
        FileInputStream fis = null;
        try {
            File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "configuration_content");
            if (file.exists()) {
                fis = new FileInputStream(file);

                String inputStream = readStream(fis);
                // An empty file is skipped; a file with only blank lines yields newlines, which
                // fail JSON parsing and also end in null.
                if (!TextUtils.isEmpty(inputStream)) {
                    JSONObject jsonObject = new JSONObject(inputStream);
                    ConfigurationJsonParser jsonParser = new ConfigurationJsonParser();
                    configuration = jsonParser.parse(jsonObject);
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // Closing again after readStream has closed its reader is a no-op for FileInputStream,
            // and it covers the case where reading threw first.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return configuration;
    }

    private static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;

        while ((line = reader.readLine()) != null) {
            // Line endings are normalized to a newline, and one is appended after the last line
            // too.
            sb.append(line).append("\n");
        }

        reader.close();

        return sb.toString();
    }
}
