/*
 * Defers writes. put, update and remove only queue an operation in mOperationsBuffer, and the
 * SimpleCacheImpl storage changes only when the buffer commits. The commit runs the queued
 * operations in their order through putInternal, updateInternal and removeInternal, then calls
 * notifyChanged once for the whole batch. Notification locking is handed to the same buffer.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "BufferedCacheImpl")
public abstract class BufferedCacheImpl<T extends Comparable<T>, ID> extends SimpleCacheImpl<T, ID> {

    public BufferedCacheImpl(MailboxContext mailboxContext, ResourceObservable stub) {
        super(mailboxContext, stub);
    }

    @Override
    public void put(final ID id, final T item) {
        // Captures id and item; the operation later calls putInternal on the cache it is handed,
        // which the commit makes this one.
        mOperationsBuffer.add(new OperationsBuffer.Operation<BufferedCacheImpl<T, ID>>() {
            @Override
            public void handle(BufferedCacheImpl<T, ID> associated) {
                associated.putInternal(id, item);
            }
        });
    }

    /**
     * The Internal methods are where a queued write reaches SimpleCacheImpl; overriding them
     * changes what happens at commit time.
     */
    protected void putInternal(ID id, T item){
        super.put(id, item);
    }

    @Override
    public void update(final T item) {
        mOperationsBuffer.add(new OperationsBuffer.Operation<BufferedCacheImpl<T, ID>>() {
            @Override
            public void handle(BufferedCacheImpl<T, ID> associated) {
                associated.updateInternal(item);
            }
        });
    }

    protected void updateInternal(T item) {
        super.update(item);
    }

    @Override
    public void remove(final ID id) {
        mOperationsBuffer.add(new OperationsBuffer.Operation<BufferedCacheImpl<T, ID>>() {
            @Override
            public void handle(BufferedCacheImpl<T, ID> associated) {
                associated.removeInternal(id);
            }
        });
    }

    protected void removeInternal(ID id) {
        super.remove(id);
    }

    @Override
    public void lockNotification() {
        mOperationsBuffer.lockNotification();
    }

    @Override
    public void unLockNotification() {
        mOperationsBuffer.unLockNotification();
    }

    protected abstract void notifyChanged();


    /**
     * Queue shared by put, update, remove and the notification lock calls.
     */
    private final CacheOperationsBuffer mOperationsBuffer = new CacheOperationsBuffer();


    class CacheOperationsBuffer extends OperationsBuffer<BufferedCacheImpl<T, ID>> {

        /**
         * Private, so only code inside this outer class can create the buffer.
         */
        private CacheOperationsBuffer() {
        }

        /**
         * An empty batch skips notifyChanged; otherwise notifyChanged runs once, after every
         * operation of the batch has run.
         */
        @Override
        protected void commitOperations(List<Operation<BufferedCacheImpl<T,ID>>> operations) {
            boolean notificationRequired = false;
            if(!operations.isEmpty()){
                for (Operation<BufferedCacheImpl<T, ID>> operation : operations) {
                    operation.handle(BufferedCacheImpl.this);
                }
                notificationRequired = true;
            }

            if(notificationRequired){
                BufferedCacheImpl.this.notifyChanged();
            }
        }
    }
}
