/*
 * Variant of the recipient field whose bubbles use a plain text layout. bindItemView only sets the
 * name as text and the address as tag, with no avatar, animation or invalid state. A deselected
 * bubble, when tapped, hands focus back to the auto-complete input.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tormail.mail.ru.R;

import unnamed.ConditionItem;

public class CommonCompoundLetterView extends CompoundLetterView {

	/**
	 * Shared by every deselected bubble. The focus goes to the input that CompoundLetterView
	 * creates in setAutoCompleteAdapter.
	 */
	View.OnClickListener focusOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getAutoCompleteInput().requestFocus();
		}
	};

	@SuppressLint("NewApi")
	public CommonCompoundLetterView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CommonCompoundLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommonCompoundLetterView(Context context) {
		super(context);
	}

	@Override
	public View createBubbleView() {

		// Inflated without a parent, so the root's layout_ attributes are not applied here.
		return getInflater().inflate(R.layout.simple_bubble_item,
				null);
	}

	@Override
	protected void bindItemView(ConditionItem item, View bubbleView) {
		TextView bubble = (TextView) bubbleView.findViewById(R.id.text);
		bubble.setText(item.name);
		bubble.setTag(item.email);
	}

	@Override
	public void deselectBubble(View view) {
		super.deselectBubble(view);
		// The listener is set after super.deselectBubble so that it replaces any click handling the
		// parent installs.
		view.setOnClickListener(focusOnClickListener);
	}
}
