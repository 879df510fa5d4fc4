/*
 * Chooses a dialog implementation by platform level: DialogFactoryImpl on Lollipop or newer,
 * otherwise ContentDialogFactory, each given the same theme id and Params.
 */
package unnamed;

import android.os.Build;

import ru.pelraro.uikit.dialog.AlertController;

public class DefaultDialogFactory implements DialogFactory {
    @Override
    public CompatDialog createDialog(int themeResId, AlertController.Params controller) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new DialogFactoryImpl().createDialog(themeResId, controller)
                : new ContentDialogFactory().createDialog(themeResId, controller);
    }
}
