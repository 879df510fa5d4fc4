/*
 * Turns collected AlertController params into a ready AppAlertDialog. The params fill the dialog's
 * controller, and the one cancelable flag governs both back-press and touch-outside cancelling.
 */
package unnamed;

import ru.pelraro.uikit.dialog.AlertController;

/**
 * Builds the app's alert dialogs from collected params on versions before API 21, where the
 * dialog's context is wrapped in its theme.
 */
public class ContentDialogFactory implements DialogFactory {

    @Override
    public CompatDialog createDialog(int themeResId, AlertController.Params params) {
        // The true third argument is the only difference from DialogFactoryImpl, which passes
        // false.
        AppAlertDialog dialog = new AppAlertDialog(params.context, themeResId, true);
        params.apply(dialog.controller);
        dialog.setCancelable(params.cancelable);
        dialog.setCanceledOnTouchOutside(params.cancelable);
        dialog.setOnCancelListener(params.onCancelListener);
        return dialog;
    }
}
