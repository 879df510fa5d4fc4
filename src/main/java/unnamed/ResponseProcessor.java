/*
 * process takes no arguments, so implementations hold the reply themselves and return its status.
 */
package unnamed;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Turns one server reply into the command's status.
 */
public interface ResponseProcessor {

    CommandStatus<?> process();
}
