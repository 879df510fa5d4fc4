/*
 * Supplies the HTTP-posting command, so callers that take a factory can create commands without
 * naming a concrete class.
 */
package ru.pelraro.util.log.logger.commands;

import ru.pelraro.util.log.logger.data.Data;

public class DefaultSendStatisticsCommandsFactory extends SendStatisticsCommandsFactory {
    @Override
    public SendStatisticsCommand createCommand(Data data, String url, CommandCompleteListener listener) {
        return new DefaultSendStatisticsCommand(data, url, listener);
    }
}
