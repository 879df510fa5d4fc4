/*
 * Completion callback for a get-message command, which receives the command result and banners
 * content that may be null.
 */
package unnamed;

import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.BannersContent;

public interface MessageCmdCallback extends CommandCompleteCallback {

    void onGetMessageCmdCompleted(CommandResult<?, ?> cmd, @Nullable BannersContent cmdResult);
}
