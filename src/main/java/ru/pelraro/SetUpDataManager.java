/*
 * Builds the application's data manager. buildDataManager creates a DefaultDataManagerImpl for the
 * last active profile login, puts MailResources on the application, registers the manager with the
 * lifecycle handler and posts a task to the main looper. That task later attaches a
 * DataChangeObserver that wraps the FilterListenerManager found through Locator. The observer is
 * therefore attached only after the manager has been built and returned.
 */
package ru.pelraro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;

import unnamed.DataChangeObserver;
import unnamed.FilterListenerManager;
import unnamed.ManagerSetUp;
import unnamed.SyncCommandBuilder;

/**
 * В этом классе устанавливается CommonDataManager
 */
public class SetUpDataManager extends ManagerSetUp {

    public SetUpDataManager() {
        // The superclass receives CommonDataManager.class, while the object actually built is a
        // DefaultDataManagerImpl returned under that type.
        super(CommonDataManager.class);
    }

    @Override
    public Object createManager(MailApplication context) {
        return buildDataManager(context);
    }


    /**
     * <p>
     * Создаёт CommonDataManager и сразу производит с ним дополнительные действия:
     * </p>
     * <ul>
     *     <li>Создаёт {@link MailResources}</li>
     *     <li>Регистрирует с LifeCycle</li>
     *     <li>Запускает {@link InitSyncCmdBuilderTask}</li>
     * </ul>
     */
    public CommonDataManager buildDataManager(MailApplication context) {
        // The login is read before the manager exists, so the manager starts bound to the last
        // active profile.
        String activeProfileLogin = CommonDataManager.getLastActiveProfileLogin(context);
        DefaultDataManagerImpl dataManager = new DefaultDataManagerImpl(context, activeProfileLogin);
        context.setMailResources(new MailResources(dataManager, context.getResources()));
        context.getLifecycleHandler().register(dataManager);
        // The post runs only after the current main-thread message completes, never inline inside
        // this call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new InitSyncCmdBuilderTask(context));
        return dataManager;
    }

    /**
     * Регистрирует в CommonDataManager наблюдателя на основе {@link FilterListenerManager}
     */
    static class InitSyncCmdBuilderTask implements Runnable {
        private final Context mContext;

        public InitSyncCmdBuilderTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            // The located SyncCommandBuilder is cast to FilterListenerManager, and a
            // ClassCastException is thrown if the registered instance is of another type.
            FilterListenerManager filterListenerManager = (FilterListenerManager) Locator.from(mContext).locate(SyncCommandBuilder.class);
            // The manager is looked up from the context again instead of using the instance
            // created in buildDataManager.
            CommonDataManager.from(mContext).registerObserver(new DataChangeObserver(filterListenerManager));
        }
    }


}
