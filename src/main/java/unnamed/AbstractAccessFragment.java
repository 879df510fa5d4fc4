/*
 * Base for fragments that reach business data through an accessor taken from the hosting activity,
 * and that keep their detachable access objects tied to the fragment's lifecycle. One
 * DetachableWatcher collects detachables from the activity's intent, from access events and from
 * subclasses. It is attached in onCreate with the saved state, saved in onSaveInstanceState and
 * detached in onDestroy. onAttach resolves the accessor and the result host through overridable
 * resolvers, and onActivityCreated retries any that are still null. Each lifecycle callback
 * appends its name to a log that toString prints.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Абстрактый класс представляющий все фрагменты занимающиеся
 * доступом к бизнес данным.
 * Класс обеспечивает регулировку потока доступа к данным по
 * жизненому циклу приложения
 * Также - хранит ссылки на все данные через которые выполняется
 * доступ.
 */
@LogConfig(logLevel = Level.D, logTag = "AbstractAccessFragment")
public abstract class AbstractAccessFragment extends PermissionAwareFragment implements AccessEventListener, AccessStateVisitorAcceptor {

    /**
     * Resolved in onAttach and, unlike mainHost, kept after onDetach; onAccessEvent starts its
     * events through it.
     */
    private SimpleAccessor accessor;
    private ResultReceiverDialog.ResultListener mainHost;
    /**
     * Gains one entry per lifecycle callback over the fragment's whole life and is only read by
     * toString.
     */
    private List<String> lifecycleLog = new ArrayList<String>();
    private final DetachableWatcher<Fragment> detachableWatcher = new DetachableWatcher<Fragment>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleLog.add("onCreate");
        if (getActivity() != null) {
            // Intent detachables go into the watcher before the attach call below, so they are
            // already held when it runs.
            for (Detachable<?> detachable : getDetachables(getActivity().getIntent())) {
                // Без перекастования тут выбрасывает ошибку :(
                detachableWatcher.add((Detachable<Fragment>) detachable);
            }
        }
        // Runs even when there is no activity; savedInstanceState is null on first creation.
        detachableWatcher.attach(this, savedInstanceState);
    }

    /**
     * Hook for subclasses; the default returns no detachables, so the loop in onCreate does
     * nothing.
     */
    public Collection<Detachable<?>> getDetachables(Intent intent) {
        return Collections.emptyList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        lifecycleLog.add("onAttach to " + activity);
        accessor = resolveAccessor(activity);
        mainHost = resolveHost(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resolves again only for a field still null after onAttach.
        if (accessor == null) {
            accessor = resolveAccessor(getActivity());
        }

        if (mainHost == null) {
            mainHost = resolveHost(getActivity());
        }
    }

    /**
     * по умолчанию, host будет получен из Activity
     *
     * @param activity content
     * @return host
     */
    protected ResultReceiverDialog.ResultListener resolveHost(Activity activity) {
        return findMailActivity(activity);
    }

    /**
     * По умолчанию, accessor будет получет из Activity
     *
     * @param activity content
     * @return accessor
     */
    protected SimpleAccessor resolveAccessor(Activity activity) {
        return findMailActivity(activity).getAccessor();
    }

    /**
     * Both default resolvers depend on the activity being usable as a BaseMailActivity.
     */
    private BaseMailActivity findMailActivity(Activity activity) {
        return CommonUtils.castTo(activity, BaseMailActivity.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        lifecycleLog.add("onDetach from " + getActivity());
        // Only the host is cleared; the accessor and the watcher's entries stay until onDestroy or
        // releaseAll.
        mainHost = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleLog.add("onDestroy");
        // Detaches the watcher but keeps its entries; releaseAll also empties it.
        detachableWatcher.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleLog.add("onSaveInstanceState");
        // Lets the watcher store its state so that onCreate can hand it back to attach after
        // recreation.
        detachableWatcher.save(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleLog.add("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleLog.add("onStop");
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleLog.add("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleLog.add("onPause");
    }

    @Override
    public final void onAccessEvent(BaseAccessEvent event) {
        if (getActivity() != null) {
            detachableWatcher.add(event);
            getAccessor().access(event, event);
        }
    }

    public void addDetachable(Detachable detachable) {
        detachableWatcher.add(detachable);
    }

    public void attachDetachable(Detachable detachable, boolean attachNeeded) {
        detachableWatcher.add(detachable, attachNeeded);
    }

    @Override
    public void removeDetachable(Detachable detachable) {
        detachableWatcher.remove(detachable);
    }

    /**
     * Detaches the tracked detachables and then empties the watcher, so later lifecycle calls have
     * nothing left to detach or save.
     */
    public void releaseAll() {
        detachableWatcher.detach();
        detachableWatcher.clear();
    }

    private SimpleAccessor getAccessor() {
        return accessor;
    }

    public ResultReceiverDialog.ResultListener getMainHost() {
        return mainHost;
    }

    /**
     * Visitors are forwarded to the watcher, so they see the tracked detachables.
     */
    @Override
    public void acceptVisitor(Visitor visitor) {
        detachableWatcher.acceptVisitor(visitor);
    }

    @Override
    public String toString() {
        // Appends the lifecycle log, e.g. "{onAttach to X, onCreate, onStart, onResume}".
        return super.toString() + " Lifecycle_log: {" + TextUtils.join(", ", lifecycleLog) + "}";
    }
}
