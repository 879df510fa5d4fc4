/*
 * Re-exports the registration layout id and two string ids from the generated R, with nested class
 * names in R's own lower case.
 */
package unnamed;

import tormail.mail.ru.R;

/**
 * Resource ids used by the registration screens.
 * Each constant points at the generated R.
 */
public final class RegistrationRes {
	public static final class layout {
		public static final int registration_activity = R.layout.registration_activity;
	}

	public static final class string {
		public static final int registration_host = R.string.registration_host;
		public static final int registration_scheme = R.string.registration_scheme;
	}
}
