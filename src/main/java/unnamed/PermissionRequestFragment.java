/*
 * Permission-request fragment that records the time of each request and logs a quick-dismiss
 * analytics event when the system answers within 200 ms of it. It also passes start and finish
 * notifications to the hosting activity through the Callbacks interface. That listener is looked
 * up on attach and cleared on detach.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class PermissionRequestFragment extends PermissionAwareFragment {
    private Callbacks listener;
    /**
     * Wall-clock milliseconds of the latest requestPermissionList call, and zero before any
     * request.
     */
    private long lastRequestTime;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = CommonUtils.castTo(activity, Callbacks.class);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissionList(List<Permission> permissionList, RequestCode requestCode) {
        lastRequestTime = System.currentTimeMillis();
        super.requestPermissionList(permissionList, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Если результат запроса разрешений пришёл очень быстро - отправляем событие аналитики
        if(System.currentTimeMillis() - lastRequestTime < 200) {
            trackQuickDismiss();
        }
    }

    @Analytics
    private void trackQuickDismiss() {
        // When the fragment is not added there is no activity, so a DetachedContext is used
        // instead and the event is skipped.
        ContextWrapper context = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        if(!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("PermissionReqInstrFakeClk_Action", params);
        }
    }

    /**
     * Both notify methods do nothing while no activity is attached.
     */
    protected void notifyStarted() {
        if(listener != null) {
            listener.onRequestStarted();
        }
    }

    protected void notifyFinished() {
        if(listener != null) {
            listener.onRequestFinished();
        }
    }

    public interface Callbacks {
        void onRequestStarted();
        void onRequestFinished();
    }
}
