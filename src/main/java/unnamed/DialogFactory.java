package unnamed;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.uikit.dialog.AlertController;

/**
 * Builds a CompatDialog from a theme id and collected params.
 */
public interface DialogFactory {
    CompatDialog createDialog(int themeResId, AlertController.Params controller);

    /**
     * The progress dialog that saves the changed parameters of the filter with the given id.
     */
    static BaseDialogFragment2 createEditFilterDialog(String accountName, FilterParameters parameters, String filterId) {
        FilterSaveTaskFactory dialog = FilterSaveTaskFactory.newInstance(parameters, accountName);
        dialog.getArguments().putString("filter_id", filterId);
        return dialog;
    }
}
