/*
 * Static helpers that store, read and delete Session rows through the content provider's session
 * DAO. Each database call is synchronized on the class object, so these operations do not
 * interleave within the process. SQL errors are printed and swallowed, so callers see a null
 * session or no effect rather than an exception.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MpopCookieHelper")
public class MpopCookieHelper {

	public static void storeInvalidCookie(Context context, Session session, String invalidCookie) {
		synchronized (MpopCookieHelper.class) {
			try {
				// Inserts the session or overwrites the row with the same id.
				MailContentProvider.getSessionDao(context).createOrUpdate(session);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public static Session readCurrentCookie(Context context) {
        Session session = null;
        // The profile is read outside the lock. The application context must be a MailApplication,
        // or the cast throws.
        MailboxProfile profile = ((MailApplication) context.getApplicationContext()).getDataManager().getMailboxContext().getProfile();
        synchronized (MpopCookieHelper.class) {
			try {
                QueryBuilder<Session, String> queryBuilder = MailContentProvider.getSessionDao(context).queryBuilder();
                // Matches the row whose account_id equals the current profile's login;
                // queryForFirst gives null when no row matches.
                queryBuilder.where().eq("account_id", profile.getLogin());
                session = queryBuilder.queryForFirst();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Null when no session exists for the login or when the query failed.
		return session;
	}

	public static Collection<String> getInvalidCookies(Context context, String currentCookie) {
		return Collections.emptyList();
	}

	public static void removeCookiesFromStorage(Context context, Session session) {
		List<Session> sessions = new ArrayList<Session>();
		// Wraps the single session in a list so both overloads share the one synchronized delete.
		sessions.add(session);
		removeCookiesFromStorage(context, sessions);
	}

	public static void removeCookiesFromStorage(Context context, List<Session> sessions) {
		synchronized (MpopCookieHelper.class) {
			try {
				MailContentProvider.getSessionDao(context).delete(sessions);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
