/*
 * List item whose label is the given string and whose permission is always READ_CONTACTS, whatever
 * name was passed; toString returns the name unchanged.
 */
package unnamed;

import ru.pelraro.mailbox.content.Permission;

public class ContactsPermissionItem {
    private final String permissionName;

    public ContactsPermissionItem(String permissionName) {
        this.permissionName = permissionName;
    }

    public Permission getPermission() {
        return Permission.READ_CONTACTS;
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
