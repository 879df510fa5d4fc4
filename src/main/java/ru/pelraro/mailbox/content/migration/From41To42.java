/*
 * Copies a user-changed global signature into a separate preference for each account, then adds a
 * snippet column to mail_message and empties that table. The preference copy runs first and reads
 * the accounts through the application's data manager. The SQL then changes the schema and deletes
 * every stored message row.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.AccountSubscriptPreference;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logLevel = Level.V, logTag = "From41To42")
public class From41To42 extends MigrationWithContext implements Migration {

	public From41To42(final Context context) {
		super(context);
	}

	@Override
	public void migrate(final SQLiteDatabase db) throws SQLException {
		deepCopyActionsSubscriptOverSharedPrefs();

		db.execSQL("ALTER TABLE 'mail_message' ADD COLUMN snippet VARCHAR;");
		db.execSQL("DELETE FROM 'mail_message';");
	}

	private void deepCopyActionsSubscriptOverSharedPrefs() {
		final String defaultActionsSubscript = getContext().getString(R.string.default_subscript,
				getContext().getString(R.string.default_subscript_app_name));
		final String actionsSubscript = PreferenceManager.getDefaultSharedPreferences(getContext())
				.getString("subscript", defaultActionsSubscript);
		// Only a value that differs from the formatted default is copied; an absent key yields the
		// default and so copies nothing.
		if (!actionsSubscript.equals(defaultActionsSubscript)) {
			//store subscript for each account in sharedprefs
			setSubscriptForAllAccounts(actionsSubscript, getContext());
		}
	}

	private void setSubscriptForAllAccounts(final String subscript, final Context context) {
		List<MailboxProfile> profiles = ((MailApplication) context.getApplicationContext()).getDataManager().getAccountsFromDB();
		// Each profile gets its own key built from its login and its own apply(); an empty profile
		// list writes nothing.
		for (MailboxProfile profile : profiles) {
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
					.edit()
					.putString(AccountSubscriptPreference.getSubscriptKey(profile.getLogin()), subscript)
					.apply();
		}
	}
}
