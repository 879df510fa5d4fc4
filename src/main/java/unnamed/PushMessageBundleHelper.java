package unnamed;

import android.os.Bundle;

import ru.pelraro.util.push.PushMessage;

/**
 * Carries a push message in a sync bundle.
 */
public final class PushMessageBundleHelper {

    private static final String EXTRA_PUSH_MESSAGE = "extra_push_message";

    private PushMessageBundleHelper() {
    }

    public static void putPushMessage(Bundle bundle, PushMessage message) {
        bundle.putSerializable(EXTRA_PUSH_MESSAGE, message);
    }

    public static PushMessage getPushMessage(Bundle bundle) {
        return (PushMessage) bundle.getSerializable(EXTRA_PUSH_MESSAGE);
    }
}
