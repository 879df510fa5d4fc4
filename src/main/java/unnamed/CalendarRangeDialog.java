/*
 * Shows a calendar dialog where two day taps select a contiguous date range. Labels show the
 * range's first and last day, and on confirm both go to the host activity when it implements
 * OnRangeSelectedListener. Taps go through DayClickListener, which calls setSelectedRange and
 * refreshView; refreshView re-reads selectedDates into the labels, while DayCellAdapter turns the
 * selection into drawable states per cell. onSaveInstanceState stores the pager's page index and
 * date for onCreateView to read back; without saved state, onCreateView scrolls the pager to the
 * selected start month.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.CellView;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import ru.pelraro.uikit.dialog.DatePickerViewPager;
import ru.pelraro.uikit.dialog.InfiniteViewPagerWithDelegate;

/**
 * A dialog for picking a date range.
 */
public class CalendarRangeDialog extends BaseCalendarDialog {
    /**
     * Custom drawable states added in DayCellAdapter.bindCell. One marks a lone selected day, one
     * the cells opening a run (range start or first weekday column), and one the cells closing it
     * (range end or last weekday column).
     */
    public static final int SINGLE_SELECTED_STYLE = R.attr.state_single_selected;
    public static final int RANGE_EDGE_STYLE = R.attr.state_range_edge;
    public static final int WEEK_EDGE_STYLE = R.attr.state_week_edge;
    /**
     * Buffer and formatter reused by updateTitle; the buffer is emptied before each use so titles
     * do not pile up.
     */
    private final StringBuilder formatBuilder = new StringBuilder(50);
    private Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private Time time = new Time();
    private View emptyView;
    private View contentView;
    private TextView startDateView;
    private TextView endDateView;
    /**
     * Set in onAttach only when the activity implements the interface, and cleared in onDetach.
     */
    @Nullable private OnRangeSelectedListener listener;

    /**
     * Returns the same pager as getDatePager, typed for base-class callers; getDatePager reads
     * super.getPager, so this does not recurse.
     */
    @Override
    public InfiniteViewPager getPager() {
        return getDatePager();
    }

    public interface OnRangeSelectedListener {
        void onRangeSelected(Date start, Date end);
    }

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissAllowingStateLoss();
        }
    };

    /**
     * The first and last entries of selectedDates are the range ends, so one selected day gives
     * start equal to end. The dialog is dismissed whether or not anything was reported.
     */
    private void confirmSelection() {
        if (!selectedDates.isEmpty() && listener != null) {
            DateTime start = selectedDates.get(0);
            DateTime end = selectedDates.get(selectedDates.size() - 1);
            listener.onRangeSelected(toDate(start), toDate(end));
        }
        dismissAllowingStateLoss();
    }

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmSelection();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.calendar_dialog);
        setDayListener(new DayClickListener());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnRangeSelectedListener) {
            this.listener = (OnRangeSelectedListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        startDateView = (TextView) view.findViewById(R.id.start_date);
        endDateView = (TextView) view.findViewById(R.id.end_date);
        emptyView = view.findViewById(R.id.empty_selection);
        contentView = view.findViewById(R.id.selected_range);

        view.findViewById(R.id.confirm_button).setOnClickListener(confirmClickListener);
        view.findViewById(R.id.close_button).setOnClickListener(closeClickListener);
        getDatePager().setDelegate((DatePickerViewPager) view.findViewById(R.id.date_pager));

        // Fills the labels from any selection made before the views existed.
        updateLabels();

        // On recreation the saved pager position is used. A saved date of 0 means no pager state
        // was saved, and the index is then left as it is.
        if (savedInstanceState != null) {
            long selectedDate = savedInstanceState.getLong("selected_page_date");
            if (selectedDate != 0) {
                DateTime dateTime = DateTime.forInstant(selectedDate, TimeZone.getDefault());
                getDatePager().getPagerState().setCurrentIndex(savedInstanceState.getInt("selected_page_index", 1000));
                getDatePager().getPagerState().setCurrentDate(dateTime);
            }
        } else {
            if (!selectedDates.isEmpty()) {
                DateTime start = selectedDates.get(0);
                // Months are counted as month + year * 12 so differences cross year boundaries:
                // December to the next January is 1. With the pager at index 1000 and the start
                // two months before the shown month, the page becomes 998.
                int selectedMonth = (start.getMonth() + start.getYear() * 12);
                DateTime currentDate = getDatePager().getPagerState().getCurrentDate();
                int currentMonth = currentDate.getMonth() + currentDate.getYear() * 12;
                int page = getDatePager().getPagerState().getCurrentIndex() + selectedMonth - currentMonth;
                getDatePager().getPagerState().setCurrentIndex(page);
                getDatePager().getPagerState().setCurrentDate(start);
                getDatePager().setCurrentItem(page);
            }
        }
        return view;
    }

    /**
     * @return the date pager or null if it doesn't exist.
     */
    public InfiniteViewPagerWithDelegate getDatePager() {
        return (InfiniteViewPagerWithDelegate) super.getPager();
    }

    /**
     * Writes the shown page's date as default-zone millis (0 without pager state) and its index
     * (1000 by default). These are the keys and fallbacks onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final InfiniteViewPagerWithDelegate pager = getDatePager();
        BaseCalendarDialog.PagerState pagerState = pager == null ? null : pager.getPagerState();
        DateTime selectedPageDate = pagerState == null ? null : pagerState.getCurrentDate();
        outState.putSerializable("selected_page_date", selectedPageDate == null ? 0 : selectedPageDate.getMilliseconds(TimeZone.getDefault()));
        outState.putInt("selected_page_index", pagerState == null ? 1000 : pagerState.getCurrentIndex());
    }

    @Override
    public void refreshView() {
        super.refreshView();
        updateLabels();
    }

    /**
     * Does nothing until onCreateView has found all four views; INVISIBLE keeps both panels' space
     * in the layout.
     */
    private void updateLabels() {
        if (areViewsReady()) {
            if (selectedDates.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.INVISIBLE);
            } else {
                emptyView.setVisibility(View.INVISIBLE);
                contentView.setVisibility(View.VISIBLE);

                DateTime startDate = selectedDates.get(0);
                DateTime endDate = selectedDates.get(selectedDates.size() - 1);

                // Only the start day's year is checked against the current year, and the same
                // choice applies to both labels.
                boolean includeYear = !startDate.getYear().equals(DateTime.today(TimeZone.getDefault()).getYear());

                startDateView.setText(formatDate(startDate, includeYear));
                endDateView.setText(formatDate(endDate, includeYear));
            }
        }
    }

    /**
     * With the year, uses the default locale's short date format. Otherwise DateUtils formats a
     * zero-length range at the day's default-zone millis, giving a single date.
     */
    private String formatDate(DateTime dateTime, boolean includeYear) {
        String date;
        if (includeYear) {
            date = SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(toDate(dateTime));
        } else {
            long millis = dateTime.getMilliseconds(TimeZone.getDefault());
            date = DateUtils.formatDateRange(getActivity(), millis, millis, DateUtils.FORMAT_SHOW_DATE);
        }
        return date;
    }

    private boolean areViewsReady() {
        return emptyView != null && contentView != null && startDateView != null && endDateView != null;
    }

    @NonNull
    private Date toDate(DateTime dateTime) {
        return new Date(dateTime.getYear() - 1900, dateTime.getMonth() - 1, dateTime.getDay());
    }

    /**
     * Day 15 exists in every month, so the Time is always valid. displayedMonth is 1-based and
     * Time months are 0-based. The flags print month and year without the day.
     */
    @Override
    protected void updateTitle() {
        time.year = displayedYear;
        time.month = displayedMonth - 1;
        time.monthDay = 15;
        long millis = time.toMillis(true);
        formatBuilder.setLength(0);
        String newTitle = DateUtils.formatDateRange(getActivity(),
                formatter,
                millis,
                millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR).toString();
        getTitleView().setText(newTitle);
    }

    /**
     * Starts at a fixed Sunday shifted by startDayOfWeek - SUNDAY, then formats seven consecutive
     * days as short names. An offset of one gives a Monday-first row.
     */
    @Override
    protected ArrayList<String> getWeekdayLabels() {
        ArrayList<String> weekdayLabels = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
        // 2013-02-17 is a Sunday
        DateTime dt = new DateTime(2013, 2, 17, 0, 0, 0, 0).plusDays(startDayOfWeek - BaseCalendarDialog.SUNDAY);
        for (int i = 0; i < 7; i++) {
            weekdayLabels.add(sdf.format(CalendarHelper.convertDateTimeToDate(dt)));
            dt = dt.plusDays(1);
        }
        return weekdayLabels;
    }

    @Override
    public CalendarGridAdapter createAdapter(int month, int year) {
        return new DayCellAdapter(getActivity(), month, year, getCalendarData(), extraData);
    }

    /**
     * With exactly one day selected, the tap closes the range, swapping the ends when the first
     * pick lies after the tapped day. With none or with a finished range, the tap starts a new
     * one-day range.
     */
    class DayClickListener extends CalendarDayListener {
        private DayClickListener() {}

        @Override
        public void onDayClick(Date date, View view) {
            if (CalendarRangeDialog.this.selectedDates.size() == 1) {
                DateTime start = CalendarRangeDialog.this.selectedDates.get(0);
                DateTime end = CalendarHelper.convertDateToDateTime(date);
                if (start.compareTo(end) == 1) {
                    start = end;
                    end = CalendarRangeDialog.this.selectedDates.get(0);
                }
                CalendarRangeDialog.this.setSelectedRange(toDate(start), toDate(end));
            } else {
                CalendarRangeDialog.this.setSelectedRange(date, date);
            }
            CalendarRangeDialog.this.refreshView();
        }

    }

    static class DayCellAdapter extends CalendarGridAdapter {

        public DayCellAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
            super(context, month, year, caldroidData, extraData);
        }

        /**
         * Reuses a recycled CellView when given one; otherwise inflates calendar_cell through the
         * inflater themed with themeResource.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CellView cellView = (CellView) convertView;
            final LayoutInflater inflater = BaseCalendarDialog.getThemedInflater(context, layoutInflater, themeResource);

            if (convertView == null) {
                cellView = (CellView) inflater.inflate(R.layout.calendar_cell, parent, false);
            }
            bindCell(position, cellView);
            return cellView;
        }

        @Override
        protected void bindCell(int position, CellView cellView) {
            super.bindCell(position, cellView);
            // Recycled cells keep states from their previous date, so these are cleared before
            // today, other-month, disabled and selection states are added.
            cellView.resetCustomStates();
            DateTime dateTime = cellDates.get(position);
            if (dateTime.equals(getToday())) {
                cellView.addCustomState(CellView.STATE_TODAY);
            }
            if (dateTime.getMonth() != month) {
                cellView.addCustomState(CellView.STATE_PREV_NEXT_MONTH);
            }

            // Set min date
            if (minDate != null && dateTime.lt(minDate)
                    // Set max date
                    || maxDate != null && dateTime.gt(maxDate)
                    // Set disabled dates
                    || disabledDateList != null && disabledDateMap.containsKey(dateTime)) {
                // && binds tighter than ||, so the cell is disabled when any one null-checked test
                // holds: before minDate, after maxDate, or in the disabled map.
                cellView.setEnabled(false);
                cellView.addCustomState(CellView.STATE_DISABLED);
            } else {
                cellView.setEnabled(true);
            }

            // A selected day with no selected neighbour in its week row is drawn alone: a lone
            // day, a range end in the first column, or a range start in the last. Otherwise
            // openers get RANGE_EDGE_STYLE, closers WEEK_EDGE_STYLE and inner days STATE_SELECTED.
            // Wednesday to Friday inside one row gives edge, selected, edge.
            if (isSelected(dateTime)) {
                if (isSingleSelected(dateTime)
                        || isFirstDayOfWeek(dateTime) && isRangeEnd(dateTime)
                        || isLastDayOfWeek(dateTime) && isRangeStart(dateTime)) {
                    cellView.addCustomState(SINGLE_SELECTED_STYLE);
                } else if (isRangeStart(dateTime) || isFirstDayOfWeek(dateTime)) {
                    cellView.addCustomState(RANGE_EDGE_STYLE);
                } else if (isRangeEnd(dateTime) || isLastDayOfWeek(dateTime)) {
                    cellView.addCustomState(WEEK_EDGE_STYLE);
                } else {
                    cellView.addCustomState(CellView.STATE_SELECTED);
                }
            }
            // Re-reads the drawable state so the states just added are drawn.
            cellView.refreshDrawableState();
        }

        /**
         * Week rows follow the default locale's first weekday. The last day is the one before it,
         * wrapping Sunday back to Saturday, so a Monday-first locale ends on Sunday.
         */
        private boolean isLastDayOfWeek(DateTime dateTime) {
            int firstDay = Calendar.getInstance().getFirstDayOfWeek();
            int lastDay = firstDay == Calendar.SUNDAY ? Calendar.SATURDAY : firstDay - 1;
            return lastDay == dateTime.getWeekDay();
        }

        /**
         * A selected day whose next day is unselected ends a run; isRangeStart mirrors this with
         * the day before.
         */
        private boolean isRangeEnd(DateTime end) {
            DateTime dayAfter = end.plusDays(1);
            return isSelected(end) && !selectedDateMap.containsKey(dayAfter);
        }

        private boolean isRangeStart(DateTime start) {
            DateTime dayBefore = start.minusDays(1);
            return isSelected(start) && !selectedDateMap.containsKey(dayBefore);
        }

        private boolean isSingleSelected(DateTime dateTime) {
            return isSelected(dateTime) && selectedDateMap.size() == 1;
        }

        private boolean isSelected(DateTime dateTime) {
            return selectedDateList != null && selectedDateMap.containsKey(dateTime);
        }

        private boolean isFirstDayOfWeek(DateTime dateTime) {
            Calendar calendar = Calendar.getInstance();
            int weekDay = calendar.getFirstDayOfWeek();
            return weekDay == dateTime.getWeekDay();
        }
    }
}
