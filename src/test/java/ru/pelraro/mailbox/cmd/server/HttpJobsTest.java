/*
 * Robolectric tests that run the HTTP account's commands against a MailApiServer that setUp starts
 * and points the context at. The account manager then holds LOGIN with password secret1, and a
 * BaseMailboxContext is built for that login; tearDown stops whichever server is current. Commands
 * either run directly with execute(), or go through runInMailbox, which wraps them in the
 * mailbox's request group and then reads the wrapped command's result. okData asserts an OK status
 * and unwraps its data. The expected folders, subjects and bodies are the ones that MailApiServer
 * serves for these logins.
 */
package ru.pelraro.mailbox.cmd.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.JobTestSupport.useApiServer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import ru.pelraro.JobTestSupport;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import standin.mailapi.MailApiServer;

import tormail.mail.ru.R;

import unnamed.BaseMailboxCommand;
import unnamed.ChunkResult;
import unnamed.Command;
import unnamed.CommandResult;
import unnamed.ConfigurationManager;
import unnamed.FolderLogin;
import unnamed.GetMailMessageCmd;
import unnamed.MailAuthCommandFactory;
import unnamed.SearchResultChunk;
import unnamed.SendAppStartCommand;
import unnamed.SyncMailboxCommand;
import unnamed.UrlConnectionOpener;

/**
 * The HTTP account's jobs through the app's own commands against the mail API stand-in: sign-in,
 * folders, list paging, reading, sending, configuration and start-up ping, the re-login and error
 * paths, and the folder, move, mark, filter and search commands.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {

    /**
     * Registered in setUp with the password the server accepts.
     */
    private static final String LOGIN = "user@example.test";
    /**
     * Only added with a wrong password in the sign-in test; elsewhere it is the recipient whose
     * folder subjects are read back from the server.
     */
    private static final String FRIEND = "friend@example.test";

    /**
     * Replaced in the configuration-strings test, which stops the first server and starts one fed
     * its own configuration; tearDown stops whichever one is current.
     */
    private MailApiServer mServer;
    private Context mContext;
    /**
     * Built from a profile holding only the login. Commands take its transport from it, and a
     * successful folder login is stored in it.
     */
    private MailboxContext mMailbox;

    @Before
    public void setUp() throws Exception {
        mServer = new MailApiServer();
        mContext = RuntimeEnvironment.getApplication();
        // The server must be wired in before any command runs, and the account must be in the
        // account manager before any sign-in.
        useApiServer(mContext, mServer);
        addAccount(LOGIN, "secret1");
        mMailbox = new BaseMailboxContext(new MailboxProfile(LOGIN));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void addAccount(String login, String password) {
        // Registers the account with the password that sign-in sends and sets the "type" user data
        // to DEFAULT.
        Account account = new Account(login, "tormail.pelraro.ru");
        AccountManager manager = AccountManager.get(mContext);
        manager.addAccountExplicitly(account, password, null);
        manager.setPassword(account, password);
        manager.setUserData(account, "type", "DEFAULT");
    }

    private CommandStatus<?> signIn(String login) {
        // Runs the auth command synchronously. The tests read success as OK and a rejected
        // password as NO_AUTH.
        return (CommandStatus<?>) new MailAuthCommandFactory().createCommand(mContext, login).execute();
    }

    /** Runs a server command in the mailbox's group, which signs in again when it must. */
    private Object runInMailbox(CommandResult<?, ?> command) {
        // The request's own return value is ignored; the status is taken from the wrapped
        // command's getResult, so the command's result holds the final status once the request has
        // run.
        BaseMailboxCommand.createRequest(mContext, mMailbox, command).execute();
        return command.getResult();
    }

    private Transport transport() {
        return mMailbox.getTransport();
    }

    @SuppressWarnings("unchecked")
    private static <T> T okData(Object status) {
        assertTrue("not OK: " + status, status instanceof CommandStatus.OK);
        return (T) ((CommandStatus<?>) status).getData();
    }

    private List<MailMessage> loadList(long folder, int offset, int limit) {
        // The fifth argument is true here; where a page is requested again, the same slot carries
        // a lastModified stamp.
        ChunkResult<MailMessage, MailBoxFolder> chunk = okData(runInMailbox(transport().createLoadMessagesRequestCommand(
                mContext, new LoadMailsParams<Long>(mMailbox, folder, offset, limit, true), RequestInitiator.STANDARD)));
        return chunk.getItems();
    }

    private List<String> subjects(List<MailMessage> messages) {
        // Keeps the server's order, so the assertEquals calls on subject lists also check
        // ordering.
        List<String> subjects = new ArrayList<>();
        for (MailMessage message : messages) {
            subjects.add(message.getSubject());
        }
        return subjects;
    }

    @Test
    public void signInStoresSessionAndWrongPasswordIsNoAuth() {
        assertTrue(signIn(LOGIN) instanceof CommandStatus.OK);
        // A successful sign-in leaves a session with a cookie value; the failed one for FRIEND
        // stores none.
        Session session = MailApiInterfaceProvider.readSession(mContext, LOGIN);
        assertNotNull(session.getCookieValue());

        addAccount(FRIEND, "wrong");
        assertTrue(signIn(FRIEND) instanceof CommandStatus.NO_AUTH);
        assertNull(MailApiInterfaceProvider.readSession(mContext, FRIEND));
    }

    // The password goes in the request's body, not in its URL
    @Test
    public void signInKeepsThePasswordOutOfTheUrl() {
        final List<String> urls = new ArrayList<>();
        // A context wrapper that also implements UrlConnectionOpener. The test expects the auth
        // command to open its connections through it and records each URL before opening it
        // normally.
        class Recording extends ContextWrapper implements UrlConnectionOpener {
            Recording() {
                super(mContext);
            }

            @Override
            public HttpURLConnection openConnection(URL url) throws IOException {
                urls.add(url.toString());
                return (HttpURLConnection) url.openConnection();
            }
        }
        assertTrue(new MailAuthCommandFactory().createCommand(new Recording(), LOGIN).execute() instanceof CommandStatus.OK);
        assertFalse(urls.toString(), urls.toString().contains("secret1"));
    }

    // The mailbox signs in by itself on the first request (no session yet)
    @Test
    public void foldersListPagingAndBody() {
        SyncMailboxCommand sync = new SyncMailboxCommand(mContext, mMailbox);
        // With no session stored yet, this first sync has to sign in by itself before it can list
        // the folders.
        List<MailBoxFolder> folders = okData(sync.execute());
        List<String> names = new ArrayList<>();
        for (MailBoxFolder folder : folders) {
            names.add(folder.getName());
        }
        assertTrue(names.containsAll(Arrays.asList("Inbox", "Sent", "Work")));

        // Offset 0 with limit 2 gives the first two inbox messages, "Weekly report" and "Re:
        // Welcome", and offset 2 gives the third, "Welcome".
        ChunkResult<MailMessage, MailBoxFolder> first = okData(runInMailbox(transport().createLoadMessagesRequestCommand(
                mContext, new LoadMailsParams<Long>(mMailbox, 0L, 0, 2, true), RequestInitiator.STANDARD)));
        List<MailMessage> second = loadList(0, 2, 2);
        assertEquals(Arrays.asList("Weekly report", "Re: Welcome"), subjects(first.getItems()));
        assertEquals(Collections.singletonList("Welcome"), subjects(second));
        // Requesting the first page again with the first page's lastModified stamp gives
        // NOT_MODIFIED, because nothing on the server changed in between.
        Object unchanged = runInMailbox(transport().createLoadMessagesRequestCommand(mContext,
                new LoadMailsParams<Long>(mMailbox, 0L, 0, 2, first.getLastModified()), RequestInitiator.STANDARD));
        assertTrue(String.valueOf(unchanged), unchanged instanceof CommandStatus.NOT_MODIFIED);
        // the stamp is the first page's: the app sends it with the next page too, which still comes
        ChunkResult<MailMessage, MailBoxFolder> next = okData(runInMailbox(transport().createLoadMessagesRequestCommand(
                mContext, new LoadMailsParams<Long>(mMailbox, 0L, 2, 2, first.getLastModified()), RequestInitiator.STANDARD)));
        assertEquals(Collections.singletonList("Welcome"), subjects(next.getItems()));

        // Reads the body of the message from the second page by its id.
        MailMessageContent content = okData(new GetMailMessageCmd(mContext, mMailbox,
                new GetMailMessageCmd.GetMailMessageParams(second.get(0).getId(), LOGIN), RequestInitiator.STANDARD).execute());
        assertEquals("Hello and welcome to the test mailbox.", content.getBodyPlain());
        // a message the server no longer has
        Object gone = new GetMailMessageCmd(mContext, mMailbox,
                new GetMailMessageCmd.GetMailMessageParams("999999", LOGIN), RequestInitiator.STANDARD).execute();
        // An unknown id comes back as MailCommandStatus.NO_MSG, not as a generic error.
        assertTrue(String.valueOf(gone), gone instanceof MailCommandStatus.NO_MSG);
    }

    /** The app's configuration manager, once its start-up sync has brought the server's bundle. */
    private ConfigurationManager awaitServerConfiguration() throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper so
        // posted work runs. It stops early once the new API configuration contains MESSAGES_SEND,
        // and returns the manager either way, so a timeout shows up as a failed assertion in the
        // caller.
        ConfigurationManager manager = JobTestSupport.restartConfiguration(mContext);
        for (int i = 0; i < 200 && !manager.getConfiguration().getNewApiConfig().contains("MESSAGES_SEND"); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return manager;
    }

    // The account's transport picks the send command the server's configuration names
    @Test
    public void sendDeliversToRecipientAndFilesCopyInSent() throws Exception {
        awaitServerConfiguration();
        SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
        params.setLogin(LOGIN);
        params.setFrom(LOGIN);
        params.setTo(FRIEND);
        params.setSubject("Hello friend");
        params.setMessageBodyPlain("How are you?");
        params.setSendMessageType(SendMessageType.NEW_MAIL);
        params.setSendMessageReason(SendMessageReason.NEW_MAIL);
        // The send command is chosen by the transport only after the server configuration is
        // loaded, which is why awaitServerConfiguration runs first.
        Command<?, ?> send = transport().createSendCommand(mContext, mMailbox, params, null);
        Object result = send.execute();
        assertTrue(String.valueOf(result), result instanceof CommandStatus.OK);
        // The recipient's folder 0 holds exactly the new subject, and the sender's folder 500000
        // must also list it.
        assertEquals(Collections.singletonList("Hello friend"), mServer.getSubjects(FRIEND, 0));
        assertTrue(mServer.getSubjects(LOGIN, 500000).contains("Hello friend"));
    }

    // The configuration sync that the configuration manager enqueues, and the start-up ping
    @Test
    public void configurationAndStartPing() throws Exception {
        Configuration config = awaitServerConfiguration().getConfiguration();
        // 300 is the push fetch period from the server's bundle. The configuration_content file
        // shows that the configuration was also written to the app's files directory.
        assertEquals(300, config.getLocalPushesFetchPeriodSeconds());
        assertTrue(new File(mContext.getFilesDir(), "configuration_content").exists());
        // the request names the app's version
        assertTrue(mServer.getConfigAppVersions().toString(), mServer.getConfigAppVersions().contains("1.0"));
        // The start-up ping runs directly with a null second argument and must return OK.
        Object ping = new SendAppStartCommand(mContext, null).execute();
        assertTrue(String.valueOf(ping), ping instanceof CommandStatus.OK);
    }

    // The configuration's strings reach the app's resources, one that names only a language
    // as well; with one for the device's country too, that one wins
    @Test
    public void configurationStringsWithOnlyALanguageReachTheResources() throws Exception {
        mServer.stop();
        // The new server serves two app_name strings, one with lang "enUS" and one with lang "en".
        // useApiServer is called again so the restarted configuration manager fetches from it.
        mServer = new MailApiServer(new ByteArrayInputStream(("{\"config\": {\"strings\": ["
                + "{\"key\": \"app_name\", \"value\": \"US Post\", \"lang\": \"enUS\"},"
                + "{\"key\": \"app_name\", \"value\": \"Post\", \"lang\": \"en\"}]}}").getBytes("UTF-8")));
        useApiServer(mContext, mServer);
        final ConfigurationManager manager = JobTestSupport.restartConfiguration(mContext);
        // the resources as the app's start makes them, listening to the app's configuration manager
        MailResources resources = new MailResources(CommonDataManager.from(mContext), mContext.getResources());
        // Waits until both strings are in the configuration before reading the resource; the
        // expected value is the country-specific one.
        JobTestSupport.await(() -> manager.getConfiguration().getStrings().size() == 2);
        assertEquals("US Post", resources.getString(R.string.app_name));
    }

    // a stale session is refused by the server: the mailbox group signs in again and repeats
    @Test
    @SuppressWarnings("unchecked")
    public void badSessionSignsInAgainAndServerErrorIsReported() throws Exception {
        // Stores a session whose cookie is "stale" so the first request is refused. The folders
        // still load, and the stored cookie has changed afterwards.
        MailContentProvider.getSessionDao(mContext).createOrUpdate(new Session(new MailboxProfile(LOGIN), "stale"));
        List<MailBoxFolder> folders = okData(runInMailbox(transport().createLoadFoldersCommand(mContext, mMailbox)));
        assertFalse(folders.isEmpty());
        assertFalse("stale".equals(MailApiInterfaceProvider.readSession(mContext, LOGIN).getCookieValue()));

        // A send to a recipient that is not an address; the result is an ERROR whose data carries
        // the server's error key, hence the unchecked cast.
        TornadoSendParamsImpl params = new TornadoSendParamsImpl(mMailbox);
        params.setTo("not an address");
        params.setSubject("x");
        params.setPriority(TornadoSendParams.Priority.NORMAL);
        TornadoSendCommand send = new TornadoSendCommand(mContext, mMailbox, params, TornadoSendCommand.RequestStrategy.SEND_NEW);
        send.execute();
        ExpandedTornadoResponseProcessor.ResponseError error = ((CommandStatus.ERROR<ExpandedTornadoResponseProcessor.ResponseError>) send.getResult()).getErrorData();
        assertEquals("invalid_recipient", error.errorKey);
    }

    // A protected folder is refused until the folder login with its password
    @Test
    public void protectedFolderOpensWithItsPassword() {
        // Folder 2 is refused while locked, and a wrong folder password is refused the same way.
        // The right password returns OK and is kept in mMailbox, after which the same page lists
        // "Statement".
        LoadMailsParams<Long> params = new LoadMailsParams<Long>(mMailbox, 2L, 0, 10, true);
        assertTrue(runInMailbox(transport().createLoadMessagesRequestCommand(mContext, params, RequestInitiator.STANDARD))
                instanceof CommandStatus.FOLDER_ACCESS_DENIED);
        assertTrue(runInMailbox(new FolderLoginCommand(mContext, new FolderLoginCommand.Params(mMailbox,
                new FolderLogin(2L, "wrong")))) instanceof CommandStatus.FOLDER_ACCESS_DENIED);
        okData(runInMailbox(new FolderLoginCommand(mContext, new FolderLoginCommand.Params(mMailbox,
                new FolderLogin(2L, "folderpw")))));
        assertNotNull(mMailbox.getFolderLogin(2L));
        assertEquals(Collections.singletonList("Statement"), subjects(loadList(2, 0, 10)));
    }

    @Test
    public void createdFolderIsListedAndMovedMessageLeavesItsFolder() {
        // Creates the folder and then finds it by name in a fresh listing; if the name appeared
        // twice, the last match would be kept.
        okData(runInMailbox(new CreateFolder(mContext, new CreateFolder.Params(mMailbox, "Projects"))));
        List<MailBoxFolder> folders = okData(runInMailbox(transport().createLoadFoldersCommand(mContext, mMailbox)));
        MailBoxFolder projects = null;
        for (MailBoxFolder folder : folders) {
            if ("Projects".equals(folder.getName())) {
                projects = folder;
            }
        }
        assertNotNull(projects);

        // Moves the first inbox message, so the inbox drops from three messages to two and
        // Projects holds only "Weekly report".
        String id = loadList(0, 0, 1).get(0).getId();
        okData(runInMailbox(transport().createMoveCommand(mContext, mMailbox, projects, new String[]{id})));
        assertEquals(2, loadList(0, 0, 10).size());
        assertEquals(Collections.singletonList("Weekly report"), subjects(loadList(projects.getId(), 0, 10)));

        Map<MarkOperation, List<String>> marks = new EnumMap<>(MarkOperation.class);
        // UNREAD_UNSET on the moved id leaves the message in Projects read.
        marks.put(MarkOperation.UNREAD_UNSET, Collections.singletonList(id));
        okData(runInMailbox(new MarkMessageCommand(mContext, new MarkMessageCommand.Params(mMailbox, marks))));
        assertFalse(loadList(projects.getId(), 0, 10).get(0).isUnread());
    }

    @Test
    public void filterAddedIsListedAndSearchFindsMail() {
        FilterParameters filter = new FilterParameters.Builder()
                .setFroms(Collections.singletonList("boss@example.test"))
                .setApplyToFolders(0L)
                .setMoveFolderId(1L)
                .setMarkAsRead(true)
                .build();
        // The listing holds two filters after one is added, so the server already had one before
        // the add.
        okData(runInMailbox(new AddFilterCommand(mContext, new AddFilterCommand.Params(mMailbox, filter))));
        List<Filter> filters = okData(runInMailbox(new RequestFiltersCommand(mContext, new RequestFiltersCommand.Params(mMailbox))));
        assertEquals(2, filters.size());

        MailboxSearch search = new MailboxSearch.Builder().setSearchText("meeting").build();
        // The lower-case search text finds the message whose subject is "Meeting", and only that
        // one.
        SearchResultChunk found = okData(runInMailbox(transport().createSearchCommand(mContext, mMailbox, 0, 100, 0, 0, search)));
        assertEquals(Collections.singletonList("Meeting"), subjects(found.getMessages()));
    }
}
