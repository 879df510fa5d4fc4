package unnamed;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Base class command chain that will operate on callback listeners.
 */
public class ResultCommandChain extends CallbackDispatcher {

    public ResultCommandChain() {
        super();
        subscribeByClass(CommandResult.class, new CommandCompletionListener());
    }

    /**
     * Stores a command status as the chain result and stops further dispatching
     * when the result is not OK, empty or the command was cancelled.
     */
    public class CommandCompletionListener implements ResultCallback2 {
        protected CommandCompletionListener() {
        }

        @Override
        public void onResult(ControlPort port, CommandResult command, Object result) {
            // A non-status result only ends the chain when the command was cancelled or returned
            // null; otherwise dispatching continues.
            if (!(result instanceof CommandStatus)) {
                if (command.isCancelled() || result == null) {
                    // cancelled or empty result, stop dispatching
                    port.stop();
                }
                return;
            }

            // The status is stored before the stop check, so the chain result is the last status
            // seen, whether OK or not.
            setResult(result);
            if (!(result instanceof CommandStatus.OK) || command.isCancelled()) {
                // need stop handling
                port.stop();
            }
        }
    }
}
