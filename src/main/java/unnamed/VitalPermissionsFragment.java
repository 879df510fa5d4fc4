/*
 * Screen that lists the vital permissions still denied and lets the user grant them or skip. Each
 * resume and each permission result runs refreshState. An empty denied list tells the host the
 * request started; otherwise the list is redrawn as numbered lines. The grant button requests the
 * denied permissions, and skip tells the host it finished. Each line's description button opens a
 * dialog whose OK leads to the app's system settings page. Analytics events for the view, the
 * grant action and the settings action are logged only while the fragment is attached.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class VitalPermissionsFragment extends PermissionRequestFragment {

    private final View.OnClickListener skipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            notifyFinished();
        }
    };
    private LinearLayout messageContainer;
    private View.OnClickListener grantListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            requestVitalPermissions();
        }
    };
    /**
     * Set once the grant button is used, and from then on every line's description button is
     * shown.
     */
    private boolean grantRequested = false;

    @Override
    @Nullable
    @Analytics
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.vital_permissions_fragment, container, false);

        messageContainer = (LinearLayout) root.findViewById(R.id.message_container);
        root.findViewById(R.id.grand_permission).setOnClickListener(grantListener);
        root.findViewById(R.id.button_skip).setOnClickListener(skipListener);
        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        if(!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("PermissionsRequired_View", params);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Analytics
    public void requestVitalPermissions() {
        // Set before the request, so a redraw caused by the result already shows the description
        // buttons.
        grantRequested = true;
        // Asks only for the permissions that are denied right now, computed again from the
        // activity's intent.
        requestPermissionList(getDeniedPermissions(), RequestCode.GET_VITAL_PERMISSIONS);
        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Enable"));
        if(!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("PermissionsRequired_Action", params);
        }
    }

    private void refreshState() {
        if(getDeniedPermissions().isEmpty()) {
            notifyStarted();
        } else {
            showPermissions();
        }
    }

    @Analytics
    public void openAppSettings() {
        Intent intent = createSettingsIntent();
        // The settings screen starts only if some component resolves the intent. The logged action
        // records which case happened, through getDialogAction.
        if(findSettingsComponent() != null) {
            startActivity(intent);
        }

        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf(getDialogAction()));
        if(!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("PermissionReqInstr_Action", params);
        }
    }

    /**
     * Resolves the settings intent to a component and returns null if resolution fails.
     */
    private ComponentName findSettingsComponent() {
        return PackageRequests.create(getActivity())
                .resolveComponent(createSettingsIntent()).returnOnError(null).get();
    }

    private String getDialogAction() {
        return findSettingsComponent() == null ? "OKClose" : "OKToSettings";
    }

    @NonNull
    public Intent createSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK together with CLEAR_TASK opens the settings page in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A URI of "package:" followed by this app's package name selects this app's details page.
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        return intent;
    }

    private void showPermissions() {
        List<Permission> deniedPermissions = getDeniedPermissions();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Old lines are removed first, so the redraw on each resume does not add duplicate
        // entries.
        messageContainer.removeAllViews();
        for (int i = 0; i < deniedPermissions.size(); i++) {
            // Lines are numbered from 1, so the third denied permission is shown as "3.".
            String num = String.valueOf(i + 1);
            String message = getString(deniedPermissions.get(i).getPermissionLabel());
            // The description string gets the app name as its format argument.
            String desc = getString(deniedPermissions.get(i).getDescription(), getString(R.string.about_dialog_app_name));

            messageContainer.addView(createPermissionLine(inflater, num, message, desc));
        }
    }

    @NonNull
    private RelativeLayout createPermissionLine(LayoutInflater inflater, String num, String message, String desc) {
        RelativeLayout messageLine = (RelativeLayout) inflater.inflate(R.layout.permission_message_line, null);
        messageLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((TextView) messageLine.findViewById(R.id.message_line_number)).setText(num + ".");
        ((TextView) messageLine.findViewById(R.id.message_text)).setText(message);

        final View descButton = messageLine.findViewById(R.id.message_desc_button);
        descButton.setOnClickListener(new RationaleClickListener(desc));

        // Computed for the whole denied list, so every line gets the same visibility. INVISIBLE
        // keeps the button's space in the layout.
        final boolean showRationale = shouldShowRationale(getDeniedPermissions());
        descButton.setVisibility(showRationale || grantRequested ? View.VISIBLE : View.INVISIBLE);
        return messageLine;
    }

    /**
     * Reads the serializable "extra_permissions" extra from the host activity's intent. It passes
     * this with the activity to PermissionAccess, which returns the denied vital permissions.
     */
    private List<Permission> getDeniedPermissions() {
        Intent intent = getActivity().getIntent();
        @SuppressWarnings("unchecked")
        ArrayList<Permission> extraPermissions =
                (ArrayList<Permission>) intent.getSerializableExtra("extra_permissions");

        return PermissionAccess.getDeniedVitalPermissions(getActivity(), extraPermissions);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowRationale(List<Permission> permissions) {
        final Activity activity = getActivity();
        // Starts true and is ANDed over the list, so it is true only when every permission wants a
        // rationale. It is also true for an empty list.
        boolean shouldShow = true;
        for (Permission permission : permissions) {
            shouldShow &= permission.shouldShowRationale(activity);
        }
        return shouldShow;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the parent's quick-answer check, so the list or the host notification
        // reflects the new grant results.
        refreshState();
    }

    /**
     * Shows one permission's description in a dialog whose OK button calls openAppSettings.
     */
    class RationaleClickListener implements View.OnClickListener {

        private final String message;

        private RationaleClickListener(String message) {
            this.message = message;
        }

        @Override
        public void onClick(View view) {
            new CompatDialog.Builder(getActivity())
                    .setTitle(R.string.permissions_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    })
                    .createDialog().show();
        }
    }
}
