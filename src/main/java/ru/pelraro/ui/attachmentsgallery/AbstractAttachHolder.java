/*
 * Describes one gallery page through its attachment, its preview tile and whether it is the
 * starting page. The holder is Serializable, while the fragment showing the page is kept only in
 * memory and can be set or cleared at any time.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.support.v4.app.Fragment;

import java.io.Serializable;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * One page of the attachment gallery: its attachment (none while the message is still loading),
 * the tile it opened from and whether it is the page the gallery opened with.
 */
public abstract class AbstractAttachHolder implements Serializable {

    /**
     * The fixed id keeps saved holders readable as long as the serialized fields stay compatible.
     */
    private static final long serialVersionUID = 1781536233542197474L;

    /**
     * Transient, so it is not serialized; after a holder is restored, this stays null until
     * setFragment is called.
     */
    private transient Fragment mFragment;

    public abstract AttachInformation getAttach();

    public abstract AttachmentGalleryActivity.PreviewInfo getPreviewInfo();

    public abstract boolean isCurrent();

    /**
     * 1 when the page knows its attachment, 0 while it waits for the message.
     */
    public int getAttachCount() {
        return getAttach() != null ? 1 : 0;
    }

    public String getAttachName() {
        // An empty name stands for an attachment not yet known, so callers never get null.
        return getAttach() != null ? getAttach().getFullName() : "";
    }

    /**
     * The fragment that shows the pages.
     */
    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public void clearFragment() {
        mFragment = null;
    }
}
