/*
 * Creates send commands; subclasses choose which concrete command a caller gets.
 */
package ru.pelraro.util.log.logger.commands;

import ru.pelraro.util.log.logger.data.Data;

public abstract class SendStatisticsCommandsFactory {
    public abstract SendStatisticsCommand createCommand(Data data, String url, CommandCompleteListener listener);
}
