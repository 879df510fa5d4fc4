/*
 * A TimePickerDialog with public forwarders for setButton, updateTime and onSaveInstanceState.
 */
package unnamed;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The time picker dialog of the quiet-hours settings.
 */
public class TimePickerDialogWrapper extends TimePickerDialog {

    /**
     * Adds nothing to the platform listener's interface; it only gives a type of its own.
     */
    public interface OnTimeSetListener extends TimePickerDialog.OnTimeSetListener {
    }

    public TimePickerDialogWrapper(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }

    /**
     * Forwards to the dialog's setButton with the same button id.
     */
    public void setButton2(int whichButton, String text, DialogInterface.OnClickListener listener) {
        setButton(whichButton, text, listener);
    }

    public void setTime(int hourOfDay, int minute) {
        updateTime(hourOfDay, minute);
    }

    public void saveState(Bundle state) {
        // Copies the dialog's saved state into the given bundle, replacing values under the same
        // keys.
        state.putAll(onSaveInstanceState());
    }
}
