/*
 * Deletes filters of one account while a progress message is shown, then reports the outcome.
 * newInstance packs the account name and filter names into the arguments, and startTask hands a
 * DeleteFilterEvent to executeAccess. The event's access step reads those arguments and asks the
 * data manager to delete the filters. On completion, handleResult shows a success toast and sets
 * RESULT_OK, or shows an error toast and may log analytics. The cancel, accessed, denied and
 * complete callbacks each dismiss the dialog without state checks.
 */
package unnamed;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

import tormail.mail.ru.R;

/**
 * Диалог удаления фильтра
 */
public class FilterDeleteDialog extends BaseDialogFragment2 {

    /**
     * Создать диалог
     *
     * @param accountName название аккаунта
     * @param filters     фильтры для удаления
     * @return экземпляр диалога
     */
    public static FilterDeleteDialog newInstance(String accountName, String... filters) {
        FilterDeleteDialog dialog = new FilterDeleteDialog();
        // Title 0 goes into the base arguments with the progress message. Calling with no filter
        // names stores an empty array, not null.
        dialog.setArguments(buildArguments(0, R.string.filter_deleting_progress, accountName, filters));
        return dialog;
    }

    protected static Bundle buildArguments(int title, int message, String accountName, String... filters) {
        Bundle args = createBaseArguments(title, message);
        args.putStringArray("filters", filters);
        args.putString("account_name", accountName);
        return args;
    }

    @Override
    public void startTask() {
        // The event keeps this fragment and reads its arguments only later, inside access, so the
        // arguments must be set before the task starts.
        executeAccess(new DeleteFilterEvent(this));
    }

    private void handleResult(CommandResult result) {
        // StatusUtils.statusOK judges the command's result status. Any other status goes to
        // reportError, which also shows the toast.
        if (StatusUtils.statusOK(result.getResult())) {
            Toast.makeText(getActivity(), R.string.delete_filter_status_ok, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
        } else {
            FilterDeleteDialog.this.reportError(result);
        }
    }

    @Analytics
    private void reportError(CommandResult result) {
        boolean handled = false;
        Toast.makeText(getActivity(), R.string.delete_filter_status_error, Toast.LENGTH_SHORT).show();

        ContextWrapper context;
        // When the fragment is not added, a DetachedContext replaces the activity, and the check
        // below then skips the analytics log.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }

        Map<String, String> params = new LinkedHashMap<>();
        ErrorClassifier errorReason = new ErrorClassifier();
        // The classifier's verdict becomes the Error parameter. isHandled is read only after
        // classify, and a true value skips the log below.
        params.put("Error", String.valueOf(errorReason.classify(result)));
        handled = errorReason.isHandled();

        if (!(context instanceof DetachedContext) && !handled) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).log("Settings_Filters_Error", params);
        }
    }

    static class DeleteFilterEvent extends DialogFragmentAccessEvent<FilterDeleteDialog> {

        private static final long serialVersionUID = -5753297406902400706L;

        protected DeleteFilterEvent(FilterDeleteDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The account name and filter array come from the fragment's arguments and go to
            // deleteFilter together with this event.
            Bundle args = getFragmentOrThrow().getArguments();
            getDataManagerOrThrow().deleteFilter(accessCallBackHolder, this,
                    args.getString("account_name"), args.getStringArray("filters"));
        }

        @Override
        public boolean onCancelled() {
            // The fragment may be gone when the cancel arrives, so dismissal is guarded by the
            // null check.
            FilterDeleteDialog dialog = getFragment();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            return true;
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            FilterDeleteDialog dialog = getFragment();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            getFragmentOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public void onComplete(FilterDeleteDialog fragment, CommandResult result) {
            // The result is handled before the dismiss, so the toast and setResult run while the
            // dialog is still in place.
            fragment.handleResult(result);
            fragment.dismissAllowingStateLoss();
        }

    }

}
