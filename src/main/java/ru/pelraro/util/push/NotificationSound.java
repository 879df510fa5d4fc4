/*
 * Keeps the user's new-mail sound choice in the default shared preferences and turns it into a URI
 * a notification can play. A picked file is copied into the app's private files under one fixed
 * name. The copy's path and the original file name are stored only after the copy succeeds. The
 * verify methods check a candidate file for readability, size (1 MB at most) and whether
 * MediaPlayer can open it. NotificationUpdater calls verifySoundFile(Context) before playing and
 * falls back to the default sound when the stored copy fails.
 */
package ru.pelraro.util.push;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;

import tormail.mail.ru.R;

import unnamed.FileUtils;

/**
 * The sound of new-mail notifications: one of the app's raw sounds, a file the user picked (copied
 * into the app's files), or none. The choice is stored under "push_sound"; a picked file under
 * "push_sound_file_path" and "push_sound_file_name".
 */
public class NotificationSound {

    static final String PREF_SOUND = "push_sound";
    static final String PREF_SOUND_FILE_PATH = "push_sound_file_path";
    static final String PREF_SOUND_FILE_NAME = "push_sound_file_name";

    /**
     * Largest sound file accepted, in megabytes.
     */
    public static final int MAX_SOUND_SIZE_MB = 1;

    /**
     * The sounds the settings offer. Their names are the values of the entryvalues_sounds_path
     * array; the first one is a raw sound.
     */
    public enum Sound {
        /**
         * The raw resource id becomes the android.resource URI built in getSoundUri.
         */
        NEW_MESSAGE_BELLS(R.raw.new_message_bells),
        /**
         * FILE and EMPTY have no raw resource, so their id is 0. getSoundUri handles FILE before
         * the id check, so the id 0 leads to a null URI only for EMPTY.
         */
        FILE(0),
        EMPTY(0);

        private final int mRawId;

        Sound(int rawId) {
            mRawId = rawId;
        }

        public int getRawId() {
            return mRawId;
        }

        /**
         * The name the settings show: the picked file's name for FILE, else the entry of the
         * sounds array that stands beside this value.
         */
        public CharSequence getSummary(Context context) {
            if (this == FILE) {
                // A FILE summary is the stored original file name, or an empty string when none
                // was picked.
                return new NotificationSound().getSoundName(context);
            }
            String[] paths = context.getResources().getStringArray(R.array.entryvalues_sounds_path);
            String[] names = context.getResources().getStringArray(R.array.entryvalues_sounds_name);
            // The enum name is looked up in the paths array, and the name at the same index is
            // shown. For example, a value at index 0 shows names[0]. If the name is not found, or
            // the names array is shorter, the enum name itself is shown.
            int index = Arrays.asList(paths).indexOf(name());
            return index >= 0 && index < names.length ? names[index] : name();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Sound getDefaultSound(Context context) {
        // valueOf throws IllegalArgumentException if the default string names no constant of
        // Sound.
        return Sound.valueOf(context.getString(R.string.prefs_push_sound_default));
    }

    /**
     * The stored sound, or the default one when none is stored.
     */
    public Sound getSound(Context context) {
        String value = getPreferences(context).getString(PREF_SOUND, null);
        // A null or empty stored value gives the default. A stored string that names no constant
        // makes valueOf throw.
        return TextUtils.isEmpty(value) ? getDefaultSound(context) : Sound.valueOf(value);
    }

    public String getSoundName(Context context) {
        return getPreferences(context).getString(PREF_SOUND_FILE_NAME, "");
    }

    /**
     * The URI to play: the picked file for FILE, the raw resource for a raw sound, null for EMPTY.
     */
    @Nullable
    public Uri getSoundUri(Context context, Sound sound) {
        if (sound == Sound.FILE) {
            String path = getPreferences(context).getString(PREF_SOUND_FILE_PATH, "");
            // An empty stored path gives null, so no sound URI is set.
            return TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path));
        }
        if (sound.getRawId() == 0) {
            return null;
        }
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(String.valueOf(sound.getRawId()))
                .build();
    }

    /**
     * Copies the file into the app's files and stores the copy's path and the file's own name.
     */
    public boolean setSoundFile(Context context, File soundFile) {
        boolean result = false;
        // Every pick is copied to the same fixed name, so a new pick overwrites the previous copy
        // and only one file is kept.
        File ringtoneDir = new File(context.getFilesDir(), "ringtone");
        if (ringtoneDir.exists() || ringtoneDir.mkdir()) {
            File ringtone = new File(ringtoneDir, "notification_sound");
            if (FileUtils.copy(soundFile, ringtone)) {
                // Preferences change only after a successful copy. A failed copy leaves the
                // previous path and name in place and returns false.
                getPreferences(context).edit()
                        .putString(PREF_SOUND_FILE_PATH, ringtone.getAbsolutePath())
                        .putString(PREF_SOUND_FILE_NAME, soundFile.getName())
                        .apply();
                result = true;
            }
        }
        return result;
    }

    public boolean verifySoundFile(File file) {
        // Rejects null, directories, missing files and unreadable files.
        return file != null && file.isFile() && file.canRead();
    }

    /**
     * Checks the stored copy of the picked file.
     */
    public boolean verifySoundFile(Context context) {
        String path = getPreferences(context).getString(PREF_SOUND_FILE_PATH, "");
        // An empty stored path returns false without touching the file system.
        return !TextUtils.isEmpty(path) && verifySoundFile(new File(path));
    }

    public boolean verifySoundSize(File file) {
        // The limit is computed in long, so it cannot overflow int: 1 × 1024 × 1024 = 1048576
        // bytes. A file of exactly that size passes, and one byte more fails. A missing file has
        // length 0 and passes.
        return file.length() <= MAX_SOUND_SIZE_MB * 1024L * 1024L;
    }

    public boolean verifyCanBePlayed(Context context, File file) {
        // MediaPlayer.create returns null when it cannot prepare the URI. A player that was made
        // is released at once, since it only serves as a test.
        MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(file));
        if (player == null) {
            return false;
        }
        player.release();
        return true;
    }
}
