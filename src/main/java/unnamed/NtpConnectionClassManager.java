/*
 * Only hands its context and network info provider to the base manager; all behavior comes from
 * the base class unchanged.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.MailRuConnectionClassManager;

/**
 * Signal indicator source for time-server round trips. The app has no time server configured, so
 * its quality stays UNKNOWN.
 */
public class NtpConnectionClassManager extends MailRuConnectionClassManager {

    public NtpConnectionClassManager(Context context, NetworkInfoProvider networkInfoProvider) {
        super(context, networkInfoProvider);
    }
}
