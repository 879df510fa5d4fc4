/*
 * A preference that holds a time of day as one persisted long, with the hour in the second byte
 * and the minute in the low byte, and edits it through a 24-hour picker dialog. A click opens the
 * dialog. When a time is set, the listener writes the hour and minute fields, persists the encoded
 * value, and refreshes both the summary and the open dialog. The same two fields feed the summary
 * text and the dialog, so every setter pushes its value to the dialog if one exists. While the
 * dialog is open, the preference is registered with the hosting context for activity-destroy
 * callbacks, and SavedState carries the dialog's open state and contents across recreation.
 */
package ru.pelraro.fragments.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import unnamed.ActivityDestroyListenerRegistry;
import unnamed.TimePickerDialogWrapper;

public class TimePreference extends Preference implements PreferenceManager.OnActivityDestroyListener {

    /**
     * Handles a confirmed time from the dialog. The calendar starts at epoch zero, so its millis
     * reflect only the chosen hour and minute in the default time zone. That value is passed on,
     * but the stored form comes from encodeTime, not from it.
     */
    private final TimePickerDialogWrapper.OnTimeSetListener pickerListener = new TimePickerDialogWrapper.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(0);
            // The assignments inside these calls update the fields before onTimeChanged,
            // updateSummary and updateDialog read them.
            time.set(Calendar.HOUR_OF_DAY, hour = hourOfDay);
            time.set(Calendar.MINUTE, minute = minutes);
            TimePreference.this.onTimeChanged(view, time.getTimeInMillis(), hourOfDay, minutes);
            updateSummary();
            updateDialog();
        }
    };

    private int hour;
    private int minute;

    /**
     * Null until the first showDialog. It is never cleared, so after dismissal it still points at
     * the last dialog, and code using it checks isShowing where that matters.
     */
    private TimePickerDialogWrapper dialog;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimePreference(Context context) {
        this(context, null);
    }

    /**
     * Requires the context to implement ActivityDestroyListenerRegistry, otherwise the cast throws
     * ClassCastException. With a saved bundle, the picker starts from its "hour" and "minute"
     * entries, falling back to the current fields. A null bundle, as from onClick, uses the fields
     * directly. The wrapper is its own handler for both buttons, and the dismiss listener undoes
     * the registration so the preference is not called back after the dialog is gone.
     */
    protected void showDialog(android.os.Bundle state) {
        ((ActivityDestroyListenerRegistry) getContext()).addActivityDestroyListener(this);
        int savedHour = (state == null) ? hour : state.getInt("hour", hour);
        int savedMinute = (state == null) ? minute : state.getInt("minute", minute);

        dialog = new TimePickerDialogWrapper(getContext(), pickerListener, savedHour, savedMinute, true);
        dialog.setButton2(AlertDialog.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), dialog);
        dialog.setButton2(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((ActivityDestroyListenerRegistry) getContext()).removeActivityDestroyListener(TimePreference.this);
            }
        });
        dialog.show();
    }

    @Override
    protected void onClick() {
        showDialog(null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return getDefaultString(a, index);
    }

    /**
     * A missing or empty XML default becomes "0", which decodes to 00:00.
     */
    protected String getDefaultString(TypedArray a, int index) {
        String value = a.getString(index);
        return (value == null || value.length() == 0) ? String.valueOf(0) : value;
    }

    /**
     * A persisted value is read as a long and arrives boxed as Long, so it needs no parsing. A
     * default from XML arrives as the String from getDefaultString and is parsed. Example: the
     * default "3373" parses to 3373 and sets 13:45.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        Object storedValue;

        if (restorePersistedValue) {
            storedValue = getPersistedLong(0);
        } else {
            storedValue = defaultValue;
        }
        long value = 0L;
        try {
            value = (storedValue instanceof Long) ? (Long) storedValue
                    : Long.parseLong(String.valueOf(storedValue));
        } catch (Exception e) {
            // unparsable values fall back to 0
        }
        setTimeFromValue(value);
    }

    /**
     * Stores only the encoded hour and minute; newTime and view are not used here. The picker
     * listener calls this before the summary and dialog are refreshed.
     */
    public void onTimeChanged(TimePicker view, long newTime, int hour, int minute) {
        persistLong(TimePreference.encodeTime(hour, minute));
    }

    public void setHour(int hour) {
        this.hour = hour;
        updateDialog();
    }

    public void setMinute(int minute) {
        this.minute = minute;
        updateDialog();
    }

    /**
     * Sets the minute after the hour, each pushing to the dialog, then refreshes the summary once.
     */
    private void setTimeFromValue(long value) {
        setHour(TimePreference.decodeHour(value));
        setMinute(TimePreference.decodeMinute(value));

        updateSummary();
    }

    /**
     * Uses the current calendar with only hour and minute replaced, so the output is always
     * 24-hour; for example, hour 9 and minute 5 give "09:05".
     */
    protected void updateSummary() {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        setSummary((new SimpleDateFormat("HH:mm")).format(time.getTime()));
    }

    protected void updateDialog() {
        if (dialog != null) {
            dialog.setTime(hour, minute);
        }
    }

    // Hour is stored in the second byte, minute in the lowest byte.
    public static long encodeTime(int hour, int minute) {
        // Example: 13:45 gives (13 << 8) | 45 = 3328 | 45 = 3373, and decodeHour and decodeMinute
        // split that back into 13 and 45.
        return ((hour << 8) | (minute));
    }

    public static int decodeHour(long encoded) {
        // The cast binds before the shift: the value is masked to bits 8 to 15 and then shifted
        // down, so 3373 gives 3328 >> 8 = 13.
        return (int) (0x0000ff00 & encoded) >> 8;
    }

    public static int decodeMinute(long encoded) {
        return (int) (0x000000ff & encoded);
    }

    /**
     * Called through the registry when the activity is destroyed. Dismissing here keeps the dialog
     * from outliving the activity that shows it.
     */
    @Override
    public void onActivityDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Only an exact SavedState is unpacked; anything else, including null, goes to the superclass
     * untouched. If the dialog was showing, it is reopened with its saved bundle, from which
     * showDialog reads the hour and minute.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.dialogShowing) {
            showDialog(myState.dialogState);
        }
    }

    /**
     * Always attaches a bundle, which is empty when no dialog was ever created; in that case
     * dialogShowing stays false.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        Bundle dialogState = new Bundle();
        if (dialog != null) {
            dialog.saveState(dialogState);
            myState.dialogShowing = dialog.isShowing();
        }
        myState.dialogState = dialogState;
        return myState;
    }

    /**
     * Carries whether the dialog was showing, and the dialog's bundle, across recreation.
     */
    static class SavedState extends BaseSavedState {
        boolean dialogShowing;
        Bundle dialogState;

        public SavedState(Parcel source) {
            super(source);
            dialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * These fields are written after the superclass state and read back in the same order by
         * the Parcel constructor. Changing one side without the other breaks restoration.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(dialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
