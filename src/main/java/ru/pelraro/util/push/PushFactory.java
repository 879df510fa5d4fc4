/*
 * Builds a build's push pieces: the transport comes first and is passed into createUpdater, so the
 * updater works on that same transport; createLicenceInfo may return null.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.util.LicenceInfo;

/**
 * Makes the push transport of the build, the updater that keeps its registration current and the
 * licence of the push library, if it has one.
 */
public interface PushFactory {

    PushMessagesTransport createTransport(Context context);

    PushUpdater createUpdater(Context context, PushMessagesTransport transport);

    @Nullable
    LicenceInfo createLicenceInfo(Context context);
}
