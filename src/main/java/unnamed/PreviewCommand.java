/*
 * Preview loader that leaves out every session detail: both session hooks of the base command have
 * empty bodies, so neither the URL nor the connection gets session data.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.OutputStream;
import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads a preview or an avatar without a session of the mail service: for callers with no
 * account, and for IMAP accounts, which have no such session.
 */
@LogConfig(logLevel = Level.D, logTag = "PreviewCommand")
public class PreviewCommand extends LoadPreviewCommand {

    public PreviewCommand(OutputStream outputStream, Context context, Params params) {
        super(outputStream, context, params);
    }

    @Override
    public void onSetupSessionInUrl(Uri.Builder builder) {
    }

    @Override
    public void setUpSession(URLConnection connection) {
    }
}
