/*
 * Exposes a mail attachment as a read-only activation DataSource: content is read from the
 * attachment, and write access is refused.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import ru.pelraro.mailbox.content.MailAttacheEntry;

public class MailAttachmentDataSource implements DataSource {
    private final MailAttacheEntry attachment;
    private final Context context;

    public MailAttachmentDataSource(MailAttacheEntry attach, Context ctx) {
        attachment = attach;
        context = ctx;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return attachment.getInputStreamBlocking(context);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Throws an unchecked exception rather than IOException, so callers that catch only
        // IOException will not handle it.
        throw new RuntimeException("Only upload is supported");
    }

    @Override
    public String getContentType() {
        String type =  attachment.getContentType();
        // A null or empty content type falls back to the generic binary type.
        return TextUtils.isEmpty(type) ? "application/octet-stream" : type;
    }

    @Override
    public String getName() {
        return attachment.getFullName();
    }
}
