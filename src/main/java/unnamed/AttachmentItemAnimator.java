/*
 * Creates a DefaultItemAnimator with change animations turned off, so an updated item is rebound
 * in place rather than cross-faded.
 */
package unnamed;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the attachment strip in the reader: attachments appear and go without the
 * change cross-fade.
 */
public class AttachmentItemAnimator extends DefaultItemAnimator {

    public AttachmentItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
