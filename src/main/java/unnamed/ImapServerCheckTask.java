/*
 * Background task that tests IMAP login credentials and hands the outcome to its callback.
 * doInBackground runs checkSettings. When explicit server settings were supplied, checkSettings
 * first stores a provider for the login's domain if none exists yet. It then runs an
 * ImapServerCheckChain with fixed credentials and turns the chain's result into a message string.
 * onPostExecute adds the login, password and auth type to the result bundle before passing it on.
 */
package unnamed;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.Locator;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.ImapDomainMatchInfo;
import ru.pelraro.mailbox.content.ImapPersistProviderInfo;
import ru.pelraro.mailbox.content.ImapServerInfo;
import ru.pelraro.mailbox.content.InsertImapProviderCmd;
import ru.pelraro.mailbox.content.SelectImapProviderCmd;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

public class ImapServerCheckTask extends BaseAuthTask {
    private final Context context;
    private final Authenticator.Type authType;
    private final String login;
    private final String password;
    private final RequestArbitor requestArbitor;
    /**
     * Stays empty unless the second constructor supplies a list, which must not be null; a
     * non-empty list turns on provider saving.
     */
    private List<ImapServerInfo> servers = new ArrayList<>();

    public ImapServerCheckTask(Context context, Authenticator.Type authType, String login, String password, AuthCallback listener) {
        super(listener);
        this.context = context;
        this.authType = authType;
        requestArbitor = Locator.from(context).locate(RequestArbitor.class);
        this.login = login;
        this.password = password;
    }

    public ImapServerCheckTask(Context context, Authenticator.Type authType, String login, String password, AuthCallback listener, List<ImapServerInfo> servers) {
        this(context, authType, login, password, listener);
        this.servers = servers;
    }

    @Override
    protected Bundle doInBackground(String... params) {
        String resultMsg = checkSettings();
        Bundle result = new Bundle();
        // The value under extra_check_result is either the chain's String data or
        // check_result_error.
        result.putString("extra_check_result", resultMsg);
        return result;
    }

    public Context getContext() {
        return context;
    }

    private String checkSettings() {
        // The same credentials provider is given to both the chain and the login command.
        FixedCredentialsProvider fixedCredentialsProvider = new FixedCredentialsProvider(authType, password);
        saveProviderIfNeeded();
        ImapServerCheckChain imapServerCheckChain = new ImapServerCheckChain(fixedCredentialsProvider, new ImapProviderLoginCommand(context, login, fixedCredentialsProvider));
        // Observers registered on this task are handed to the chain.
        imapServerCheckChain.addObservers(getObservers());
        Object result = imapServerCheckChain.execute();
        // Only a CommandStatus carrying String data yields that string; any other result,
        // including null, becomes check_result_error.
        if (result instanceof CommandStatus && ((CommandStatus) result).getData() instanceof String) {
            String error = ((CommandStatus<String>) result).getData();
            return error;
        } else {
            return "check_result_error";
        }
    }

    private void saveProviderIfNeeded() {
        // Runs only when servers came from the second constructor; the lookup result then decides
        // whether a provider is stored.
        if (servers.size() > 0) {
            final SelectImapProviderCmd selectImapProviderCmd = SelectImapProviderCmd.createInstanceForLogin(context, login);
            selectImapProviderCmd.execute();
            reportSettingsResult(selectImapProviderCmd);
        }
    }

    @Analytics
    private void reportSettingsResult(SelectImapProviderCmd selectImapProviderCmd) {
        // When no stored provider matches the login, a new one is saved with the supplied servers
        // and with the domain taken from the login as its match pattern.
        if (selectImapProviderCmd.getResult().getObj() == null) {
            ImapPersistProviderInfo imapPersistProviderInfo = new ImapPersistProviderInfo();
            imapPersistProviderInfo.setImapServerInfos(servers);
            final ImapDomainMatchInfo info = new ImapDomainMatchInfo();
            String loginDomain = ImapDomainMatchInfo.getDomainFromLogin(login);
            info.setPattern(loginDomain);
            imapPersistProviderInfo.getImapDomainMatchInfos().add(info);
            new InsertImapProviderCmd(context, imapPersistProviderInfo).execute();
        }
        // This local shadows the field with the same value returned by getContext.
        Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        DomainResolution domainResolution = new DomainResolution();
        params.put("domain", String.valueOf(domainResolution.getDomainOrEmpty(selectImapProviderCmd)));
        // The domain counts as missing exactly when the lookup found nothing. So the event fires
        // only for logins that already had a stored provider, and never from a DetachedContext.
        // Example: if the lookup finds a provider, its domain goes into params and the event is
        // logged; if the lookup is empty, the provider is inserted above, the domain is empty and
        // nothing is logged.
        boolean missingDomain = domainResolution.isDomainMissing();
        if (!(context instanceof DetachedContext) && !missingDomain) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("IMAPSettingsIgnore_Event", params);
        }
    }

    @Override
    protected void onPostExecute(Bundle data) {
        // Added after the background work, so the callback receives the credentials and auth type
        // together with the check result.
        data.putString(AccountManager.KEY_ACCOUNT_NAME, login);
        data.putString(AccountManager.KEY_PASSWORD, password);
        data.putString("type", authType.toString());
        super.onPostExecute(data);
    }

    /**
     * getDomainOrEmpty must be called before isDomainMissing. The flag is only ever set and never
     * cleared, so each lookup needs a new instance.
     */
    public static class DomainResolution {
        private boolean domainMissing;

        public DomainResolution() {
        }

        public String getDomainOrEmpty(SelectImapProviderCmd selectImapProviderCmd) {
            if (selectImapProviderCmd.getResult().getObj() == null) {
                domainMissing = true;
                return "";
            } else {
                return selectImapProviderCmd.getDomain();
            }
        }

        public boolean isDomainMissing() {
            return domainMissing;
        }
    }
}
