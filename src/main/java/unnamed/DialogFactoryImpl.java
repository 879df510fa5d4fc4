/*
 * Same steps as ContentDialogFactory, but creates AppAlertDialog with false as its third argument.
 * The params fill the controller, and the cancelable flag and cancel listener are applied the same
 * way.
 */
package unnamed;

import ru.pelraro.uikit.dialog.AlertController;

/**
 * Builds the app's alert dialogs from collected params (API 21 and later).
 */
public class DialogFactoryImpl implements DialogFactory {

    @Override
    public CompatDialog createDialog(int themeResId, AlertController.Params params) {
        AppAlertDialog dialog = new AppAlertDialog(params.context, themeResId, false);
        params.apply(dialog.controller);
        dialog.setCancelable(params.cancelable);
        dialog.setCanceledOnTouchOutside(params.cancelable);
        dialog.setOnCancelListener(params.onCancelListener);
        return dialog;
    }
}
