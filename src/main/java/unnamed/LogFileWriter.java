/*
 * Creates files in the configured log directory: either a UTF-8 text file filled by a
 * caller-supplied writer callback, or a zip archive of given files. Both resolve the target
 * through getLogFile, which fails with an IOException when no log directory is configured, and
 * both close their streams in finally blocks.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.pelraro.fragments.settings.BaseSettingsActivity;

public class LogFileWriter {

    public interface WriteAction {
        void write(PrintWriter out);
    }

    private final Context context;

    public LogFileWriter(Context context) {
        this.context = context;
    }

    /**
     * The file is created and truncated before action runs; if action throws, the partly written
     * file stays and the exception propagates after the flush and close.
     */
    public File writeTextFile(String fileName, WriteAction action) throws IOException {
        PrintWriter out = null;

        try {
            final File result = getLogFile(fileName);
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(result), "UTF-8")));

            action.write(out);
            return result;
        } finally {
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Entries use bare file names, so two inputs with the same name make ZipOutputStream throw a
     * ZipException.
     */
    public File zipFiles(String fileName, List<File> files) throws IOException {
        ZipOutputStream zos = null;
        try {
            final File result = getLogFile(fileName);
            zos = new ZipOutputStream(new FileOutputStream(result));
            for (File o : files) {
                addToZip(zos, o);
            }
            return result;
        } finally {
            if (zos != null) {
                try {
                    // A close failure is printed, not thrown, so the file is still returned.
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addToZip(ZipOutputStream zos, File file) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            zos.putNextEntry(new ZipEntry(file.getName()));
            byte[] buffer = new byte[4096];

            while (true) {
                int len = fis.read(buffer);
                if (len < 0) {
                    break;
                }
                zos.write(buffer, 0, len);
            }
        } finally {
            // The entry is closed even when reading fails, before the input stream is closed.
            if (zos != null) {
                zos.closeEntry();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    private File getLogFile(String fileName) throws IOException {
        String logDir = BaseSettingsActivity.getLogDirectory(context);
        if (logDir == null) {
            throw new IOException("Cannot get log directory");
        }
        return new File(logDir, fileName);
    }
}
