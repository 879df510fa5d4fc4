/*
 * Holds the undo data of one database change and tells undo listeners about it. setUndoHolder
 * stores the registry and, if there are listeners, tells them undo is possible. undo queues a
 * database undo command for the stored registry. discard drops the registry, tells listeners undo
 * is gone, then clears them. A reentrant lock guards the listener list, which the callback hooks
 * also change: success removes a listener, failure re-adds it, start clears all.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mailbox.cmd.database.UndoDbCmd;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UndoableImpl", logLevel = Level.V)
public class UndoableImpl<T> implements Undoable
{

    private final Context context;

    private final Class<T> targetClass;

    /**
     * Null until a non-null registry is set, and reset to null by discard; while it is null, undo
     * does nothing.
     */
    private SqlTableRegistry undoHolder;

    private final List<UndoListener> listeners;

    private final Lock lock;

    public UndoableImpl(Context context, Class<T> targetClass)
    {
        this.targetClass = targetClass;
        listeners = new ArrayList<>();
        lock = new ReentrantLock();
        this.context = context;
    }

    @Override
    public void onSucceeded(UndoListener listener)
    {
        removeListener(listener);
    }

    @Override
    public void onFailed(UndoListener listener)
    {
        addListener(listener);
    }

    /**
     * Sets the undo holder; registered listeners are notified.
     *
     * @param undoHolder an undo holder to set.
     */
    public void setUndoHolder(SqlTableRegistry undoHolder)
    {
        if(undoHolder == null)
        {
            return;
        }
        this.undoHolder = undoHolder;
        if(!listeners.isEmpty())
        {// if registered - notify
            notifyUndoPrepared();
        }
    }

    private void notifyUndoPrepared()
    {
        try
        {
            lock.lock();
            // Iterating from the last index lets a listener remove itself during the callback
            // without skipping the others, and the reentrant lock lets that removal take the lock
            // again on the same thread.
            for(int i = listeners.size() - 1; i >= 0; i--)
            {
                listeners.get(i).onUndoPrepared();
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    private void notifyUndoCancelled()
    {
        try
        {
            lock.lock();
            for(int i = listeners.size() - 1; i >= 0; i--)
            {
                listeners.get(i).onUndoCancelled();
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void undo()
    {
        if(undoHolder == null)
        {
            return;
        }
        // The command is built from the target class and the stored registry and handed to this
        // context's request queue.
        UndoDbCmd<T, ?> undoDbCmd = new UndoDbCmd<>(context, targetClass, undoHolder);
        RequestArbitor.from(context).enqueue(undoDbCmd);
    }

    @Override
    public void discard()
    {
        undoHolder = null;
        if(!listeners.isEmpty())
        {
            notifyUndoCancelled();
            // After the cancellation notice every listener is removed, so a later discard notifies
            // no one.
            onStarted();
        }
    }

    public void addListener(UndoListener undoListener)
    {
        try
        {
            lock.lock();
            // Null and duplicate listeners are ignored.
            if(undoListener != null && !listeners.contains(undoListener))
            {
                listeners.add(undoListener);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    public void removeListener(UndoListener undoListener)
    {
        try
        {
            lock.lock();
            listeners.remove(undoListener);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void onStarted()
    {
        try
        {
            lock.lock();
            listeners.clear();
        }
        finally
        {
            lock.unlock();
        }
    }
}
