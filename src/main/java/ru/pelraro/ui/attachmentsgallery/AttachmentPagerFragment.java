/*
 * Shows a message's attachments in a swipeable pager and offers save-all and share-all actions.
 * onCreateView builds the adapter from holders supplied by the hosting AttachmentGalleryActivity,
 * then requests the message by id. When the request succeeds, applyMailContent replaces every
 * holder except the start-position one with fresh attachment data and refreshes the title and
 * menu; when it fails, the activity finishes with a mail_deleted result. Mail id, sender, start
 * position and the visible-range values are read from the activity's intent extras, not from
 * fragment arguments.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.mailbox.SaveAllAttachesEvent;
import ru.pelraro.fragments.mailbox.ShareAllAttachesEvent;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessageContent;

import tormail.mail.ru.R;

import unnamed.AbstractAccessFragment;
import unnamed.CommandResult;
import unnamed.GetMailMessageCmd;

public class AttachmentPagerFragment extends AbstractAccessFragment {
    private AttachmentPager pager;
    /**
     * Set in initPager and read by the menu, save, share and onDestroy paths, so those paths
     * assume onCreateView has run.
     */
    private AttachPagerAdapter<?> adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attach_pager_fragment, container, false);
        // The adapter must exist before the load starts, because the load's completion calls
        // applyMailContent, which reads and replaces the adapter's holders.
        initPager(view, savedInstanceState);
        loadMailMessage();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // With zero or one holder the bulk actions are removed. Otherwise they are enabled
        // together only when hasAllAttaches holds, and only if both items are present in the menu.
        if (hasSingleAttach()) {
            menu.removeItem(R.id.toolbar_action_save_all_attachments);
            menu.removeItem(R.id.toolbar_action_share_all_attachments);
        } else if (menu.findItem(R.id.toolbar_action_save_all_attachments) != null
                && menu.findItem(R.id.toolbar_action_share_all_attachments) != null) {
            MenuItem save = menu.findItem(R.id.toolbar_action_save_all_attachments);
            MenuItem share = menu.findItem(R.id.toolbar_action_share_all_attachments);
            boolean hasAllAttaches = hasAllAttaches();
            save.setEnabled(hasAllAttaches);
            share.setEnabled(hasAllAttaches);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasHandled = true;
        switch (item.getItemId()) {
            case R.id.toolbar_action_save_all_attachments:
                saveAllAttaches();
                break;
            case R.id.toolbar_action_share_all_attachments:
                shareAllAttaches();
                break;
            default:
                // Unknown items are passed to super, but false is returned whatever super reports.
                super.onOptionsItemSelected(item);
                hasHandled = false;
                break;
        }
        return hasHandled;
    }

    private Collection<AttachInformation> getAttachInfos() {
        Collection<AttachInformation> attachInfos = new ArrayList<AttachInformation>();
        Collection<? extends AbstractAttachHolder> holders = adapter.getAttachments();
        for (AbstractAttachHolder holder : holders) {
            attachInfos.add(holder.getAttach());
        }
        return attachInfos;
    }

    /**
     * Sums getAttachCount over the holders and compares the total with the adapter's page count.
     * For example, holders reporting 1, 1 and 0 against 3 pages give 2 != 3, so both bulk actions
     * stay disabled.
     */
    private boolean hasAllAttaches() {
        int counter = 0;
        for (AbstractAttachHolder holder : adapter.getAttachments()) {
            counter += holder.getAttachCount();
        }
        return counter == adapter.getCount();
    }

    private boolean hasSingleAttach() {
        // Counts holders, so an empty adapter also counts as single.
        return adapter.getAttachments().size() < 2;
    }

    private void shareAllAttaches() {
        ShareAllAttachesEvent shareAllAttaches = new ShareAllAttachesEvent(this, getAttachInfos(), getMailId(), getFrom());
        onAccessEvent(shareAllAttaches);
    }

    /**
     * Saving targets the default attachment directory; sharing uses the same attachment list, mail
     * id and sender but no directory.
     */
    private void saveAllAttaches() {
        String downloadDir = AttachmentHelper.getDefaultAttachDirectory();
        SaveAllAttachesEvent event = new SaveAllAttachesEvent(this, getAttachInfos(), getMailId(), getFrom(), downloadDir);
        onAccessEvent(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super and drops each holder's reference to this fragment.
        for (AbstractAttachHolder holder: adapter.getAttachments()) {
            holder.clearFragment();
        }
    }

    private void initPager(View parent, Bundle savedInstanceState) {
        pager = (AttachmentPager) parent.findViewById(R.id.attachments_viewpager);
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_page_margin));
        String mailId = getMailId();
        String from = getFrom();
        // The cast requires the host to be an AttachmentGalleryActivity, which supplies the
        // initial holders.
        AttachmentGalleryActivity activity = (AttachmentGalleryActivity) getActivity();
        adapter = new AttachPagerAdapter<>(getFragmentManager(), activity.buildHolders(), mailId, from, this);
        pager.setAdapter(adapter);
        // Only a fresh start jumps to the start position; after recreation the pager keeps the
        // page it restores.
        if (savedInstanceState == null) {
            pager.setCurrentItem(getStartPosition());
        }
    }

    private void applyMailContent(MailMessageContent mailContent) {
        // Order matters: attachments with ATTACHMENT disposition come first, then link
        // attachments, then cloud attachments. Position i in this merged list must match holder i
        // in the pager.
        Collection<? extends AttachInformation> attachments = mailContent.getAttachList(Attach.Disposition.ATTACHMENT);
        List<AttachInformation> newAttaches = new ArrayList<>(attachments);
        newAttaches.addAll(mailContent.getAttachLinksList());
        newAttaches.addAll(mailContent.getAttachmentsCloud());
        final List<AbstractAttachHolder> holders = new ArrayList<>(adapter.getAttachments());
        for (int i = 0; i < adapter.getAttachments().size(); i++) {
            AbstractAttachHolder holder = holders.get(i);
            // The holder at the start position is kept as is. Every other holder is rebuilt with
            // the new attachment while keeping its preview info and current flag. Example: with
            // start position 1, four holders and three merged attachments, holders 0 and 2 are
            // replaced, then the loop throws at i = 3.
            if (i != getStartPosition()) {
                if (i < newAttaches.size()) {
                    holders.set(i, new AttachPagerAdapter.AttachHolder(newAttaches.get(i),
                            holder.getPreviewInfo(), holder.isCurrent()));
                } else {
                    // The merged list is expected to be at least as long as the pager. The message
                    // carries the sizes and positions needed to diagnose a mismatch.
                    throw new IndexOutOfBoundsException("i = " + i + ", AttachList size = " + mailContent.getAttachList().size() +
                            ", AttachLinksList size = " + mailContent.getAttachLinksList().size() +
                            ", AttachmentsCloud size = " + mailContent.getAttachmentsCloud().size() +
                            ", getFirstVisiblePosition = " + getFirstVisiblePosition() +
                            ", getLastVisiblePosition = " + getLastVisiblePosition() +
                            ", attachHolders size = " + holders.size() +
                            ", attaches size = " + newAttaches.size() +
                            ", mailId = " + getMailId());
                }
            }
        }
        adapter.setAttachments(holders);
        // The title comes from the holder now shown. Invalidating the menu reruns
        // onPrepareOptionsMenu, so the bulk actions reflect the new holders.
        getActivity().setTitle(holders.get(getCurrentPosition()).getAttachName());
        getActivity().invalidateOptionsMenu();
    }

    private int getCurrentPosition() {
        // Before the pager exists, the start position is used as the current page.
        return pager == null ? getStartPosition() : pager.getCurrentItem();
    }

    private String getFrom() {
        return getArgs().getString("from");
    }

    private int getFirstVisiblePosition() {
        return getArgs().getInt("first_visible_position");
    }

    private int getLastVisiblePosition() {
        return getArgs().getInt("last_visible_position");
    }

    private Bundle getArgs() {
        // These are the extras of the activity's launching intent. If that intent carries no
        // extras this is null, and every getter below fails.
        return getActivity().getIntent().getExtras();
    }

    private String getMailId() {
        return getArgs().getString("mail_id");
    }

    private int getStartPosition() {
        return readStartPosition(getArgs());
    }

    private int readStartPosition(Bundle args) {
        // Defaults to the first page when the extra is absent.
        return args.getInt("start_position", 0);
    }

    private void loadMailMessage() {
        MailMessageAccessEvent event = new MailMessageAccessEvent(this, getMailId());
        onAccessEvent(event);
    }

    /**
     * Loads the message by id without body content and hands the result back to the fragment it
     * holds.
     */
    static class MailMessageAccessEvent extends FragmentAccessEvent<AttachmentPagerFragment> {

        private static final long serialVersionUID = 2331803449461886476L;
        private final String mMailId;

        protected MailMessageAccessEvent(AttachmentPagerFragment fragment, String mailId) {
            super(fragment);
            mMailId = mailId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().getMailMessage(holder, mMailId, this, RequestInitiator.STANDARD,
                    SelectMailContent.ContentType.EMPTY);
        }

        @Override
        public void onCommandComplete(CommandResult result) {
            AttachmentPagerFragment fragment = getFragment();
            // When getFragment returns null, the result is ignored.
            if (fragment != null) {
                GetMailMessageCmd cmd = (GetMailMessageCmd) result;
                // A failed command, or an OK result without data, is treated as a deleted message:
                // the activity finishes with RESULT_CANCELED and a mail_deleted extra.
                if (cmd.statusOK() && ((CommandStatus.OK) cmd.getResult()).getData() != null) {
                    fragment.applyMailContent((MailMessageContent) ((CommandStatus.OK) cmd.getResult()).getData());
                } else {
                    Intent intent = new Intent().putExtra("mail_deleted", true);
                    fragment.getActivity().setResult(Activity.RESULT_CANCELED, intent);
                    fragment.getActivity().finish();
                }
            }
        }
    }
}
