package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.ReplyMessageMenuFragment;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.MailContentActivity;

/**
 * Reads one message, started with one of the read actions and the message's header info in
 * extra_mail_header_info (from a list, a thread, a search or a new-mail notification).
 */
@LogConfig(logLevel = Level.D, logTag = "ReadActivity")
public class ReadActivity extends MailContentActivity {

    static final String EXTRA_MAIL_HEADER_INFO = "extra_mail_header_info";

    private boolean mNotificationCleared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the floating reply menu over the message: reply, reply all, forward
        if (savedInstanceState == null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.floating_menu_fragment_container, new ReplyMessageMenuFragment())
                    .commit();
        }
    }

    @Override
    protected MailViewFragment createContentFragment() {
        MailViewFragment.HeaderInfo<?> headerInfo = getHeaderInfo();
        return headerInfo != null ? MailViewFragment.newInstance(headerInfo) : null;
    }

    private MailViewFragment.HeaderInfo<?> getHeaderInfo() {
        return getIntent().getParcelableExtra(EXTRA_MAIL_HEADER_INFO);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mNotificationCleared = false;
        MailViewFragment.HeaderInfo<?> headerInfo = getHeaderInfo();
        if (headerInfo != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mail_view_fragment_container, MailViewFragment.newInstance(headerInfo), TAG_MAIL_VIEW)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * An action of the menu on the message (move, spam, delete, ...) is done: the reader leaves,
     * and its result carries the action's undo to the screen that opened it.
     */
    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && EntityAction.getEntity(requestCode) == EntityAction.Entity.MAIL) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * When the screen was opened from a new-mail notification, gives the id of its message once,
     * so that the notification is cleared; otherwise null.
     */
    public String clearIntentNotification() {
        MailViewFragment.HeaderInfo<?> headerInfo = getHeaderInfo();
        if (!mNotificationCleared && headerInfo instanceof MailViewFragment.PushMessageHeaderInfo) {
            mNotificationCleared = true;
            return headerInfo.getMailMessageId();
        }
        return null;
    }
}
