/*
 * Follows an advertising link's redirects by running one TrackAdvertisingUrlCommand per hop. A
 * redirect to a non-store URL queues another tracking command at the front; a redirect to a Play
 * Store URL ends with OK carrying that URL. A status that is not a redirect, or too many hops,
 * ends with ERROR.
 */
package unnamed;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.TrackAdvertisingUrlCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@ExecutionPool(pool = "ADVERTISING")
@LogConfig(logTag = "OpenAdsLinkCmd", logLevel = Level.D)
public class OpenAdsLinkCommand extends Command<String, CommandStatus<?>> {
    private final Context context;
    /**
     * Counts the tracking commands queued, including the first; after the initial URL and five
     * followed redirects it is 6, so a sixth redirect sets ERROR.
     */
    private int redirectCount;

    public OpenAdsLinkCommand(Context context, String url) {
        this.context = context;
        addTrackingCommand(url);
    }

    private void addTrackingCommand(String url) {
        redirectCount++;
        // Queued at the front so the next hop runs before any other queued command.
        addCommandAtFront(new TrackAdvertisingUrlCommand<>(context, new TrackAdvertisingUrlCommand.Params(null, url)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> command) {
        T rc = super.onExecuteCommand(command);
        //noinspection unchecked
        CommandStatus<String> result = (CommandStatus<String>) rc;
        // Any status that is not a redirect, including success, sets ERROR here.
        if (CommandStatusUtils.statusRedirect(rc) && redirectCount <= 5) {
            if (!isMarketUrl(result.getData())) {
                addTrackingCommand(result.getData());
            } else {
                setResult(new CommandStatus.OK<>(result.getData()));
            }
        } else {
            setResult(new CommandStatus.ERROR<Void>());
        }
        return rc;
    }

    private boolean isMarketUrl(String redirectUrl) {
        return redirectUrl != null && (redirectUrl.startsWith("market://") ||
                redirectUrl.startsWith("http://play.google.com/store/apps/details?") ||
                redirectUrl.startsWith("https://play.google.com/store/apps/details?"));
    }
}
