/*
 * Reports a stored advertising URL to the server, then updates or deletes the stored record
 * depending on the outcome. The constructor queues one tracking request. onExecuteCommand reacts
 * to each finished tracking request by putting the next step at the front of the queue. For a
 * redirect, that step is a new tracking request for the target. Once the request succeeds, or
 * enough attempts have failed, the step deletes the record. Otherwise the step saves a higher
 * attempt count.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DeleteAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.database.UpdateTrackingUrlCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.TrackAdvertisingUrlCommand;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AdsTrackingUrlCmd", logLevel = Level.D)
public class AdvertisingUrlTrackingCommand extends Command<Object, Object> {
    private final Context context;
    private final AdvertisingUrl advertisingUrl;
    public AdvertisingUrlTrackingCommand(Context context, AdvertisingUrl url) {
        this.context = context;
        this.advertisingUrl = url;
        TrackAdvertisingUrlCommand.Params params = new TrackAdvertisingUrlCommand.Params(null, url.getUrl());
        addCommand(new TrackAdvertisingUrlCommand(context, params));
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        Object result = super.onExecuteCommand(command);
        // A null result takes none of the branches, so nothing else is queued and the record stays
        // as it is.
        if(command instanceof TrackAdvertisingUrlCommand && result != null) {
            if(StatusUtils.statusRedirect(result)) {
                // The redirect data is used as the next URL to request, and each redirect puts one
                // more tracking request at the front, so a chain of redirects is followed in
                // order.
                CommandStatus.REDIRECT<String> status = (CommandStatus.REDIRECT<String>) result;
                TrackAdvertisingUrlCommand.Params params = new TrackAdvertisingUrlCommand.Params(null, status.getData());
                addCommandAtFront(new TrackAdvertisingUrlCommand(context, params));
            } else if(StatusUtils.statusOK(result) || advertisingUrl.getAttemptCount() >= 4) {
                addCommandAtFront(new DeleteAdvertisingUrlCommand(context, advertisingUrl));
            } else if(!StatusUtils.statusOK(result)) {
                // Reached only when the result is not OK and the count is below 4; the incremented
                // count is written back through the update command.
                advertisingUrl.setAttemptCount(advertisingUrl.getAttemptCount() + 1);
                addCommandAtFront(new UpdateTrackingUrlCommand(context, advertisingUrl));
            }
        } else if((command instanceof DeleteAdvertisingUrlCommand || command instanceof UpdateTrackingUrlCommand) &&
                result instanceof AsyncDbHandler.CommonResponse ) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            if(response.getCount() > 0) {}
        }
        return (T) result;
    }
}
