/*
 * Carries a push message through a Bundle string. putPushMessage serializes the message with Java
 * object streams and stores it as Base64 text under one key. getPushMessage reverses both steps.
 */
package unnamed;

import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import ru.pelraro.util.push.PushMessage;

/**
 * Carries a push message in a sync bundle. Sync extras take only plain values, so the message
 * travels as the text of its serialized form.
 */
public final class PushMessageBundleHelper {

    private static final String EXTRA_PUSH_MESSAGE = "extra_push_message";

    private PushMessageBundleHelper() {
    }

    public static void putPushMessage(Bundle bundle, PushMessage message) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(message);
            out.close();
            // NO_WRAP keeps the encoded text on one line, and getPushMessage decodes with the same
            // flag.
            bundle.putString(EXTRA_PUSH_MESSAGE, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            // A serialization failure becomes an unchecked exception, so callers handle no checked
            // IOException.
            throw new IllegalArgumentException("Cannot put the push message", e);
        }
    }

    public static PushMessage getPushMessage(Bundle bundle) {
        String value = bundle.getString(EXTRA_PUSH_MESSAGE);
        // A bundle that never got a message returns null, as does any decode or class-lookup
        // failure below; callers must treat null as no push.
        if (value == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            try {
                return (PushMessage) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
