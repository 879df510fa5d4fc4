/*
 * Supplies placeholder push components: createTransport returns a StubbedPushMessagesTransport
 * bound to the given context. createUpdater returns an updater whose update() does nothing and
 * never uses the transport. createLicenceInfo returns null, so callers must accept a missing
 * licence.
 */
package ru.pelraro.util.push.stub;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.util.LicenceInfo;
import ru.pelraro.util.push.PushFactory;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushUpdater;

public class StubbedPushFactory implements PushFactory {

    @Override
    public PushMessagesTransport createTransport(Context context) {
        return new StubbedPushMessagesTransport(context);
    }

    @Override
    public PushUpdater createUpdater(Context context, PushMessagesTransport transport) {
        return new PushUpdater() {
            @Override
            public void update() {
                // do nothing
            }
        };
    }

    @Nullable
    @Override
    public LicenceInfo createLicenceInfo(Context context) {
        return null;
    }
}
