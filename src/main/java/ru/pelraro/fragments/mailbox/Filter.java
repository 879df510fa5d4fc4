/*
 * Defines the mail list filters shown in a spinner, each with an icon, a title, an optional
 * empty-list text, a binder that builds its views and an optional search factory. ALL uses the
 * short constructor, so asking it for a search factory or an empty text throws
 * UnsupportedOperationException. getView and getDropDownView hand the enum constant to its binder:
 * ALL shows the folder name with an unread counter, the others show the folder name with the
 * filter title beneath. Search factories build a MailboxSearch limited to the given folder.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.uikit.view.HighlightedTextView;

import tormail.mail.ru.R;

public enum Filter {
    ALL(R.drawable.ic_filter_spinner_all,
            R.string.filter_all,
            new AllFilterBinder()) ,
    UNREAD(R.drawable.ic_filter_spinner_unread,
            R.string.filter_unread,
            R.string.filter_no_messages_unread,
            new FilterBinder(),
            new UnreadSearchFactory()),
    FLAG(R.drawable.ic_filter_spinner_flag,
            R.string.filter_flagged,
            R.string.filter_no_messages_flagged,
            new FilterBinder(),
            new FlaggedSearchFactory()),
    WITH_ATTACHMENTS(R.drawable.ic_filter_spinner_attach,
            R.string.filter_with_attachments,
            R.string.filter_no_messages_with_attachments,
            new FilterBinder(),
            new AllSearchFactory());

    @DrawableRes
    private final int mIconResId;
    @StringRes
    private final int mTitleResId;
    @StringRes
    private final int mEmptyTextResId;
    private final SearchFactory mSearchFactory;
    private final FilterBinder mFilterBinder;

    /**
     * Stores 0 as the empty text and null as the search factory, which the getters below treat as
     * absent.
     */
    Filter(@DrawableRes int iconResId, @StringRes int titleResId, FilterBinder filterBinder) {
        this(iconResId, titleResId, 0, filterBinder, null);
    }

    Filter(@DrawableRes int iconResId,
                    @StringRes int titleResId,
                    @StringRes int emptyTextResId,
                    FilterBinder filterBinder,
                    SearchFactory factory) {
        mIconResId = iconResId;
        mTitleResId = titleResId;
        mEmptyTextResId = emptyTextResId;
        mFilterBinder = filterBinder;
        mSearchFactory = factory;
    }

    public View getView(Context context, LayoutInflater inflater, ViewGroup parent, MailBoxFolder folder) {
        return mFilterBinder.getView(context, inflater, this, parent, folder);
    }

    public View getDropDownView(LayoutInflater inflater, boolean selected, View convertView, ViewGroup parent) {
        return mFilterBinder.bindDropDownView(inflater, this, selected, convertView, parent);
    }

    /**
     * Only ALL, built without a factory, reaches the exception.
     */
    public SearchFactory getSearchFactory() {
        if (mSearchFactory == null) {
            throw new UnsupportedOperationException("use another constructor with SearchFactory param");
        }
        return mSearchFactory;
    }

    /**
     * Any value of zero or below counts as unset; ALL stores 0, so it throws.
     */
    public int getEmptyTextResId() {
        if (mEmptyTextResId <= 0) {
            throw new UnsupportedOperationException("use another constructor with EmptyTextResId param");
        }
        return mEmptyTextResId;
    }

    private int getTitleResId() {
        return mTitleResId;
    }

    @DrawableRes
    public int getIconResId() {
        return mIconResId;
    }

    /**
     * Serializable so a factory can be stored with state that needs serialization.
     */
    public interface SearchFactory extends Serializable {

        MailboxSearch createSearch(MailBoxFolder folder);
    }

    /**
     * Restricts the search to the folder and to messages with attachments; WITH_ATTACHMENTS uses
     * it.
     */
    static class AllSearchFactory implements SearchFactory {

        private AllSearchFactory(){}

        @Override
        public MailboxSearch createSearch(MailBoxFolder folder) {
            return new MailboxSearch.Builder().setMailBoxFolder(folder).setWithAttachments().build();
        }
    }

    static class FlaggedSearchFactory implements SearchFactory {

        private FlaggedSearchFactory(){}

        @Override
        public MailboxSearch createSearch(MailBoxFolder folder) {
            return new MailboxSearch.Builder().setMailBoxFolder(folder).setFlagged(true).build();
        }
    }

    static class UnreadSearchFactory implements SearchFactory {

        private UnreadSearchFactory(){}

        @Override
        public MailboxSearch createSearch(MailBoxFolder folder) {
            return new MailboxSearch.Builder().setMailBoxFolder(folder).setUnread(true).build();
        }
    }

    /**
     * Used only by ALL; it replaces the subtitle layout with a single title line.
     */
    static class AllFilterBinder extends FilterBinder {
        private AllFilterBinder(){}

        @Override
        protected View getView(Context context, LayoutInflater inflater, Filter filter, ViewGroup parent,
                               MailBoxFolder folder) {
            final View result = inflater.inflate(R.layout.mail_list_filter_spinner, parent, false);
            ((TextView) result.findViewById(R.id.folder_name)).setText(buildTitle(context, folder));
            return result;
        }

        /**
         * With 3 unread messages the title is folder_title_with_counter formatted with the folder
         * name and 3; with 0 it is the bare folder name.
         */
        private String buildTitle(Context context, MailBoxFolder folder) {
            int unreadMessagesCount = folder.getUnreadMessagesCount();
            return unreadMessagesCount > 0 ? context.getString(R.string.folder_title_with_counter,
                                                                  folder.getName(context), unreadMessagesCount)
                    : folder.getName(context);
        }
    }

    /**
     * Base binder for UNREAD, FLAG and WITH_ATTACHMENTS; its private constructor limits creation
     * and subclassing to code inside Filter.
     */
    static class FilterBinder implements Serializable {
        private FilterBinder(){}

        protected View getView(Context context, LayoutInflater inflater, Filter filter, ViewGroup parent,
                               MailBoxFolder folder) {
            final View result = inflater.inflate(R.layout.mail_list_filter_spinner_with_subtitle, parent,
                                                    false);
            ((TextView) result.findViewById(R.id.folder_name)).setText(folder.getName(context));
            ((TextView) result.findViewById(R.id.filter_name)).setText(filter.getTitleResId());
            return result;
        }

        /**
         * Reuses convertView when the spinner supplies one and inflates only otherwise; selected
         * marks the icon as selected and highlights the title.
         */
        private View bindDropDownView(LayoutInflater inflater, Filter filter, boolean selected,
                                      View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                result = inflater.inflate(R.layout.mail_list_filter_spinner_item, parent, false);
            }
            ((ImageView) result.findViewById(R.id.filter_icon)).setImageResource(filter.getIconResId());
            ((ImageView) result.findViewById(R.id.filter_icon)).setSelected(selected);
            final HighlightedTextView title = ((HighlightedTextView) result.findViewById(R.id.filter_name));
            title.setText(filter.getTitleResId());
            title.setHighlighted(selected);
            return result;
        }
    }

}
