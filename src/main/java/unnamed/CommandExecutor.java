package unnamed;

import java.util.concurrent.Future;

public interface CommandExecutor {

    /**
     * Runs a whole command group; submit runs a single command asynchronously.
     */
    Object executeComposite(CommandGroup group);

    <T> Future<T> submit(Command<?,T> command);

}
