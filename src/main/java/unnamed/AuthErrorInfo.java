/*
 * Immutable holder of what a refused command knows: the login, the command's server config and the
 * password it used. Nothing in it changes after construction.
 */
package unnamed;

/**
 * What a command that was refused for want of authorization knows about it: the login, the
 * CommandConfig of the command (which server it talks to) and the password it used, if any.
 */
public class AuthErrorInfo {

    private final String login;
    private final CommandConfig commandInfo;
    private final String password;

    public AuthErrorInfo(String login, CommandConfig commandInfo, String password) {
        this.login = login;
        this.commandInfo = commandInfo;
        // The password may be null when the command used none.
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public CommandConfig getCommandInfo() {
        return commandInfo;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Leaves the password out, so printing or logging the object does not print it.
     */
    @Override
    public String toString() {
        return "AuthErrorInfo{login='" + login + "', commandInfo=" + commandInfo + '}';
    }
}
