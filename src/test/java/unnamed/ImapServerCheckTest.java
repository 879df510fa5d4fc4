/*
 * Checks the sign-in chain for an IMAP login against a GreenMail server started fresh for each
 * test. setUp starts the server, adds the account, registers the mail content provider and then
 * stores a provider record whose IMAP and SMTP entries point at the running servers and whose
 * domain pattern matches the login. check() wraps a password in fixed credentials and runs the
 * chain. Each test then reads the string carried in the returned status.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.ImapDomainMatchInfo;
import ru.pelraro.mailbox.content.ImapPersistProviderInfo;
import ru.pelraro.mailbox.content.ImapServerInfo;
import ru.pelraro.mailbox.content.InsertImapProviderCmd;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Sign-in for an IMAP account: the sign-in check finds the provider of the login's domain in the
 * database, signs in to its server (GreenMail on this machine) and tells a refused password from a
 * good one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImapServerCheckTest {

    private static final String LOGIN = "user@example.test";
    private static final String PASSWORD = "secret";

    private GreenMail greenMail;
    private Context context;

    @Before
    public void setUp() {
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        greenMail.start();
        // The account's login and password are LOGIN and PASSWORD, the same pair check() passes in
        // for the accepted case.
        greenMail.setUser(LOGIN, LOGIN, PASSWORD);

        // Registered before the insert below, which writes through this content provider under its
        // authority.
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        context = RuntimeEnvironment.getApplication();

        // the provider is stored as the sign-in stores server settings it is given
        ImapPersistProviderInfo provider = new ImapPersistProviderInfo();
        provider.setProviderName("example-test");
        // Runs after start(), so host and port are read from the running servers rather than from
        // the setups, which ask for port 0.
        provider.getServerInfos().add(server("imap", greenMail.getImap()));
        provider.getServerInfos().add(server("smtp", greenMail.getSmtp()));
        ImapDomainMatchInfo match = new ImapDomainMatchInfo();
        // Matches the domain of LOGIN; unknown.test gets no entry, and the last test relies on
        // that.
        match.setPattern("example.test");
        provider.getImapDomainMatchInfos().add(match);
        new InsertImapProviderCmd(context, provider).execute();
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private ImapServerInfo server(String protocol, AbstractServer server) {
        ImapServerInfo info = new ImapServerInfo();
        info.setProtocol(protocol);
        info.setHost(server.getBindTo());
        info.setPort(server.getPort());
        info.setUsingSsl(false);
        info.setUsingStarttls(false);
        // Neither SSL nor STARTTLS, because both GreenMail setups use the plain SMTP and IMAP
        // protocols.
        info.setAuthMechanism("PLAIN");
        return info;
    }

    private Object check(String login, String password) {
        FixedCredentialsProvider credentials = new FixedCredentialsProvider(Authenticator.Type.DEFAULT, password);
        // The same credentials object goes to both the chain and the login command.
        return new ImapServerCheckChain(credentials, new ImapProviderLoginCommand(context, login, credentials)).execute();
    }

    @Test
    public void acceptsTheRightPassword() {
        Object result = check(LOGIN, PASSWORD);
        // The first argument is only the failure message, so a mismatch prints the whole status;
        // the cast expects every result to be a CommandStatus.
        assertEquals(String.valueOf(result), "check_result_ok", ((CommandStatus<?>) result).getData());
    }

    @Test
    public void refusesAWrongPassword() {
        Object result = check(LOGIN, "wrong");
        assertEquals(String.valueOf(result), "check_result_invalid_credentials", ((CommandStatus<?>) result).getData());
    }

    @Test
    public void aDomainWithNoProviderIsAnError() {
        Object result = check("user@unknown.test", PASSWORD);
        assertEquals(String.valueOf(result), "check_result_error", ((CommandStatus<?>) result).getData());
    }
}
