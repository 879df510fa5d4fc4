/*
 * Thread list row that keeps its content view at the top padding. It ignores the positive offset
 * the base layout would use to push content down beside a taller subject row.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

public class AvatarSnippetThreadItemView extends SnippetThreadItemView {

    public AvatarSnippetThreadItemView(Context context) {
        this(context, null);
    }

    public AvatarSnippetThreadItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarSnippetThreadItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int applyTopOffset(int top, int offset) {
        return top;
    }
}
