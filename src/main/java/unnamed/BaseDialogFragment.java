/*
 * Passes access events to the SimpleAccessor of a BaseMailActivity host and tracks each one in a
 * DetachableWatcher whose lifetime follows the fragment: attached in onCreate with the saved
 * state, saved in onSaveInstanceState and detached in onDestroy. The many target and result
 * setters are aliases over the ResultReceiverDialog methods, and the positive and negative click
 * helpers deliver a result and then dismiss.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Dialog base that delivers its result to a target and runs access events through the accessor
 * of its activity, keeping them as detachables as AbstractAccessFragment does.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseDialogFragment")
public abstract class BaseDialogFragment extends ResultReceiverDialog implements AccessEventListener,
        AccessStateVisitorAcceptor {

    /**
     * Stays null when the host is not a BaseMailActivity, and then every access event is dropped.
     */
    private SimpleAccessor accessor;
    private final DetachableWatcher<Fragment> detachableWatcher = new DetachableWatcher<Fragment>();

    protected static Bundle createBaseArguments(int titleRes, int messageRes) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleRes);
        bundle.putInt("message", messageRes);
        // the progress dialogs of BaseDialogFragment2 read the message under this key
        bundle.putInt("message_id", messageRes);
        return bundle;
    }

    /**
     * Arguments in the form TextDialogFragment reads.
     */
    protected static Bundle createMessageArguments(int titleRes, int messageRes) {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_title_res", titleRes);
        bundle.putInt("extra_message_res", messageRes);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseMailActivity) {
            accessor = ((BaseMailActivity) activity).getAccessor();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detachableWatcher.attach(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        detachableWatcher.save(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        detachableWatcher.detach();
    }

    @Override
    public void onAccessEvent(BaseAccessEvent event) {
        if (getActivity() != null && accessor != null) {
            // The event is added to the watcher before it runs, and is given to the accessor both
            // as the event and as its callback.
            detachableWatcher.add(event);
            accessor.access(event, event);
        }
    }

    /**
     * executeAccess, runAccessEvent, runEvent and startAccess all do exactly what onAccessEvent
     * does.
     */
    protected void executeAccess(BaseAccessEvent event) {
        onAccessEvent(event);
    }

    protected void runAccessEvent(BaseAccessEvent event) {
        onAccessEvent(event);
    }

    protected void runEvent(BaseAccessEvent event) {
        onAccessEvent(event);
    }

    protected void startAccess(BaseAccessEvent event) {
        onAccessEvent(event);
    }

    @Override
    public void removeDetachable(Detachable detachable) {
        detachableWatcher.remove(detachable);
    }

    @Override
    public void acceptVisitor(Visitor visitor) {
        detachableWatcher.acceptVisitor(visitor);
    }

    public void setTarget(Fragment fragment, RequestCode requestCode) {
        // All five target setters make the same attachTarget call with the fragment and request
        // code.
        attachTarget(fragment, requestCode);
    }

    public void setRequestTarget(Fragment fragment, RequestCode requestCode) {
        attachTarget(fragment, requestCode);
    }

    public void setResultTarget(Fragment fragment, RequestCode requestCode) {
        attachTarget(fragment, requestCode);
    }

    public void setResultReceiver(Fragment fragment, RequestCode requestCode) {
        attachTarget(fragment, requestCode);
    }

    public void setTargetFragment(Fragment fragment, RequestCode requestCode) {
        attachTarget(fragment, requestCode);
    }

    public void setResult(int resultCode) {
        // Without data the result goes through finishWithResult; with data it goes through
        // deliverResult.
        finishWithResult(resultCode);
    }

    public void setResult(int resultCode, Intent data) {
        deliverResult(resultCode, data);
    }

    public void dismissDialog() {
        // Allowing state loss lets the dialog close even after the host has saved its state.
        dismissAllowingStateLoss();
    }

    protected void onPositiveClick() {
        // onConfirmed runs before the OK result is sent, so a subclass can act on the dialog's
        // input first; the negative path skips it.
        onConfirmed();
        completeWithOk();
        dismissDialog();
    }

    protected void onNegativeClick() {
        completeWithCancel();
        dismissDialog();
    }

    /**
     * Empty hook that subclasses override to act on confirmation.
     */
    protected void onConfirmed() {
    }
}
