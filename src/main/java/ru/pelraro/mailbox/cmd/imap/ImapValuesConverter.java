/*
 * Converts between IMAP coordinates and the string ids used for messages and parts. A message id
 * is the folder size, UID and encoded folder name joined by slashes, and a part id appends the
 * part path to it. The parse methods reverse the builders and throw the unchecked ParseException
 * on malformed input.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import unnamed.MessageUid;
import unnamed.PartId;

public class ImapValuesConverter {

    @NonNull
    public String buildMessageId(String folder, long folderSize, long uid) {
        // Both numbers are zero-padded to 19 digits; for example, folder INBOX with size 42 and
        // UID 7 gives 0000000000000000042/0000000000000000007/INBOX.
        return String.format("%019d/%019d/%s", folderSize, uid, encodeFolderName(folder));
    }

    @NonNull
    public String toMessageId(final MessageUid uid) {
        return buildMessageId(uid.getFolderName(), uid.getFolderSize(), uid.getUid());
    }

    public String encodeFolderName(final String folder) {
        // Uri.encode percent-encodes slashes, so the name never adds a separator. It leaves
        // apostrophes as they are, so those are replaced with the HTML numeric reference.
        return Uri.encode(folder).replace("'", "&#39;");
    }

    private String decodeFolderName(final String encoded) {
        return Uri.decode(encoded.replace("&#39;", "'"));
    }

    public MessageUid parseMessageId(final String messageId) throws ParseException {
        // Exactly three slash-separated parts are required, and the first two must be base-10
        // longs.
        final String[] message_id_parts = messageId.split("/");
        if (message_id_parts.length != 3) {
            throw new ParseException("Invalid messageId " + messageId);
        }
        try {
            return new MessageUid(decodeFolderName(message_id_parts[2]),
                    Long.parseLong(message_id_parts[0], 10),
                    Long.parseLong(message_id_parts[1], 10));
        } catch (final NumberFormatException e) {
            throw new ParseException("Invalid messageId " + messageId, e);
        }
    }

    public String joinAddresses(Address... addresses) throws MessagingException {
        return TextUtils.join(", ", toUnicodeAddresses(addresses));
    }

    private String[] toUnicodeAddresses(Address[] addresses) {
        final String[] result;
        // A null array gives an empty list, so joinAddresses returns an empty string. Every entry
        // must be an InternetAddress, or the cast fails.
        if (addresses == null) {
            result = new String[0];
        } else {
            result = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                result[i] = ((InternetAddress) addresses[i]).toUnicodeString();
            }
        }
        return result;
    }

    public PartId parsePartId(String partIdStr) throws ParseException {
        final String[] ids = TextUtils.split(partIdStr, "/");
        // At least four parts are needed: three for the message id and one or more part indexes.
        // For example, a message id followed by /1/2 gives the path [1, 2].
        if (ids.length < 4) {
            throw new ParseException("Invalid partId " + partIdStr);
        }
        final MessageUid uid = parseMessageId(ids[0] + "/" + ids[1] + "/" + ids[2]);
        final List<Integer> path = new ArrayList<Integer>(ids.length - 2);
        try {
            for (int i = 3; i < ids.length; i++) {
                path.add(Integer.parseInt(ids[i]));
            }
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid partId " + partIdStr, e);
        }
        return new PartId(uid, path);
    }

    public String buildPartId(String messageId, List<Integer> integers) {
        return messageId + "/" + TextUtils.join("/", integers);
    }

    /**
     * Only ParseException is turned into false.
     */
    public boolean isValidMessageId(String messageId) {
        try {
            parseMessageId(messageId);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    public static class ParseException extends RuntimeException {
        private static final long serialVersionUID = 9099183101675103028L;

        public ParseException(String detailMessage) {
            super(detailMessage);
        }

        public ParseException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
