/*
 * Mail list row that sorts its children into fields by id as they are added and lets the parent
 * class's measure and layout hooks place them. The subject row is measured subject first and then
 * ten status views such as sender, date and flag. Layout runs in the opposite order and skips the
 * subject when it is gone. Getters expose the registered children to callers; each returns null
 * when the layout has no child with that id.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import tormail.mail.ru.R;

public class MailsItemView extends AbstractMailsItemView
{
	private View sender;
	private View important;
	private View unread;
	private View reply;
	private View forward;
	private View checkBox;
	private View folder;
	private View date;
	private View flag;
	private View attach;
	private View transactionIcon;


	public MailsItemView(Context context)
	{
		this(context, null);
	}

	public MailsItemView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MailsItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		// Registering before attaching means the fields are set by the time measuring starts. Any
		// other id is passed to the parent's registration.
		registerChild(child);
		super.addView(child, params);
	}

	@Override
	protected void registerChild(View child)
	{
		switch(child.getId())
		{
			case R.id.checkbox:
				checkBox = child;
				break;
			case R.id.folder:
				folder = child;
				break;
			case R.id.unread:
				unread = child;
				break;
			case R.id.reply:
				reply = child;
				break;
			case R.id.forward:
				forward = child;
				break;
			case R.id.sender:
				sender = child;
				break;
			case R.id.transaction_icon:
				transactionIcon = child;
				break;
			case R.id.attach:
				attach = child;
				break;
			case R.id.important:
				important = child;
				break;
			case R.id.date:
				date = child;
				break;
			case R.id.flag:
				flag = child;
				break;
            default:
                super.registerChild(child);
                break;
		}
	}

	@Override
	protected void measureSubjectWidth(int width)
	{
		measureLeadingViews(width);
		measureViewsWidth(width, 3, new View[]{unread, reply, forward, sender, folder, transactionIcon, attach, important, date, flag});
	}

	/**
	 * This is a protected step of its own, so a subclass can change what leads the row;
	 * layoutLeadingViews is its layout counterpart.
	 */
	protected void measureLeadingViews(int width) {
		measureViewsWidth(width, 0, new View[]{getSubjectView()});
	}

	@Override
	protected int layoutSubjectRow(int width, int top)
	{
		top = layoutViewsVertically(width, top, 3, new View[]{unread, reply, forward, sender, folder, transactionIcon, attach, important, date, flag});
		// A gone subject takes no space, so the returned top is the one after the status views
		// alone.
		if(getSubjectView().getVisibility() != GONE) {
			top = layoutLeadingViews(width, top);
		}
		return top;
	}

	protected int layoutLeadingViews(int width, int top) {
		return layoutViewsVertically(width, top, 0, new View[]{getSubjectView()});
	}

	public View getUnread()
	{
		return unread;
	}

	@Override
	protected List<View> getStackedViews()
	{
		// The sender joins the parent's stacked views.
		List<View> views = super.getStackedViews();
		views.add(sender);
		return views;
	}

	@Override
	protected int applyTopOffset(int top, int offset)
	{
		// The offset is ignored, and the top passes through unchanged.
		return top;
	}

	public View getReply()
	{
		return reply;
	}

	public View getForward()
	{
		return forward;
	}

	public View getSender()
	{
		return sender;
	}

	public View getFolder()
	{
		return folder;
	}

	public View getImportant()
	{
		return important;
	}

	public View getDate()
	{
		return date;
	}


	public View getAttach()
	{
		return attach;
	}

	public View getFlag()
	{
		return flag;
	}

	public View getTransactionIcon() {
		return transactionIcon;
	}

	@Override
	protected View getContentView()
	{
		return checkBox;
	}
}
