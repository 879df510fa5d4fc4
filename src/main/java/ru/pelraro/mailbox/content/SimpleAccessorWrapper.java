/*
 * Hands action execution to a wrapped SimpleAccessor and takes its error delegate and data
 * manager. It lets a callback that is itself an AccessibilityErrorDelegate also act as the
 * holder's error delegate.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SimpleAccessorWrapper")
public class SimpleAccessorWrapper extends SimpleAccessor {

    private final SimpleAccessor mWrapped;

    public SimpleAccessorWrapper(SimpleAccessor simpleAccessor) {
        super(simpleAccessor.getErrorListener(), simpleAccessor.getDataManager());
        mWrapped = simpleAccessor;
    }

    @Override
    void doAccess(AccessCallBackHolder holder, AccessibilityAction action) {
        mWrapped.doAccess(holder, action);
    }

    @Override
    AccessCallBackHolder createAccessHolder(AccessCallBack callBack) {
        AccessCallBackHolder holder;
        // A null callback is not an instance of the delegate type, so it also gets the wrapped
        // accessor's delegate through the superclass.
        if (!(callBack instanceof AccessibilityErrorDelegate)) {
            holder = super.createAccessHolder(callBack);
        } else {
            holder = new AccessCallBackHolder((AccessibilityErrorDelegate) callBack, callBack);
        }
        return holder;
    }
}
