/*
 * Sends a suggestions request for the given query string and, when the request returns OK, keeps a
 * copy of its suggestion list for getSuggestions. The list stays null until an OK result arrives.
 * The sub-command's result is passed through unchanged.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.GetSuggestionsRequestCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class GetSuggestionsCmd extends BaseMailboxCommand {

    private List<ShareTarget> suggestions;

    public GetSuggestionsCmd(Context context, MailboxContext mailboxContext, String param) {
        super(context, mailboxContext);
        addCommand(new GetSuggestionsRequestCommand(context, new GetSuggestionsRequestCommand.Params(mailboxContext, param)));
    }

    public List<ShareTarget> getSuggestions() {
        return suggestions;
    }

    @SuppressWarnings("unchecked")
    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(CommandResult<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof GetSuggestionsRequestCommand && result instanceof CommandStatus.OK) {
            GetSuggestionsRequestCommand.SuggestionsResult okData = ((GetSuggestionsRequestCommand) cmd)
                    .getOkData((CommandStatus.OK) result);
            // The list is copied into a new ArrayList, so later changes to the response's list do
            // not reach callers of getSuggestions.
            suggestions = new ArrayList<>(okData.getSuggestions());
        }
        return result;
    }
}
