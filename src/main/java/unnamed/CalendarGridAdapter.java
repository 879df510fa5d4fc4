/*
 * Supplies one month of day cells to a grid view. setCalendarData runs from the constructor and is
 * public so it can replace the data later. It unpacks the dialog's shared map into lists, lookup
 * maps and bounds, and recomputes cellDates. getCount, getItem and bindCell all index into that
 * list, so a position is always a cell index from 0 to getCount() - 1. Subclasses build the views
 * and use the maps for per-cell state.
 */
package unnamed;

import android.content.Context;
import android.widget.BaseAdapter;

import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.CellView;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The day cells of one month: whole weeks from the week of the 1st, starting on the dialog's first
 * day of the week. Subclasses make the cell views and mark their states; bindCell writes the day.
 */
public abstract class CalendarGridAdapter extends BaseAdapter {

    protected final Context context;
    protected final int month;
    protected final int year;
    protected final HashMap<String, Object> extraData;
    protected ArrayList<DateTime> cellDates;
    protected List<DateTime> selectedDateList;
    protected HashMap<DateTime, Integer> selectedDateMap = new HashMap<DateTime, Integer>();
    protected List<DateTime> disabledDateList;
    protected HashMap<DateTime, Integer> disabledDateMap = new HashMap<DateTime, Integer>();
    protected DateTime minDate;
    protected DateTime maxDate;
    protected int startDayOfWeek;
    protected int themeResource;

    public CalendarGridAdapter(Context context, int month, int year, HashMap<String, Object> calendarData,
                               HashMap<String, Object> extraData) {
        this.context = context;
        this.month = month;
        this.year = year;
        this.extraData = extraData;
        setCalendarData(calendarData);
    }

    @SuppressWarnings("unchecked")
    public void setCalendarData(HashMap<String, Object> data) {
        // A missing key gives a null list or date; the lists are kept as given and converted into
        // maps below.
        selectedDateList = (List<DateTime>) data.get(BaseCalendarDialog.DATA_SELECTED_DATES);
        disabledDateList = (List<DateTime>) data.get(BaseCalendarDialog.DATA_DISABLED_DATES);
        minDate = (DateTime) data.get(BaseCalendarDialog.DATA_MIN_DATE);
        maxDate = (DateTime) data.get(BaseCalendarDialog.DATA_MAX_DATE);
        Integer startDay = (Integer) data.get(BaseCalendarDialog.DATA_START_DAY_OF_WEEK);
        // Without a start day the week starts on SUNDAY; without a theme the resource is 0.
        startDayOfWeek = startDay != null ? startDay : BaseCalendarDialog.SUNDAY;
        Integer theme = (Integer) data.get(BaseCalendarDialog.DATA_THEME_RESOURCE);
        themeResource = theme != null ? theme : 0;
        // The maps are rebuilt from scratch on each call, so dates dropped from the lists stop
        // counting as selected or disabled.
        selectedDateMap = toMap(selectedDateList);
        disabledDateMap = toMap(disabledDateList);
        // The cells depend on month, year and start day, so a changed start day reshapes the whole
        // grid here.
        cellDates = CalendarHelper.getFullWeeks(month, year, startDayOfWeek, true);
    }

    /**
     * Turns a date list into a map for constant-time lookup by date. A null list gives an empty
     * map, and duplicate dates collapse to one key mapped to 1.
     */
    private static HashMap<DateTime, Integer> toMap(List<DateTime> dates) {
        HashMap<DateTime, Integer> map = new HashMap<DateTime, Integer>();
        if (dates != null) {
            for (DateTime date : dates) {
                map.put(date, 1);
            }
        }
        return map;
    }

    protected DateTime getToday() {
        // Uses the device's default time zone, so today's date follows the zone setting.
        return DateTime.today(TimeZone.getDefault());
    }

    protected void bindCell(int position, CellView cellView) {
        // Shows only the day of the month; a leading cell from the previous month shows its own
        // day number, e.g. 30.
        cellView.setText(String.valueOf(cellDates.get(position).getDay()));
    }

    @Override
    public int getCount() {
        return cellDates.size();
    }

    @Override
    public Object getItem(int position) {
        return cellDates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it names a cell index, not a date.
        return position;
    }
}
