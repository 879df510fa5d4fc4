/*
 * A command that names itself and gives string parameters for event logging.
 */
package unnamed;

import java.util.Map;

/**
 * A command whose runs the pools report as events: its name and the parameters it collected.
 */
public interface EventLoggableCommand {

    String getNameForEventLogger();

    Map<String, String> getParamsForLogger();
}
