package unnamed;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class SlideStackAdapter extends FragmentStatePagerAdapter
{

	private final DataSetObservable observers = new DataSetObservable();

	public SlideStackAdapter(FragmentManager supportFragmentManager)
	{
		super(supportFragmentManager);
	}

	public void addObserver(DataSetObserver observer)
	{
		observers.registerObserver(observer);
	}
	public void removeObserver(DataSetObserver observer)
	{
		observers.unregisterObserver(observer);
	}

	/**
	 *
	 * @return A page's type.
	 */
	public int getPageType(int position)
	{
		// Every page has type 0 unless a subclass overrides this.
		return 0;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Does not call super, so only observers added through addObserver are told of changes.
		observers.notifyChanged();
	}

	public Drawable getPageIcon(int position)
	{
		return null;
	}

	/**
	 * The background drawn behind the page; none by default.
	 */
	public Drawable getBackground(int position)
	{
		return null;
	}

	/**
	 * How far from the left edge a page left of the current one stays; 0 by default.
	 */
	public int getItemOffset(int position)
	{
		return 0;
	}
}
