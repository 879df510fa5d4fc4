/*
 * Sorts a command result into one of six kinds and keeps the last kind. The is* queries read that
 * kept kind, so classify must run before them; until it does, the kind is UNKNOWN. A single
 * instance reflects only the latest classify call.
 */
package unnamed;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Sorts the failure of a command into a kind for the error reports, and tells what the kind
 * allows: a network failure can be retried, an auth failure or a cancel is handled by the app
 * itself and a cancel is not worth a report.
 */
public class ErrorClassifier {

    public static final String OK = "OK";
    public static final String CANCELLED = "CANCELLED";
    public static final String NETWORK = "NETWORK";
    public static final String AUTH = "AUTH";
    public static final String SERVER = "SERVER";
    public static final String UNKNOWN = "UNKNOWN";

    private String mKind = UNKNOWN;

    /**
     * Classifies the command's result and returns the kind.
     */
    public String classify(CommandResult<?, ?> command) {
        // A null command leaves the result null, which falls through every check to UNKNOWN.
        Object result = command == null ? null : command.getResult();
        // Because && binds tighter than ||, a cancelled command counts as CANCELLED whatever its
        // result, as does a result that is itself a cancel status.
        if (command != null && command.isCancelled() || result instanceof CommandStatus.CANCELLED) {
            mKind = CANCELLED;
        } else if (result instanceof CommandStatus.OK) {
            mKind = OK;
        } else if (result instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            mKind = NETWORK;
        } else if (result instanceof CommandStatus.NO_AUTH || result instanceof CommandStatus.NO_AUTH_MULTIPLE
                || result instanceof CommandStatus.BAD_SESSION || result instanceof CommandStatus.ERROR_INVALID_LOGIN) {
            mKind = AUTH;
        } else if (result instanceof CommandStatus) {
            mKind = SERVER;
        } else {
            mKind = UNKNOWN;
        }
        return mKind;
    }

    public String getKind() {
        return mKind;
    }

    /**
     * Worked example: AUTH is recoverable and handled but not retryable or ignored. SERVER and
     * UNKNOWN answer false to every query.
     */
    public boolean isRetryable() {
        return NETWORK.equals(mKind);
    }

    public boolean isRecoverable() {
        return NETWORK.equals(mKind) || AUTH.equals(mKind);
    }

    public boolean isHandled() {
        return AUTH.equals(mKind) || CANCELLED.equals(mKind);
    }

    public boolean isIgnored() {
        return CANCELLED.equals(mKind) || OK.equals(mKind);
    }
}
