/*
 * Loads all filters of one account through a queued database command and passes them to a subclass
 * hook. The event listens for its own command and, on success, always passes a list.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.GetFiltersCommand;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

import unnamed.AbstractAccessFragment;
import unnamed.Command;
import unnamed.CommandFactory;
import unnamed.CommandResult;
import unnamed.CommandStatusUtils;

public abstract class GetFiltersEvent<T extends AbstractAccessFragment> extends FragmentAccessEvent<T> {

    private static final long serialVersionUID = -2495225151232597907L;
    private final String mAcc;

    public GetFiltersEvent(T fragment, String accountName) {
        super(fragment);
        mAcc = accountName;
    }

    @Override
    public void access(AccessCallBackHolder callbackHolder) throws AccessibilityException {
        final Command command = CommandFactory.wrap(new GetFiltersCommand(getAppContextOrThrow(), mAcc));
        RequestArbitor.from(getAppContextOrThrow()).enqueue(command, this);
    }

    @Override
    public void onComplete(T fragment, CommandResult commandResult) {
        super.onComplete(fragment, commandResult);

        // Any result with OK status is read as a filter response, without checking which command
        // produced it.
        if (CommandStatusUtils.statusOK(commandResult.getResult())) {
            AsyncDbHandler.CommonResponse<Filter, ?> response = (AsyncDbHandler.CommonResponse<Filter, ?>)commandResult.getResult();
            List<Filter> filtersList = response.getList();
            // A null list becomes an empty one, so the hook's @NonNull parameter holds.
            if (filtersList == null) {
                filtersList = Collections.emptyList();
            }
            onFiltersLoadingCompleted(fragment, filtersList);
        }
    }

    public abstract void onFiltersLoadingCompleted(@NonNull final T fragment, @NonNull final List<Filter> filters);
}
