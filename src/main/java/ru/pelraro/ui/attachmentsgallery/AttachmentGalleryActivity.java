package ru.pelraro.ui.attachmentsgallery;

import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.immerse.ImmerseEffect;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.MailContentActivity;
import unnamed.ViewVisibilityAnimator;

/**
 * The attachments of a message, one a page, opened from a tile in the reader. The intent carries
 * the tapped attachment (visible_attachments), its position (start_position), the number of
 * attachments, the message (mail_id, from, folder_id) and the tile's place on screen.
 */
@LogConfig(logLevel = Level.D, logTag = "AttachmentGalleryActivity")
public class AttachmentGalleryActivity extends MailContentActivity implements AttachFragment.AttachController {

    static final String EXTRA_VISIBLE_ATTACHMENTS = "visible_attachments";
    static final String EXTRA_START_POSITION = "start_position";
    static final String EXTRA_ATTACHMENTS_COUNT = "attachments_count";

    private ImmerseEffect mImmerseEffect;

    @Override
    protected Fragment createContentFragment() {
        return new AttachmentPagerFragment();
    }

    /**
     * The pages before the message is loaded: the tapped attachment at its position, the others
     * waiting.
     */
    public List<AbstractAttachHolder> buildHolders() {
        AbstractAttachHolder visible = (AbstractAttachHolder) getIntent().getSerializableExtra(EXTRA_VISIBLE_ATTACHMENTS);
        int start = getIntent().getIntExtra(EXTRA_START_POSITION, 0);
        int count = Math.max(getIntent().getIntExtra(EXTRA_ATTACHMENTS_COUNT, 1), start + 1);
        List<AbstractAttachHolder> holders = new ArrayList<AbstractAttachHolder>(count);
        for (int i = 0; i < count; i++) {
            holders.add(i == start && visible != null ? visible : new AttachPagerAdapter.PendingAttachHolder());
        }
        return holders;
    }

    /**
     * The shown page's effect, which shows and hides the toolbar over the pages.
     */
    @Override
    public ImmerseEffect getImmerseEffect() {
        return mImmerseEffect;
    }

    /**
     * The page now shown gives its effect; the previous page's one lets go of the toolbar.
     */
    void setImmerseEffect(ImmerseEffect effect) {
        if (mImmerseEffect != null) {
            mImmerseEffect.reset();
        }
        mImmerseEffect = effect;
        mImmerseEffect.attach(this, new ViewVisibilityAnimator(findViewById(R.id.toolbar)));
    }

    /**
     * True while the toolbar is shown.
     */
    @Override
    public boolean isLoaded() {
        return mImmerseEffect != null && mImmerseEffect.isImmersed();
    }

    /**
     * Loads again the pages that have no file yet.
     */
    @Override
    public void reload() {
        if (getSupportFragmentManager().getFragments() == null) {
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AttachFragment && fragment.isAdded() && !((AttachFragment) fragment).hasDownloadedFile()) {
                ((AttachFragment) fragment).getLoadStrategy().load();
            }
        }
    }

    /**
     * Where the tapped tile was: its place in the window and its visible part.
     */
    public static class PreviewInfo implements Serializable {

        private static final long serialVersionUID = -7384541290216405193L;

        public int startX;
        public int startY;
        public int width;
        public int height;
        public int left;
        public int top;
        public int right;
        public int bottom;
    }
}
