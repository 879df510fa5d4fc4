/*
 * Read-only view of a contact: its name and e-mail.
 */
package unnamed;

/**
 * One entry of an address list: a display name and an e-mail.
 */
public interface NameEntry {

    String getName();

    String getEmail();
}
