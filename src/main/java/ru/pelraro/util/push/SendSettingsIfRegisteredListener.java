/*
 * Registration callback. A successful push registration triggers sending settings for all
 * accounts, and failures and unregistration are ignored.
 */
package ru.pelraro.util.push;

import android.content.Context;

public class SendSettingsIfRegisteredListener implements PushMessagesTransport.RegistrationListener {

    private final Context mContext;

    public SendSettingsIfRegisteredListener(Context context) {
        mContext = context;
    }

    @Override
    public void onRegistered() {
        // Through SettingsUtil, this enqueues the all-accounts task when called on the main
        // thread, or runs it in place on any other thread.
        SettingsUtil.registerAccount(mContext);
    }

    @Override
    public void onCannotRegister(Exception e) {
        //do nothing
    }

    @Override
    public void onUnregistered() {
        //do nothing
    }

    @Override
    public void onCannotUnregister(Exception e) {
        //do nothing
    }
}
