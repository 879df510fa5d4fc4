/*
 * Support fragment base that queues setHasOptionsMenu calls made while no activity is attached and
 * applies them on attach, routes activity results through RequestCode values, and hands out the
 * application context.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;

import java.util.List;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class PermissionAwareFragment extends Fragment {

    private Boolean pendingOptionsMenu = null;

    // Deferred until the fragment is attached
    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        if (this.getActivity() == null) {
            pendingOptionsMenu = hasMenu;
        } else {
            super.setHasOptionsMenu(hasMenu);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Applies a flag queued while detached, then clears it so it is applied only once.
        if (pendingOptionsMenu != null) {
            super.setHasOptionsMenu(pendingOptionsMenu);
            pendingOptionsMenu = null;
        }
    }

    @Override
    public void onDetach() {
        // Remembers the current flag unless one is already queued, then turns the menu off, so the
        // next attach restores it.
        if (pendingOptionsMenu == null) {
            pendingOptionsMenu = hasOptionsMenu();
        }
        super.setHasOptionsMenu(false);
        super.onDetach();
    }

    public void startActivityForRequest(Intent data, RequestCode requestCode) {
        startActivityForResult(data, requestCode.id());
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onRequestResult(RequestCode.from(requestCode), resultCode, data);
    }

    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissionList(List<Permission> permissions, RequestCode code) {
        String[] names = Permission.permissionsToNames(getActivity(), permissions);
        requestPermissions(names, code.id());
    }

    @Override
    public Context getContext() {
        // Returns the application context, not the hosting activity.
        return super.getContext().getApplicationContext();
    }
}
