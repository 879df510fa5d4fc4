/*
 * Callbacks for a contact-info screen: address actions, a chosen email or phone, loaded info, name
 * edits, a cleared selection, and a view type chosen by orientation.
 */
package unnamed;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

public interface MailContactListener {

	public void onAddressAction();

	public void onEmailSelected(String email);

	public void onContactInfoLoaded(ContactInfoFragment.ContactInfo contactInfo);

	public int getViewType(boolean landscape);

	public void onPhoneSelected(String phoneNumber);

	public void onNameChanged(String name);

	public void onSelectionCleared();
}
