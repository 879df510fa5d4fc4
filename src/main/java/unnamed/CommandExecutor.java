/*
 * Contract that runs a command, or submits one and returns a Future for its result.
 */
package unnamed;

import java.util.concurrent.Future;

public interface CommandExecutor {

    Object executeComposite(Command<?, ?> command);

    <T> Future<T> submit(CommandResult<?, T> command);

}
