/*
 * Inherits everything from PhoneConfirmCommand, including the parameters it sends and its reply;
 * only the URL path segments and the log settings differ.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Confirms the account's phone with the SMS code; the token it hands back lets the phone be
 * changed.
 */
@LogConfig(logLevel = Level.D, logTag = "CheckPhoneConfirmCommand")
@UrlPath(segments = {"api", "v1", "user", "phone", "check", "confirm"})
public class CheckPhoneConfirmCommand extends PhoneConfirmCommand {

    public CheckPhoneConfirmCommand(Context context, Params params) {
        super(context, params);
    }
}
