/*
 * Creates an output PDF file in the default attachment directory and opens it write-only for a
 * caller to fill. The given name is stripped of / ? : | * < >, wrapped as "<app name> -
 * <name>.pdf" and numbered through AttachmentHelper until no file of that name exists. A name left
 * empty uses "Letter" instead. getOutputDirectory is set only by openDescriptor.
 */
package unnamed;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.D, logTag = "OutFileFactory")
public class OutFileFactory {

    private String outputDirectory;
    private final String name;
    private final Context context;

    public OutFileFactory(String name, Context context) {
        this.name = name;
        this.context = context;
    }

    /**
     * If opening fails, the file is deleted and, when the delete succeeds, replaced by a
     * default-named file. A second failure returns null, though outputDirectory is still recorded.
     */
    public ParcelFileDescriptor openDescriptor() {
        String fileName = sanitizeName(name);
        File attachFile = createFile(!TextUtils.isEmpty(fileName) ? uniqueFileName(buildFileName(fileName)) : uniqueFileName(defaultFileName()));
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = ParcelFileDescriptor.open(attachFile, ParcelFileDescriptor.MODE_WRITE_ONLY);
        } catch (FileNotFoundException e) {
            boolean s = attachFile.delete();
            if (s) {
                attachFile = createFallbackFile();
            }
            try {
                descriptor = ParcelFileDescriptor.open(attachFile, ParcelFileDescriptor.MODE_WRITE_ONLY);
            } catch (FileNotFoundException ignored) {
            }
        }
        outputDirectory = attachFile.getParentFile().getAbsolutePath();
        return descriptor;
    }

    private String defaultFileName() {
        return buildFileName("Letter");
    }

    private String buildFileName(String s) {
        return new StringBuilder(context.getString(R.string.app_name))
                .append(" - ")
                .append(sanitizeName(s))
                .append(".pdf")
                .toString();
    }

    private String sanitizeName(String s) {
        // Example: "Re: a/b?" becomes "Re ab"; a name made only of these characters becomes empty
        // and falls back to the default.
        return !TextUtils.isEmpty(s) ? s.replaceAll("[\\/?:|*<>]+", "") : s;
    }

    private File createFallbackFile(){
        return  createFile(uniqueFileName(defaultFileName()));
    }

    private String uniqueFileName(String s) {
        File attachDir = new File(AttachmentHelper.getDefaultAttachDirectory());
        File attachFile = new File(new StringBuilder(attachDir.getAbsolutePath())
                .append(File.separator)
                .append(s).toString());
        // Tries the plain name first, then numbers from 1 upward. Only the file name is returned,
        // so createFile rebuilds the path in the same directory.
        int num = 1;
        while (attachFile.exists()) {
            attachFile = new File(attachDir,
                    AttachmentHelper.getNumberFileName(s, num++));
        }
        return attachFile.getName();
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    /**
     * An existing file is reused, and a failed createNewFile is ignored, so the returned File may
     * not exist on disk.
     */
    private File createFile(String fileName){
        File attachFile = new File(AttachmentHelper.getDefaultAttachDirectory(),
                fileName);
        if (!attachFile.exists()) {
            try {
                attachFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
        return attachFile;
    }
}
