/*
 * Holds the mutable state of one mailbox session: profile, current folder, per-folder logins and
 * the transport derived from the profile. The transport is recomputed whenever the profile is set.
 * Replacing the profile also clears the folder logins and returns the context to the inbox. A copy
 * shares its folder-login map with the source but has its own profile, folder and transport
 * fields. Equality covers profile, folder and transport, but not folder logins.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import unnamed.FolderLogin;

/**
 * Обычный класс с геттерами и сеттерами состояния. Данный класс как бы декларативно
 * реализует интерфейс контекста, но просто меняет внутренние переменные.
 */
@LogConfig(logLevel = Level.I, logTag = "BaseMailboxContext")
public class BaseMailboxContext implements MailboxContext {

    private MailboxProfile mProfile;
    private long mFolderId;
    /**
     * Keyed by folder id. Adding a login for a folder that already has one replaces the entry.
     */
    private final Map<Long, FolderLogin> mFolderLogins;
    private Transport mTransport;

    public BaseMailboxContext(MailboxProfile profile) {
        mProfile = profile;
        // Starts at FOLDER_NULL. resetState() later sets the inbox, not FOLDER_NULL.
        mFolderId = MailBoxFolder.FOLDER_NULL;
        mFolderLogins = new HashMap<Long, FolderLogin>();
        // The transport must follow the profile. With a null profile, the HTTP transport is used.
        updateTransport();
    }

    private BaseMailboxContext(BaseMailboxContext context) {
        mProfile = context.mProfile;
        // The map is shared, not copied, so adding or clearing folder logins on a copy also
        // changes the original, and vice versa. setProfile on either one clears the shared map,
        // while setFolder affects only its own instance.
        mFolderLogins = context.mFolderLogins;
        mFolderId = context.mFolderId;
        mTransport = context.mTransport;
    }

    @Override
    public Transport getTransport() {
        return mTransport;
    }

    @Override
    public MailboxProfile getProfile() {
        return mProfile;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    @Override
    public FolderLogin getFolderLogin(long folderId) {
        return mFolderLogins.get(folderId);
    }

    @Override
    public Collection<FolderLogin> getFolderLogins() {
        // Returns a live view of the map values, so later adds and removes show through it.
        return mFolderLogins.values();
    }

    @Override
    public void addFolderLogin(long folderId, String folderLogin) {
        final FolderLogin folder = new FolderLogin(folderId, folderLogin);
        mFolderLogins.put(folderId, folder);
    }

    @Override
    public <P> boolean isFeatureSupported(MailFeature<P> feature, P... params) {
        final MailFeature.FeatureRequirement<P>[] requirements = feature.getRequirements();
        // Every requirement must hold, so a feature with no requirements counts as supported. The
        // same params go unchanged to each check.
        for (MailFeature.FeatureRequirement<P> requirement : requirements) {
            if (!requirement.isSatisfied(this, params)) {
                return false;
            }
        }
        return true;
    }

    void setProfile(MailboxProfile profile) {
        mProfile = profile;
        // Order matters: the transport is refreshed from the new profile, and only then are the
        // logins cleared and the folder reset to the inbox.
        updateTransport();
        resetState();
    }

    private void updateTransport() {
        if (mProfile != null) {
            mTransport = mProfile.getTransportType().createTransport();
        } else {
            mTransport = MailboxProfile.TransportType.HTTP.createTransport();
        }
    }

    void resetState() {
        mFolderLogins.clear();
        mFolderId = MailBoxFolder.FOLDER_ID_INBOX;
    }

    public void setFolder(long folderId) {
        mFolderId = folderId;
    }

    @Override
    public void clearFolderLogins() {
        mFolderLogins.clear();
    }

    @Override
    public void clearFolderLogin(long folderId) {
        mFolderLogins.remove(folderId);
    }

    @Override
    public boolean wasFolderLogin() {
        // True once any folder login has been added and not yet cleared.
        return mFolderLogins.size() > 0;
    }

    public static boolean isValidProfile(Context context, String login) {
        // A profile is valid when its login is non-empty and the authenticator does not treat it
        // as unauthorized.
        return !TextUtils.isEmpty(login) && !MailboxProfile.isUnauthorized(login, Authenticator.from(context));
    }

    public BaseMailboxContext getCopy() {
        return new BaseMailboxContext(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BaseMailboxContext that = (BaseMailboxContext) o;

        // Folder logins are left out, so two contexts that differ only in their logins are equal.
        return mFolderId == that.mFolderId
                && !(mProfile != null ? !mProfile.equals(that.mProfile) : that.mProfile != null)
                && !(mTransport != null ? !mTransport.equals(that.mTransport) : that.mTransport != null);
    }

    @Override
    public int hashCode() {
        int result = mProfile != null ? mProfile.hashCode() : 0;
        result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
        result = 31 * result + (mTransport != null ? mTransport.hashCode() : 0);
        return result;
    }
}
