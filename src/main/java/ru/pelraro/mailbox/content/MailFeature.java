/*
 * Defines optional mailbox features as constants, each holding one or more requirements that
 * decide whether a given mailbox supports the feature. A requirement answers isSatisfied for a
 * MailboxContext plus parameters of the feature's type P. Most features need only an HTTP
 * transport on the mailbox profile. Saving sent-message settings needs IMAP, and the Google
 * archive action needs HTTP and also a check of its GoogleArchiveParams.
 */
package ru.pelraro.mailbox.content;

import java.util.Arrays;

import ru.pelraro.auth.Authenticator;

public class MailFeature<P> {

    public static final MailFeature<Void> UNSUBSCRIBE_MAIL = new MailFeature<Void>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> REDIRECT_MAIL = new MailFeature<Void>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> THREADS = new MailFeature<Void>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> EDIT_FOLDERS_LIST = new MailFeature<Void>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> USER_DATA = new MailFeature<Void>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> SAVE_TO_CLOUD = new MailFeature<Void>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> FILTERS = new MailFeature<Void>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> ADDRESS_BOOK = new MailFeature<Void>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> NOTIFICATIONS = new MailFeature<Void>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> ATTACHMENTS_SEARCH = new MailFeature<Void>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> SEARCH_SUGGESTIONS = new MailFeature<Void>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> SAVE_SENT_MESSAGES_SETTINGS = new MailFeature<Void>(new ImapTransportRequirement<Void>());

    /**
     * This feature has two requirements: the transport check ignores the params, while
     * GoogleArchiveRequirement demands exactly one GoogleArchiveParams.
     */
    public static final MailFeature<GoogleArchiveParams> GOOGLE_ARCHIVE_ACTION = new MailFeature<GoogleArchiveParams>(new HttpTransportRequirement<GoogleArchiveParams>(), new GoogleArchiveRequirement());

    private final FeatureRequirement<P>[] mRequirements;

    /**
     * Calling with no arguments gives an empty array, not null, so the length check is what
     * rejects a feature without requirements.
     */
    private MailFeature(FeatureRequirement<P> ... requirements) {
        if (requirements == null || requirements.length <= 0) {
            throw new IllegalArgumentException("please put checkers into params");
        }
        mRequirements = requirements;
    }

    /**
     * A copy is returned so callers cannot replace entries in the array of a shared static
     * feature; the requirement objects themselves are still shared.
     */
    public FeatureRequirement<P>[] getRequirements() {
        return Arrays.copyOf(mRequirements, mRequirements.length);
    }

    public abstract static class FeatureRequirement<T> {

        public abstract boolean isSatisfied(MailboxContext mailboxContext, T ... params);

    }

    static class BaseTransportRequirement<P> extends FeatureRequirement<P> {

        private final MailboxProfile.TransportType mTransportType;

        /**
         * The private constructors here and in the subclasses mean requirements can only be
         * created inside MailFeature.
         */
        private BaseTransportRequirement(MailboxProfile.TransportType transportType) {
            mTransportType = transportType;
        }

        /**
         * Compares enum constants by identity and ignores params, so a transport requirement gives
         * the same answer for any arguments.
         */
        @Override
        public boolean isSatisfied(MailboxContext mailboxContext, P ... params) {
            return mTransportType == mailboxContext.getProfile().getTransportType();
        }
    }

    static class ImapTransportRequirement<P> extends BaseTransportRequirement<P> {

        private ImapTransportRequirement() {
            super(MailboxProfile.TransportType.IMAP);
        }
    }

    static class HttpTransportRequirement<P> extends BaseTransportRequirement<P> {

        private HttpTransportRequirement() {
            super(MailboxProfile.TransportType.HTTP);
        }
    }

    static class GoogleArchiveRequirement extends FeatureRequirement<GoogleArchiveParams> {

        private GoogleArchiveRequirement() {
        }

        @Override
        public boolean isSatisfied(MailboxContext mailboxContext, GoogleArchiveParams ... params) {
            // A null array, zero params or several params throw rather than returning false.
            if (params == null || params.length != 1) {
                throw new IllegalArgumentException("put one param");
            }
            final GoogleArchiveParams originParam = params[0];
            // True only when the account type string equals the string form of OAUTH and the
            // account has an all-mail folder; a null accountType gives false, because equals on
            // null returns false.
            return Authenticator.Type.OAUTH.toString().equals(originParam.accountType) && originParam.hasAllMailFolder;
        }
    }

    /**
     * Immutable holder whose private fields GoogleArchiveRequirement reads directly.
     */
    public static final class GoogleArchiveParams {

        private final boolean hasAllMailFolder;

        private final String accountType;

        public GoogleArchiveParams(boolean hasAllMailFolder, String accountType) {
            this.hasAllMailFolder = hasAllMailFolder;
            this.accountType = accountType;
        }
    }
}
