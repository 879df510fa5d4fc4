package unnamed;

import ru.pelraro.uikit.dialog.AlertController;

/**
 * Builds a CompatDialog from a theme id and collected params.
 */
public interface DialogFactory {
    CompatDialog createDialog(int themeResId, AlertController.Params controller);
}
