/*
 * Exposes an unread state and a field-name string.
 */
package unnamed;

public interface ReadMarkable {

    void setUnread(boolean unread);

    boolean isUnread();

    String getReadMarkableFieldName();
}
