/*
 * Confirms deleting the named filters of an account and, on the positive button, adds a
 * FilterDeleteDialog that carries out the deletion and reports to this dialog's target.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class DeleteFilterDialog extends TextDialogFragment {

    private String[] filterNames;
    private String accountName;

    public static DeleteFilterDialog newInstance(final String accountName, final String... filterNames) {
        DeleteFilterDialog dialog = new DeleteFilterDialog();
        dialog.setArguments(createArguments(accountName, filterNames));
        return dialog;
    }

    protected static Bundle createArguments(final String accountName, final String... filterNames) {
        // Uses the resource-id arguments and sets no button labels, so the buttons fall back to
        // R.string.ok and R.string.cancel.
        Bundle arguments = createArguments(R.string.delete_filter, R.string.delete_filter_confirmation);
        arguments.putStringArray("filters", filterNames);
        arguments.putString("account_name", accountName);
        return arguments;
    }

    @Override
    protected void onPositiveClick() {
        FilterDeleteDialog filterDeleteDialog = FilterDeleteDialog.newInstance(accountName, filterNames);
        // The target fragment and its request code are passed on, so the result reaches the same
        // receiver that opened this dialog.
        filterDeleteDialog.attachTarget(getTargetFragment(), RequestCode.from(getTargetRequestCode()));
        getFragmentManager().beginTransaction().add(filterDeleteDialog, "delete_filter_dialog").commitAllowingStateLoss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onPositiveClick reads these fields, so it depends on onAttach having run first.
        this.accountName = getArguments().getString("account_name");
        this.filterNames = getArguments().getStringArray("filters");
    }

}
