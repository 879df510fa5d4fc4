/*
 * Registry that maps each (message type, reason) pair to a factory producing the send command for
 * it. Callers register factories with addFactory and later resolve one with getFactory, which
 * builds an equal Pair key for the lookup.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.v4.util.Pair;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessageParams;

import unnamed.Command;
import unnamed.ProgressObserver;
import unnamed.AttachmentsUploader;

public class SendCommandFactoryBuilder {

    public static interface SendCommandFactory {
        Command createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.UploadProgress> progressObserver);
    }

    /**
     * Lookups work with a fresh Pair because Pair equality compares both members; not
     * synchronized, so concurrent registration needs external locking.
     */
    private final Map<Pair<SendMessageType, SendMessageReason>, SendCommandFactory> mFactories = new HashMap<Pair<SendMessageType, SendMessageReason>, SendCommandFactory>();

    public void addFactory(SendMessageType type, SendMessageReason reason, SendCommandFactory factory) {
        Pair<SendMessageType, SendMessageReason> key = new Pair<SendMessageType, SendMessageReason>(type, reason);
        // Registering the same type and reason again replaces the earlier factory.
        mFactories.put(key, factory);
    }

    public SendCommandFactory getFactory(SendMessageType type, SendMessageReason reason) {
        Pair<SendMessageType, SendMessageReason> key = new Pair<SendMessageType, SendMessageReason>(type, reason);
        SendCommandFactory factory = mFactories.get(key);
        // An unregistered combination throws UnsupportedOperationException, so getFactory never
        // returns null.
        if (factory == null) {
            throw new UnsupportedOperationException("Operation is not supported");
        }
        return factory;
    }
}
