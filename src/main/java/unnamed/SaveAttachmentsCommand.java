/*
 * onExecute walks the attachments and copies each remote one that has a URI into a new
 * subdirectory of the app's files. copyToLocal then rewrites that attachment's info in place to
 * point at the copy. The first IOException or SecurityException stops the loop and returns an
 * error status. Attachments copied before the failure stay rewritten, and the rest are left as
 * they were.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Before a message goes to the outbox, attachments that another app lent through a content URI
 * are copied into the app's own files: the lender's permission may be gone when the message is
 * sent. The copies stand in for the originals as local files.
 */
@LogConfig(logLevel = Level.D, logTag = "SaveAttachmentsCommand")
public class SaveAttachmentsCommand extends CommandResult<Collection<AttachPersistInfo>, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(SaveAttachmentsCommand.class);
    private static final String DIRECTORY = "outbox_attachments";

    private final Context mContext;

    public SaveAttachmentsCommand(Collection<AttachPersistInfo> attachments, Context context) {
        super(attachments);
        mContext = context;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        try {
            for (AttachPersistInfo info : getParams()) {
                // Local items and items with an empty URI pass through unchanged.
                if (info.getSourceType() == MailAttacheEntry.SourceType.REMOTE && !TextUtils.isEmpty(info.getUri())) {
                    copyToLocal(info);
                }
            }
            return new CommandStatus.OK<>();
        } catch (IOException | SecurityException e) {
            LOG.e("Could not copy an attachment", e);
            return new CommandStatus.ERROR<>();
        }
    }

    private void copyToLocal(AttachPersistInfo info) throws IOException {
        // Each attachment gets its own random 8-character subdirectory, so two attachments with
        // the same file name do not overwrite each other.
        File directory = new File(new File(mContext.getFilesDir(), DIRECTORY), RandomIdGenerator.randomString(8));
        // mkdirs returns false both on failure and when the directory already exists, so
        // isDirectory tells the two apart.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create " + directory);
        }
        // Only the last path segment of the name is kept, e.g. docs/b.txt becomes b.txt; an empty
        // name becomes attachment.
        String name = TextUtils.isEmpty(info.getFullName()) ? "attachment" : new File(info.getFullName()).getName();
        File target = new File(directory, name);
        InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(info.getUri()));
        if (in == null) {
            throw new IOException("No stream for " + info.getUri());
        }
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed even when the copy fails; a failed copy leaves a partial
            // file behind and the info unchanged.
            in.close();
            out.close();
        }
        // Reached only after a full copy: the file path, a file URI, the copied length and the
        // LOCAL source type replace the remote origin.
        info.setFilePath(target.getAbsolutePath());
        info.setUri(Uri.fromFile(target).toString());
        info.setSize(target.length());
        info.setLocal(true);
        info.setSourceType(MailAttacheEntry.SourceType.LOCAL);
    }
}
