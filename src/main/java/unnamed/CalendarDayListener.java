/*
 * Subclasses implement onDayClick and receive the clicked day's date and its cell view.
 */
package unnamed;

import android.view.View;

import java.util.Date;

/**
 * Told when a day cell of the calendar is clicked.
 */
public abstract class CalendarDayListener {

    public abstract void onDayClick(Date date, View view);
}
