package unnamed;

/**
 * A SimultaneousCommandGroup under this name that adds no behaviour of its own.
 */
public class CommandGroup extends SimultaneousCommandGroup {

    public CommandGroup(CommandResult<?, ?>... cmd) {
        super(cmd);
    }

}
