/*
 * Holds one fixed set of incoming (IMAP) and outgoing (SMTP) settings: a host, a port and an SSL
 * flag for each, set once and read through getters. Hosts and ports are stored as given, with no
 * checks.
 */
package ru.pelraro.auth.request;

import java.io.Serializable;

/**
 * Incoming and outgoing server settings that a login screen collected for an account whose
 * provider is not known.
 */
public class MailServerParameters implements Serializable {

    /**
     * Fixed, so a serialized instance stays readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final String mImapHost;
    private final int mImapPort;
    private final boolean mImapSsl;
    private final String mSmtpHost;
    private final int mSmtpPort;
    private final boolean mSmtpSsl;

    /**
     * Argument order is IMAP host, port and SSL, then SMTP host, port and SSL.
     */
    public MailServerParameters(String imapHost, int imapPort, boolean imapSsl, String smtpHost, int smtpPort,
                                boolean smtpSsl) {
        mImapHost = imapHost;
        mImapPort = imapPort;
        mImapSsl = imapSsl;
        mSmtpHost = smtpHost;
        mSmtpPort = smtpPort;
        mSmtpSsl = smtpSsl;
    }

    public String getImapHost() {
        return mImapHost;
    }

    public int getImapPort() {
        return mImapPort;
    }

    public boolean isImapSsl() {
        return mImapSsl;
    }

    public String getSmtpHost() {
        return mSmtpHost;
    }

    public int getSmtpPort() {
        return mSmtpPort;
    }

    public boolean isSmtpSsl() {
        return mSmtpSsl;
    }
}
