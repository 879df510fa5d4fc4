/*
 * Gathers SlideStackView's generated resource ids in one place: a view tag id and the styleable
 * attributes the view reads from XML.
 */
package unnamed;

import tormail.mail.ru.R;

/**
 * Resource ids used by SlideStackView.
 * Each constant points at the generated R.
 */
public final class SlideStackResources {
	public static final class Ids {
		public static final int slideInfoTag = R.id.slideInfoTag;
	}

	/**
	 * Each int is an index into styleableAttrs, the array passed to obtainStyledAttributes. The
	 * index picks that attribute's value out of the returned TypedArray.
	 */
	public static final class Styleable {
		public static final int edgeOffset = R.styleable.SlideStackView_edgeOffset;
		public static final int firstOffset = R.styleable.SlideStackView_firstOffset;
		public static final int hitSlop = R.styleable.SlideStackView_hitSlop;
		public static final int leftShadow = R.styleable.SlideStackView_leftShadow;
		public static final int offsetStep = R.styleable.SlideStackView_offsetStep;
		public static final int overscrollAmount = R.styleable.SlideStackView_overscrollAmount;
		public static final int rightShadow = R.styleable.SlideStackView_rightShadow;
		public static final int showRightShadow = R.styleable.SlideStackView_showRightShadow;
		public static final int showStackShadow = R.styleable.SlideStackView_showStackShadow;
		public static final int stackSpacing = R.styleable.SlideStackView_stackSpacing;
		/**
		 * The attribute array itself. The constants above are indexes into it, so both must come
		 * from the same generated R.
		 */
		public static final int[] styleableAttrs = R.styleable.SlideStackView;
	}
}
