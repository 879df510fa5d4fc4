/*
 * Re-exports styleable attribute arrays from the generated R under fixed names, grouped in two
 * nested classes.
 */
package unnamed;

import tormail.mail.ru.R;

/**
 * Styleable arrays read by the list views; most are read by index.
 * Each constant points at the generated R.
 */
public final class QuickActionResources {
	/**
	 * The names mix upper-case constants with R's own names as they stand. Each field is the same
	 * array object as its R counterpart, so R's index constants apply to it.
	 */
	public static final class Styleable {
		public static final int[] ACCOUNT_IMAGE = R.styleable.account_image;
		public static final int[] CHECK_ANIMATION = R.styleable.check_animation;
		public static final int[] CHECK_DRAWABLE = R.styleable.check_drawable;
		public static final int[] CounterTextView = R.styleable.CounterTextView;
		public static final int[] CropImageView = R.styleable.CropImageView;
		public static final int[] FramedImageView = R.styleable.FramedImageView;
		public static final int[] MAIL_ITEM_TEXT_VIEW = R.styleable.mail_item_text_view;
		public static final int[] QuickActionView = R.styleable.QuickActionView;
		public static final int[] baselineAttrs = R.styleable.baselineAttrs;
		public static final int[] bubbleViewAttrs = R.styleable.bubbleViewAttrs;
		public static final int[] compoundLetterViewAttrs = R.styleable.compoundLetterViewAttrs;
	}

	/**
	 * The lower-case styleable class holds two more arrays beside Styleable; callers must pick the
	 * class by case.
	 */
	public static final class styleable {
		public static final int[] OnlyTextClickableView = R.styleable.OnlyTextClickableView;
		public static final int[] RoundedImageView = R.styleable.RoundedImageView;
	}
}
