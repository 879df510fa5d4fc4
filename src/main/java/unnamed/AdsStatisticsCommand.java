/*
 * Chains a database select of banner content for one advertising location with an insert of
 * statistic URLs derived from that content. The constructor queues the select. onExecuteCommand
 * inspects each finished sub-command and, when a select-ads-content command succeeds with a
 * non-null item, applies the statistic rule to it and queues an insert of the resulting URLs. The
 * status returned is the one the parent produced, so this hook does not change the chain's
 * outcome.
 */
package unnamed;

import android.content.Context;

import java.util.Collection;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.InsertAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.database.SelectAdsContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.SelectStatisticRule;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SelectAndInsertAdsStatCmd")
public class AdsStatisticsCommand extends Command<Object, Object> {

    private final Context context;
    /**
     * Turns loaded banner content into the URLs to store; it runs once for each successful select.
     */
    private final SelectStatisticRule<AdvertisingUrl, BannersContent> statisticRule;

    public AdsStatisticsCommand(Context context, Advertising.Location location,
                                SelectStatisticRule<AdvertisingUrl, BannersContent> rule) {
        super();
        this.context = context;
        statisticRule = rule;
        addCommand(new SelectBannersContent(context, new SelectBannersContent.Params(location)));
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    @CheckForNull
    protected <T> T onExecuteCommand(final CommandResult<?, T> command) {
        T status = super.onExecuteCommand(command);
        if (command instanceof SelectAdsContentCommand) {
            if (CommandStatusUtils.statusOK(status)) {
                // The cast relies on a successful status being a CommonResponse whose item is
                // BannersContent.
                BannersContent bannersContent = (BannersContent) ((AsyncDbHandler.CommonResponse) status).getItem();
                if (bannersContent != null) {
                    Collection<AdvertisingUrl> statisticUrls = statisticRule.apply(bannersContent);
                    addCommand(new InsertAdvertisingUrlCommand(context, statisticUrls));
                }
            }
        }
        return status;
    }

}
