/*
 * Callbacks for banners: loaded, with the command and possibly null content, hidden, failed, and
 * refresh.
 */
package unnamed;

import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.BannersContent;

public interface BannerListener2 {
    void onBannersLoaded(CommandResult<?, ?> command, @Nullable BannersContent content);
    void onBannersHidden();
    void onBannerFailed();
    void onBannersRefresh();
}
