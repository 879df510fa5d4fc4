/*
 * Thread list row that adds a snippet line under the subject row inherited from ThreadItemView.
 * registerChild keeps the child whose id is snippet and passes every other child up the chain. The
 * snippet then joins the stacked views, is measured in the same pass as the counter, and is laid
 * out starting at the value the parent's subject row returns. The top offset is applied, while the
 * bottom offset is dropped.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import tormail.mail.ru.R;

public class SnippetThreadItemView extends ThreadItemView {


    private View snippetView;

    public SnippetThreadItemView(final Context context) {
        this(context, null);
    }

    public SnippetThreadItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnippetThreadItemView(final Context context, final AttributeSet attrs, final int style) {
        super(context, attrs, style);
    }

    @Override
    protected void registerChild(final View child) {
        // A child with the snippet id is held here and never reaches the superclass registration.
        if (child.getId() == R.id.snippet) {
            snippetView = child;
        } else {
            super.registerChild(child);
        }
    }

    @Override
    protected List<View> getStackedViews() {
        final List<View> views = super.getStackedViews();
        views.add(snippetView);
        return views;
    }

    @Override
    protected void measureSubjectWidth(final int allowedWidth) {
        super.measureSubjectWidth(allowedWidth);
        // The snippet is measured together with the counter, after the parent has sized the
        // subject, so the two share the allowed width.
        measureViewsWidth(allowedWidth, 0, snippetView, getCounterView());
    }

    @Override
    protected int layoutSubjectRow(final int left, final int top) {
        final int height = super.layoutSubjectRow(left, top);
        // The superclass returns the next free top, so the snippet and counter start just below
        // the subject row.
        return layoutViewsVertically(left, height, 0, snippetView, getCounterView());
    }

    @Override
    protected int applyBottomOffset(final int theStart, final int offset) {
        // The offset is ignored, so nothing is added at the bottom of this row.
        return theStart;
    }

    @Override
    protected int applyTopOffset(final int theStart, final int offset) {
        return theStart + offset;
    }
}
