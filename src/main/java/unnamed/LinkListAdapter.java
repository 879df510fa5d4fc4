/*
 * Shows a list of titled links in a RecyclerView, one text view per item, and opens a link when it
 * is tapped. Items are built from two parallel string-array resources, and the adapter copies them
 * into its own list at construction. Every position reports the single view type given to the
 * constructor. A tap looks for an activity that can view the link's URI and starts it, or shows a
 * toast when none is found.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.ArrayRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tormail.mail.ru.R;

public class LinkListAdapter extends ViewTypeAdapter<RecyclerView.ViewHolder> {

	private final List<LinkItem> items = new ArrayList<>();
	private final int layoutRes;
	private final int itemType;

	public LinkListAdapter(List<LinkItem> items, int layoutRes, int itemType) {
		// Copied into the adapter's own list, so later changes to the passed list do not affect
		// it.
		this.items.addAll(items);
		this.layoutRes = layoutRes;
		this.itemType = itemType;
	}

	public static List<LinkItem> fromResources(Context context, @ArrayRes int titlesRes, @ArrayRes int linksRes) {
		String[] labels = context.getResources().getStringArray(titlesRes);
		String[] rawLinks = context.getResources().getStringArray(linksRes);
		// Titles and links are paired by index, so lengths must match; 3 titles with 2 links throw
		// IllegalArgumentException.
		checkSameLength(labels, rawLinks);
		List<LinkItem> linkItems = new ArrayList<>(labels.length);
		for (int i = 0; i < labels.length; i++) {
			String label = labels[i];
			Uri link = Uri.parse(rawLinks[i]);
			linkItems.add(new LinkItem(label, link));
		}
		return linkItems;
	}

	private static void checkSameLength(String[] labels, String[] links) {
		if (labels.length != links.length) {
			throw new IllegalArgumentException(String.format("Expecting equal array lengths. %d and %d are passed", labels.length, links.length));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// The item layout's root must be a TextView, or this cast fails.
		TextView view = (TextView) inflater.inflate(layoutRes, parent, false);
		return new LinkViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((LinkViewHolder)holder).bind(getItem(position));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public LinkItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		LinkItem item = getItem(position);
		// LinkItem does not override hashCode, so the id follows object identity rather than title
		// and link.
		return item.hashCode();
	}

	@Override
	public int getViewTypeAt(int position) {
		return itemType;
	}

	public static class LinkItem {
		private final String title;

		private final Uri uri;

		public LinkItem(String title, Uri uri) {
			this.title = title;
			this.uri = uri;
		}

		public Uri getUri() {
			return uri;
		}

		public String getTitle() {
			return title;
		}
	}

	public class LinkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final TextView textView;

		private LinkItem item;

		public LinkViewHolder(TextView textView) {
			super(textView);
			// Each holder is its own click listener and acts on whichever item was bound last.
			textView.setOnClickListener(this);
			this.textView = textView;
		}

		public void bind(LinkItem item) {
			this.item = item;
			textView.setText(item.getTitle());
		}

		@Override
		public void onClick(View v) {
			// A tap before the first bind does nothing.
			if (item != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(item.getUri());
				// A failed lookup returns null and is handled the same way as no matching
				// activity.
				ComponentName componentName = PackageRequests.create(v.getContext())
						.resolveComponent(intent)
						.returnOnError(null)
						.get();
				if (componentName != null) {
					v.getContext().startActivity(intent);
				} else {
					Toast.makeText(v.getContext(), R.string.no_browser_to_open_link, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
