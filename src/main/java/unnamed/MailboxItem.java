/*
 * Combines the Flaggable and ReadMarkable contracts, adding no members.
 */
package unnamed;

public interface MailboxItem extends Flaggable, ReadMarkable {
}
