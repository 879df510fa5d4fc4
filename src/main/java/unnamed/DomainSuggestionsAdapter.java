/*
 * Builds email address suggestions by appending each known domain to a fixed local part, and
 * serves them to a dropdown through a filter. Domains are gathered in this order into an
 * insertion-ordered set, so each address appears only once: mutable domains switched on in shared
 * preferences, then a stable string array, then the service's default domain, then the domain
 * elements of an XML resource. The full list stays fixed in allDomains. The shown list, domains,
 * is replaced each time the filter publishes results, and those results are cut to maxResults
 * entries.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DomainSuggestionsAdapter")
public class DomainSuggestionsAdapter extends ArrayAdapter
{

	private static final Log LOG = Log.getLog(DomainSuggestionsAdapter.class);
	@NonNull
	private final Context context;
	@NonNull
	private final String localPart;
	private final EmailServiceResources.MailServiceResources serviceResources;
	@NonNull
	private final StringBuilder builder;
	private String defaultTag;
	private Filter filter;
	private final List<String> allDomains;
	private List<String> domains;
	private final int maxResults;
	@NonNull
	private final ContextThemeWrapper themedContext;

	/**
	 * builder and serviceResources must be assigned before loadDomains runs, because addDomain
	 * appends through builder and the loaders read serviceResources.
	 */
	public DomainSuggestionsAdapter(@NonNull Context context, @NonNull String localPart, EmailServiceResources.MailServiceResources serviceResources)
	{
		super(context, android.R.layout.simple_spinner_dropdown_item);
		this.context = context;
		this.localPart = localPart;
		this.serviceResources = serviceResources;
		themedContext = new ContextThemeWrapper(context, R.style.dropdownTheme);
		builder = new StringBuilder();
		final Pair<Integer, List<String>> pair = loadDomains();
		domains = pair.second;
		maxResults = pair.first;
		// Wraps the loaded list once. Filter results later replace domains with new lists rather
		// than changing this one, so every filter pass starts from the full set.
		allDomains = Collections.unmodifiableList(domains);
		defaultTag = context.getResources().getString(R.string.domainSuggestionTag);
	}

	private Pair<Integer, List<String>> loadDomains()
	{
		Pair<Integer, Set<String>> pair = loadDefaultDomains();
		Set<String> domains = pair.second;
		XmlResourceParser parser = context.getResources().getXml(R.xml.domains);
		try {
			// The size check runs before each parser event, so reading stops once the set holds
			// 100 addresses and later XML entries are skipped.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT && domains.size() < 100) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					LOG.d("tag value = " + tag);
					String value = parser.getAttributeValue(null, "name");
					if (tag.equals("domain")) {
						addDomain(value, domains);
					}
				}
				parser.next();
			}
		} catch (XmlPullParserException | IOException e) {
			LOG.d("error", e);
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
		ArrayList<String> result = new ArrayList<>(domains);
		return new Pair<>(pair.first, result);
	}

	private Pair<Integer, Set<String>> loadDefaultDomains()
	{
		Pair<Integer, Set<String>> pair = collectStableDomains();
		addDomain(serviceResources.getDefaultDomain(), pair.second);
		return pair;
	}

	/**
	 * Enabled mutable domains go in before the stable ones, and the set keeps that order. The
	 * returned limit is the number of enabled mutable domains plus 5; for example, two enabled
	 * domains give a limit of 7.
	 */
	private Pair<Integer, Set<String>> collectStableDomains()
	{
		List<String> stable = Arrays.asList(context.getResources().getStringArray(serviceResources.getAdditionalStableDomains()));
		final LinkedHashSet<String> domains = new LinkedHashSet<>();
		List<String> additional = getEnabledMutableDomains();
		for (String domain : additional) {
			addDomain(domain, domains);
		}
		for (String domain : stable) {
			addDomain(domain, domains);
		}
		return new Pair<>(additional.size() + 5, domains);
	}

	/**
	 * Each mutable domain string doubles as its own preference key. A domain is kept only when
	 * that key is stored as true, so a missing key counts as off.
	 */
	private List<String> getEnabledMutableDomains()
	{
		String[] mutable = context.getResources().getStringArray(serviceResources.getAdditionalMutableDomains());
		List<String> additional = new ArrayList<>(mutable.length);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		for (String domain : mutable) {
			if (preferences.getBoolean(domain, false)) {
				additional.add(domain);
			}
		}
		return additional;
	}

	private void addDomain(String domain, Set<String> domains)
	{
		// One builder is shared by all calls, so it has to be emptied after each use, or the next
		// address would start with this one. Example: local part "ab" and domain "cd" store
		// "abcd", and an equal string already in the set is not added again.
		String result = builder.append(localPart).append(domain).toString();
		domains.add(result);
		builder.setLength(0); // cleans the builder
	}

	public String getDomain(int position)
	{
		return domains.get(position);
	}

	@Override
	public int getCount()
	{
		return domains.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public Object getItem(int position)
	{
		return getDomain(position);
	}

	/**
	 * Reuses convertView when one is given and otherwise inflates with the dropdown theme. Every
	 * row gets the same string tag and is shortened in the middle when too long.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		if (convertView == null) {
			view = LayoutInflater.from(themedContext).inflate(android.R.layout.simple_spinner_dropdown_item, null);
		} else {
			view = convertView;
		}
		view.setTag(defaultTag);

		((TextView) view).setText(getDomain(position));
		((TextView) view).setEllipsize(TextUtils.TruncateAt.MIDDLE);
		return view;
	}

	@Override
	public Filter getFilter()
	{
		if (filter == null) {
			filter = new DomainFilter();
		}
		return filter;
	}

	class DomainFilter extends Filter
	{

		/**
		 * Matching ignores case: an address is kept when it starts with the constraint, or when
		 * any of its space-separated words does. Example: constraint "Ma" becomes "ma", so "x
		 * mail" matches by its second word. A null or empty constraint keeps every address, and
		 * both paths then cut the list to maxResults.
		 */
		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults filterResults = new FilterResults();
			final List<String> domains = new ArrayList<>(allDomains);
			if (constraint != null && constraint.length() != 0) {
				String lowerCaseConstraint = constraint.toString().toLowerCase();
				List<String> filteredDomains = new ArrayList<>(domains);
				final int count = filteredDomains.size();

				final List<String> newDomains = new ArrayList<>();

				for (int i = 0; i < count; i++) {
					final String domain = filteredDomains.get(i);
					final String domainLowerCase = domain.toLowerCase();

					if (domainLowerCase.startsWith(lowerCaseConstraint)) {
						newDomains.add(domain);
					} else {
						final String[] words = domainLowerCase.split(" ");
						for (String word : words) {
							if (word.startsWith(lowerCaseConstraint)) {
								newDomains.add(domain);
								break;
							}
						}
					}
				}

				trimToLimit(newDomains);
				filterResults.values = newDomains;
				filterResults.count = newDomains.size();
			} else {
				List<String> dst = new ArrayList<>(domains);
				trimToLimit(dst);
				filterResults.values = dst;
				filterResults.count = dst.size();
			}
			return filterResults;
		}

		private void trimToLimit(List<String> dst)
		{
			if (dst.size() > maxResults) {
				// The sublist is taken from a copy because a sublist is a view of its backing
				// list, and clearing dst would break a view taken from dst itself. Example: ten
				// matches with maxResults 7 keep the first seven.
				List<String> limited = new ArrayList<>(dst).subList(0, maxResults);
				dst.clear();
				dst.addAll(limited);
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, Filter.FilterResults results)
		{
			// An empty result invalidates the data set instead of reporting a change.
			domains = (List<String>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
