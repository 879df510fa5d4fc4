/*
 * Holds one address-book autocomplete entry: an email, a display name, a priority and a suggestion
 * type, copied from a Contact or passed in directly. Equality and hashing use the email alone, so
 * two suggestions for the same address with different names or types count as duplicates in sets
 * and maps.
 */
package unnamed;

import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.content.contact.Contact;

public class AddressbookSuggestion {

    public AddressbookSuggestion (Contact contact, AddressbookAutoCompleteAdapter.SudggestionType type){
        this.email = contact.getEmail();
        this.displayName = contact.getDisplayName();
        this.priority = contact.getPriority();
        this.type  = type;
    }

    /**
     * Leaves every field null, so hashCode and equals throw NullPointerException until email is
     * set.
     */
    public AddressbookSuggestion() {
    }

    public String displayName;
    public String email;
    public Integer priority;
    public AddressbookAutoCompleteAdapter.SudggestionType type;

    public AddressbookSuggestion(final String email, final String displayName, final int priority, AddressbookAutoCompleteAdapter.SudggestionType type) {
        this.displayName = displayName;
        this.email = email;
        // The int is boxed into the Integer field here, while the Contact constructor stores
        // whatever getPriority returns.
        this.priority = priority;
        this.type = type;
    }

    @Override
    public int hashCode() {
        return email.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AddressbookSuggestion that = (AddressbookSuggestion) o;

        // String.equals is case-sensitive, so "A@x" and "a@x" are different suggestions.
        return email.equals(that.email);
    }

    @Override
    public String toString() {
        return email + " : " + displayName + " : " + priority + " : " + type;
    }
}
