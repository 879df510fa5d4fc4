package unnamed;

/**
 * A command group that runs the given commands one after the other.
 */
public class CommandGroup extends Command<Object, Object> {

    public CommandGroup(CommandResult<?, ?>... cmd) {
        for (CommandResult<?, ?> command : cmd) {
            addCommand(command);
        }
    }

    protected CommandGroup(Object params) {
        super(params);
    }

}
