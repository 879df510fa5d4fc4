/*
 * Drives a search suggestion list with two sections: section 0 holds contact suggestions and
 * section 1 message suggestions, both cast to their concrete adapter types, so sections must be
 * added in that order before filtering or notifying. Typed text goes through the Filter. On the
 * filter's worker thread it fetches message suggestions with GetSuggestionsCmd and matches local
 * contacts, then publishResults hands both lists to the section adapters and refreshes everything.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;

import tormail.mail.ru.R;

public class SearchSuggestAdapter extends CompositeAdapter2 implements Filterable {

    private final Context context;
    private final MailboxContext mailboxContext;
    /**
     * Volatile because filterContacts reads it from the filter's worker thread while setContacts
     * may replace it.
     */
    private volatile List<Suggestion> suggestions;
    private final Filter filter;

    public SearchSuggestAdapter(Context context, List<Suggestion> suggestions, MailboxContext mailboxContext) {
        super(context);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.suggestions = suggestions;
        filter = new SuggestionFilter();
    }

    private List<Suggestion> filterContacts(String text){
        List<Suggestion> searched = new ArrayList<Suggestion>();
        if (suggestions == null || TextUtils.isEmpty(text)) {
            return searched;
        }
        for (Suggestion contact : suggestions) {
            // Keeps at most five matches in list order and stops at the first entry met after five
            // are collected. Matching is a case-sensitive substring test against the already
            // lower-cased query.
            if (contact.getSearchText().contains(text) && searched.size() < 5) {
                searched.add(contact);
            }
            else {
                if (searched.size() >= 5) {
                    break;
                }
            }
        }

        return searched;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setContacts(List<Suggestion> contacts) {
        // The latest non-null list becomes the search source; every list updates what is
        // displayed.
        if (contacts != null) {
            this.suggestions = contacts;
        }
        getContactAdapter().setContacts(contacts);
    }

    @Override
    public View getHeaderView(String caption, int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.search_suggest_header, parent, false);
        }
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(caption);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Child adapters are notified first, then the composite's own observers.
        getMessageAdapter().notifyDataSetChanged();
        getContactAdapter().notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    private SuggestMessagesAdapter getMessageAdapter() {
        // Fails with a cast or index error unless section 1 exists and wraps a
        // SuggestMessagesAdapter.
        return (SuggestMessagesAdapter)sections.get(1).adapter;
    }

    private ContactSuggestAdapter getContactAdapter() {
        return (ContactSuggestAdapter) sections.get(0).adapter;
    }

    class SuggestionFilter extends Filter {

        private SuggestionFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results;
            if (constraint == null) {
                results = emptyResults();
            } else {
                // The query is lower-cased and trimmed once and used for both the command and the
                // contact match; whitespace-only input counts as empty.
                String qLowerCase = constraint.toString().toLowerCase().trim();
                if (TextUtils.isEmpty(qLowerCase.toString())) {
                    results = emptyResults();
                } else {
                    GetSuggestionsCmd command = new GetSuggestionsCmd(context.getApplicationContext(), mailboxContext, qLowerCase.toString());
                    // Runs synchronously here, on the filter's worker thread, before its
                    // suggestions are read.
                    command.execute();
                    List<ShareTarget> targets = command.getSuggestions();

                    // Sorted in place with the highest order value first.
                    Collections.sort(targets, byScoreDesc);
                    List<Suggestion> contacts = filterContacts(qLowerCase.toString());
                    results = buildResults(contacts, targets);
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<List> targets = (List<List>) results.values;
            // Empty results still carry two lists, so a cleared query empties both sections rather
            // than leaving old suggestions.
            if (targets != null && targets.size() > 1) {
                getContactAdapter().setContacts(targets.get(0));
                getMessageAdapter().setSuggestions(targets.get(1));
            }
            notifyDataSetChanged();
        }

        private FilterResults buildResults(List<Suggestion> contacts, List<ShareTarget> targets) {
            List sectionLists = new ArrayList();
            sectionLists.add(contacts);
            sectionLists.add(targets);
            FilterResults results = new FilterResults();
            results.values = sectionLists;
            // The count is the total of contacts and message suggestions combined.
            results.count = contacts.size() + targets.size();
            return results;
        }

        private FilterResults emptyResults() {
            return buildResults(new ArrayList<Suggestion>(), new ArrayList<ShareTarget>());
        }

    }

    static final Comparator<ShareTarget> byScoreDesc = new Comparator<ShareTarget>() {
        @Override
        public int compare(ShareTarget first, ShareTarget second) {
            // Reversed comparison: orders 3 and 7 sort as 7 then 3; equal orders compare as 0.
            return first.getOrder() < second.getOrder() ? 1 : first.getOrder() > second.getOrder() ? -1 : 0;
        }
    };

}
