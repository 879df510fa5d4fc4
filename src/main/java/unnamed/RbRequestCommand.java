/*
 * Adds nothing to ConfigurationRequest: it fixes the parameter type to RbParams and passes the
 * context and params through.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RbParams;

/**
 * Downloads the configuration bundle of a slot.
 */
public class RbRequestCommand extends ConfigurationRequest<RbParams> {

    public RbRequestCommand(Context context, RbParams params) {
        super(context, params);
    }
}
