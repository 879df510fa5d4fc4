/*
 * A mail list item that adds a snippet view under the subject row of MailsItemView. It claims the
 * child with id snippet during registration, adds it to the stacked views, measures it against the
 * width left for the subject, and lays it out right after the subject row. Top offsets are added
 * to the y position, while bottom offsets are ignored.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import tormail.mail.ru.R;

public class SnippetMailsItemView extends MailsItemView {

    private View mSnippetView;

    public SnippetMailsItemView(Context context) {
        super(context);
    }

    public SnippetMailsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnippetMailsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void registerChild(View view) {
        // The snippet child is kept here instead of being passed to super, so the base class never
        // registers it.
        if (view.getId() == R.id.snippet) {
            mSnippetView = view;
        } else {
            super.registerChild(view);
        }
    }

    @Override
    protected List<View> getStackedViews() {
        List<View> views = super.getStackedViews();
        // The list from super is changed in place. mSnippetView is null if no child with id
        // snippet was registered.
        views.add(mSnippetView);
        return views;
    }

    @Override
    protected void measureSubjectWidth(int remainingWidth) {
        super.measureSubjectWidth(remainingWidth);
        // The snippet is measured against the same remaining width the subject received.
        measureViewsWidth(remainingWidth, 0, mSnippetView);
    }

    @Override
    protected int layoutSubjectRow(int parentWidth, int y) {
        y = super.layoutSubjectRow(parentWidth, y);
        // Returns the y below the snippet, so later rows start under it.
        y = layoutViewsVertically(parentWidth, y, 0, mSnippetView);
        return y;
    }

    @Override
    protected int applyTopOffset(int mViewY, int offset) {
        // The offset is added to the given y.
        return mViewY + offset;
    }

    @Override
    protected int applyBottomOffset(int mViewY, int offset) {
        // The offset is ignored and y is returned unchanged.
        return mViewY;
    }

    public View getSnippetView() {
        return mSnippetView;
    }
}
