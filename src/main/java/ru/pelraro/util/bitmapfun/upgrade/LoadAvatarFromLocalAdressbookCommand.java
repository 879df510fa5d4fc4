/*
 * Looks up a device contact by e-mail address and streams its photo into the caller's buffer.
 * onExecute first finds the contact id through the contacts provider's e-mail table, then opens
 * the contact's photo and copies it in 4 KB reads. Every failure path returns ERROR, and success
 * carries an expiry one day ahead.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

import unnamed.CommandResult;
import unnamed.ImageParameters;

/**
 * Copies the photo of the device contact that has the image's e-mail address into the given
 * stream. OK carries a {@link LocalAvatarResult}; an address with no contact or photo gives ERROR.
 */
@LogConfig(logLevel = Level.D, logTag = "LoadAvatarFromLocalAdressbookCommand")
public class LoadAvatarFromLocalAdressbookCommand extends CommandResult<ImageParameters, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(LoadAvatarFromLocalAdressbookCommand.class);
    /**
     * A photo from the address book is looked up again after a day.
     */
    private static final long LOCAL_AVATAR_LIFETIME_MS = TimeUnit.DAYS.toMillis(1);

    /**
     * Owned by the caller; the photo bytes are appended to whatever it already holds.
     */
    private final ByteArrayOutputStream mStream;
    private final Context mContext;

    public LoadAvatarFromLocalAdressbookCommand(ByteArrayOutputStream stream, Context context, ImageParameters params) {
        super(params);
        mStream = stream;
        mContext = context;
    }

    @Override
    protected CommandStatus<?> onExecute() {
        String email = getParams().getEmail();
        if (TextUtils.isEmpty(email)) {
            return new CommandStatus.ERROR<>();
        }
        ContentResolver resolver = mContext.getContentResolver();
        long contactId = findContactId(resolver, email);
        // A result of -1 from findContactId covers both no matching row and missing permission.
        if (contactId < 0) {
            return new CommandStatus.ERROR<>();
        }
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream photo = null;
        try {
            // The true argument asks for the high-resolution photo when the contact has one.
            photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri, true);
            if (photo == null) {
                return new CommandStatus.ERROR<>();
            }
            byte[] buffer = new byte[4096];
            int len;
            // A read returning 0 or -1 ends the copy. If a read fails midway, the bytes written so
            // far stay in the stream while the result is ERROR.
            while ((len = photo.read(buffer)) > 0) {
                mStream.write(buffer, 0, len);
            }
            return new CommandStatus.OK<>(new LocalAvatarResult(
                    new Date(System.currentTimeMillis() + LOCAL_AVATAR_LIFETIME_MS)));
        } catch (IOException | SecurityException e) {
            // SecurityException is caught too, because access to contacts can be refused at run
            // time; the exception travels in the ERROR status.
            LOG.w("can't read contact photo", e);
            return new CommandStatus.ERROR<>(e);
        } finally {
            // Closing errors are ignored so they cannot replace the status already chosen.
            if (photo != null) {
                try {
                    photo.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static long findContactId(ContentResolver resolver, String email) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID},
                    ContactsContract.CommonDataKinds.Email.ADDRESS + "=?",
                    new String[]{email}, null);
            // Only the first matching row is used when several contacts share the address.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return -1;
        } catch (SecurityException e) {
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static class LocalAvatarResult {
        private final Date mExpiredDate;

        public LocalAvatarResult(Date expiredDate) {
            mExpiredDate = expiredDate;
        }

        public Date getExpiredDate() {
            return mExpiredDate;
        }
    }
}
