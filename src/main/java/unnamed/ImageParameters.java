/*
 * Describes one image request keyed by url and account, together with avatar details and cache
 * metadata (etag, max age, expiry, local flag, file path), and stores that metadata as a row of a
 * content provider. The id that addresses the row is the hash of url and account taken at
 * construction, so equal requests share a row. save goes through upsert, which checks for the row
 * with exists and then updates or inserts, and fromCursor rebuilds an instance from such a row.
 * Only instances made with the five-argument constructor, which fromCursor also uses, are written.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.Date;

import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@SuppressWarnings("WeakerAccess")
@LogConfig(logTag = "ImageParameters", logLevel = Level.D)
public class ImageParameters {
    /**
     * A single row is addressed by appending the id as a path segment.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://tormail.mail.ru.images.cache/image_parameters");
    private final String account;
    private String url;
    private String avatarEmail;
    private int size;
    private String filePath;
    private boolean persistent = false;
    private final String avatarName;
    private final String id;
    private Date expiredDate;
    private boolean localAvatar;
    private String etag;
    private long maxAge;

    public ImageParameters() {
        this(null);
    }

    /**
     * Builds a non-persistent request, so save never writes it.
     */
    public ImageParameters(String url) {
        this(url, null, null, 0, null, false, null, 0);
    }

    /**
     * Persistent request with no etag and a max age of 0 until the setters fill them.
     */
    public ImageParameters(String aUrl, String aAvatarEmail, String aAvatarName, int aAvatarSize, String aAccount) {
        this(aUrl, aAvatarEmail, aAvatarName, aAvatarSize, aAccount, true, null, 0);
    }

    /**
     * @param aPersistent   'true' to enable storing parameters to database
     */
    private ImageParameters(String aUrl, String aAvatarEmail, String aAvatarName, int aSize, String aAccount, boolean aPersistent, String aLastModified, long aMaxAge) {
        url = aUrl;
        avatarEmail = aAvatarEmail;
        avatarName = aAvatarName;
        size = aSize;
        account = aAccount;
        // Must follow the url and account assignments, since hashCode reads them; with both null
        // the id is "961" (31 * 31).
        id = String.valueOf(hashCode());
        // The last-modified argument is stored as the etag.
        etag = aLastModified;
        persistent = aPersistent;
        maxAge = aMaxAge;
    }

    /**
     * Avatars are square: width and height are both the size.
     */
    public int getWidth() {
        return size;
    }

    public int getHeight() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public void setFilePath(String aFilePath) {
        filePath = aFilePath;
    }

    public boolean isLocalAvatar() {
        return localAvatar;
    }

    public String getEmail() {
        return avatarEmail;
    }

    @Nullable
    public String getAccount() {
        return account;
    }

    public String getEtag() {
        return etag;
    }

    public long getMaxAge() {
        return maxAge;
    }

    /**
     * Stores a copy so later changes to the caller's Date don't reach this instance; the argument
     * must not be null.
     */
    public void setExpiredDate(Date aExpiredDate) {
        expiredDate = new Date(aExpiredDate.getTime());
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    @Override
    public String toString() {
        return url;
    }

    /**
     * Uses only url and account, the fields equals compares; size, avatar details and cache
     * metadata don't affect it.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return prime * result + ((account == null) ? 0 : account.hashCode());
    }

    /**
     * Null-safe comparison of url, then account, so two requests differing only in size or avatar
     * details are equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (!(object instanceof ImageParameters)) {
            return false;
        }
        ImageParameters other = (ImageParameters) object;
        if (url == null) {
            if (other.url != null) {
                return false;
            }
        } else if (!url.equals(other.url)) {
            return false;
        }
        if (account == null) {
            return other.account == null;
        } else return account.equals(other.account);
    }

    public String getId() {
        return id;
    }

    boolean isPersistent() {
        return persistent;
    }

    /**
     * Writes every column except the url, which fromCursor rebuilds; expiredDate must already be
     * set because its time is read unconditionally. The file path goes into _data.
     */
    ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", getId());
        contentValues.put("account", account);
        contentValues.put("avatar_name", avatarName);
        contentValues.put("avatar_email", avatarEmail);
        contentValues.put("size", size);
        contentValues.put("_data", filePath);
        contentValues.put("expired_date", expiredDate.getTime());
        contentValues.put("is_local_avatar", localAvatar);
        contentValues.put("etag", etag);
        contentValues.put("max_age", maxAge);
        return contentValues;
    }

    /**
     * Checks whether a row for the given parameters is stored.
     *
     * @param aParameters the parameters to look up
     */
    static boolean exists(ImageParameters aParameters, @Nullable Context aContext) {
        // Without a context no query can run, so the row is reported as absent.
        if (aContext == null) {
            return false;
        }
        boolean isExists = false;
        final Uri contentUri = CONTENT_URI.buildUpon().appendPath(aParameters.getId()).build();
        Cursor cursor = null;
        try {
            cursor = aContext.getContentResolver().query(contentUri, new String[]{"_id"}, null, null, null);
            // A null cursor counts as no row.
            if (cursor != null && cursor.getCount() > 0) {
                isExists = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }

    /**
     * Non-persistent requests are skipped without error.
     */
    public void save(Context aContext) {
        if (isPersistent()) {
            upsert(this, aContext);
        }
    }

    /**
     * Updates the stored row for the given parameters or inserts a new one.
     *
     * @param aParameters the parameters to store
     */
    private static void upsert(ImageParameters aParameters, Context context) {
        // Two provider calls: a lookup by id, then an update of that row or an insert into the
        // table URI.
        if (ImageParameters.exists(aParameters, context)) {
            Uri contentUri = CONTENT_URI.buildUpon().appendPath(aParameters.getId()).build();
            context.getContentResolver().update(contentUri, aParameters.toContentValues(), null, null);
        } else {
            context.getContentResolver().insert(CONTENT_URI, aParameters.toContentValues());
        }
    }

    /**
     * Returns a copy, or null if no expiry was set.
     */
    public Date getExpiredDate() {
        return expiredDate != null ? new Date(expiredDate.getTime()) : null;
    }

    public boolean isExpired() {
        return isExpiredAt(expiredDate);
    }

    /**
     * A null date never expires, and a date equal to now is not yet expired because after is
     * strict.
     */
    public static boolean isExpiredAt(Date expiredDate) {
        Date now = new Date();
        return expiredDate != null && now.after(expiredDate);
    }

    public void setLocalAvatar(boolean localAvatar) {
        this.localAvatar = localAvatar;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * @param cursor attached to the row from db
     * @return image parameters entry from cursor
     */
    public static ImageParameters fromCursor(Cursor cursor, Context context) {
        // Reads the columns toContentValues writes; the url is not stored, so AvatarUrlCreator
        // recreates it from email, name and size. The five-argument constructor makes the result
        // persistent and recomputes its id from the new url and account.
        String avatarEmail = cursor.getString(cursor.getColumnIndex("avatar_email"));
        String avatarName = cursor.getString(cursor.getColumnIndex("avatar_name"));
        int size = cursor.getInt(cursor.getColumnIndex("size"));
        String account = cursor.getString(cursor.getColumnIndex("account"));
        String url = AvatarUrlCreator.createUrl(context, avatarEmail, avatarName, size);
        String etag = cursor.getString(cursor.getColumnIndex("etag"));
        Long maxAge = cursor.getLong(cursor.getColumnIndex("max_age"));
        ImageParameters fetchParams = new ImageParameters(url, avatarEmail, avatarName, size, account);
        Date expiredDate = new Date(cursor.getLong(cursor.getColumnIndex("expired_date")));
        fetchParams.setExpiredDate(expiredDate);
        fetchParams.setMaxAge(maxAge);
        fetchParams.setEtag(etag);
        fetchParams.setFilePath(cursor.getString(cursor.getColumnIndex("_data")));
        fetchParams.setLocalAvatar(cursor.getInt(cursor.getColumnIndex("is_local_avatar")) != 0);
        return fetchParams;
    }
}
