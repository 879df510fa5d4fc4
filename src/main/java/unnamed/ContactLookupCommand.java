/*
 * Checks whether an email address belongs to a contact in the device's contact list, and reports
 * separately when the contacts permission has not been granted.
 */
package unnamed;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;

public class ContactLookupCommand extends CommandResult<String, ContactLookupCommand.ContactLookupResult> {

	private Context context;

	@Override
	protected ContactLookupResult onExecute() {
		return checkContacts();
	}

	public ContactLookupCommand(Context context, @NotNull String email) {
		super(email);
		this.context = context;
	}

	protected ContactLookupResult checkContacts() {
		// Without the permission, returns (permissionMissing true, found false) and reads no
		// contacts. Otherwise it stops at the first contact whose email equals the parameter
		// exactly (case-sensitive String.equals). A null parameter never matches, giving (false,
		// false).
		if (hasContactsPermission()) {
			for (Contact contact : SystemContactsProviderHelper.getSystemContacts(context, true)) {
				if (getParams() != null && getParams().equals(contact.getEmail())) {
					return new ContactLookupResult(false, true);
				}
			}
			return new ContactLookupResult(false, false);
		} else {
			return new ContactLookupResult(true, false);
		}
	}

	@SuppressWarnings("unchecked")
	protected boolean hasContactsPermission(){
		return Permission.READ_CONTACTS.isGranted(context);
	}

	public static class ContactLookupResult {
		private final boolean permissionMissing;
		private final boolean found;

		public ContactLookupResult(boolean permissionMissing, boolean found) {
			this.permissionMissing = permissionMissing;
			this.found = found;
		}

		public boolean isPermissionMissing() {
			return permissionMissing;
		}

		public boolean isFound() {
			return found;
		}
	}
}
