/*
 * Declares one getter through which a command reports its authorization status.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public interface AuthorizationAwareCommand {

    CommandStatus<?> getAuthorizationStatus();
}
