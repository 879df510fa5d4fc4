/*
 * Handles a permission by asking Permission to request it through the wrapped support fragment,
 * always with the GET_PERMISSIONS_FOR_FRAGMENT request code.
 */
package unnamed;

import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class FragmentPermissionRequester implements PermissionHandler {
    private final Fragment fragment;

    public FragmentPermissionRequester(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPermission(Permission permission) {
        permission.request(fragment, RequestCode.GET_PERMISSIONS_FOR_FRAGMENT);
    }
}
