/*
 * Gives each command a log name, its simple class name, and one mutable parameter map per instance
 * that subclasses fill while running; the constructor passes the command's params on to
 * CommandResult.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the commands that talk to a mail server; what they put in getParamsForLogger() while
 * running is reported by the pool that ran them.
 */
public abstract class BaseCommand<P, R> extends CommandResult<P, R> implements EventLoggableCommand {

    private final Map<String, String> mParamsForLogger = new HashMap<String, String>();

    public BaseCommand(P params) {
        super(params);
    }

    @Override
    public String getNameForEventLogger() {
        return getClass().getSimpleName();
    }

    @Override
    public Map<String, String> getParamsForLogger() {
        return mParamsForLogger;
    }
}
