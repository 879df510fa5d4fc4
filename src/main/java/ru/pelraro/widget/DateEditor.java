/*
 * Displays a GregorianCalendar's date as text; the calendar starts at the current time, but text
 * is only written when setCalendar replaces the calendar.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * TextView для отображения даты
 */
public class DateEditor extends TextView {

	private GregorianCalendar calendar = new GregorianCalendar();

	public DateEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GregorianCalendar getCalendar() {
		return calendar;
	}

	public void setCalendar(GregorianCalendar calendar) {
		this.calendar = calendar;
		setText(formatDate());
	}

	private final String formatDate() {
        // Two-digit day, month abbreviation in the default locale, four-digit year.
        final SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
        return format.format(calendar.getTime());
	}


}
