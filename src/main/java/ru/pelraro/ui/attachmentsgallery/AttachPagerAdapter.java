package ru.pelraro.ui.attachmentsgallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;

import unnamed.AttachImageFragment;
import unnamed.UnknownFileFragment;

/**
 * Gives each attachment of the gallery its page: an image page for images, the file page for
 * every other type and for pages still waiting for the message.
 *
 * @param <F> the fragment that shows the pager
 */
public class AttachPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {

    private final String mMailId;
    private final String mFrom;
    private final F mParent;
    private List<AbstractAttachHolder> mAttachments;
    private Object mPrimaryItem;

    public AttachPagerAdapter(FragmentManager fragmentManager, List<AbstractAttachHolder> attachments, String mailId,
                              String from, F parent) {
        super(fragmentManager);
        mMailId = mailId;
        mFrom = from;
        mParent = parent;
        setHolders(attachments);
    }

    private void setHolders(List<AbstractAttachHolder> attachments) {
        mAttachments = new ArrayList<AbstractAttachHolder>(attachments);
        for (AbstractAttachHolder holder : mAttachments) {
            holder.setFragment(mParent);
        }
    }

    public List<AbstractAttachHolder> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(List<AbstractAttachHolder> attachments) {
        setHolders(attachments);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAttachments.size();
    }

    @Override
    public Fragment getItem(int position) {
        AbstractAttachHolder holder = mAttachments.get(position);
        AttachInformation attach = holder.getAttach();
        Fragment fragment = isImage(attach) ? new AttachImageFragment() : new UnknownFileFragment();
        fragment.setArguments(AttachFragment.createArguments(attach, holder.getPreviewInfo(), holder.isCurrent(), mMailId, mFrom));
        return fragment;
    }

    /**
     * The page the pager shows gives the gallery its full-screen effect.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object != mPrimaryItem && mParent.getActivity() instanceof AttachmentGalleryActivity) {
            mPrimaryItem = object;
            ((AttachmentGalleryActivity) mParent.getActivity()).setImmerseEffect(((AttachFragment) object).getImmerseEffect());
        }
    }

    private static boolean isImage(AttachInformation attach) {
        // by the name's extension, as the reader's tiles tell images (IMAP gives types in capitals)
        return attach != null && AttachmentHelper.isImage(attach);
    }

    /**
     * Pages are made again when the holders change, so a page waiting for the message gets its
     * attachment.
     */
    @Override
    public int getItemPosition(Object object) {
        AttachFragment fragment = (AttachFragment) object;
        int index = 0;
        for (AbstractAttachHolder holder : mAttachments) {
            if (holder.getAttach() != null && holder.getAttach().equals(fragment.getAttachInformation())) {
                return index;
            }
            index++;
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mAttachments.get(position).getAttachName();
    }

    /**
     * A page of a known attachment.
     */
    public static class AttachHolder extends AbstractAttachHolder {

        private static final long serialVersionUID = -3166447925541049127L;

        private final AttachInformation mAttach;
        private final AttachmentGalleryActivity.PreviewInfo mPreviewInfo;
        private final boolean mCurrent;

        public AttachHolder(AttachInformation attach, AttachmentGalleryActivity.PreviewInfo previewInfo, boolean current) {
            mAttach = attach;
            mPreviewInfo = previewInfo;
            mCurrent = current;
        }

        @Override
        public AttachInformation getAttach() {
            return mAttach;
        }

        @Override
        public AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
            return mPreviewInfo;
        }

        @Override
        public boolean isCurrent() {
            return mCurrent;
        }
    }

    /**
     * A page whose attachment is known once the message has loaded.
     */
    public static class PendingAttachHolder extends AbstractAttachHolder {

        private static final long serialVersionUID = 6018870398170851823L;

        @Override
        public AttachInformation getAttach() {
            return null;
        }

        @Override
        public AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
            return null;
        }

        @Override
        public boolean isCurrent() {
            return false;
        }
    }
}
