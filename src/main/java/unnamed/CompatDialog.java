/*
 * Declares a dialog interface that mirrors common Dialog methods, adds message, button and
 * message-view access, and returns the underlying Dialog from asDialog. Builder fills one
 * AlertController.Params object through chained setters, then hands it and the theme id to a
 * DialogFactory. createDialog and createAndShow use DefaultDialogFactory, while createWith takes
 * any factory. Setters and create calls share the same Params object, so each create call receives
 * every setting made so far.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import ru.pelraro.uikit.dialog.AlertController;

/**
 * A public facing dialog API backed by an {@link ru.pelraro.uikit.dialog.AlertController}.
 */
public interface CompatDialog extends DialogInterface {
    void cancel();

    void dismiss();

    Dialog asDialog();

    Context getContext();

    boolean isShowing();

    void setCancelable(boolean flags);

    void setCanceledOnTouchOutside(boolean cancel);

    void setOnCancelListener(OnCancelListener listener);

    void setOnDismissListener(OnDismissListener listener);

    void setOnShowListener(OnShowListener listener);

    void setTitle(int titleId);

    void setTitle(CharSequence title);

    void show();

    /**
     * buttonStyle takes DialogInterface button constants such as BUTTON_POSITIVE, as
     * AppAlertDialog.setPositiveButton uses.
     */
    Button getButton(int buttonStyle);

    void setMessage(int resId);

    void setMessage(CharSequence message);

    void setButton(int buttonStyle, CharSequence text, OnClickListener listener);

    TextView getMessageView();

    /**
     * @deprecated use {@link CompatDialog#setButton(int, CharSequence, DialogInterface.OnClickListener)} instead.
     */
    @Deprecated
    void setPositiveButton(CharSequence text, OnClickListener listener);

    class Builder {
        private final AlertController.Params controller;
        /**
         * Kept as the caller gave it, while the Params context is wrapped with the resolved theme;
         * factories receive this value.
         */
        private int themeResId;

        /**
         * resolveThemeId turns 0 into the theme's alertDialogTheme id, so this passes an already
         * resolved id.
         */
        public Builder(Context context) {
            this(context, AppAlertDialog.resolveThemeId(context, 0));
        }

        /**
         * Text lookups in the setters go through this wrapped context and so use the resolved
         * dialog theme.
         */
        public Builder(Context context, int themeResId) {
            controller = new AlertController.Params(new ContextThemeWrapper(context, AppAlertDialog.resolveThemeId(context, themeResId)));
            this.themeResId = themeResId;
        }

        public Context getContext() {
            return controller.context;
        }

        /**
         * Text resource ids are turned into text at once; every setter returns this for chaining.
         */
        public Builder setTitle(int titleId) {
            controller.title = controller.context.getText(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            controller.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            controller.message = controller.context.getText(messageId);
            return this;
        }


        public Builder setMessage(CharSequence message) {
            controller.message = message;
            return this;
        }

        public Builder setIcon(int iconId) {
            controller.iconId = iconId;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            controller.icon = icon;
            return this;
        }

        /**
         * Each button stores its text and listener together, and calling again replaces both.
         */
        public Builder setPositiveButton(int textId, final OnClickListener listener) {
            controller.positiveButtonText = controller.context.getText(textId);
            controller.positiveButtonListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, final OnClickListener listener) {
            controller.positiveButtonText = text;
            controller.positiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, final OnClickListener listener) {
            controller.negativeButtonText = controller.context.getText(textId);
            controller.negativeButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, final OnClickListener listener) {
            controller.negativeButtonText = text;
            controller.negativeButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, final OnClickListener listener) {
            controller.neutralButtonText = controller.context.getText(textId);
            controller.neutralButtonListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            controller.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            controller.onCancelListener = onCancelListener;
            return this;
        }

        /**
         * setAdapter and setSingleChoiceItems write the same onClickListener field, so the later
         * call's listener wins.
         */
        public Builder setAdapter(final ListAdapter adapter, final OnClickListener listener) {
            controller.adapter = adapter;
            controller.onClickListener = listener;
            return this;
        }

        /**
         * Marks the list as single choice, with checkedItem as the preselected index.
         */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                            final OnClickListener listener) {
            controller.items = items;
            controller.onClickListener = listener;
            controller.checkedItem = checkedItem;
            controller.isSingleChoice = true;
            return this;
        }

        /**
         * Also resets viewSpacingSpecified to false.
         */
        public Builder setView(View view) {
            controller.view = view;
            controller.viewSpacingSpecified = false;
            return this;
        }

        /**
         * Only sets the flag; nothing here clears it again.
         */
        public Builder setFullWidth() {
            controller.fullWidth = true;
            return this;
        }

        /**
         * Creates a dialog using the given factory.
         */
        public CompatDialog createWith(DialogFactory factory) {
            return factory.createDialog(themeResId, controller);
        }

        /**
         * Creates a dialog with the default factory.
         */
        public CompatDialog createDialog() {
            return new DefaultDialogFactory().createDialog(themeResId, controller);
        }

        /**
         * Creates a dialog with the default factory and shows it.
         */
        public CompatDialog createAndShow() {
            final CompatDialog dialog = createDialog();
            dialog.show();
            return dialog;
        }
    }
}
