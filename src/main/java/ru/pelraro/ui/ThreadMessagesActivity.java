/*
 * Shows a single mail thread by building its content fragment from the thread representation in
 * the launching intent's extras. With no representation in the intent, no fragment is created.
 */
package ru.pelraro.ui;

import android.support.v4.app.Fragment;

import ru.pelraro.fragments.mailbox.ThreadMessagesFragment;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.MailContentActivity;

/**
 * The messages of one thread, started with the view-thread action and the thread's
 * representation in thread_representation.
 */
@LogConfig(logLevel = Level.D, logTag = "ThreadMessagesActivity")
public class ThreadMessagesActivity extends MailContentActivity {

    static final String EXTRA_THREAD_REPRESENTATION = "thread_representation";

    @Override
    protected Fragment createContentFragment() {
        MailThreadRepresentation representation = getIntent().getParcelableExtra(EXTRA_THREAD_REPRESENTATION);
        // A missing or unreadable extra gives null rather than a fragment with no thread.
        return representation != null ? ThreadMessagesFragment.newInstance(representation) : null;
    }
}
