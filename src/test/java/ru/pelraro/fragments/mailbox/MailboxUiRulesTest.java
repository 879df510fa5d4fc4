/*
 * Unit checks, each standing alone, of small rules the mailbox screens rest on, run under
 * Robolectric with a plain Application in place of the app's own. Each test builds its subject
 * directly, drives it with a few calls and asserts the outcome: request codes and entity actions
 * map both ways, the selection list keeps each key once, the undo registry finds events by number,
 * the empty state follows the loaded count, the folder cache check needs the inbox and every
 * parent, mailto links give their recipient, the closed panel intercepts touches below the
 * toolbar, and a radio button takes its font by index. The folder helper at the end builds the
 * folders the cache check reads.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.view.RelativeLayoutPosition;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.uikit.view.FontRadioButton;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

import unnamed.EmptyStateDecoration;
import unnamed.EventRegistry;
import unnamed.FolderStateChecker;
import unnamed.MailtoUrlParser;
import unnamed.TypefaceUtil;

/**
 * Rules the mailbox screens rest on: request codes and their actions, the selection of the list,
 * the undo registry, the empty state, the folder cache check, mailto links, the touches the
 * closed panel takes and the font a radio button takes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailboxUiRulesTest {

    @Test
    public void requestCodesRoundTripThroughTheirIds() {
        for (RequestCode code : RequestCode.values()) {
            // Each code must survive id() followed by from(); two codes sharing an id would map
            // back to the same constant and fail here.
            assertSame(code, RequestCode.from(code.id()));
            // Fragment request codes must fit in 16 bits, so every id has to stay below 0x10000.
            assertTrue("fits a fragment request code", code.id() < 0x10000);
        }
        // An id outside every code's range, whether negative or too large, gives UNKNOWN rather
        // than null or an exception.
        assertSame(RequestCode.UNKNOWN, RequestCode.from(-5));
        assertSame(RequestCode.UNKNOWN, RequestCode.from(100000));
    }

    @Test
    public void entityActionsMapMailAndThreadCodes() {
        // A thread request code maps to the action it carries out, and getEntity tells whether a
        // code acts on a single mail or on a whole thread.
        assertSame(EntityAction.SPAM, EntityAction.from(RequestCode.SPAM_THREAD));
        assertSame(EntityAction.Entity.MAIL, EntityAction.getEntity(RequestCode.ARCHIVE_MAIL));
        assertSame(EntityAction.Entity.THREAD, EntityAction.getEntity(RequestCode.MOVE_THREAD));
        // getCode goes the other way, from an action and an entity back to the request code.
        assertSame(RequestCode.UNSUBSCRIBE_MAIL, EntityAction.UNSUBSCRIBE.getCode(EntityAction.Entity.MAIL));
        // A request code that has no entity action, such as creating a folder, gives null.
        assertNull(EntityAction.from(RequestCode.CREATE_FOLDER));
    }

    @Test
    public void selectionCountsEachItemOnce() {
        BaseMailMessagesAdapter.StateList state = new BaseMailMessagesAdapter.StateList();
        state.select("a", true);
        // Selecting "a" a second time adds nothing, and deselecting "c", which was never selected,
        // leaves no entry for it, so collect(true) holds only a and b.
        state.select("a", true);
        state.select("b", true);
        state.select("c", false);
        assertEquals(Arrays.<Comparable<?>>asList("a", "b"), state.collect(true));
        // Both deselecting and remove drop an entry, so after these two calls nothing is selected.
        state.select("a", false);
        assertFalse(state.isSelected("a"));
        state.remove("b");
        assertTrue(state.collect(true).isEmpty());
    }

    @Test
    public void undoEventsAreFoundAgainByTheirNumber() {
        // The registry is reached through both getInstance and from, and an id registered through
        // one is looked up through the other, so both must give the same registry.
        EventRegistry registry = EventRegistry.getInstance(RuntimeEnvironment.getApplication());
        Object first = new Object();
        Object second = new Object();
        int firstId = registry.register(first);
        int secondId = registry.register(second);
        assertTrue(firstId != secondId);
        assertSame(first, EventRegistry.from(RuntimeEnvironment.getApplication()).get(firstId));
        assertSame(second, registry.get(secondId));
        // An id that was never handed out, here -1, gives null.
        assertNull(registry.get(-1));
    }

    @Test
    public void emptyStateShowsOnlyAfterAnEmptyLoad() {
        // A decoration with a message resource starts out not empty; it reports empty only after a
        // load has told it its count.
        EmptyStateDecoration decoration = EmptyStateDecoration.forMessage(android.R.string.ok);
        assertFalse(decoration.isEmptyState());
        // A load of zero items turns the empty state on, and onRefreshStarted turns it off again
        // until the next count arrives.
        decoration.setLoadedCount(0);
        assertTrue(decoration.isEmptyState());
        decoration.onRefreshStarted();
        assertFalse(decoration.isEmptyState());
        decoration.setLoadedCount(3);
        assertFalse(decoration.isEmptyState());
        // The mails-list decoration has no text, so it does not report empty even after a load of
        // zero items.
        EmptyStateDecoration noText = EmptyStateDecoration.forMailsList();
        noText.setLoadedCount(0);
        assertFalse(noText.isEmptyState());
    }

    @Test
    public void folderCacheNeedsInboxAndParents() {
        List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();
        // Sent alone is not up to date, because the check requires the inbox to be cached.
        folders.add(folder(MailBoxFolder.FOLDER_ID_SENT, -1));
        assertFalse(new FolderStateChecker(folders).isUpToDate());
        folders.add(folder(MailBoxFolder.FOLDER_ID_INBOX, -1));
        assertTrue(new FolderStateChecker(folders).isUpToDate());
        // Folder 7 names parent 6, which is absent, so the cache is stale until folder 6 is added.
        folders.add(folder(7L, 6L));
        assertFalse(new FolderStateChecker(folders).isUpToDate());
        folders.add(folder(6L, -1));
        assertTrue(new FolderStateChecker(folders).isUpToDate());
    }

    @Test
    public void mailtoLinksGiveTheirRecipient() {
        assertEquals("mailto:bob@example.com", MailtoUrlParser.parseMailtoRecipient("mailto:bob@example.com?subject=Hi"));
        assertEquals("mailto:a b@example.com", MailtoUrlParser.parseMailtoRecipient("MAILTO:a%20b@example.com"));
        assertNull(MailtoUrlParser.parseMailtoRecipient("https://example.com"));
        assertNull(MailtoUrlParser.parseMailtoRecipient(null));
    }

    // The closed panel takes touches on the content below the toolbar, where the touch lands on
    // the layout, also when the layout does not sit at the top of its window
    @Test
    public void closedPanelTakesTouchesOnTheContentBelowTheToolbar() {
        Context context = RuntimeEnvironment.getApplication();
        // The children get the ids an inflated layout would carry, and onFinishInflate, which
        // inflation would call, is run by reflection because these views are built in code.
        RelativeLayoutPosition layout = new RelativeLayoutPosition(context);
        View content = new View(context);
        content.setId(R.id.mail_view_fragment_container);
        layout.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout toolbarLayout = new FrameLayout(context);
        toolbarLayout.setId(R.id.toolbar_layout);
        View toolbar = new View(context);
        toolbar.setId(R.id.toolbar);
        toolbarLayout.addView(toolbar, ViewGroup.LayoutParams.MATCH_PARENT, 50);
        layout.addView(toolbarLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ReflectionHelpers.callInstanceMethod(layout, "onFinishInflate");
        FrameLayout window = new FrameLayout(context);
        // The window's 100-pixel top padding puts the layout 100 pixels down its window, so the
        // layout's own coordinates differ from the window's.
        window.setPadding(0, 100, 0, 0);
        window.addView(layout);
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        layout.setPanelOpen(false);

        long now = SystemClock.uptimeMillis();
        // The toolbar is 50 tall, so in layout coordinates y = 60 falls on the content below it
        // and the touch is intercepted, while y = 20 falls on the toolbar and is not.
        assertTrue(layout.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 60, 0)));
        assertFalse(layout.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 20, 0)));
    }

    // A radio button's font attribute is the index into Fonts that the other font views take
    @Test
    public void radioButtonTakesItsFontByIndex() {
        Context context = RuntimeEnvironment.getApplication();
        // The font attribute value "0" selects the first entry of the font table, and assertSame
        // needs TypefaceUtil to hand back one shared typeface for the Roboto-Bold path.
        FontRadioButton button = new FontRadioButton(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.font, "0").build());
        assertSame(TypefaceUtil.getTypeface(context, "fonts/Roboto-Bold.ttf"), button.getTypeface());
    }

    /**
     * Builds a folder with the given id; a parent id of zero or more marks it as a subfolder of
     * that parent, and -1 marks a top-level folder.
     */
    private static MailBoxFolder folder(long id, long parentId) {
        MailBoxFolder folder = new MailBoxFolder();
        folder.setId(id);
        folder.setSubFolder(parentId >= 0);
        folder.setParentId(parentId);
        return folder;
    }
}
