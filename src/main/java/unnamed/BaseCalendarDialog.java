/*
 * Shows a dialog whose pager pages through months: each page is a grid bound to a
 * CalendarGridAdapter that the subclass makes for that month, and every live adapter is kept in
 * mAdapters so refreshView can rebind them after the selection changes. The page-to-month mapping
 * is relative: PagerState holds one anchor page index and its month, onPageSelected moves that
 * anchor, and pageMonth adds the index difference in months. The selection survives recreation as
 * milliseconds; the pager position does not, since onCreate always anchors today's month at the
 * first page index.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import ru.pelraro.uikit.dialog.InfiniteViewPagerWithDelegate;

import tormail.mail.ru.R;

/**
 * A month calendar in a dialog, paged left and right without end. Subclasses build the day cells
 * (createAdapter), the weekday labels and the title, and handle day clicks through the day
 * listener; the selected days are kept in selectedDates.
 */
public abstract class BaseCalendarDialog extends DialogFragment {

    public static final int SUNDAY = Calendar.SUNDAY;

    static final String DATA_SELECTED_DATES = "selected_dates";
    static final String DATA_DISABLED_DATES = "disabled_dates";
    static final String DATA_MIN_DATE = "min_date";
    static final String DATA_MAX_DATE = "max_date";
    static final String DATA_START_DAY_OF_WEEK = "start_day_of_week";
    static final String DATA_THEME_RESOURCE = "theme_resource";

    private static final String STATE_SELECTED_DATES = "calendar_selected_dates";
    /**
     * The pager opens in the middle of its PAGE_COUNT pages, so about a thousand months can be
     * paged in either direction.
     */
    private static final int FIRST_PAGE_INDEX = 1000;
    private static final int PAGE_COUNT = 2000;

    /**
     * Holds day-truncated dates; getCalendarData puts this same list object into every map it
     * builds, so adapters see later changes once refreshView rebinds them.
     */
    protected ArrayList<DateTime> selectedDates = new ArrayList<DateTime>();
    protected HashMap<String, Object> extraData = new HashMap<String, Object>();
    protected int startDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
    /**
     * Month (1 to 12) and year of the page on screen, always set together by setDisplayedMonth.
     */
    protected int displayedMonth;
    protected int displayedYear;

    private final PagerState mPagerState = new PagerState();
    /**
     * Adapters of the pages the pager currently holds; added in instantiateItem and removed in
     * destroyItem through the grid's tag.
     */
    private final ArrayList<CalendarGridAdapter> mAdapters = new ArrayList<CalendarGridAdapter>();
    private InfiniteViewPagerWithDelegate mPager;
    private TextView mTitleView;
    private CalendarDayListener mDayListener;

    /**
     * A theme resource of 0 means no theme, and the given inflater is returned unchanged;
     * otherwise a copy inflates with the theme applied over the context.
     */
    public static LayoutInflater getThemedInflater(Context context, LayoutInflater inflater, int themeResource) {
        return themeResource == 0 ? inflater : inflater.cloneInContext(new ContextThemeWrapper(context, themeResource));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED_DATES)) {
            selectedDates.clear();
            // Each saved millisecond value is read back in the default time zone and cut to the
            // day, the same zone onSaveInstanceState used to write it.
            for (long millis : savedInstanceState.getLongArray(STATE_SELECTED_DATES)) {
                selectedDates.add(DateTime.forInstant(millis, TimeZone.getDefault()).truncate(DateTime.Unit.DAY));
            }
        }
        // The first day of today's month is anchored at FIRST_PAGE_INDEX, so pageMonth(1000) is
        // this month and pageMonth(999) the one before.
        DateTime month = monthOf(DateTime.today(TimeZone.getDefault()));
        mPagerState.setCurrentIndex(FIRST_PAGE_INDEX);
        mPagerState.setCurrentDate(month);
        setDisplayedMonth(month);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_dialog, container, false);
        mTitleView = (TextView) view.findViewById(R.id.title);
        GridView weekdays = (GridView) view.findViewById(R.id.calendar_weekdays);
        weekdays.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, getWeekdayLabels()));
        mPager = new InfiniteViewPagerWithDelegate(getActivity(), mPagerState);
        mPager.setAdapter(new MonthPagerAdapter());
        // Paging moves the anchor to the new page and its month, then refreshes the displayed
        // month and the title.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                DateTime month = pageMonth(position);
                mPagerState.setCurrentIndex(position);
                mPagerState.setCurrentDate(month);
                setDisplayedMonth(month);
                updateTitle();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Brings the pager's delegate to the anchored page without animation when it shows another
        // one, so the grid on screen matches mPagerState.
        if (mPager.getDelegate() != null && mPager.getDelegate().getCurrentItem() != mPagerState.getCurrentIndex()) {
            mPager.getDelegate().setCurrentItem(mPagerState.getCurrentIndex(), false);
        }
        // updateTitle runs after displayedMonth and displayedYear are set, so a subclass can build
        // the title from them.
        setDisplayedMonth(mPagerState.getCurrentDate());
        updateTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // One long per selected day, in list order, measured in the default time zone.
        long[] dates = new long[selectedDates.size()];
        for (int i = 0; i < dates.length; i++) {
            dates[i] = selectedDates.get(i).getMilliseconds(TimeZone.getDefault());
        }
        outState.putLongArray(STATE_SELECTED_DATES, dates);
    }

    @Override
    public void onDestroyView() {
        // The page views are gone, so refreshView must not reach their adapters; new ones are
        // added as the next view's pages are built.
        mAdapters.clear();
        super.onDestroyView();
    }

    public InfiniteViewPager getPager() {
        return mPager;
    }

    protected TextView getTitleView() {
        return mTitleView;
    }

    public void setDayListener(CalendarDayListener listener) {
        mDayListener = listener;
    }

    /**
     * Selects every day from start to end, both included.
     */
    public void setSelectedRange(Date start, Date end) {
        selectedDates.clear();
        DateTime day = CalendarHelper.convertDateToDateTime(start);
        DateTime last = CalendarHelper.convertDateToDateTime(end);
        // lteq keeps the end day: start and end on the same day select one day, and a start after
        // the end leaves the selection empty.
        while (day.lteq(last)) {
            selectedDates.add(day);
            day = day.plusDays(1);
        }
    }

    /**
     * What the day cells are built from: the selection, the limits, the first day of the week.
     */
    public HashMap<String, Object> getCalendarData() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(DATA_SELECTED_DATES, selectedDates);
        // Disabled days and the min and max limits are always passed as null.
        data.put(DATA_DISABLED_DATES, null);
        data.put(DATA_MIN_DATE, null);
        data.put(DATA_MAX_DATE, null);
        data.put(DATA_START_DAY_OF_WEEK, startDayOfWeek);
        // getTheme() is the DialogFragment's theme resource id, which may be 0.
        data.put(DATA_THEME_RESOURCE, getTheme());
        return data;
    }

    /**
     * Rebinds the visible months after the selection changed.
     */
    public void refreshView() {
        for (CalendarGridAdapter adapter : mAdapters) {
            // Each adapter gets a fresh map, but all maps share the one selectedDates list.
            adapter.setCalendarData(getCalendarData());
            adapter.notifyDataSetChanged();
        }
    }

    public abstract CalendarGridAdapter createAdapter(int month, int year);

    protected abstract ArrayList<String> getWeekdayLabels();

    protected abstract void updateTitle();

    private void setDisplayedMonth(DateTime month) {
        displayedMonth = month.getMonth();
        displayedYear = month.getYear();
    }

    private DateTime pageMonth(int position) {
        // Offset from the anchor in months: with the anchor at index 1000 on month M, position
        // 1002 gives M plus two months and position 997 gives M minus three.
        return addMonths(mPagerState.getCurrentDate(), position - mPagerState.getCurrentIndex());
    }

    private static DateTime monthOf(DateTime date) {
        return DateTime.forDateOnly(date.getYear(), date.getMonth(), 1);
    }

    private static DateTime addMonths(DateTime month, int count) {
        // Counts months from year zero so year boundaries carry: month 11 of year Y plus 3 gives
        // total Y*12+13, which is year Y+1, month 2; month 1 minus 2 gives (Y-1)*12+10, which is
        // year Y-1, month 11.
        int total = month.getYear() * 12 + month.getMonth() - 1 + count;
        return DateTime.forDateOnly(total / 12, total % 12 + 1, 1);
    }

    /**
     * The page the pager shows and the month on it.
     */
    public static class PagerState {
        private int mCurrentIndex;
        private DateTime mCurrentDate;

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        public void setCurrentIndex(int currentIndex) {
            mCurrentIndex = currentIndex;
        }

        public DateTime getCurrentDate() {
            return mCurrentDate;
        }

        public void setCurrentDate(DateTime currentDate) {
            // Stored as the first day of its month, so pageMonth always works from whole months.
            mCurrentDate = monthOf(currentDate);
        }
    }

    private class MonthPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The month comes from the current anchor each time a page is built, so pages made
            // after a swipe still get the right month.
            DateTime month = pageMonth(position);
            final CalendarGridAdapter adapter = createAdapter(month.getMonth(), month.getYear());
            mAdapters.add(adapter);
            GridView grid = (GridView) LayoutInflater.from(container.getContext()).inflate(R.layout.calendar_month_grid, container, false);
            // The adapter is kept as the grid's tag so destroyItem can find it and drop it from
            // mAdapters.
            grid.setTag(adapter);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Disabled cells are ignored; the clicked position indexes the adapter's
                    // cellDates, and that day is converted to a Date for the listener.
                    if (mDayListener != null && view.isEnabled()) {
                        mDayListener.onDayClick(CalendarHelper.convertDateTimeToDate(adapter.cellDates.get(position)), view);
                    }
                }
            });
            container.addView(grid);
            return grid;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View grid = (View) object;
            mAdapters.remove(grid.getTag());
            container.removeView(grid);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The grid itself is the page key returned from instantiateItem.
            return view == object;
        }
    }
}
