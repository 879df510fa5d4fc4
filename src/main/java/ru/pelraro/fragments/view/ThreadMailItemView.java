/*
 * Row for one message inside a thread. The sender takes the place of the subject, and a snippet
 * line sits under a row of status icons, sender, date and flag. measureSubjectWidth and
 * layoutSubjectRow handle the same views in the same order, and neither calls the superclass.
 * getStackedViews builds a fresh list of sender and snippet instead of extending the parent's
 * list.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ThreadMailItemView extends SnippetMailsItemView {

    public ThreadMailItemView(final Context context) {
        this(context, null);
    }

    public ThreadMailItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreadMailItemView(final Context context, final AttributeSet attrs, final int style) {
        super(context, attrs, style);
    }

    @Override
    protected List<View> getStackedViews() {
        List<View> views = new ArrayList<View>();
        views.add(getSender());
        views.add(getSnippetView());
        return views;
    }

    @Override
    protected void measureSubjectWidth(final int allowedWidth) {
        // The same views and the same third argument appear in layoutSubjectRow, so the two lists
        // must be kept in step.
        measureViewsWidth(allowedWidth, 3,
                getReply(), getForward(), getUnread(), getSender(), getFolder(), getTransactionIcon(), getAttach(), getImportant(), getDate(), getFlag());
        // The snippet is measured alone, so it can take the full allowed width on its own line.
        measureViewsWidth(allowedWidth, 0, getSnippetView());
    }

    @Override
    protected int layoutSubjectRow(final int left, final int top) {
        int newTop = top;
        newTop = layoutViewsVertically(left, newTop, 3,
                getReply(), getForward(), getUnread(), getSender(), getFolder(), getTransactionIcon(), getAttach(), getImportant(), getDate(), getFlag());
        // The snippet starts at the top returned by the first row, putting it below that row.
        newTop = layoutViewsVertically(left, newTop, 0, getSnippetView());

        return newTop;
    }

    @Override
    protected int applyTopOffset(final int theStart, final int offset) {
        // The offset is ignored, so no extra space is added above this row.
        return theStart;
    }

    @Override
    public View getSubjectView() {
        // Code that asks for the subject view gets the sender view here.
        return getSender();
    }
}
