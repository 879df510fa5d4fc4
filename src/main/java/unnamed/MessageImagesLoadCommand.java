/*
 * Requests avatar drawables through the application's image loader, first for a message's sender,
 * then for each parsed To address, then for each parsed CC address. The parameters travel in
 * ImagesParams and are read back through getParams. The command returns an OK status once the
 * requests have been made.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Loads images for sender, all addresses in the recipients list and all addresses in the CC list.
 */
public class MessageImagesLoadCommand extends CommandResult {

    /**
     * Value holder for the content and the login; equals and hashCode compare both fields, and two
     * nulls count as equal.
     */
    public static class ImagesParams {
        private final MailMessageContent content;
        private final String login;

        public ImagesParams(String login, MailMessageContent mailMessageContent) {
            content = mailMessageContent;
            this.login = login;
        }

        public MailMessageContent getContent() {
            return content;
        }

        public String getLogin() {
            return login;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ImagesParams)) return false;

            ImagesParams that = (ImagesParams) o;

            if (content != null ? !content.equals(that.content) : that.content != null) return false;
            if (login != null ? !login.equals(that.login) : that.login != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = content != null ? content.hashCode() : 0;
            // Standard multiply-by-31 combination, consistent with equals.
            result = 31 * result + (login != null ? login.hashCode() : 0);
            return result;
        }
    }

    /**
     * Used to look up the image loader and passed to every avatar request.
     */
    private Context context;

    @Override
    protected Object onExecute() {
        return loadImages();
    }

    public MessageImagesLoadCommand(Context context, ImagesParams params){
        super(params);
        this.context = context;
    }

    protected CommandStatus loadImages(){
        // The application context must be a MailApplication, or this cast throws.
        MailImageLoader imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        MailMessageContent mailMessageContent = ((ImagesParams) getParams()).getContent();
        // The sender's avatar is requested with the From address and the name part of the full
        // From string.
        imageLoader.getAvatarDrawable(mailMessageContent.getFrom(),
                extractFirstName(mailMessageContent.getFromFull()), context, ((ImagesParams) getParams()).getLogin());

        loadAddressImages(mailMessageContent.getTo(), imageLoader);
        loadAddressImages(mailMessageContent.getCC(), imageLoader);
        return new CommandStatus.OK();
    }

    /**
     * Returns the name of the first address parsed from the full string, or an empty string when
     * the input is null or parses to no addresses.
     */
    private String extractFirstName(String fullName){
        String firstName = "";
        if (fullName == null){
            firstName = "";
        }else {
            ParsedAddress[] parsedAddresses = AddressListParser.parseToken(fullName);
            if (parsedAddresses.length > 0){
                firstName = parsedAddresses[0].getName();
            }
        }
        return firstName;
    }

    private void loadAddressImages(String addressesString, MailImageLoader imageLoader){
        // A null To or CC string requests nothing; otherwise every parsed address gets its own
        // request with its own name.
        if (addressesString != null) {
            ParsedAddress[] parsedAddresses = AddressListParser.parseToken(addressesString);
            for (int i = 0; i < parsedAddresses.length; i++) {
                String firstName = parsedAddresses[i].getName();
                imageLoader.getAvatarDrawable(parsedAddresses[i].getEmail(), firstName,
                        context, ((ImagesParams) getParams()).getLogin());
            }
        }
    }
}
