/*
 * Exercises the mailbox screen helpers through their public calls only, under Robolectric with a
 * plain Application as context. Each test builds its own objects and asserts the rules callers
 * rely on. The event registry is the one shared piece: it is reached both through getInstance and
 * through from, and both must see the same registrations. A private helper builds MailBoxFolder
 * entries for the folder cache check.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.RequestCode;

import unnamed.EmptyStateDecoration;
import unnamed.EventRegistry;
import unnamed.FolderStateChecker;
import unnamed.MailtoUrlParser;

/**
 * Rules the mailbox screens rest on: request codes and their actions, the selection of the list,
 * the undo registry, the empty state, the folder cache check and mailto links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailboxUiRulesTest {

    @Test
    public void requestCodesRoundTripThroughTheirIds() {
        // Every enum value is checked, so any added code must also round-trip and keep its id
        // below 65536.
        for (RequestCode code : RequestCode.values()) {
            assertSame(code, RequestCode.from(code.id()));
            assertTrue("fits a fragment request code", code.id() < 0x10000);
        }
        // Ids that are negative or too large fall back to UNKNOWN rather than null.
        assertSame(RequestCode.UNKNOWN, RequestCode.from(-5));
        assertSame(RequestCode.UNKNOWN, RequestCode.from(100000));
    }

    @Test
    public void entityActionsMapMailAndThreadCodes() {
        // A thread code maps to the plain action, and getEntity keeps mail and thread apart.
        assertSame(EntityAction.SPAM, EntityAction.from(RequestCode.SPAM_THREAD));
        assertSame(EntityAction.Entity.MAIL, EntityAction.getEntity(RequestCode.ARCHIVE_MAIL));
        assertSame(EntityAction.Entity.THREAD, EntityAction.getEntity(RequestCode.MOVE_THREAD));
        assertSame(RequestCode.UNSUBSCRIBE_MAIL, EntityAction.UNSUBSCRIBE.getCode(EntityAction.Entity.MAIL));
        // Codes with no entity action give null, so callers must check for it.
        assertNull(EntityAction.from(RequestCode.CREATE_FOLDER));
    }

    @Test
    public void selectionCountsEachItemOnce() {
        BaseMailMessagesAdapter.StateList state = new BaseMailMessagesAdapter.StateList();
        state.select("a", true);
        // The repeated select of "a" must not count it twice.
        state.select("a", true);
        state.select("b", true);
        // Deselecting an item that was never selected adds nothing.
        state.select("c", false);
        // The expected list is in selection order: a, then b.
        assertEquals(Arrays.<Comparable<?>>asList("a", "b"), state.collect(true));
        state.select("a", false);
        assertFalse(state.isSelected("a"));
        // After "a" was deselected, removing "b" leaves nothing selected.
        state.remove("b");
        assertTrue(state.collect(true).isEmpty());
    }

    @Test
    public void undoEventsAreFoundAgainByTheirNumber() {
        EventRegistry registry = EventRegistry.getInstance(RuntimeEnvironment.getApplication());
        Object first = new Object();
        Object second = new Object();
        int firstId = registry.register(first);
        int secondId = registry.register(second);
        assertTrue(firstId != secondId);
        // The lookup through from must reach the same store as getInstance, or the first event
        // would not be found.
        assertSame(first, EventRegistry.from(RuntimeEnvironment.getApplication()).get(firstId));
        assertSame(second, registry.get(secondId));
        // A number that was never issued gives null.
        assertNull(registry.get(-1));
    }

    @Test
    public void emptyStateShowsOnlyAfterAnEmptyLoad() {
        EmptyStateDecoration decoration = EmptyStateDecoration.forMessage(android.R.string.ok);
        // Before any load, no empty state is shown, even though nothing is loaded yet.
        assertFalse(decoration.isEmptyState());
        decoration.setLoadedCount(0);
        assertTrue(decoration.isEmptyState());
        // Starting a refresh hides the empty state until the next count arrives.
        decoration.onRefreshStarted();
        assertFalse(decoration.isEmptyState());
        decoration.setLoadedCount(3);
        assertFalse(decoration.isEmptyState());
        // Without message text, even a load of zero shows no empty state.
        EmptyStateDecoration noText = EmptyStateDecoration.forMailsList();
        noText.setLoadedCount(0);
        assertFalse(noText.isEmptyState());
    }

    @Test
    public void folderCacheNeedsInboxAndParents() {
        List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();
        folders.add(folder(MailBoxFolder.FOLDER_ID_SENT, -1));
        // The sent folder alone fails because no inbox is present.
        assertFalse(new FolderStateChecker(folders).isUpToDate());
        folders.add(folder(MailBoxFolder.FOLDER_ID_INBOX, -1));
        assertTrue(new FolderStateChecker(folders).isUpToDate());
        // Folder 7 names parent 6, which is missing, so the check fails until 6 is added.
        folders.add(folder(7L, 6L));
        assertFalse(new FolderStateChecker(folders).isUpToDate());
        folders.add(folder(6L, -1));
        assertTrue(new FolderStateChecker(folders).isUpToDate());
    }

    @Test
    public void mailtoLinksGiveTheirRecipient() {
        // The query part is dropped, and only the scheme and address are kept.
        assertEquals("mailto:bob@example.com", MailtoUrlParser.parseMailtoRecipient("mailto:bob@example.com?subject=Hi"));
        // The scheme is matched case-insensitively, and %20 becomes a space.
        assertEquals("mailto:a b@example.com", MailtoUrlParser.parseMailtoRecipient("MAILTO:a%20b@example.com"));
        assertNull(MailtoUrlParser.parseMailtoRecipient("https://example.com"));
        assertNull(MailtoUrlParser.parseMailtoRecipient(null));
    }

    private static MailBoxFolder folder(long id, long parentId) {
        MailBoxFolder folder = new MailBoxFolder();
        folder.setId(id);
        // Any negative parentId, here -1, marks a top-level folder.
        folder.setSubFolder(parentId >= 0);
        folder.setParentId(parentId);
        return folder;
    }
}
