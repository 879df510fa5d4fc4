/*
 * Maps each background job to its tag, its JobService class and its intent action. Code that only
 * has a tag string recovers the whole entry through obtainProviderByTag, and then reads the
 * service class and the action from it.
 */
package ru.pelraro.mailbox.cmd.server;

import com.firebase.jobdispatcher.JobService;

import ru.pelraro.sync.AdvertisingSyncTaskService;
import ru.pelraro.sync.OfflineSyncTaskService;
import ru.pelraro.sync.PollLocalPushesService;
import ru.pelraro.sync.SyncSystemContactsTaskService;

/**
 * The app's scheduled jobs by their tags, each with the job service that runs it and the intent
 * action under which DirectIntentReceiver starts it.
 */
public enum ContentProvider {
    /**
     * obtainProviderByTag matches on these tags, so each tag must be unique; if two were equal,
     * the constant declared first would always win.
     */
    OFFLINE("tormail.mail.ru.offline", OfflineSyncTaskService.class, "ru.pelraro.sync.action.OFFLINE"),
    LOCAL_PUSHES("tormail.mail.ru.local_pushes", PollLocalPushesService.class, "ru.pelraro.sync.action.LOCAL_PUSHES"),
    ADVERTISING("tormail.mail.ru.content.advertising", AdvertisingSyncTaskService.class, "ru.pelraro.sync.action.ADVERTISING"),
    SYSTEM_CONTACTS("com.android.contacts", SyncSystemContactsTaskService.class, "ru.pelraro.sync.action.SYSTEM_CONTACTS");

    private final String mTag;

    private final Class<? extends JobService> mService;

    private final String mSyncAction;

    ContentProvider(String tag, Class<? extends JobService> service, String syncAction) {
        mTag = tag;
        mService = service;
        mSyncAction = syncAction;
    }

    public String getTag() {
        return mTag;
    }

    public Class<? extends JobService> getService() {
        return mService;
    }

    public String getSyncAction() {
        return mSyncAction;
    }

    /**
     * The job with this tag; an unknown tag is a programming error and throws.
     */
    public static ContentProvider obtainProviderByTag(String tag) {
        // Linear scan in declaration order. A null tag matches nothing, because the call is
        // mTag.equals(null), so it ends in the IllegalArgumentException like any other unknown
        // tag.
        for (ContentProvider provider : values()) {
            if (provider.mTag.equals(tag)) {
                return provider;
            }
        }
        throw new IllegalArgumentException("Unknown job tag " + tag);
    }
}
