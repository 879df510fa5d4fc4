/*
 * Stores one mailbox profile's threads setting in the app's default shared preferences: the
 * enabled flag, plus the current time in milliseconds, under keys derived from the profile and its
 * login. The write uses apply, so it reaches disk asynchronously. The command returns a newly
 * constructed AppsFlyerParams. Params compare by mailbox context and flag.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ThreadsSettingsSaveLocalCommand")
public class ThreadsSettingsSaveLocalCommand extends CommandResult<ThreadsSettingsSaveLocalCommand.Params, AppsFlyerParams>
{
    private final Context appContext;

    public ThreadsSettingsSaveLocalCommand(Context context, Params params)
    {
        super(params);
        appContext = context;
    }

    @Override
    protected AppsFlyerParams onExecute()
    {
        return saveThreadSettings();
    }

    protected AppsFlyerParams saveThreadSettings()
    {
        MailboxProfile mailboxProfile = getParams().mailboxContext.getProfile();
        String enabledPrefKey = ThreadPreferenceActivity.getEnabledPrefKey(mailboxProfile);
        String timePrefKey = ThreadPreferenceActivity.getTimePrefKey(mailboxProfile.getLogin());
        // Both values go through one editor, so they are applied together.
        PreferenceManager.
                getDefaultSharedPreferences(appContext).
                edit().
                putBoolean(enabledPrefKey, getParams().enabled).
                putLong(timePrefKey, System.currentTimeMillis()).
                apply();
        return new AppsFlyerParams();
    }

    public static class Params
    {

        private final MailboxContext mailboxContext;

        private final boolean enabled;

        public Params(MailboxContext mailboxContext, boolean enabled)
        {
            this.mailboxContext = mailboxContext;
            this.enabled = enabled;
        }

        /**
         * Requires the exact same class, so an instance of a subclass never equals a Params.
         */
        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            if(enabled != params.enabled) return false;
            if(mailboxContext != null ? !mailboxContext.equals(params.mailboxContext) : params.mailboxContext != null)
                return false;

            return true;
        }

        /**
         * Example: a null context with enabled true hashes to 31*0+1 = 1. Equal params get equal
         * hashes because both methods use the same two fields.
         */
        @Override
        public int hashCode()
        {
            int result = mailboxContext != null ? mailboxContext.hashCode() : 0;
            result = 31 * result + (enabled ? 1 : 0);
            return result;
        }
    }
}
