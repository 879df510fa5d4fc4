/*
 * Uses the same request and reply handling as DeleteAccountCommand and differs only in its
 * annotations: the URL path segments, the log tag and the log level.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Starts checking the account's phone before it is changed: the server sends a code by SMS to
 * the phone. The reply is that of {@link DeleteAccountCommand}.
 */
@LogConfig(logLevel = Level.D, logTag = "CheckPhoneCommand")
@UrlPath(segments = {"api", "v1", "user", "phone", "check"})
public class CheckPhoneCommand extends DeleteAccountCommand {

    public CheckPhoneCommand(Context context, Params params) {
        super(context, params);
    }
}
