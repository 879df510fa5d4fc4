/*
 * Chains two commands: it loads parameters for a slot, then sends a request built from those
 * parameters and stores the request's status as the chain result. The second command is subscribed
 * only inside the first callback, so it runs only after the parameters arrive.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RbParams;

public class ResourceBundleCommandChain extends CallbackDispatcher {

    public ResourceBundleCommandChain(final Context context) {
        // The slot id string is passed as is.
        subscribe(new LoadRbParamsCommand(context, "YOUR_SLOT_ID"),
                new ResultCallback2<LoadRbParamsCommand, RbParams>() {
                    @Override
                    public void onResult(ControlPort port, LoadRbParamsCommand command, RbParams result) {
                        subscribe(new RbRequestCommand(context, result),
                                new ResultCallback2<RbRequestCommand, CommandStatus<?>>() {
                                    @Override
                                    public void onResult(ControlPort port, RbRequestCommand command,
                                            CommandStatus<?> result) {
                                        setResult(result);
                                    }
                                });
                    }
                });
    }
}
