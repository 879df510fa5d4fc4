/*
 * Backs an address auto-complete list. Typed text is searched in the app's own contact store and,
 * when READ_CONTACTS is granted, in the system contacts, with a transliterated form of the query
 * tried alongside the original. SuggestionFilter runs the search, drops addresses held in the
 * shared addresses set, orders the rest by match kind and then by priority, and publishes at most
 * 20 suggestions. The adapter then serves those suggestions to the list, showing name, email and
 * avatar for each row. The SudggestionType values are the match kinds, and their order drives both
 * search order and ranking.
 */
package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.RoundedImageView;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AddressbookSuggestion;
import unnamed.SuggestionAdapter;
import unnamed.AlternateTransliterationTable;
import unnamed.TransliterationTable;
import unnamed.BitmapViewCallback;
import unnamed.MailImageLoader;

@LogConfig(logTag = "AddressbookAutoCompleteAdapter", logLevel = Level.D)
public class AddressbookAutoCompleteAdapter extends BaseAdapter implements Filterable, SuggestionAdapter
{
	private static SuggestionComparator comparator = new SuggestionComparator();

	private int dropDownLayoutRes;

	@Override
	public Filter getFilter()
	{
		return getSuggestionFilter();
	}

	@Override
	public Object getItem(int position)
	{
		return getSuggestion(position);
	}

	public class SuggestionFilter extends Filter
	{
		/**
		 * Holds the normalized query of the latest search. buildResults stores it with the results
		 * so rows know which query produced them.
		 */
		String lastQuery = "";
		private final Set<String> addresses;

		private SuggestionFilter(Set<String> addresses)
		{
			this.addresses = addresses;
		}

		@Override
		public @NotNull FilterResults performFiltering(CharSequence constraint)
		{
			// Copies the excluded addresses once per run, so the checks below see one fixed set
			// even if setPermissionText or setFilterText change it meanwhile.
			List<String> targetAddresses = toUnmodifiableList(addresses);
			// A null or blank query yields results whose values field is null, which
			// publishResults turns into an empty suggestion list.
			if (constraint == null) return new FilterResults();
			// Lower-cases the query, strips zero-width space characters and trims it. For example,
			// " Iva" becomes "iva".
			lastQuery = constraint.toString().toLowerCase()
					.replace(String.valueOf((char) 0x200B), "").trim();
			if (lastQuery.length() == 0) return new FilterResults();

			List<AddressbookSuggestion> searchResults = new ArrayList<>(findSuggestions(lastQuery));

			// exclude existing receivers
			for (Iterator<AddressbookSuggestion> iterator = searchResults.iterator(); iterator.hasNext(); ) {
				AddressbookSuggestion suggestion = iterator.next();
				// Matching is exact string equality, so only emails equal to a stored lower-cased
				// address are dropped.
				if (targetAddresses.contains(suggestion.email)) {
					iterator.remove();
				}
			}
			// sort by rating
			int maxSuggestions = 20;
			List<AddressbookSuggestion> finalList = new ArrayList<>();
			// Groups are taken in typeGroups order, so every word-start match is placed above
			// every email-word-contain match, and so on, whatever their priority; priority only
			// orders entries within a group. Example: 5 start matches and 30 email-word-contain
			// matches put the 5 start matches first and then the contain matches, and the loop
			// stops once 20 or more have been collected.
			for (SudggestionType[] typeGroup : typeGroups) {
				finalList.addAll(filterByTypes(searchResults, typeGroup, maxSuggestions));
				if (finalList.size() >= maxSuggestions) break;
			}
			// The list is cut to at most 20 entries before it is published.
			return buildResults(finalList.subList(0, Math.min(searchResults.size(), maxSuggestions)));
		}

		private FilterResults buildResults(List<AddressbookSuggestion> list)
		{
			FilterResults results = new FilterResults();
			results.values = new AddressbookSuggestions(list, lastQuery);
			results.count = list.size();
			return results;
		}

		private Collection<AddressbookSuggestion> filterByTypes(List<AddressbookSuggestion> searchResults, SudggestionType[] types, int maxCount)
		{
			// group by type
			List<AddressbookSuggestion> filteredResults = new ArrayList<>();
			// Keeps only suggestions whose single type is one of the group's types, preserving the
			// search order before the sort below.
			for (AddressbookSuggestion suggestion : searchResults) {
				for (SudggestionType type : types) {
					if (suggestion.type.equals(type)) {
						// filter by count
						filteredResults.add(suggestion);
						if (filteredResults.size() >= maxCount) break;
					}
				}
			}

			// sort by rating
			Collections.sort(filteredResults, comparator);
			return filteredResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void publishResults(CharSequence constraint, FilterResults results)
		{
			if (results == null) {
				suggestions.clear();
				notifyDataSetChanged();
			} else {
				suggestions = (results.values == null) ? new AddressbookSuggestions() : (AddressbookSuggestions) (results.values);
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					// An empty result invalidates the data set instead of just refreshing it.
					notifyDataSetInvalidated();
				}
			}
		}
	}

	/**
	 * Pairs a suggestion list with the query that produced it. The no-argument form starts with an
	 * empty list and a null query.
	 */
	static class AddressbookSuggestions
	{
		private List<AddressbookSuggestion> items = new ArrayList<>();
		private String query;

		public AddressbookSuggestions()
		{
		}

		public AddressbookSuggestions(List<AddressbookSuggestion> list, String query)
		{
			// A null list is replaced, so items is never null and getCount can always read its
			// size.
			items = (list == null) ? new ArrayList<AddressbookSuggestion>() : list;
			this.query = query;
		}

		public void clear()
		{
			items = new ArrayList<>();
			query = null;
		}
	}

	private LayoutInflater inflater;

	private SuggestionFilter suggestionFilter;

	private int textViewId = 0;
	private final Context context;
	private final MailImageLoader imageLoader;

	/**
	 * Holds lower-cased addresses to leave out of suggestions. The filter holds this same set, so
	 * changes apply from the next filtering run.
	 */
	private Set<String> addresses = new CopyOnWriteArraySet<>();

	private AdapterView.OnItemClickListener itemClickListener;

	private AddressbookSuggestions suggestions = new AddressbookSuggestions();

	public AddressbookAutoCompleteAdapter(Context context)
	{
		setupInflater(context, R.layout.mailbox_addressbook_autocomplete_list_item, 0);
		this.context = context.getApplicationContext();
		// The application context must be a MailApplication, because the image loader is taken
		// from it.
		this.imageLoader = ((MailApplication) this.context).getImageLoader();
	}

	private void setupInflater(Context context, int resourceId, final int textViewId)
	{
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.textViewId = textViewId;
	}

	@Override
	public void setPermissionText(String lowerCaseText)
	{
		// Adds a lower-cased address to the excluded set, and setFilterText removes it again. Both
		// changes take effect on the next filtering run.
		addresses.add(lowerCaseText.toLowerCase());
	}

	@Override
	public void setFilterText(String text)
	{
		final String lowerCaseText = text.toLowerCase();
		addresses.remove(lowerCaseText);
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// Counts whatever the last publishResults stored, so it is zero before any filtering.
		return suggestions.items.size();
	}

	public AddressbookSuggestion getSuggestion(final int position)
	{
		return suggestions.items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null) {
			// Only a freshly inflated row triggers the layout animation check.
			convertView = inflater.inflate(R.layout.suggest_person, parent, false);
			applyLayoutAnimation(parent);
		}
		// The holder is cached in the row's tag, so the findViewById lookups run once per inflated
		// row.
		ContactViewHolder holder = (ContactViewHolder) (convertView.getTag());
		if (holder == null) {
			holder = new ContactViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
			holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.contact_avatar);
			holder.emailView = (TextView) convertView.findViewById(R.id.contact_email);
		}
		convertView.setTag(holder);
		AddressbookSuggestion suggestion = suggestions.items.get(position);
		holder.nameView.setText(suggestion.displayName);
		holder.emailView.setText(suggestion.email);
		// The avatar view is optional in the layout; rows without it show only the name and email.
		if (holder.avatarView != null) {
			imageLoader.displayAvatar(holder.avatarView, suggestion.email, suggestion.displayName, context,
					new BitmapViewCallback(holder.avatarView));
		}
		// Records which query this row was bound for.
		holder.query = suggestions.query;
		return convertView;
	}

	private View createItemView(int position, View convertView, ViewGroup parent, int resource)
	{
		final View view;
		TextView text;

		if (convertView == null) {
			view = inflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		try {
			// A textViewId of 0, as the constructor sets it, means the whole inflated view is the
			// TextView.
			if (textViewId == 0) {
				text = (TextView) view;
			} else {
				text = (TextView) view.findViewById(textViewId);
			}
		} catch (ClassCastException e) {
			throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
		}
		String displayName = getSuggestion(position).toString();
		// The last two characters of the suggestion's toString value are dropped before display.
		text.setText(displayName.substring(0, displayName.length() - 2));
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (itemClickListener != null) {
					// The listener gets null for both parent and view, and the position as both
					// position and id, matching getItemId.
					itemClickListener.onItemClick(null, null, position, position);
				}
			}
		});
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createItemView(position, convertView, parent, dropDownLayoutRes);
	}

	public SuggestionFilter getSuggestionFilter()
	{
		// The filter is created lazily once and then reused, so every search goes through one
		// Filter, which shares the addresses set by reference.
		if (suggestionFilter == null) {
			suggestionFilter = new SuggestionFilter(addresses);
		}
		return suggestionFilter;
	}

	/**
	 * Walks the types in getAllTypes order, querying the app's store for each type and then adding
	 * system-contact email matches of that same type; the HashSet keeps equal suggestions once. It
	 * stops once 20 or more are collected, so the result can exceed 20: for example, 15 from one
	 * query plus 10 grouped email matches gives 25.
	 */
	protected HashSet<AddressbookSuggestion> findSuggestions(String query)
	{
		HashSet<AddressbookSuggestion> suggestions = new HashSet<>();
		SudggestionType[] allTypes = SudggestionType.getAllTypes();
		Map<SudggestionType, List<AddressbookSuggestion>> emailSuggestions = null;
		for (int i = 0; i < allTypes.length && suggestions.size() < 20; i++) {
			queryContacts(allTypes[i], query, 20, suggestions);
			if (suggestions.size() >= 20) break;
			// System contacts are searched at most once per call, and only while READ_CONTACTS is
			// granted. The grouped result is then reused for the later types.
			if (emailSuggestions == null && Permission.READ_CONTACTS.isGranted(context)) {
				emailSuggestions = groupEmailSuggestions(query, 20);
			}
			if (emailSuggestions != null) {
				List<AddressbookSuggestion> addressbookSuggestions = emailSuggestions.get(allTypes[i]);
				if (addressbookSuggestions != null) suggestions.addAll(addressbookSuggestions);
			}
		}
		return suggestions;
	}

	/**
	 * Runs querySuggestions and keeps only the EMAIL_WORD_START_WITH and EMAIL_WORD_CONTAIN
	 * entries, grouped by type. Entries whose local part does not hold the query are first retyped
	 * as EMAIL_CONTAIN, and entries of any other type are dropped.
	 */
	final Map<SudggestionType, List<AddressbookSuggestion>> groupEmailSuggestions(String query, int count)
	{
		List<AddressbookSuggestion> emailStartWith = querySuggestions(query, count);
		Map<SudggestionType, List<AddressbookSuggestion>> emailSuggestions = new HashMap<>();
		for (AddressbookSuggestion addrSuggestion : emailStartWith) {
			if (addrSuggestion.type.equals(SudggestionType.EMAIL_WORD_CONTAIN) || addrSuggestion.type.equals(SudggestionType.EMAIL_WORD_START_WITH)) {
				if (!matchesEmail(addrSuggestion.email, query)) {
					// This changes the suggestion object itself, so its new type also decides its
					// group here and its ranking later.
					addrSuggestion.type = SudggestionType.EMAIL_CONTAIN;
				}
				List<AddressbookSuggestion> suggestions = emailSuggestions.get(addrSuggestion.type);
				if (suggestions == null) {
					suggestions = new ArrayList<>();
					emailSuggestions.put(addrSuggestion.type, suggestions);
				}
				suggestions.add(addrSuggestion);
			}
		}
		return emailSuggestions;
	}

	private boolean matchesEmail(String email, String query)
	{
		int pos = email.indexOf("@");
		if (pos > 0) {
			String sub = email.substring(0, pos);
			if (sub.contains(query)) return true;
			String transliterated = transliterate(query);
			if (!TextUtils.isEmpty(transliterated) && sub.contains(transliterated)) return true;
		}
		return false;
	}

	/**
	 * Searches the system contacts in up to three widening stages, each run only while fewer than
	 * 20 results exist. The stages are: emails starting with the query, then the query anywhere in
	 * the email, then contacts found by name for the query and its transliteration.
	 */
	protected List<AddressbookSuggestion> querySuggestions(String query, int count)
	{
		String transliterated = transliterate(query);
		List<AddressbookSuggestion> result = new ArrayList<>();
		// Example for query "iva": "iva%" finds emails that start with it, and "%." followed by
		// the transliteration finds the transliterated form after a dot.
		String[] searchStrings = new String[] { query + "%", "%." + transliterated + "%" };
		result.addAll(SystemContactsProviderHelper.getEmailStartWithSudggestions(context, searchStrings, count, SudggestionType.EMAIL_WORD_START_WITH));
		if (result.size() < 20) {
			searchStrings = new String[] {
				"%." + query + "%",
				"%@" + query + "%",
				"%" + query + "%",
				"%." + transliterated + "%"
			};
			result.addAll(SystemContactsProviderHelper.getEmailStartWithSudggestions(context, searchStrings, count, SudggestionType.EMAIL_WORD_CONTAIN));
			if (result.size() < 20) {
				List<Contact> contacts = SystemContactsProviderHelper.getSudggestions(context, query, 40);
				contacts.addAll(SystemContactsProviderHelper.getSudggestions(context, transliterated, 40));
				SudggestionType[] allTypes = SudggestionType.getAllTypes();
				for (Contact contact : contacts) {
					for (SudggestionType type : allTypes) {
						// Each contact yields at most one suggestion, typed by the first matching
						// kind in getAllTypes order. The method returns as soon as 20 results are
						// reached.
						if (matchesContact(query, transliterated, contact, type)) {
							result.add(new AddressbookSuggestion(contact, type));
							if (result.size() >= 20) {
								return result;
							}
							break;
						}
					}
				}
			}
		}
		return result;
	}

	private String transliterate(String query)
	{
		String transRussian = TransliterationTable.getInstance().transliterate(query);
		String transEnglish = AlternateTransliterationTable.getInstance().transliterate(query);
		// The first table's result is used unless it is null or empty; otherwise the second
		// table's result is returned, which may itself be empty.
		return !TextUtils.isEmpty(transRussian) ? transRussian : transEnglish;
	}

	/**
	 * Queries the app's contact provider with the type's where clause and arguments, and adds one
	 * suggestion per row to results, highest priority first.
	 */
	protected void queryContacts(SudggestionType type, String constraint, int count, Set<AddressbookSuggestion> results)
	{
		Uri uri = Contact.CONTENT_URI;
		String[] columns = new String[] { "_id", "email", "name", "lastname",
				"display_name", "priority", "account" };
		String w = type.getWhere();
		String[] args = type.getArgs(constraint);
		// The row limit is carried in the sort clause; for count 20 this is "priority DESC LIMIT
		// 20".
		String orderBy = "priority DESC LIMIT " + String.valueOf(count);
		Cursor cursor = context.getContentResolver().query(uri, columns, w, args, orderBy);
		List<AddressbookSuggestion> typeResults = new ArrayList<>();
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String email = cursor.getString(1);
				// Column indexes follow the columns array: 1 is email, 2 name, 3 lastname, 4
				// display_name and 5 priority.
				String displayName = Contact.getDisplayName(email, cursor.getString(2), cursor.getString(3), cursor.getString(4));
				int priority = cursor.getInt(5);
				AddressbookSuggestion addrSuggestion = new AddressbookSuggestion(email, displayName, priority, type);
				results.add(addrSuggestion);
				typeResults.add(addrSuggestion);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static <T> List<T> toUnmodifiableList(Collection<T> items)
	{
		List<T> itemsList = new ArrayList<>();
		for (T item : items) {
			itemsList.add(item);
		}
		return Collections.unmodifiableList(itemsList);
	}

	/**
	 * Tests one contact against one match kind, using the query or its transliteration. Word-start
	 * kinds look for the text prefixed with "*", the same marker getArgs puts before word-start
	 * patterns.
	 */
	@SuppressWarnings({ "SimplifiableIfStatement", "OverlyComplexMethod" })
	protected static boolean matchesContact(String constraint, final String transliterated, Contact contact, SudggestionType type)
	{
		switch (type) {
		case EMAIL_WORD_START_WITH:
			return contact.getEmailWords().contains("*" + constraint) || contact.getEmailWords().contains("*" + transliterated);
		case NAME_WORD_START_WITH:
			return contact.getNameWords().contains("*" + constraint) || contact.getNameWords().contains("*" + transliterated);
		case EMAIL_WORD_CONTAIN:
			return contact.getEmailWords().contains(constraint) || contact.getEmailWords().contains(transliterated);
		case NAME_WORD_CONTAIN:
			return contact.getNameWords().contains(constraint) || contact.getNameWords().contains(transliterated);
		case EMAIL_CONTAIN:
			return contact.getEmail().contains(constraint) || contact.getEmail().contains(transliterated);
		case NAME_CONTAIN:
			return contact.getDisplayName().contains(constraint) || contact.getDisplayName().contains(transliterated);
		}
		return false;
	}

	public static enum SudggestionType
	{
		/**
		 * The two word-start kinds share rank 0, and the other kinds rank 1 to 4 in declaration
		 * order.
		 */
		EMAIL_WORD_START_WITH(0), NAME_WORD_START_WITH(0), EMAIL_WORD_CONTAIN(1), NAME_WORD_CONTAIN(2), EMAIL_CONTAIN(3), NAME_CONTAIN(4);

		private final int sortPriority;

		private SudggestionType(int sortPriority)
		{
			this.sortPriority = sortPriority;
		}

		public int getSortPriority()
		{
			return sortPriority;
		}

		/**
		 * Every clause has two placeholders, which getArgs fills with the escaped query and its
		 * transliterated form.
		 */
		public String getWhere()
		{
			switch (this) {
			case EMAIL_WORD_START_WITH:
				return "email_words LIKE ? ESCAPE '/' OR email_words LIKE ?";
			case NAME_WORD_START_WITH:
				return "name_words LIKE ? ESCAPE '/' OR name_words LIKE ?";
			case EMAIL_WORD_CONTAIN:
				return "email_words LIKE ? ESCAPE '/' OR email_words LIKE ?";
			case NAME_WORD_CONTAIN:
				return "name_words LIKE ? ESCAPE '/' OR name_words LIKE ?";
			case EMAIL_CONTAIN:
				return "email LIKE ? ESCAPE '/' OR email LIKE ?";
			case NAME_CONTAIN:
				return "display_name LIKE  ? ESCAPE '/' OR display_name LIKE  ?";
			default:
				return null;
			}
		}

		public String[] getArgs(final String constraint)
		{
			// "%" and "_" are escaped with "/" so typed wildcards match themselves; the where
			// clause declares that escape character for the first pattern. Example: "a_b" becomes
			// "%a/_b%".
			String escapedConstraint = constraint.replaceAll("%", "/%").replaceAll("_", "/_");
			String transliterated = AlternateTransliterationTable.getInstance().transliterate(escapedConstraint);
			switch (this) {
			case EMAIL_WORD_START_WITH:
			case NAME_WORD_START_WITH:
				// Example for "iv": the word-start kinds get "%*iv%", the other kinds get "%iv%",
				// and each is paired with the transliterated form.
				return new String[] {
						"%*" + escapedConstraint + "%",
						"%*" + transliterated + "%"
				};
			case EMAIL_WORD_CONTAIN:
			case NAME_WORD_CONTAIN:
			case EMAIL_CONTAIN:
			case NAME_CONTAIN:
				return new String[] {
						"%" + escapedConstraint + "%",
						"%" + transliterated + "%"
				};
			default:
				return null;
			}
		}

		public static SudggestionType[] getAllTypes()
		{
			// Returns a fresh array on each call, in declaration order. Callers rely on this order
			// both for search order and for first-match typing.
			return new SudggestionType[] {
					EMAIL_WORD_START_WITH, NAME_WORD_START_WITH, EMAIL_WORD_CONTAIN,
					NAME_WORD_CONTAIN, EMAIL_CONTAIN, NAME_CONTAIN
			};
		}
	}

	static final class ContactViewHolder
	{
		TextView nameView;
		@Nullable
		RoundedImageView avatarView;
		TextView emailView;
		String query;
	}

	/**
	 * Ranking groups for performFiltering, filled by the static block below. The two word-start
	 * kinds share one group.
	 */
	private static ArrayList<SudggestionType[]> typeGroups = new ArrayList<>();

	/**
	 * Orders by descending priority, then by descending email, because each comparison runs from
	 * the second argument to the first. Example: priorities 5 and 2 put the 5 first.
	 */
	static class SuggestionComparator implements Serializable, Comparator<AddressbookSuggestion>
	{
		@Override
		public int compare(AddressbookSuggestion rhs, AddressbookSuggestion lhs)
		{
			int sign = lhs.priority.compareTo(rhs.priority);
			if (sign == 0) {
				return lhs.email.compareTo(rhs.email);
			}
			return sign;
		}
	}

	static {
		typeGroups.add(new SudggestionType[] { SudggestionType.EMAIL_WORD_START_WITH, SudggestionType.NAME_WORD_START_WITH, });
		typeGroups.add(new SudggestionType[] { SudggestionType.EMAIL_WORD_CONTAIN, });
		typeGroups.add(new SudggestionType[] { SudggestionType.NAME_WORD_CONTAIN, });
		typeGroups.add(new SudggestionType[] { SudggestionType.EMAIL_CONTAIN, });
		typeGroups.add(new SudggestionType[] { SudggestionType.NAME_CONTAIN, });
	}

	private void applyLayoutAnimation(ViewGroup parent)
	{
		// Sets the slide-in animation only when the list has none, so an animation set elsewhere
		// is kept.
		if (hasNoLayoutAnimation(parent)) {
			parent.setLayoutAnimation(createLayoutAnimation(parent.getContext()));
		}
	}

	private boolean hasNoLayoutAnimation(ViewGroup parent)
	{
		return parent.getLayoutAnimation() == null;
	}

	private LayoutAnimationController createLayoutAnimation(Context context)
	{
		return AnimationUtils.loadLayoutAnimation(context, R.anim.vertical_slide_in_layout_anim);
	}
}
