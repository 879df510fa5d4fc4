/*
 * ProgressDialog subclass that remembers its message so the progress text can depend on it.
 * setMessage3 is the single place that records and shows a message. setProgress passes that
 * message, the value and the maximum to formatProgress, and installs any non-null result as the
 * number format.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

/**
 * Progress dialog of the app: a spinner, or a bar when built with a bar style, whose progress text
 * subclasses may format.
 */
public class ProgressDialogWrapper extends ProgressDialog {

    /**
     * Kept here because setProgress needs the current message.
     */
    private CharSequence mMessage;

    public ProgressDialogWrapper(Context context) {
        super(context);
    }

    /**
     * @param progressStyle {@link ProgressDialog#STYLE_SPINNER} or {@link ProgressDialog#STYLE_HORIZONTAL}
     */
    public ProgressDialogWrapper(Context context, int progressStyle) {
        super(context);
        setProgressStyle(progressStyle);
    }

    public static ProgressDialogWrapper createAndShow(FragmentActivity activity, String title, String message) {
        ProgressDialogWrapper dialog = new ProgressDialogWrapper(activity);
        if (title != null) {
            dialog.setTitle(title);
        }
        // Indeterminate, so the dialog spins and shows no numbers.
        dialog.setMessage3(message);
        dialog.setIndeterminate(true);
        dialog.show();
        return dialog;
    }

    public Dialog asDialog() {
        return this;
    }

    public void setMessage3(CharSequence message) {
        mMessage = message;
        setMessage(message);
    }

    /**
     * Sets the message from a string resource; 0 means no resource and keeps the message.
     */
    public void setMessage(int messageRes) {
        if (messageRes != 0) {
            setMessage3(getContext().getText(messageRes));
        }
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    public TextView getMessageView() {
        return (TextView) findViewById(android.R.id.message);
    }

    @Override
    public void setProgress(int value) {
        super.setProgress(value);
        // Example: a subclass that returns "50%" for 50 of 100 gets "50%%" installed, which
        // displays as "50%".
        String text = formatProgress(mMessage != null ? mMessage.toString() : null, value, getMax());
        if (text != null) {
            // The platform treats this text as a format string with progress and max as its
            // arguments, so a literal % must be doubled.
            setProgressNumberFormat(text.replace("%", "%%"));
        }
    }

    /**
     * Text shown beside the bar for the given progress; null keeps the default "progress/max".
     */
    protected String formatProgress(String message, int progress, int max) {
        return null;
    }
}
