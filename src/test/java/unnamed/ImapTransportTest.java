package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.mail.imap.IMAPStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SubjectTerm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.imap.Endpoint;
import ru.pelraro.mailbox.cmd.imap.ImapAppendMessageToFolderCommand;
import ru.pelraro.mailbox.cmd.imap.ImapDeleteMessagesCommand;
import ru.pelraro.mailbox.cmd.imap.ImapLoadFoldersCommand;
import ru.pelraro.mailbox.cmd.imap.ImapLoadMessagesCommand;
import ru.pelraro.mailbox.cmd.imap.ImapLoginCommand;
import ru.pelraro.mailbox.cmd.imap.ImapMoveMessageCommand;
import ru.pelraro.mailbox.cmd.imap.ImapPreSearchCommand;
import ru.pelraro.mailbox.cmd.imap.ImapSearchCommand;
import ru.pelraro.mailbox.cmd.imap.ImapValuesConverter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * The IMAP transport's own commands against GreenMail on this machine: sign-in (and a refused
 * password), folder list, message list with paging, move, delete, search, sending with a copy put
 * into Sent, and a lost connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImapTransportTest {

    private static final String LOGIN = "user@example.test";
    private static final String PASSWORD = "secret";

    private GreenMail greenMail;
    /**
     * Set by connect() or by the STARTTLS test, and read by the helpers and by tearDown; it stays
     * null in tests that never sign in.
     */
    private IMAPStore store;

    @Before
    public void setUp() {
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        greenMail.start();
        greenMail.setUser(LOGIN, LOGIN, PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        // The lost-connection test closes the store itself, so closing is skipped when the store
        // is no longer connected.
        if (store != null && store.isConnected()) {
            store.close();
        }
        greenMail.stop();
    }

    private ImapLoginParams params(String password) {
        // Both endpoints come from the running servers and use Endpoint.Auth.NONE. Only the
        // password varies, so one builder serves both the refused and the accepted sign-in.
        return ImapLoginParams.builder()
                .login(LOGIN)
                .password(password)
                .incomingEndpoint(new Endpoint(greenMail.getImap().getBindTo(), greenMail.getImap().getPort(), Endpoint.Auth.NONE))
                .outgoingEndpoint(new Endpoint(greenMail.getSmtp().getBindTo(), greenMail.getSmtp().getPort(), Endpoint.Auth.NONE))
                .build();
    }

    private Object login(String password) {
        return new ImapLoginCommand(params(password), new FixedCredentialsProvider(Authenticator.Type.DEFAULT, password)).execute();
    }

    private IMAPStore connect() {
        Object result = login(PASSWORD);
        // On success the status data is the connected IMAPStore; any other status fails here with
        // the status printed.
        assertTrue(String.valueOf(result), result instanceof CommandStatus.OK);
        store = (IMAPStore) ((CommandStatus<?>) result).getData();
        return store;
    }

    private void send(String subject) throws Exception {
        // The message is built on a session made by the SMTP transport type from the same params
        // used to send it.
        MimeMessage message = new MimeMessage(MailTransportType.SMTP.create(params(PASSWORD)));
        message.setFrom(new InternetAddress(LOGIN));
        // Sender and recipient are the same account, so GreenMail puts each sent message into this
        // account's INBOX.
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(LOGIN));
        message.setSubject(subject);
        message.setText("body of " + subject);
        Object result = new SendMessageCommand(message, params(PASSWORD)).execute();
        assertTrue(String.valueOf(result), result instanceof CommandStatus.OK);
    }

    private void deliver(String... subjects) throws Exception {
        for (String subject : subjects) {
            send(subject);
        }
        // Waits up to 5000 ms for as many arrivals as subjects were sent, so the following loads
        // see all of them.
        assertTrue(greenMail.waitForIncomingEmail(5000, subjects.length));
    }

    private MailBoxFolder folder(String fullName, long id) {
        MailBoxFolder folder = new MailBoxFolder();
        // Name and full name are the same, since these folders sit at the top level.
        folder.setName(fullName);
        folder.setFullName(fullName);
        folder.setId(id);
        folder.setAccountName(LOGIN);
        return folder;
    }

    private void createFolder(String name) throws Exception {
        // Needs a connected store, so every test that calls this calls connect() first; create
        // returns false if the folder could not be made.
        assertTrue(store.getFolder(name).create(Folder.HOLDS_MESSAGES));
    }

    @SuppressWarnings("unchecked")
    private List<MailMessage> load(MailBoxFolder folder, int offset, int length) {
        Object result = new ImapLoadMessagesCommand(
                new ImapLoadMessagesCommand.LoadParams(folder, Range.ofOffsetAndLength(offset, length)), store).execute();
        assertTrue(String.valueOf(result), result instanceof CommandStatus.OK);
        return ((CommandStatus<ImapLoadMessagesCommand.LoadResult>) result).getData().getMessages();
    }

    private List<String> subjects(List<MailMessage> messages) {
        List<String> subjects = new ArrayList<>();
        for (MailMessage message : messages) {
            subjects.add(message.getSubject());
        }
        return subjects;
    }

    @Test
    public void refusesAWrongPasswordAndSignsInWithTheRightOne() {
        // A refused password yields a NO_AUTH status rather than an exception.
        assertTrue(login("wrong") instanceof CommandStatus.NO_AUTH);
        assertTrue(connect().isConnected());
    }

    // An incoming server set up with STARTTLS security ("starttls" in the provider) is reached on
    // its plain port; this server offers no STARTTLS, so the session goes on in plain text
    @Test
    public void signsInToAServerSetUpWithStartTls() {
        ImapLoginParams params = ImapLoginParams.builder()
                .login(LOGIN)
                .password(PASSWORD)
                .incomingEndpoint(new Endpoint(greenMail.getImap().getBindTo(), greenMail.getImap().getPort(), Endpoint.Auth.TLS))
                .outgoingEndpoint(new Endpoint(greenMail.getSmtp().getBindTo(), greenMail.getSmtp().getPort(), Endpoint.Auth.NONE))
                .build();
        Object result = new ImapLoginCommand(params, new FixedCredentialsProvider(Authenticator.Type.DEFAULT, PASSWORD)).execute();
        assertTrue(String.valueOf(result), result instanceof CommandStatus.OK);
        // Kept in the field so tearDown closes this session as well.
        store = (IMAPStore) ((CommandStatus<?>) result).getData();
        assertTrue(store.isConnected());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsTheFolders() throws Exception {
        connect();
        createFolder("Sent");
        // Runs with a detached context and default provider settings; the folder list comes from
        // the store alone.
        Object result = new ImapLoadFoldersCommand(new DetachedContext(), new ImapProviderSettings(), LOGIN, store).execute();
        assertTrue(String.valueOf(result), result instanceof CommandStatus.OK);
        List<String> names = new ArrayList<>();
        for (MailBoxFolder folder : ((CommandStatus<List<MailBoxFolder>>) result).getData()) {
            names.add(folder.getFullName());
            if ("INBOX".equals(folder.getFullName())) {
                // INBOX must carry the fixed inbox id, whatever id other folders get.
                assertEquals(Long.valueOf(MailBoxFolder.FOLDER_ID_INBOX), folder.getId());
            }
        }
        // Sent exists only because the test created it; INBOX always exists on the server.
        assertTrue(names.toString(), names.contains("INBOX") && names.contains("Sent"));
    }

    @Test
    public void loadsTheNewestMessagesFirstPageByPage() throws Exception {
        deliver("first", "second", "third");
        connect();
        MailBoxFolder inbox = folder("INBOX", MailBoxFolder.FOLDER_ID_INBOX);
        // With three messages, offset 0 and length 2 give the two newest: third, then second.
        assertEquals(java.util.Arrays.asList("third", "second"), subjects(load(inbox, 0, 2)));
        List<MailMessage> secondPage = load(inbox, 2, 2);
        // Offset 2 and length 2 ask past the end, so only the one remaining message, the oldest,
        // comes back.
        assertEquals(Collections.singletonList("first"), subjects(secondPage));
        // Nothing has read the message yet, so it still has no SEEN flag.
        assertTrue(secondPage.get(0).isUnread());
        // The message id encodes the folder name together with the UID, and parseMessageId splits
        // them apart again.
        MessageUid uid = new ImapValuesConverter().parseMessageId(secondPage.get(0).getId());
        assertEquals("INBOX", uid.getFolderName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void movesAndDeletesMessages() throws Exception {
        deliver("spam me");
        connect();
        createFolder("Spam");
        MailBoxFolder inbox = folder("INBOX", MailBoxFolder.FOLDER_ID_INBOX);
        MailBoxFolder spam = folder("Spam", MailBoxFolder.FOLDER_ID_SPAM);
        // The UID is taken from the loaded message id, because the move command works on raw UIDs
        // and folder names.
        MessageUid uid = new ImapValuesConverter().parseMessageId(load(inbox, 0, 10).get(0).getId());

        Object moved = new ImapMoveMessageCommand(
                new ImapMoveMessageCommand.MoveParams(new long[]{uid.getUid()}, "INBOX", "Spam"), store).execute();
        assertTrue(String.valueOf(moved), moved instanceof CommandStatus.OK);
        // After the move the source folder is empty, so the move leaves no copy behind in INBOX.
        assertTrue(load(inbox, 0, 10).isEmpty());
        List<MailMessage> inSpam = load(spam, 0, 10);
        assertEquals(Collections.singletonList("spam me"), subjects(inSpam));
        // the move reports where the message went, so stored ids can follow it
        MessageUid movedUid = ((CommandStatus<UidMapping>) moved).getData().translate(uid);
        // The UID translated through the move result must equal the UID the message has now in
        // Spam.
        assertEquals(new ImapValuesConverter().parseMessageId(inSpam.get(0).getId()).getUid(), movedUid.getUid());

        // Deletion uses the new UID in Spam; the old INBOX UID would no longer match anything
        // there.
        Object deleted = new ImapDeleteMessagesCommand(
                new ImapDeleteMessagesCommand.DeleteParams("Spam", new long[]{movedUid.getUid()}), store).execute();
        assertTrue(String.valueOf(deleted), deleted instanceof CommandStatus.OK);
        assertTrue(load(spam, 0, 10).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void findsMessagesBySubject() throws Exception {
        deliver("alpha", "beta", "alpha again");
        connect();
        MailBoxFolder inbox = folder("INBOX", MailBoxFolder.FOLDER_ID_INBOX);
        // The pre-search runs the term over the given folders and returns keys only, with no
        // message contents.
        Object found = new ImapPreSearchCommand(
                new ImapPreSearchCommand.SearchParams(new SubjectTerm("alpha"), Collections.singletonList(inbox)), store).execute();
        assertTrue(String.valueOf(found), found instanceof CommandStatus.OK);
        List<MessageFolderKey> keys = ((CommandStatus<List<MessageFolderKey>>) found).getData();
        // JavaMail's SubjectTerm matches a substring regardless of case, so "alpha" and "alpha
        // again" match and "beta" does not.
        assertEquals(2, keys.size());

        // The second step loads messages for the found keys, and the result carries the total
        // count next to the messages.
        Object page = new ImapSearchCommand(store, new ImapSearchCommand.PagedSearchParams(1, 100, keys)).execute();
        assertTrue(String.valueOf(page), page instanceof CommandStatus.OK);
        ImapSearchCommand.SearchResult result = ((CommandStatus<ImapSearchCommand.SearchResult>) page).getData();
        assertEquals(2, result.getTotalCount());
        // Newest first: "alpha again" was sent after "alpha".
        assertEquals(java.util.Arrays.asList("alpha again", "alpha"), subjects(result.getMessages()));
    }

    @Test
    public void sendsAndKeepsASeenCopyInSent() throws Exception {
        deliver("hello");
        // The first delivery shows that sending through SMTP works before the copy is appended.
        assertEquals("hello", greenMail.getReceivedMessages()[0].getSubject());

        connect();
        createFolder("Sent");
        MimeMessage copy = new MimeMessage(MailTransportType.SMTP.create(params(PASSWORD)));
        copy.setFrom(new InternetAddress(LOGIN));
        copy.setRecipient(Message.RecipientType.TO, new InternetAddress(LOGIN));
        copy.setSubject("hello");
        copy.setText("body of hello");
        // Collects every progress update the append reports, so the test can check that at least
        // one arrived.
        final List<AttachmentsUploader.UploadProgress> progress = new ArrayList<>();
        // The copy is appended with the SEEN flag, which is why it loads as read below.
        Object appended = new ImapAppendMessageToFolderCommand(
                new ImapAppendMessageToFolderCommand.AppendParams(copy, "Sent", new Flags(Flags.Flag.SEEN)), store,
                new ProgressObserver<AttachmentsUploader.UploadProgress>() {
                    @Override
                    public void updateProgress(AttachmentsUploader.UploadProgress value) {
                        progress.add(value);
                    }
                }).execute();
        assertTrue(String.valueOf(appended), appended instanceof CommandStatus.OK);
        assertFalse(progress.isEmpty());

        List<MailMessage> sent = load(folder("Sent", MailBoxFolder.FOLDER_ID_SENT), 0, 10);
        assertEquals(Collections.singletonList("hello"), subjects(sent));
        assertFalse(sent.get(0).isUnread());
    }

    @Test
    public void reportsALostConnectionAsABadSession() throws Exception {
        // Signs in and then closes the store, which stays in the field so the next command runs on
        // a dead session.
        connect().close();
        Object result = new ImapLoadMessagesCommand(new ImapLoadMessagesCommand.LoadParams(
                folder("INBOX", MailBoxFolder.FOLDER_ID_INBOX), Range.ofOffsetAndLength(0, 10)), store).execute();
        // A closed store gives a BAD_SESSION status, not an exception or a generic error.
        assertTrue(String.valueOf(result), result instanceof CommandStatus.BAD_SESSION);
    }
}
