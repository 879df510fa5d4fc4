/*
 * Wraps the platform account manager so account operations run on pool threads, ordered by a
 * read/write lock. Removal takes the write lock and waits at most 5 seconds for its result.
 * Addition, credential updates and token requests share the read lock and wait without limit. Each
 * request becomes a FutureTask exposed through AccountFutureWrapper. Removal tasks also stay in
 * pendingTasks until they end. Before adding, AddAccountCallable waits for them, then removes
 * accounts of its type whose deleting status is the error value written when a removal was
 * cancelled.
 */
package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.CachedAccountManager;

/**
 * Класс выполняет операции с аккаунтами в отдельных потоках: удаление аккаунта выполняется под
 * блокировкой записи, остальные операции — под блокировкой чтения.
 *
 *  Данный класс производит очистку зависших аккаунтов каждый раз при добавлении аккаунта. См.
 * {@link AddAccountCallable#cleanupStaleAccounts()}
 */
@LogConfig(logTag = "SynchronizedAccountManagerWrapper", logLevel = Level.D)
public class SynchronizedAccountManagerWrapper extends CachedAccountManager {

    /**
     * In a cached pool each task gets an idle or new thread, so tasks run in parallel and only
     * accountLock orders them.
     */
    private Executor executor = Executors.newCachedThreadPool(new AccountThreadFactory());
    /**
     * Serialises the stale-account scan, so concurrent additions do not remove the same accounts
     * at the same time.
     */
    private final Object stateLock = new Object();
    /**
     * Holds removal tasks that are queued or running. Each one drops itself in RemoveFuture.done,
     * and waitForPendingTasks drains the queue.
     */
    private Queue<FutureTask<?>> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * The write lock taken for removal excludes every other operation, while read locks let
     * additions, updates and token requests overlap.
     */
    private final ReadWriteLock accountLock = new ReentrantReadWriteLock();

    public SynchronizedAccountManagerWrapper(Context context) {
        super(context);
    }

    @Override
    @Deprecated
    public AccountManagerFuture<Boolean> removeAccount(final Account account, AccountManagerCallback<Boolean> rawCallback,
                                                        final Handler handler) {
        // The cache is cleared on the calling thread before the removal task is queued or run.
        clearCache();
        AccountCallable<Boolean> accountCallable = new RemoveAccountCallable<Boolean>(account) {

            @NonNull
            @Override
            AccountManagerFuture<Boolean> createRemoveFuture() {
                return getAccountManager().removeAccount(account, new CallbackWrapper(rawCallback, SynchronizedAccountManagerWrapper.this), handler);
            }
        };
        RemoveFuture<Boolean> task = new RemoveFuture<>(accountCallable);
        // The task is queued before it is submitted, so a later addAccount always waits for it
        // even if it has not started.
        pendingTasks.offer(task);
        return submitTask(task);
    }

    //                ==================METHODS==================

    @Override
    public AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType, final String[] requiredFeatures,
                                                    final Bundle options, final Activity activity, final AccountManagerCallback<Bundle> callback, final Handler handler) {
        return submit(new AddAccountCallable(accountType, authTokenType, requiredFeatures,
                options, activity, callback, handler));
    }

    @Override
    public AccountManagerFuture<Bundle> updateCredentials(final Account account, final String authTokenType,
                                                           final Bundle options, final Activity activity, final AccountManagerCallback<Bundle> callback,
                                                           final Handler handler) {
        // A timeout of 0 makes call wait for the result without limit.
        return submit(new AccountCallable<Bundle>(0, accountLock.readLock()) {
            @NonNull
            @Override
            AccountManagerFuture<Bundle> createFuture() {
                return getAccountManager().updateCredentials(account, authTokenType, options, activity, callback, handler);
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType, final Bundle options,
                                                      final boolean notifyAuthFailure, final AccountManagerCallback<Bundle> callback, final Handler handler) {
        return submit(new AccountCallable<Bundle>(0, accountLock.readLock()) {
            @NonNull
            @Override
            AccountManagerFuture<Bundle> createFuture() {
                return getAccountManager().getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
            }
        });
    }

    //=================HELPER-METHODS=======================

    @NonNull
    private <B> AccountManagerFuture<B> submit(Callable<B> future) {
        FutureTask<B> futureTask = new FutureTask<>(future);
        return submitTask(futureTask);
    }

    @NonNull
    private <B> AccountManagerFuture<B> submitTask(FutureTask<B> futureTask) {
        // The wrapper exists before execution starts, so the caller can cancel a task that has not
        // run yet.
        AccountFutureWrapper<B> resultFuture = new AccountFutureWrapper<>(futureTask);
        executor.execute(futureTask);
        return resultFuture;
    }

    //====================CLASSES===========================

    static class AccountFutureWrapper<B> implements AccountManagerFuture<B> {

        private final FutureTask<B> task;

        public AccountFutureWrapper(FutureTask<B> task) {
            this.task = task;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return task.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }

        @Override
        public boolean isDone() {
            return task.isDone();
        }

        @Override
        public B getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                // An exception thrown by call arrives wrapped in ExecutionException, so even an
                // OperationCanceledException from the inner future surfaces here as
                // AuthenticatorException.
                return task.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                throw new AuthenticatorException(e);
            } catch (CancellationException e) {
                // Only a cancellation of the FutureTask itself reaches this branch.
                throw new OperationCanceledException(e);
            }
        }

        @Override
        public B getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                return task.get(timeout, unit);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                throw new AuthenticatorException(e);
            } catch (TimeoutException e) {
                // Running out of time maps to OperationCanceledException, but the task is not
                // cancelled and keeps running.
                e.printStackTrace();
                throw new OperationCanceledException(e);
            } catch (CancellationException e) {
                throw new OperationCanceledException(e);
            }
        }
    }

    static class AccountThreadFactory implements ThreadFactory {

        private int threadCount;

        private AccountThreadFactory() {}

        @Override
        public synchronized Thread newThread(@NonNull Runnable r) {
            // Threads are numbered from 0 in creation order. The synchronized method keeps the
            // increment atomic when the pool creates threads concurrently.
            return new Thread(r, "AccountManagerWrapper thread#" + threadCount++);
        }
    }

    //                ==================INNER_CLASSES==================

    class RemoveFuture<B> extends FutureTask<B> {


        public RemoveFuture(Callable<B> callable) {
            super(callable);
        }

        @Override
        protected void done() {
            super.done();
            // Runs when the task finishes, fails or is cancelled, so the queue holds only removals
            // still pending.
            pendingTasks.remove(this);
        }
    }

    abstract static class AccountCallable<B> implements Callable<B> {

        private final int timeoutMillis;
        @NonNull
        private final Lock mLock;

        protected AccountCallable(int timeoutMillis, @NonNull Lock lock) {
            this.timeoutMillis = timeoutMillis;
            mLock = lock;
        }

        @NonNull
        abstract AccountManagerFuture<B> createFuture();

        @Override
        public B call() throws Exception {
            AccountManagerFuture<B> future = null;
            try {
                // The lock is taken before the platform future is created. A removal holding the
                // write lock therefore delays even the start of other requests, not just their
                // results.
                mLock.lock();
                future = createFuture();
                // Removal passes 5000, so it waits at most 5 seconds; the other callables pass 0.
                if (timeoutMillis == 0) {
                    return future.getResult();
                } else {
                    return future.getResult(timeoutMillis, TimeUnit.MILLISECONDS);
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                if (future != null) {
                    // The platform future is cancelled first. onCancelled then lets a subclass
                    // record the failure before the exception is rethrown.
                    future.cancel(true);
                }
                onCancelled();
                throw e;
            } catch (IOException | AuthenticatorException e) {
                e.printStackTrace();
                throw e;
            } finally {
                // The lock is held for the whole wait on the result and released on every exit
                // path.
                mLock.unlock();
            }
        }

        void onCancelled() {
        }
    }

    class AddAccountCallable extends AccountCallable<Bundle> {

        private final String accountType;
        private final String authTokenType;
        private final String[] requiredFeatures;
        private final Bundle options;
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;

        public AddAccountCallable(String accountType, String authTokenType, String[] requiredFeatures, Bundle options,
                                  Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            super(0, accountLock.readLock());
            this.accountType = accountType;
            this.authTokenType = authTokenType;
            this.requiredFeatures = requiredFeatures;
            this.options = options;
            this.activity = activity;
            this.callback = callback;
            this.handler = handler;
        }

        @NonNull
        @Override
        AccountManagerFuture<Bundle> createFuture() {
            return getAccountManager().addAccount(accountType, authTokenType, requiredFeatures, options,
                    activity, callback, handler);
        }

        @Override
        public Bundle call() throws Exception {
            // Cleanup runs before super.call takes the read lock, so only waitForPendingTasks and
            // stateLock order it, not accountLock.
            return callWithCleanup();
        }

        public Bundle callWithCleanup() throws Exception {
            cleanupStaleAccounts();
            return super.call();
        }

        protected void cleanupStaleAccounts() {
            // Waiting first lets in-flight removals finish or be cancelled, so any error status
            // they write exists before the scan reads it.
            waitForPendingTasks();
            synchronized (stateLock) {
                Account[] accounts = getAccountManager().getAccountsByType("tormail.pelraro.ru");
                for (Account account : accounts) {
                    // Matches the status value that RemoveAccountCallable.onCancelled writes after
                    // a cancelled removal.
                    if ("account_value_deleting_error".equals(MailboxProfile.getAccountDeletingStatus(
                            SynchronizedAccountManagerWrapper.this, account.name))) {
                        removeStaleAccount(account);
                    }
                }
            }
        }

        private void waitForPendingTasks() {
            FutureTask<?> task;
            // poll removes each task as it is taken, so each is awaited once, and a removal queued
            // during the loop is picked up too.
            while ((task = pendingTasks.poll()) != null) {
                try {
                    // Each removal gets up to 6 seconds, so three stuck removals can delay the
                    // addition by about 18 seconds.
                    task.get(6, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    e.printStackTrace();
                    // A removal that fails or overruns is cancelled rather than retried here.
                    task.cancel(true);
                }
            }
        }

        private void removeStaleAccount(Account account) {
            getAccountManager().setUserData(account, "mark_to_remove", "remove_it");
            // This calls the platform directly, with a null callback and outside accountLock.
            AccountManagerFuture<Boolean> future = getAccountManager().removeAccount(account, null, handler);
            try {
                // The result is ignored; failures are only printed, and the loop moves on to the
                // next account.
                future.getResult(6, TimeUnit.SECONDS);
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                future.cancel(true);

            } catch (IOException | AuthenticatorException e) {
                e.printStackTrace();
            }
        }
    }

    abstract class RemoveAccountCallable<B> extends AccountCallable<B> {

        private final Account account;

        public RemoveAccountCallable(Account account) {
            // The write lock waits for all readers to release and blocks new ones until the
            // removal ends or times out.
            super(5000, accountLock.writeLock());
            this.account = account;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
        @NonNull
        @Override
        AccountManagerFuture<B> createFuture() {
            // mark this account for removal first
            getAccountManager().setUserData(account, "mark_to_remove", "remove_it");
            // Subclasses supply the actual platform removal call, which runs after the mark is
            // set.
            return createRemoveFuture();
        }

        @NonNull
        abstract AccountManagerFuture<B> createRemoveFuture();

        @Override
        void onCancelled() {
            super.onCancelled();
            // cleanupStaleAccounts looks for this status, so a cancelled removal is retried before
            // the next addition.
            getAccountManager().setUserData(account, "account_key_deleted", "account_value_deleting_error");
        }
    }


}
