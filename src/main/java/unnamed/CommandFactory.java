/*
 * Adapts a single CommandResult into a CommandGroup. The constructor passes the command to the
 * group as its params and also adds it as the group's only step. onExecuteCommand then copies the
 * step's result onto the group.
 */
package unnamed;

/**
 * Wraps one command in a command group, so that it can go where a group is wanted; the group's
 * result is the command's result, and groups wrapping equal commands are equal.
 */
public class CommandFactory extends CommandGroup {

    private final CommandResult<?, ?> mCommand;

    public CommandFactory(CommandResult<?, ?> command) {
        // The command itself is the group's params, and the wrappers' equality rests on that.
        super((Object) command);
        mCommand = command;
        addCommand(command);
    }

    public static Command<?, ?> create(CommandResult<?, ?> command) {
        return new CommandFactory(command);
    }

    public static Command<?, ?> wrap(CommandResult<?, ?> command) {
        return new CommandFactory(command);
    }

    /**
     * The three factories share one body and differ only in the declared return type.
     */
    public static CommandGroup toGroup(CommandResult<?, ?> command) {
        return new CommandFactory(command);
    }

    public Class<?> getCommandClass() {
        return mCommand.getClass();
    }

    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        // With a single step, the result set last is the wrapped command's own result.
        T result = super.onExecuteCommand(command);
        setResult(result);
        return result;
    }
}
