/*
 * Turns a stored provider record into IMAP and SMTP endpoint lists plus a lookup from folder name
 * to folder id. The package-private constructor fills all three from the record's folder names and
 * server infos. The public no-argument constructor leaves them empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.imap.Endpoint;
import ru.pelraro.mailbox.content.ImapFolderName;
import ru.pelraro.mailbox.content.ImapPersistProviderInfo;
import ru.pelraro.mailbox.content.ImapServerInfo;

public class ImapProviderSettings {

    private List<Endpoint> imapEndpoints = new ArrayList<>();
    private List<Endpoint> smtpEndpoints = new ArrayList<>();

    /**
     * Keyed by folder name, so if two entries share a name, the one added last keeps its id.
     */
    private final Map<String, Long> folderIds = new Hashtable<>();

    public ImapProviderSettings() {
    }

    ImapProviderSettings(ImapPersistProviderInfo imapProviderInfo) {
        for (ImapFolderName folderName : imapProviderInfo.getImapFolderNames()) {
            putFolderId(folderName.getFolderId(), folderName.getFolderName());
        }

        for (ImapServerInfo serverInfo : imapProviderInfo.getServerInfos()) {
            // The protocol must equal "imap" or "smtp" exactly, case included. Server infos with
            // any other protocol go into neither list.
            if (serverInfo.getProtocol().equals("imap")) {
                imapEndpoints.add(createEndpoint(serverInfo));
            } else if (serverInfo.getProtocol().equals("smtp")) {
                smtpEndpoints.add(createEndpoint(serverInfo));
            }
        }
    }

    private Endpoint createEndpoint(ImapServerInfo serverInfo) {
        // SSL wins over STARTTLS when both flags are set, and with neither set the endpoint uses
        // no transport security.
        Endpoint.Auth auth = Endpoint.Auth.NONE;
        if (serverInfo.isUsingSsl()) {
            auth = Endpoint.Auth.SSL;
        } else if (serverInfo.isUsingStarttls()) {
            auth = Endpoint.Auth.TLS;
        }

        Endpoint endpoint = new Endpoint(serverInfo.getHost(), serverInfo.getPort(), auth);
        Endpoint.AuthMechanism authMechanism = parseAuthMechanism(serverInfo.getAuthMechanism());
        if (authMechanism != null) {
            endpoint.setAuthMechanism(authMechanism);
        }

        return endpoint;
    }

    /**
     * valueOf needs the exact enum constant name, so a null or unmatched string yields null.
     * createEndpoint then leaves the endpoint's mechanism as the constructor set it.
     */
    private Endpoint.AuthMechanism parseAuthMechanism(String mechanism) {
        Endpoint.AuthMechanism authMechanism = null;
        if (mechanism != null) {
            try {
                authMechanism = Endpoint.AuthMechanism.valueOf(mechanism);
            } catch (IllegalArgumentException e) {
                // unknown mechanism: leave it unset
            }
        }

        return authMechanism;
    }

    public long getFolderIdByName(String name) {
        if (folderIds.containsKey(name)) {
            return folderIds.get(name);
        }
        // Returns -1 for a name that was never registered.
        return -1;
    }

    private void putFolderId(long folderId, String folderName) {
        folderIds.put(folderName, folderId);
    }

    public List<Endpoint> getImapEndpoints() {
        return imapEndpoints;
    }

    public List<Endpoint> getSmtpEndpoints() {
        return smtpEndpoints;
    }

}
