/*
 * An alert-style Dialog that hands its title, message, buttons, content setup and key events to an
 * AlertController built on the dialog's own context and window, and exposes itself through
 * CompatDialog. The constructor's theme passes through resolveThemeId first, and the controller
 * installs its views when the dialog is created.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import ru.pelraro.uikit.dialog.AlertController;

public class AppAlertDialog extends Dialog implements CompatDialog {
    /**
     * Field initializers run after the Dialog constructor, so getContext and getWindow already
     * return the themed context and the window here.
     */
    AlertController controller = new AlertController(getContext(), this, getWindow());

    AppAlertDialog(Context context, int theme, boolean createContextThemeWrapper) {
        super(context, resolveThemeId(context, theme));
    }

    /**
     * Resource ids carry a package byte in their top 8 bits, so values below 0x1000000 cannot be
     * ids. Such values, like the 0 from CompatDialog.Builder(Context), are replaced by the theme's
     * alertDialogTheme id. Larger values are returned unchanged.
     */
    static int resolveThemeId(Context context, int theme) {
        if (theme < 0x1000000) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, typedValue, true);
            theme = typedValue.resourceId;
        }
        return theme;
    }

    @Override
    public Dialog asDialog() {
        return this;
    }

    @Override
    public Button getButton(int buttonStyle) {
        return controller.getButton(buttonStyle);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        controller.setTitle(title);
    }

    @Override
    public void setMessage(CharSequence message) {
        controller.setMessage(message);
    }

    @Override
    public void setButton(int buttonStyle, CharSequence text, OnClickListener listener) {
        controller.setButton(buttonStyle, text, listener, null);
    }

    @Deprecated
    @Override
    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    @Override
    public void setMessage(int resId) {
        controller.setMessage(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller.installContent();
    }

    /**
     * The controller sees each key first; when it reports the key handled, the base Dialog
     * handling is skipped.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (controller.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (controller.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public TextView getMessageView() {
        return (TextView) findViewById(R.id.message);
    }
}
