/*
 * Describes the four local mark actions, setting or clearing unread and setting or clearing the
 * flag, as enum constants. Each constant bundles a log name, a method string, a changes bit index,
 * an item marker and a factory for the thread-representation database command. Callers ask a
 * constant whether an item needs changing, apply the change through setValue, read the bit to
 * record, and build the matching thread command. The public methods forward to the marker or the
 * factory held by the constant.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Keep;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.database.MarkFlagThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MarkReadThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MarkThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MarkUnFlagThreadsDbCmd;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailboxContext;

import unnamed.MailboxItem;

public enum MarkOperation {
    /**
     * Both unread constants share the read/unread bit index and differ only in the value the marker writes.
     */
    UNREAD_SET("Unread", "set",
            ChangesBitmask.READ_UNREAD_CHANGES_BIT_INDEX,
            new UnreadEntityMarker() {
                @Override
                protected boolean getOperationResult() {
                    // Target unread state written by setValue for this constant; needChangeValue
                    // compares the item against it.
                    return true;
                }
            }, new UnreadSetThreadsFactory()),
    UNREAD_UNSET("Read", "unset",
            ChangesBitmask.READ_UNREAD_CHANGES_BIT_INDEX,
            new UnreadEntityMarker() {
                @Override
                protected boolean getOperationResult() {
                    // Marks as read, so needChangeValue is true only for items that are currently
                    // unread.
                    return false;
                }
            }, new UnreadUnsetThreadsFactory()),

    /**
     * Both flag constants share the flag/unflag bit index; keep the two groups on separate bits.
     */
    FLAG_SET("Flag", "set",
            ChangesBitmask.FLAG_UNFLAG_BIT_INDEX,
            new FlagEntityMarker() {
                @Override
                protected boolean getOperationResult() {
                    // Target flagged state; with it, an already flagged item yields no change and
                    // setValue returns false.
                    return true;
                }
            }, new FlagThreadsFactory()),
    FLAG_UNSET("Unflag", "unset",
            ChangesBitmask.FLAG_UNFLAG_BIT_INDEX,
            new FlagEntityMarker() {
                @Override
                protected boolean getOperationResult() {
                    // Clears the flag, so only flagged items report a change.
                    return false;
                }
            }, new UnflagThreadsFactory());

    private final String method;
    private final int bitIndex;
    private final EntityMarker mEntityMarker;
    private final String mNameForLogger;
    /**
     * Called on every getThreadRepresentationMarkCommand call, and each factory creates a new
     * command object per call.
     */
    private ThreadsCommandFactory markThreadsLazyCommand;


    MarkOperation(String nameForLogger, String method, int bitIndex, EntityMarker entityMarker, ThreadsCommandFactory markThreadsLazyCommand) {
        mNameForLogger = nameForLogger;
        this.method = method;
        this.bitIndex = bitIndex;
        mEntityMarker = entityMarker;
        this.markThreadsLazyCommand = markThreadsLazyCommand;
    }

    @Keep
    public String getNameForLogger() {
        return mNameForLogger;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Applies the marker's target only when needChangeValue is true and returns that test, so a
     * false result means the item was left as it was.
     */
    public boolean setValue(MailboxItem item) {
        return mEntityMarker.setValue(item);
    }

    public int getBitIndex() {
        return bitIndex;
    }

    public boolean needChangeValue(MailboxItem item) {
        return mEntityMarker.needChangeValue(item);
    }

    public String getMarkableFieldName(MailboxItem item) {
        return mEntityMarker.getMarkableFieldName(item);
    }

    public boolean getOperationResult() {
        return mEntityMarker.getOperationResult();
    }

    public MarkThreadsDbCmd getThreadRepresentationMarkCommand(Context context, MarkThreadsDbCmd.MarkParams setUnreadParams, MailboxContext mailboxContext) {
        // The factory takes the mailbox context before the params, so the two arguments are passed
        // in the opposite order to this method's signature.
        return markThreadsLazyCommand.createCommand(context ,mailboxContext ,setUnreadParams);
    }


    static class UnreadSetThreadsFactory implements ThreadsCommandFactory {
        /**
         * The private constructor means only code inside MarkOperation can create the factory,
         * which the constants do once each.
         */
        private UnreadSetThreadsFactory() {}

        @Override
        public MarkThreadsDbCmd createCommand(Context context, MailboxContext mailboxContext, MarkThreadsDbCmd.MarkParams params) {
            return new MarkReadThreadsDbCmd(context, params);
        }
    }

    static class UnreadUnsetThreadsFactory implements ThreadsCommandFactory {
        private UnreadUnsetThreadsFactory() {}

        @Override
        public MarkThreadsDbCmd createCommand(Context context, MailboxContext mailboxContext, MarkThreadsDbCmd.MarkParams params) {
            // Builds a MarkReadThreadsDbCmd, the same class as UnreadSetThreadsFactory, from the
            // given params alone.
            return new MarkReadThreadsDbCmd(context, params);
        }
    }

    static class FlagThreadsFactory implements ThreadsCommandFactory {
        private FlagThreadsFactory() {}

        @Override
        public MarkThreadsDbCmd createCommand(Context context, MailboxContext mailboxContext, MarkThreadsDbCmd.MarkParams params) {
            return new MarkFlagThreadsDbCmd(context, params);
        }
    }

    static class UnflagThreadsFactory implements ThreadsCommandFactory {
        private UnflagThreadsFactory() {}

        @Override
        public MarkThreadsDbCmd createCommand(Context context, MailboxContext mailboxContext, MarkThreadsDbCmd.MarkParams params) {
            // Only the unflag command receives the mailbox context in addition to the params.
            return new MarkUnFlagThreadsDbCmd(context, params, mailboxContext);
        }
    }

    public interface ThreadsCommandFactory {
        MarkThreadsDbCmd createCommand(Context context, MailboxContext mailboxContext, MarkThreadsDbCmd.MarkParams params);
    }

    abstract static class EntityMarker implements Serializable {
        /**
         * The private constructor limits subclasses to the marker classes nested in this enum and
         * the anonymous ones in the constants.
         */
        private EntityMarker() {}

        protected abstract String getMarkableFieldName(MailboxItem item);

        public boolean setValue(MailboxItem item) {
            final boolean needChangeValue = needChangeValue(item);
            if (needChangeValue) {
                setValueInternal(item);
            }
            return needChangeValue;
        }

        protected abstract void setValueInternal(MailboxItem item);

        protected abstract boolean needChangeValue(MailboxItem item);

        protected abstract boolean getOperationResult();
    }

    abstract static class UnreadEntityMarker extends EntityMarker {
        private UnreadEntityMarker() {
            super();
        }

        protected String getMarkableFieldName(MailboxItem item) {
            return item.getReadMarkableFieldName();
        }

        protected void setValueInternal(MailboxItem item) {
            item.setUnread(getOperationResult());
        }

        protected boolean needChangeValue(MailboxItem item) {
            // XOR is true only when the current unread state differs from the target. An unread
            // item under UNREAD_SET gives true ^ true = false, and under UNREAD_UNSET gives true ^
            // false = true.
            return item.isUnread() ^ getOperationResult();
        }
    }

    abstract static class FlagEntityMarker extends EntityMarker {
        private FlagEntityMarker() {
            super();
        }

        @Override
        protected void setValueInternal(MailboxItem item) {
            item.setFlagged(getOperationResult());
        }

        @Override
        protected String getMarkableFieldName(MailboxItem item) {
            return item.getFlagMarkableFieldName();
        }

        @Override
        protected boolean needChangeValue(MailboxItem item) {
            // The same XOR rule applies to the flag: an unflagged item under FLAG_SET gives false
            // ^ true = true, so setValue flags it.
            return item.isFlagged() ^ getOperationResult();
        }
    }
}
