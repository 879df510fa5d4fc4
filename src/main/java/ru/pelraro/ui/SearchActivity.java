package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Date;

import ru.pelraro.fragments.mailbox.SearchMailsFragment;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.CalendarRangeDialog;
import unnamed.CommandCompleteCallback;
import unnamed.CommandResult;
import unnamed.CompositeAdapter2;
import unnamed.ContactSuggestAdapter;
import unnamed.MailContentActivity;
import unnamed.PeopleSearchCommand;
import unnamed.SearchSuggestAdapter;
import unnamed.SuggestMessagesAdapter;
import unnamed.Suggestion;

/**
 * Mail search: a query field in the toolbar over the results. Started from the message list
 * (extra_search_query, extra_folder) or from a sender in a message (extra_search_type FROM). The
 * date item narrows the query to a range of days picked in the calendar.
 */
@LogConfig(logLevel = Level.D, logTag = "SearchActivity")
public class SearchActivity extends MailContentActivity implements CalendarRangeDialog.OnRangeSelectedListener {

    static final String EXTRA_SEARCH_QUERY = "extra_search_query";
    static final String EXTRA_SEARCH_TYPE = "extra_search_type";
    static final String EXTRA_FOLDER = "extra_folder";

    private static final int MENU_DATE_RANGE = 1;
    private static final String TAG_CALENDAR = "search_calendar";
    private static final String STATE_SEARCH = "state_search";

    private MailboxSearch mSearch;
    private EditText mQueryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSearch = savedInstanceState != null ? (MailboxSearch) savedInstanceState.getParcelable(STATE_SEARCH) : readSearch();
        super.onCreate(savedInstanceState);
        AutoCompleteTextView queryView = new AutoCompleteTextView(this);
        mQueryView = queryView;
        mQueryView.setSingleLine(true);
        mQueryView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mQueryView.setText(getQueryText(mSearch));
        mQueryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                search(new MailboxSearch.Builder()
                        .setSearchText(view.getText().toString())
                        .setMailBoxFolder(mSearch.getMailBoxFolder())
                        .build());
                return true;
            }
        });
        CommonDataManager dataManager = CommonDataManager.from(this);
        if (dataManager.isFeatureSupported(MailFeature.SEARCH_SUGGESTIONS)) {
            SearchSuggestAdapter adapter = new SearchSuggestAdapter(this, null, dataManager.getMailboxContext());
            setUpSuggestions(queryView, adapter);
            loadPeople(dataManager, adapter);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.addView(mQueryView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));
    }

    /**
     * What is typed is suggested from the server (the adapter's filter runs GetSuggestionsCmd); a
     * chosen suggestion is searched at once.
     */
    private void setUpSuggestions(AutoCompleteTextView queryView, final SearchSuggestAdapter adapter) {
        adapter.addSection(new CompositeAdapter2.Section(getString(R.string.contacts), new ContactSuggestAdapter(this, null)));
        adapter.addSection(new CompositeAdapter2.Section(null, new SuggestMessagesAdapter(this), false));
        queryView.setThreshold(1);
        queryView.setAdapter(adapter);
        queryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                String text = item instanceof Suggestion ? ((Suggestion) item).getEmail() : String.valueOf(item);
                mQueryView.setText(text);
                search(new MailboxSearch.Builder()
                        .setSearchText(text)
                        .setMailBoxFolder(mSearch.getMailBoxFolder())
                        .build());
            }
        });
    }

    /**
     * The people of the mailbox (its contacts and correspondents, from the server's people search)
     * are what the typed text is matched against for the contacts section.
     */
    private void loadPeople(CommonDataManager dataManager, final SearchSuggestAdapter adapter) {
        try {
            dataManager.getSearchSuggestion(new AccessCallBackHolder(this, null), new CommandCompleteCallback() {
                @Override
                public void onCommandComplete(CommandResult command) {
                    adapter.setContacts(((PeopleSearchCommand) command).getPeople());
                }
            });
        } catch (AccessibilityException e) {
            // without access only the server's suggestions are shown
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_SEARCH, mSearch);
    }

    /**
     * The list puts the query as Serializable and the message view as Parcelable; both are read.
     */
    private MailboxSearch readSearch() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extras.setClassLoader(getClassLoader());
        }
        Object query = extras != null ? extras.get(EXTRA_SEARCH_QUERY) : null;
        MailboxSearch search = query instanceof MailboxSearch ? (MailboxSearch) query : new MailboxSearch.Builder().setSearchText("").build();
        Serializable folder = getIntent().getSerializableExtra(EXTRA_FOLDER);
        if (folder instanceof MailBoxFolder && search.getMailBoxFolder() == null) {
            search = new MailboxSearch.Builder()
                    .setSearchText(search.getSearchText())
                    .setMailBoxFolder((MailBoxFolder) folder)
                    .build();
        }
        return search;
    }

    private static String getQueryText(MailboxSearch search) {
        return !TextUtils.isEmpty(search.getFrom()) ? search.getFrom() : search.getSearchText();
    }

    @Override
    protected Fragment createContentFragment() {
        return SearchMailsFragment.newInstance(mSearch,
                SearchMailsFragment.SearchType.from(getIntent().getStringExtra(EXTRA_SEARCH_TYPE)));
    }

    private void search(MailboxSearch search) {
        mSearch = search;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_MAIL_VIEW);
        if (fragment instanceof SearchMailsFragment) {
            ((SearchMailsFragment) fragment).search(search);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DATE_RANGE, Menu.NONE, R.string.clipboard_label_date)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DATE_RANGE) {
            if (getSupportFragmentManager().findFragmentByTag(TAG_CALENDAR) == null) {
                new CalendarRangeDialog().show(getSupportFragmentManager(), TAG_CALENDAR);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The query so far, limited to the days from start to end; with no text yet, all mail of those
     * days ("*", so that the server is asked too).
     */
    @Override
    public void onRangeSelected(Date start, Date end) {
        search(new MailboxSearch.Builder()
                .setSearchText(TextUtils.isEmpty(mSearch.getSearchText()) ? MailboxSearch.SEARCH_TEXT_ALL : mSearch.getSearchText())
                .setFrom(mSearch.getFrom())
                .setMailBoxFolder(mSearch.getMailBoxFolder())
                .setBeginDate(start)
                .setEndDate(end)
                .build());
    }
}
