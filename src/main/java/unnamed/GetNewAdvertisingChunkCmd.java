/*
 * Refreshes one kind of ad content. After AppsFlyer parameters are fetched, it selects the stored
 * content that matches params. If that content is absent or expired, a server load is queued; if
 * the select fails, stored ad content is cleared first and then the load is queued. Each loaded
 * item is written back with a type-specific update command, and a stored item whose type and
 * location match params becomes the OK result. setResult ignores null, so a null sub-command
 * result never overwrites an earlier status.
 */
package unnamed;

import android.content.Context;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.cmd.UpdateBanners;
import ru.pelraro.mailbox.cmd.UpdateInterstitials;
import ru.pelraro.mailbox.cmd.database.ClearAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingSettingsImpl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GetNewAdvertisingChunkCmd")
public class GetNewAdvertisingChunkCmd extends Command<Object, Object> {

    /**
     * Multiplier that turns a TTL given in seconds into milliseconds.
     */
    private static final long SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
    private final Context context;
    private final SelectAdsContentCommand.Params<? extends AdvertisingContent> params;

    public GetNewAdvertisingChunkCmd(Context context) {
        this(context, new SelectBannersContent.Params(Advertising.Location.FOLDER));
    }

    public GetNewAdvertisingChunkCmd(Context context, SelectAdsContentCommand.Params<? extends AdvertisingContent> params) {
        this.context = context;
        this.params = params;
        addCommand(new GetAppsFlyerParamsCommand(context));
    }

    private boolean isExpired(long lifetime, long lastRefresh) {
        // Example: a TTL of 60 with a last refresh at 1,000,000 ms counts as expired once the
        // clock passes 1,060,000 ms.
        return lifetime * SECOND_MILLIS + lastRefresh < System.currentTimeMillis();
    }

    private boolean isBannerExpired(@NotNull AdvertisingContent<?> ads) {
        // Only banner content carries a TTL here, so any other content type never counts as
        // expired.
        boolean expired = false;
        if(ads instanceof BannersContent) {
            AdvertisingSettingsImpl settings = ((BannersContent) ads).getSettings();
            expired = isExpired(settings.getBannerTtl(), settings.getLastRefresh());
        }
        return expired;
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // Cancellation sets CANCELLED but does not stop the dispatch below, which may still queue
        // commands or replace this result.
        if (cmd.isCancelled()) {
            setResult(new CommandStatus.CANCELLED<>());
        }
        // A null AppsFlyer result ends the chain, since nothing else is queued.
        if (cmd instanceof GetAppsFlyerParamsCommand && result != null) {
            addCommand(params.createSelectCmd(context));
        } else if (cmd instanceof SelectAdsContentCommand) {
            // There is no null check here. Any result that CommandStatusUtils does not accept as
            // OK takes the clear-and-reload branch.
            handleSelectResult(result);
        } else if (cmd instanceof LoadAdvertisingCmd && result != null) {
            handleResult(result);
        } else if (cmd instanceof UpdatePubNativeResultCommand && CommandStatusUtils.statusOK(result)) {
            onAdContentLoaded((AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer>) result);
        }
        return result;
    }

    private void onAdContentLoaded(AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer> response) {
        if(CommandStatusUtils.statusOK(response)) {
            AdvertisingContent<?> content = response.getItem();
            // Each loaded item gets its own update, so items of another type or location are
            // skipped here and leave the status unchanged.
            if(content == null || !matchesParams(content)) {
                return;
            }
            setResult(new CommandStatus.OK<AdvertisingContent>(content));
        } else {
            setResult(new CommandStatus.ERROR<>(response));
        }
    }

    private boolean matchesParams(AdvertisingContent<?> content) {
        return content.getType() == params.getType() && content.getLocation() == params.getLocation();
    }

    private <T> void handleResult(T result) {
        if (ServerCommandBase.statusOK(result)) {
            updateAllContent((CommandStatus.OK<Collection<AdvertisingContent>>) result);
        } else {
            setResult(result);
        }
    }

    private <T> void handleSelectResult(T result) {
        if (CommandStatusUtils.statusOK(result)) {
            AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer> statusOK = (AsyncDbHandler.CommonResponse<? extends AdvertisingContent<?>, Integer>) result;
            AdvertisingContent content = statusOK.getItem();
            if(content != null && !isBannerExpired(content)) {
                // Fresh stored content means no server load is needed, and this is reported as
                // NOT_EXECUTED.
                setResult(new CommandStatus.NOT_EXECUTED());
            } else {
                addCommand(new LoadAdvertisingCmd(context));
            }
        } else {
            // The clear is queued ahead of the load, so the reload starts from empty stored ad
            // content.
            addCommand(new ClearAdsContentCommand(context, ClearAdsContentCommand.class));
            addCommand(new LoadAdvertisingCmd(context));
        }
    }

    private void updateAllContent(CommandStatus.OK<Collection<AdvertisingContent>> result) {
        Collection<AdvertisingContent> contents = result.getData();
        for (AdvertisingContent content : contents) {
            addCommand(createUpdateCommand(content));
        }
    }

    private UpdatePubNativeResultCommand<?> createUpdateCommand(AdvertisingContent<?> content) {
        if (content instanceof Interstitial) {
            return new UpdateInterstitials(context, (Interstitial) content);
        } else if(content instanceof BannersContent) {
            return new UpdateBanners(context, (BannersContent) content);
        }
        // Only interstitials and banners have an update command. Any other content type makes the
        // loop in updateAllContent throw.
        throw new IllegalArgumentException("unknown type of advertising content " + content);
    }

    @Override
    protected void setResult(Object result) {
        if (result != null) {
            super.setResult(result);
        }
    }
}
