/*
 * Callback interface with one method that receives a Permission.
 */
package unnamed;

import ru.pelraro.mailbox.content.Permission;

public interface PermissionHandler {
    void onPermission(Permission permission);
}
