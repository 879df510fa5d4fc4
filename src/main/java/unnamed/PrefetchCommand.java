package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class PrefetchCommand extends BaseMailboxCommand {

    /**
     * Upper bound on items a prefetch tries to have loaded in a folder.
     */
    public static final int PREFETCH_ITEMS_LIMIT = 20;
    /**
     * Folder id captured from the mailbox context at construction.
     */
    private long mFolder;

    private AtomicBoolean isStopped = new AtomicBoolean(false);

    public PrefetchCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, false);
        mFolder = mailboxContext.getFolderId();
    }

    public PrefetchCommand(Context context, MailboxContext mailboxContext, boolean async) {
        super(context, mailboxContext, async);
        mFolder = mailboxContext.getFolderId();
    }

    public long getFolderId() {
        return mFolder;
    }

    public PrefetchCommand(CommonDataManager dataManager, MailboxContext mailboxContext) {
        this(dataManager.getApplicationContext(), mailboxContext, false);
    }

    /**
     * Once stopped, new commands are silently dropped, so callbacks that chain further work end
     * the prefetch.
     */
    @Override
    public void addCommand(CommandResult<?, ?> cmd) {
        if (!isStopped.get()) {
            super.addCommand(cmd);
        }
    }

    /**
     * This method guarantees that no commands will be added after it is called and also it makes a synchronous call to
     * {@link #removeAllCommands()} method, so newly scheduled commands are not processed
     */
    public void stop() {
        // The flag is set before clearing so a command added during removal is rejected.
        isStopped.set(true);
        removeAllCommands();
    }
}
