/*
 * Loads mail provider presets from the app's providers.json asset and turns each one into an
 * ImapPersistProviderInfo with domain patterns, special-folder names and server entries.
 * getProviders reads and parses the file once and caches the result. parseProviders treats each
 * top-level key as a provider name and passes its object to parseProvider, which fills the record
 * through the domain, mailbox and server parsers. A separate static parser reads a single
 * IMAP/SMTP pair from a JSON string in a simpler format.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.ImapDomainMatchInfo;
import ru.pelraro.mailbox.content.ImapFolderName;
import ru.pelraro.mailbox.content.ImapPersistProviderInfo;
import ru.pelraro.mailbox.content.ImapServerInfo;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class ImapProvidersLoader {
    private final Context   context;
    /**
     * Null until the first getProviders call. parseProvider appends to it, so it must exist before
     * parsing starts.
     */
    private List<ImapPersistProviderInfo> providers;

    public ImapProvidersLoader(Context context) {
        this.context = context;
    }

    private void parseProviders(String json) throws JSONException {
        JSONObject jsonobj = new JSONObject(json);
        Iterator<String> iterator = jsonobj.keys();
        while (iterator.hasNext()) {
            String name = iterator.next();
            parseProvider(name, jsonobj.getJSONObject(name));
        }
    }

    /**
     * Reads the whole asset as UTF-8 and appends the lines without their line breaks, which valid
     * JSON does not need between tokens.
     */
    private String readProvidersJson(Context context) throws IOException {
        BufferedReader providersListReader = null;
        try {
            AssetManager assets = context.getAssets();
            InputStream providersListInputStream = assets.open("providers.json");
            providersListReader = new BufferedReader(new InputStreamReader(providersListInputStream, "UTF-8"));
            final StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = providersListReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            return stringBuilder.toString();
        } finally {
            // The reader wraps the asset stream, so closing it in finally also closes the asset
            // when reading fails.
            if (providersListReader != null) {
                providersListReader.close();
            }
        }
    }

    /**
     * Entries without a "domain-match" array are skipped entirely, while mailboxes and servers are
     * optional.
     */
    private void parseProvider(String name, JSONObject jsonProvider) throws JSONException {
        if (jsonProvider.has("domain-match")) {
            ImapPersistProviderInfo providerInfo = new ImapPersistProviderInfo();
            providerInfo.setProviderName(name);

            parseDomainMatch(providerInfo, jsonProvider);
            if (jsonProvider.has("mailboxes")) {
                parseMailboxes(providerInfo, jsonProvider);
            }
            if (jsonProvider.has("servers")) {
                parseServers(providerInfo, jsonProvider);
            }

            // Only records passing both containsImapServerInfo and containsSmtpServerInfo are
            // added to the list, and the rest are discarded.
            if (providerInfo.containsImapServerInfo() && providerInfo.containsSmtpServerInfo()) {
                providers.add(providerInfo);
            }
        }
    }

    /**
     * IMAP entries are appended before SMTP ones, and each server info is linked back to its
     * provider record.
     */
    private void parseServers(ImapPersistProviderInfo providerInfo, JSONObject json) throws JSONException {
        JSONObject jsonServers = json.getJSONObject("servers");

        for (ImapServerInfo serverInfo : parseServerList(jsonServers, "imap")) {
            serverInfo.setImapServiceInfo(providerInfo);
            providerInfo.getServerInfos().add(serverInfo);
        }

        for (ImapServerInfo serverInfo : parseServerList(jsonServers, "smtp")) {
            serverInfo.setImapServiceInfo(providerInfo);
            providerInfo.getServerInfos().add(serverInfo);
        }
    }

    /**
     * This format has one object per protocol under "imap" and "smtp", with a "host" key instead
     * of the provider file's "hostname", and a side missing host or port is skipped. A JSON error
     * is printed and whatever was parsed before it is returned, so the result holds zero, one or
     * two entries.
     */
    public static List<ImapServerInfo> parseDefaultServers(String serversInfo) {
        List<ImapServerInfo> servers = new ArrayList<ImapServerInfo>();

        try {
            JSONObject json = new JSONObject(serversInfo);
            if (json.has("imap")){
                JSONObject jsonServer = json.getJSONObject("imap");
                if (jsonServer.has("host") && jsonServer.has("port")) {
                    servers.add(parseServerInfo(jsonServer, "imap"));
                }
            }
            if (json.has("smtp")){
                JSONObject jsonServer = json.getJSONObject("smtp");
                if (jsonServer.has("host") && jsonServer.has("port")) {
                    servers.add(parseServerInfo(jsonServer, "smtp"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return servers;
    }

    /**
     * A missing key yields an immutable empty list, which the caller only iterates.
     */
    private List<ImapServerInfo> parseServerList(JSONObject json, String serverType) throws JSONException {
        if (json.has(serverType)) {
            return parseServerArray(json.getJSONArray(serverType), serverType);
        } else {
            return Collections.emptyList();
        }
    }

    private List<ImapServerInfo> parseServerArray(JSONArray jsonServerArray, String serverType) throws JSONException {
        List<ImapServerInfo> serverInfos = new ArrayList<ImapServerInfo>();
        for (int serverIndex = 0; serverIndex < jsonServerArray.length(); serverIndex++) {
            JSONObject jsonServer = jsonServerArray.getJSONObject(serverIndex);
            // ssl and starttls count as false when the key is absent.
            boolean isSsl = jsonServer.has("ssl") && jsonServer.getBoolean("ssl");
            boolean isStarttls = jsonServer.has("starttls") && jsonServer.getBoolean("starttls");

            // Entries lacking hostname or port are skipped without failing the whole provider.
            if (jsonServer.has("hostname") && jsonServer.has("port")) {
                ImapServerInfo imapServer = new ImapServerInfo();
                imapServer.setHost(jsonServer.getString("hostname"));
                imapServer.setPort(jsonServer.getInt("port"));
                imapServer.setUsingSsl(isSsl);
                imapServer.setUsingStarttls(isStarttls);
                imapServer.setProtocol(serverType);

                if (jsonServer.has("auth-mechanism")) {
                    imapServer.setAuthMechanism(jsonServer.getString("auth-mechanism"));
                }

                serverInfos.add(imapServer);
            }
        }
        return serverInfos;
    }

    /**
     * Builds an entry for parseDefaultServers. Only ssl is read here, so STARTTLS and the auth
     * mechanism are never set.
     */
    private static ImapServerInfo parseServerInfo(JSONObject jsonServer, String protocol) throws JSONException {
        ImapServerInfo serverInfo = new ImapServerInfo();
        boolean isSsl = jsonServer.has("ssl") && jsonServer.getBoolean("ssl");

        serverInfo.setHost(jsonServer.getString("host"));
        serverInfo.setPort(jsonServer.getInt("port"));
        serverInfo.setUsingSsl(isSsl);
        serverInfo.setProtocol(protocol);

        return serverInfo;
    }

    /**
     * Maps the JSON mailbox keys to the app's fixed folder ids, and any other keys are ignored.
     */
    private void parseMailboxes(ImapPersistProviderInfo providerInfo, JSONObject json) throws JSONException {
        JSONObject jsonMailboxes = json.getJSONObject("mailboxes");

        addFolderName(providerInfo, jsonMailboxes, "drafts", MailBoxFolder.FOLDER_ID_DRAFTS);
        addFolderName(providerInfo, jsonMailboxes, "spam", MailBoxFolder.FOLDER_ID_SPAM);
        addFolderName(providerInfo, jsonMailboxes, "sentmail", MailBoxFolder.FOLDER_ID_SENT);
        addFolderName(providerInfo, jsonMailboxes, "trash", MailBoxFolder.FOLDER_ID_TRASH);
        addFolderName(providerInfo, jsonMailboxes, "allmail", MailBoxFolder.FOLDER_ID_ARCHIVE);
    }

    private void addFolderName(ImapPersistProviderInfo providerInfo,
                               JSONObject json, String mailbox, long id) throws JSONException {
        if (json.has(mailbox)) {
            ImapFolderName imapFolderName = new ImapFolderName();
            imapFolderName.setFolderName(json.getString(mailbox));
            imapFolderName.setFolderId(id);
            imapFolderName.setImapServiceInfo(providerInfo);
            providerInfo.getImapFolderNames().add(imapFolderName);
        }
    }

    /**
     * Each pattern first has escaped dots unescaped and then ".*" replaced with "%". For example,
     * "mail\.ex\..*" becomes "mail.ex..*" and then "mail.ex.%".
     */
    private void parseDomainMatch(ImapPersistProviderInfo providerInfo, JSONObject json) throws JSONException {
        JSONArray jsonDomainMatch = json.getJSONArray("domain-match");
        for (int index = 0; index < jsonDomainMatch.length(); index++) {
            ImapDomainMatchInfo imapDomainMatchInfo = new ImapDomainMatchInfo();
            imapDomainMatchInfo.setImapServiceInfo(providerInfo);
            String pattern = jsonDomainMatch.getString(index);
            pattern = pattern.replace("\\.", ".").replace(".*", "%");
            imapDomainMatchInfo.setPattern(pattern);
            providerInfo.getImapDomainMatchInfos().add(imapDomainMatchInfo);
        }
    }

    public List<ImapPersistProviderInfo> getProviders() throws IOException, JSONException {
        // Parsing runs only on the first call. The list is assigned before parsing, so if reading
        // or parsing throws, later calls return the providers added before the failure and do not
        // retry.
        if (providers == null) {
            providers = new ArrayList<>();
            parseProviders(readProvidersJson(context));
        }
        return providers;
    }
}
