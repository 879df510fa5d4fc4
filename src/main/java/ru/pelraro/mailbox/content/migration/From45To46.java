/*
 * Deletes two preference keys, preference_scheme_push and preference_scheme_avatar, from the
 * default shared preferences; the database handle is not used.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "From45To46")
public class From45To46 extends MigrationWithContext implements Migration {

  public From45To46(final Context context) {
      super(context);
  }

  @Override
  public void migrate(final SQLiteDatabase db) throws SQLException {
      // Each removal is a separate edit and apply(), and removing a key that is absent does no
      // harm.
      PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("ru.pelraro.preference_scheme_push").apply();
      PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("ru.pelraro.preference_scheme_avatar").apply();
  }
}
