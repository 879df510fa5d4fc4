/*
 * Turns a command result into one of two callbacks: success, or failure with the result that holds
 * the unsent text.
 */
package ru.pelraro.util.log.logger.commands;

public abstract class CommandCompleteListener {
    public void onCommandComplete(SendStatisticsCommand.Result result) {
        if (result.isIsOk()) {
            onCommandSuccess();
        } else {
            onCommandFail(result);
        }
    }

    protected abstract void onCommandSuccess();

    protected abstract void onCommandFail(SendStatisticsCommand.Result result);
}
