/*
 * Holds marker classes that can't be instantiated; their class objects serve as values of
 * CommandConfig's type.
 */
package unnamed;

/**
 * The kinds of commands a CommandConfig names by class.
 */
public final class CommandTypes {

    private CommandTypes() {
    }

    /**
     * Commands that talk to an IMAP server.
     */
    public static final class Imap {
        private Imap() {
        }
    }
}
