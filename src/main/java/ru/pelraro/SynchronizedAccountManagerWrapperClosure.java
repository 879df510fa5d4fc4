/*
 * Supplies the removal call of RemoveAccountCallable from outside the wrapper. It uses the
 * removeAccount overload that takes an activity, with the fields read when the future is created.
 */
package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import unnamed.CachedAccountManager;

class SynchronizedAccountManagerWrapperClosure extends SynchronizedAccountManagerWrapper.RemoveAccountCallable<Bundle> {

    Account account;
    Activity activity;
    AccountManagerCallback callback;
    Handler handler;
    SynchronizedAccountManagerWrapper wrapper;

    @NonNull
    @Override
    AccountManagerFuture<Bundle> createRemoveFuture() {
        // The fields are read only here, so they must be set before the callable runs.
        return wrapper.getAccountManager().removeAccount(account, activity, new CachedAccountManager.CallbackWrapper(callback, wrapper), handler);
    }

    protected SynchronizedAccountManagerWrapperClosure(SynchronizedAccountManagerWrapper wrapper) {
        // A subclass of an inner class declared outside its enclosing class must name the
        // enclosing instance this way, here the given wrapper.
        wrapper.super((Account) null);
        this.wrapper = wrapper;
    }
}
