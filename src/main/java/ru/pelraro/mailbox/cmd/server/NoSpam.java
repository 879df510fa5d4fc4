/*
 * A MoveMessage command whose params add a fixed "nospam" parameter with the value "1", declared
 * through a GET Param annotation.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "NoSpam")
public class NoSpam extends MoveMessage {

    public NoSpam(Context context, NoSpam.Params params) {
        super(context, params);
    }

    public static class Params extends MoveMessage.Params {

        /**
         * Passes 0L as the second MoveMessage.Params argument together with the given ids.
         */
        public Params(MailboxContext mailboxContext, String... mailIds) {
            super(mailboxContext, 0L, mailIds);
        }

        /**
         * Static, so all instances share the same value "1".
         */
        @Param(method = HttpMethod.GET, name = "nospam")
        private static final String NO_SPAM = String.valueOf(1);

        @Override
        public int hashCode() {
            // Derived from the parent hash and a constant, so two params with equal parent hashes
            // still have equal hashes here.
            return super.hashCode() * 31 + NO_SPAM.hashCode();
        }

        @Override
        public String toString() {
            return super.toString() + " mMessageIds = " + Arrays.toString(mIdsToMove);
        }
    }

}
