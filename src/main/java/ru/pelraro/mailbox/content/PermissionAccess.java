/*
 * Access check that passes only when every permission in its list is granted, and otherwise throws
 * a PermissionException carrying the denied ones. The nested History interface is the contract for
 * remembering which permissions were already requested.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PermissionAccess implements Accessibility {
    private final Context context;

    public static interface History {
        boolean wasRequested(Permission permission);

        void notifyRequested(Permission permission);
    }

    public static class PermissionException extends AccessibilityException {
        private static final long serialVersionUID = 7382991207582821361L;

        private List<Permission> mPermissions;

        public PermissionException(List<Permission> permissions) {
            // The message embeds the list's toString, for example Permissions [READ_CONTACTS]
            // should be granted.
            super("Permissions " + permissions + " should be granted");
            mPermissions = permissions;
        }

        public List<Permission> getPermissions() {
            return mPermissions;
        }
    }

    private final List<Permission> mPermissions;

    public PermissionAccess(Context context, List<Permission> permissions) {
        this.context = context;
        mPermissions = permissions;
    }

    @Override
    public void checkAccess() throws PermissionException {
        List<Permission> deniedVitalPermissions = getDeniedVitalPermissions(context, mPermissions);
        if (!deniedVitalPermissions.isEmpty()) {
            throw new PermissionException(deniedVitalPermissions);
        }
    }

    /**
     * Returns a new list of the permissions not granted, in input order; an empty input gives an
     * empty list, so checkAccess passes.
     */
    public static List<Permission> getDeniedVitalPermissions(Context context, List<Permission> permissions) {
        List<Permission> deniedPermissions = new ArrayList<>();
        for (Permission permission : permissions) {
            if (!permission.isGranted(context)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }
}
