/*
 * Shows the notification-sound list and keeps its choices in step with the stored sound. The list
 * always comes from two matching resource arrays (display names and stored values). When the sound
 * is FILE, one more pair is added for the user's own file. setValue rebuilds both arrays, so the
 * extra entry appears or disappears with the selection. getValue checks that a chosen file still
 * exists and falls back to the default sound if it does not. The neutral dialog button hands file
 * picking to the host activity.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.util.push.NotificationSound;
import ru.pelraro.util.push.NotificationSound.Sound;

import tormail.mail.ru.R;

import unnamed.CompatDialog;

public class NotificationSoundPreference extends ListPreferenceWithValueSummary {

    public NotificationSoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationSoundPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void showDialog(Bundle state){
        // The saved state is dropped, so the dialog is always built fresh from the current entries
        // instead of restoring an earlier one.
        super.showDialog(null);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Sound.valueOf needs the exact name of an enum constant; any other string throws
        // IllegalArgumentException. The entries are rebuilt after the value is stored, so the list
        // matches the new value.
        applySound(NotificationSound.Sound.valueOf(value));
    }

    /**
     * Names and paths are built the same way, so index i in the entries always matches index i in
     * the entry values. With FILE, both arrays gain a last element.
     */
    public void applySound(NotificationSound.Sound newSound){
        setEntryValues(getSoundPaths(newSound));
        setEntries(getSoundNames(newSound));
    }

    @Override
    protected void configureBuilder(CompatDialog.Builder builder) {
        super.configureBuilder(builder);
        // The button only starts picking a file; the new value comes back later through the host
        // activity.
        builder.setNeutralButton((R.string.choose_from_device), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // This launches the sound file picker through the host activity.
                pickSoundFile();
            }
        });
    }

    /**
     * The preference must be hosted by a PushSettingsActivity, because the context is cast to that
     * type here.
     */
    private void pickSoundFile() {
        ((PushSettingsActivity) getContext()).pickSoundFile();
    }

    public CharSequence[] getSoundNames(Sound sound) {
        String[] sounds = getContext().getResources().getStringArray(R.array.entryvalues_sounds_name);
        List<String> entryNames = new ArrayList<String>(Arrays.asList(sounds));
        if(sound == Sound.FILE){
            // This name sits at the same index as the FILE path added in getSoundPaths, so picking
            // it stores FILE.
            entryNames.add(new NotificationSound().getSoundName(getContext()));
        }
        return entryNames.toArray(new CharSequence[entryNames.size()]);
    }

    public String[] getSoundPaths(Sound sound) {
        String[] sounds = getContext().getResources().getStringArray(R.array.entryvalues_sounds_path);
        List<String> entryNames = new ArrayList<String>(Arrays.asList(sounds));
        if(sound == Sound.FILE){
            entryNames.add(Sound.FILE.toString());
        }
        return entryNames.toArray(new String[entryNames.size()]);
    }

    @Override
    public CharSequence getSummary() {
        // The summary reads the saved sound directly instead of the selected list entry, so a
        // custom file shows its own description.
        return new NotificationSound().getSound(getContext()).getSummary(getContext());
    }

    @Override
    public String getValue() {
        String value = super.getValue();
        NotificationSound tone = new NotificationSound();
        Sound sound = Sound.valueOf(value);
        // If FILE is stored but the file no longer checks out, the user sees a toast and the
        // default sound is saved. setValue then also removes the FILE entry from the list.
        if (sound == Sound.FILE&& !tone.verifySoundFile(getContext())) {
            Toast.makeText(getContext(), R.string.push_sound_file_not_found, Toast.LENGTH_SHORT).show();
            value = tone.getDefaultSound(getContext()).toString();
            setValue(value);
        }
        return value;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        // A long file name is cut to one line with a trailing ellipsis.
        summaryView.setSingleLine();
        summaryView.setEllipsize(TextUtils.TruncateAt.END);
    }
}
