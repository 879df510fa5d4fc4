/*
 * Banner row in the mail list: an ad label, the subject and a label share one row, and a snippet
 * and an install button share the next. A progress bar is centred over the whole view. Children
 * are sorted into fields by id as they are added, and the parent class's measure and layout hooks
 * then place them. The progress bar is measured and laid out after the parent's passes, apart from
 * the rows.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import tormail.mail.ru.R;

public class MailsBannerView extends AbstractMailsItemView
{
	private View labelView;
	private View snippetView;
	private View checkBox;
	private View googleAdLabel;
	private View progressBar;
	private View installButton;

	public MailsBannerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public MailsBannerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MailsBannerView(Context context)
	{
		this(context, null);
	}


	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		// Registering before attaching means the fields are set by the time the view is measured.
		// Any id not matched here falls through to the parent's registration.
		registerChild(child);
		super.addView(child, params);
	}

	@Override
	protected View getContentView()
	{
		// The checkbox serves as the content view for the parent class.
		return checkBox;
	}

	@Override
	protected void registerChild(View child)
	{
		switch(child.getId())
		{
			case R.id.checkbox:
				checkBox = child;
				break;
			case R.id.label:
				labelView = child;
				break;
			case R.id.progress_bar:
				progressBar = child;
				break;
			case R.id.snippet:
				snippetView = child;
				break;
			case R.id.install:
				installButton = child;
				break;
			case R.id.google_ad_label:
				googleAdLabel = child;
				break;
			default:
				super.registerChild(child);
				break;
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The layout must contain a child with the progress bar id, since this field is used
		// unchecked here and in layoutProgressBar.
		measureChild(progressBar, widthMeasureSpec, heightMeasureSpec);
	}

	protected void layoutProgressBar()
	{
		// Centres the bar inside the padding: a width of 400, padding of 16 on each side and a bar
		// 48 wide give (400 - 32 - 48) / 2 + 16 = 176.
		int left = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - progressBar.getMeasuredWidth()) / 2 + getPaddingLeft();
		int top = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - progressBar.getMeasuredHeight()) / 2 + getPaddingTop();
		progressBar.layout(left, top, left + progressBar.getMeasuredWidth(), top + progressBar.getMeasuredHeight());
	}

	@Override
	protected void measureSubjectWidth(int width)
	{
		measureViewsWidth(width, 1, new View[]{googleAdLabel, getSubjectView(), labelView});
		measureViewsWidth(width, 0, new View[]{snippetView, installButton});
	}

	@Override
	protected int layoutSubjectRow(int width, int top)
	{
		top = layoutViewsVertically(width, top, 1, new View[]{googleAdLabel, getSubjectView(), labelView});
		top = layoutViewsVertically(width, top, 0, new View[]{snippetView, installButton});
		return top;
	}

	@Override
	protected List<View> getStackedViews()
	{
		List<View> views = super.getStackedViews();
		views.add(snippetView);
		return views;
	}

	@Override
	protected int applyTopOffset(int top, int offset)
	{
		// The offset is ignored, so each row keeps the top it was given.
		return top;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		layoutProgressBar();
	}
}
