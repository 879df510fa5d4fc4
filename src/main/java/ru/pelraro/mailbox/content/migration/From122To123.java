/*
 * When push_sound is FILE, checks the file at push_sound_file_path, copies it into a private
 * ringtone directory and points the preferences at the copy. If any check or the copy fails,
 * push_sound is reset to NEW_MESSAGE_BELLS. The database is not touched.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.sql.SQLException;

import ru.pelraro.util.push.NotificationSound;

import unnamed.FileUtils;

public class From122To123 extends MigrationWithContext implements Migration {

    protected From122To123(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing preference reads as empty, which fails the FILE check and leaves everything
        // unchanged.
        String currentSound = preferences.getString("push_sound", "");
        if (TextUtils.equals(currentSound, "FILE")) {
            NotificationSound notificationSound = new NotificationSound();
            String path = preferences.getString("push_sound_file_path", "");
            File file = new File(path);
            // The && chain stops at the first failed check, so later checks only run on a file
            // that passed the earlier ones.
            boolean allowSetSound = notificationSound.verifySoundFile(file)
                    && notificationSound.verifySoundSize(file)
                    && notificationSound.verifyCanBePlayed(getContext(), file);
            // setSoundFile runs only when every check passed, since || stops once !allowSetSound
            // is true.
            if (!allowSetSound || !setSoundFile(getContext(), file)) {
                preferences.edit().putString("push_sound", "NEW_MESSAGE_BELLS").apply();
            }
        }
    }

    /**
     * Returns true only when the ringtone directory exists or was created and the copy succeeded;
     * the target path is the same on every run.
     */
    private boolean setSoundFile(Context context, File soundFile) {
        boolean result = false;
        File ringtoneDir = new File(context.getFilesDir(), "ringtone");
        if (ringtoneDir.exists() || ringtoneDir.mkdir()) {
            File ringtone = new File(ringtoneDir, "notification_sound");
            if (FileUtils.copy(soundFile, ringtone)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("push_sound_file_path", ringtone.getAbsolutePath())
                        .putString("push_sound_file_name", soundFile.getName())
                        .apply();
                result = true;
            }
        }
        return result;
    }
}
