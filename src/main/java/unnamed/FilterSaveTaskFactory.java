/*
 * Shows a progress dialog while filter parameters from the arguments are saved for an account.
 * startTask runs a CreateFilterAccessEvent whose access call creates a new filter, or updates one
 * when a "filter_id" argument is present, with the event as callback. onComplete dismisses the
 * dialog and passes the result to showResult, which lists filters that already exist, then shows
 * success with RESULT_OK or an error toast and maybe an analytics event.
 */
package unnamed;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

import tormail.mail.ru.R;

public class FilterSaveTaskFactory extends BaseDialogFragment2 {

    public static FilterSaveTaskFactory newInstance(FilterParameters filterParameters, final String accountName) {
        FilterSaveTaskFactory dialog = new FilterSaveTaskFactory();
        final Bundle arguments = createArguments(0, R.string.filter_creating_progress);
        // Both values are read back by CreateFilterAccessEvent.access under these keys.
        arguments.putSerializable("filter_parameters", filterParameters);
        arguments.putString("account_name", accountName);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void startTask() {
        final CreateFilterAccessEvent event = new CreateFilterAccessEvent(this);
        runAccessEvent(event);
    }

    private void showResult(FilterExistenceCommand result) {
        // Runs whether or not the save succeeded, so a successful result that also lists existing
        // names shows two toasts.
        if (result.getExistingFilterNames() != null && result.getExistingFilterNames().size() > 0) {
            // The plural form follows the count of names; for two names "a" and "b" the quantity
            // is 2, and the names joined by CommonUtils.joinWithComma fill the format.
            String format = getResources().getQuantityString(R.plurals.filterAlreadyExist, result.getExistingFilterNames().size());
            String existingFiltersString = String.format(format, CommonUtils.joinWithComma(result.getExistingFilterNames()));
            Toast.makeText(getActivity(), existingFiltersString, Toast.LENGTH_LONG).show();
        }
        // A failure shows the over-limit message or the general one.
        if (StatusUtils.statusOK(result.getResult())) {
            Toast.makeText(getActivity(), R.string.filter_has_been_added, Toast.LENGTH_LONG).show();
            finishWithResult(Activity.RESULT_OK);
        } else {
            showError(result);
        }
    }

    @Analytics
    private void showError(FilterExistenceCommand result) {
        // Only an AddFilterCommandWrapper can report over-limit; any other result type gets the
        // general message.
        if (result instanceof AddFilterCommandWrapper && ((AddFilterCommandWrapper) result).isOverLimit()) {
            Toast.makeText(getActivity(), R.string.filter_over_limit_error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.unable_to_create_filter, Toast.LENGTH_LONG).show();
        }
        // Logged under "Settings_Filters_Error" only when attached and the classified error is not
        // retryable, by the same rule as folder creation.
        ContextWrapper contextWrapper = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        ErrorClassifier classifier = new ErrorClassifier();
        params.put("Error", String.valueOf(classifier.classify(result)));
        boolean retryable = classifier.isRetryable();
        if (!(contextWrapper instanceof DetachedContext) && !retryable) {
            AnalyticsLoggerProvider.getAnalyticsLogger(contextWrapper).logEvent("Settings_Filters_Error", params);
        }
    }

    static class CreateFilterAccessEvent extends DialogFragmentAccessEvent<FilterSaveTaskFactory> {

        private static final long serialVersionUID = 922771239715859105L;

        protected CreateFilterAccessEvent(FilterSaveTaskFactory fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            FilterSaveTaskFactory filterSaveTaskFactory = getFragmentOrThrow();
            FilterParameters filterParameters = (FilterParameters) filterSaveTaskFactory.getArguments().getSerializable("filter_parameters");
            final String accountName = filterSaveTaskFactory.getArguments().getString("account_name");
            // A filter id, put by DialogFactory.createEditFilterDialog, saves changes to that filter.
            final String filterId = filterSaveTaskFactory.getArguments().getString("filter_id");
            if (filterId == null) {
                getDataManagerOrThrow().createFilter(accountName, accessCallBackHolder, filterParameters, this);
            } else {
                getDataManagerOrThrow().updateFilter(accountName, accessCallBackHolder, filterParameters, filterId, this);
            }
        }

        @Override
        public void onComplete(FilterSaveTaskFactory fragment, CommandResult result) {
            fragment.dismissAllowingStateLoss();
            // Dismissal comes first here; the result must be a FilterExistenceCommand or the cast
            // throws ClassCastException.
            fragment.showResult((FilterExistenceCommand) result);
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            FilterSaveTaskFactory fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            // Uses getFragmentOrThrow, so there is no null check, unlike onAccessed and
            // onCancelled.
            getFragmentOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public boolean onCancelled() {
            FilterSaveTaskFactory fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            // Returns true whether or not the fragment is still there.
            return true;
        }

    }

}
