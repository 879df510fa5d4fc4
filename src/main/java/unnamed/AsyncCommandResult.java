package unnamed;

/**
 * The data of a command whose work goes on after it returns (a message handed over for sending).
 */
public class AsyncCommandResult {
}
