/*
 * A one-method callback that receives the Contact object chosen on the picking screen.
 */
package unnamed;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Told which contact the user picked in the address book.
 */
public interface ContactPickListener {
    void onContactPicked(Contact contact);
}
